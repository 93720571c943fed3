/*
 * Reads OriAmount_ as the value field, with sign -1 and object type 供应商, and keeps the base's
 * object field. TTodayAR also overrides the value field but leaves the sign and object type to the
 * base.
 */
package site.obvoro.common.finance.core.today;

import site.obvoro.common.finance.accounting.entity.AccountingObjEntity.ObjTypeEnum;

/** 当日明细: 支出登记 (AP in APCashH). */
public class TTodayAP extends TTodayBase {

    @Override
    protected String[] tbs() {
        return new String[] { "AP" };
    }

    @Override
    protected String table() {
        return "APCashH";
    }

    @Override
    protected String valueField() {
        return "OriAmount_";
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
