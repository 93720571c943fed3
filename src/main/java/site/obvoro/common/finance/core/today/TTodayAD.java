/*
 * Gives TTodayBase SupCode_ as the object field, object type 供应商 and sign -1, the same field, type
 * and sign that TTodayAB and TTodayBA set for TranA2H.
 */
package site.obvoro.common.finance.core.today;

import site.obvoro.common.finance.accounting.entity.AccountingObjEntity.ObjTypeEnum;

/** 当日明细: 委外完工入库 (AD in TranC2H). */
public class TTodayAD extends TTodayBase {

    @Override
    protected String[] tbs() {
        return new String[] { "AD" };
    }

    @Override
    protected String table() {
        return "TranC2H";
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
