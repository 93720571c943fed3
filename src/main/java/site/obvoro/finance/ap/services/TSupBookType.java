package site.obvoro.finance.ap.services;

public enum TSupBookType {
    /**
     * Values are used by their enum names; new ones go at the end in case ordinals are stored
     * anywhere.
     */
    sbtMoney,    //应付基础数据
    sbtDaibi, //代币转账单
    sbtJifei; //季费单

}
