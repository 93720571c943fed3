/*
 * Points the TTodayBase detail query at BG documents in TranA2H and matches them by SupCode_.
 */
package site.obvoro.common.finance.core.today;

import site.obvoro.common.finance.accounting.entity.AccountingObjEntity.ObjTypeEnum;

/** 当日明细: 进货退回 (BG in TranA2H). */
public class TTodayBG extends TTodayBase {

    @Override
    protected String[] tbs() {
        return new String[] { "BG" };
    }

    @Override
    protected String table() {
        return "TranA2H";
    }

    @Override
    protected String objField() {
        return "SupCode_";
    }

    /**
     * Without this override the base would join cusinfo and tag rows as 客户, so a supplier code in
     * SupCode_ would find no short name.
     */
    @Override
    protected ObjTypeEnum objType() {
        return ObjTypeEnum.供应商;
    }
}
