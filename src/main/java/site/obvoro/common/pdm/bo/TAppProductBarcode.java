/*
 * Generates the corporation's next in-house EAN-13 barcode for a kind from a per-kind counter row.
 */
package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Issues the corporation's own product barcodes: EAN-13 codes "2" + kind + a 10-digit running
 * number (kept per corporation and kind in productbarcode) + the check digit.
 */
public final class TAppProductBarcode {
    private TAppProductBarcode() {
    }

    public static String CreateBarcode(IHandle handle, int kind) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "productbarcode");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Kind_", kind).build();
        // Locks the counter row so two concurrent transactions cannot take the same number.
        query.add("for update");
        query.open();
        long next;
        if (query.eof()) {
            next = 1;
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("Kind_", kind);
        } else {
            next = query.getLong("LastNo_") + 1;
            query.edit();
        }
        query.setValue("LastNo_", next);
        query.post();
        // Only the last digit of kind and the low ten digits of the number are kept; kind 5 and
        // number 42 give 250000000042.
        String code = String.format("2%d%010d", kind % 10, next % 10_000_000_000L);
        int sum = 0;
        for (int i = 0; i < 12; i++)
            sum += (code.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        // Weights 1 and 3 alternate from the first digit; for 250000000042 the sum is 27, so the
        // check digit is 3.
        return code + (10 - sum % 10) % 10;
    }
}
