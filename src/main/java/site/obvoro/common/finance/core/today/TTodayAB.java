/*
 * Gives TTodayBase SupCode_ as the object field, object type 供应商 and sign -1 for this document
 * type. TTodayBA sets the same table, field, sign and type for BA.
 */
package site.obvoro.common.finance.core.today;

import site.obvoro.common.finance.accounting.entity.AccountingObjEntity.ObjTypeEnum;

/** 当日明细: 采购入库 (AB in TranA2H). */
public class TTodayAB extends TTodayBase {

    @Override
    protected String[] tbs() {
        return new String[] { "AB" };
    }

    @Override
    protected String table() {
        return "TranA2H";
    }

    @Override
    protected String objField() {
        return "SupCode_";
    }

    @Override
    protected int sign() {
        return -1;
    }

    @Override
    protected ObjTypeEnum objType() {
        return ObjTypeEnum.供应商;
    }
}
