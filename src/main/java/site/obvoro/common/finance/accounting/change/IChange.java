package site.obvoro.common.finance.accounting.change;

import java.util.Map;

/** The captions of the fields a change document may change. */
public interface IChange {
    Map<String, String> NAMES = Map.of("TBDate_", "单据日期", "Remark_", "备注", "BankName_", "银行", "Subject_", "摘要",
            "Amount_", "金额", "ObjCode_", "对象代码", "CashCode_", "现金流量", "ManageNo_", "管理编号", "DueDate_", "到期日期");

    /** The caption of the field (the field code itself for an unknown one). */
    static String getChangeFieldName(String srcTb, String field, ChangeFactory.ChangeTypeEnum type) {
        // srcTb and type are not used. The caption depends on the field alone.
        return NAMES.getOrDefault(field, field);
    }
}
