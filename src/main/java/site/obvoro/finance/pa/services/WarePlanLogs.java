/*
 * Builder for one plan run log entry: chained setters collect the company, item, document, line,
 * old/new numbers, content and user, and save writes them as one new row in ware_plan_logs.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/**
 * 计划运行日志
 */
public class WarePlanLogs {
    private final IHandle handle;
    private String corpNo;
    private String wareCode;
    private String tb;
    private String tbNo;
    /**
     * Written to It_ alongside TB_ and TBNo_; it stays 0 when not set, as do oldNum and newNum.
     */
    private int it;
    //=====================业务信息
    private String updateUser;
    private String content;
    private double oldNum;
    private double newNum;

    public WarePlanLogs(IHandle handle) {
        this.handle = handle;
    }

    public WarePlanLogs setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    public WarePlanLogs setWareCode(String wareCode) {
        this.wareCode = wareCode;
        return this;
    }

    public WarePlanLogs setTb(String tb) {
        this.tb = tb;
        return this;
    }

    public WarePlanLogs setTbNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    public WarePlanLogs setIt(int it) {
        this.it = it;
        return this;
    }

    public WarePlanLogs setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
        return this;
    }

    public WarePlanLogs setContent(String content) {
        this.content = content;
        return this;
    }

    public WarePlanLogs setOldNum(double oldNum) {
        this.oldNum = oldNum;
        return this;
    }

    public WarePlanLogs setNewNum(double newNum) {
        this.newNum = newNum;
        return this;
    }

    /**
     * Company and user are required, and the check runs before any query is opened; the other
     * fields are written as they are, unset strings included.
     */
    public void save() throws DataValidateException {
        DataValidateException.stopRun("帐套代码 不允许为空", Utils.isEmpty(corpNo));
        DataValidateException.stopRun("用户代码 不允许为空", Utils.isEmpty(updateUser));

        MysqlQuery cdsLog = new MysqlQuery(handle);
        cdsLog.add("select * from %s", "ware_plan_logs");
        // A zero-row limit opens the table structure without loading existing logs, so append
        // starts a fresh row.
        cdsLog.setMaximum(0);
        cdsLog.open();

        cdsLog.append();
        cdsLog.setValue("CorpNo_", corpNo);
        cdsLog.setValue("TB_", tb);
        cdsLog.setValue("TBNo_", tbNo);
        cdsLog.setValue("It_", it);

        cdsLog.setValue("WareCode_", wareCode);
        cdsLog.setValue("OldNum_", oldNum);
        cdsLog.setValue("NewNum_", newNum);

        cdsLog.setValue("Content_", content);

        cdsLog.setValue("UpdateUser_", updateUser);
        // The time stamp is taken when save runs; there is no setter for it.
        cdsLog.setValue("UpdateDate_", new Datetime());

        cdsLog.post();
    }

}
