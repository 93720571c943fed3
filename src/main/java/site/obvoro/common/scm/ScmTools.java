package site.obvoro.common.scm;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Supplier look-ups for other modules.
 */
public final class ScmTools {
    /** The payables account used when the supplier names none. */
    private static final String DEFAULT_ACC_CODE = "2202";

    private ScmTools() {
    }

    /** The supplier's payables account (supinfo.AccCode_), 2202 应付账款 when it has none. */
    public static String getAccCode(IHandle handle, String supCode) {
        MysqlQuery query = new MysqlQuery(handle);
        // The table name is formatted into the SQL text, not bound as a value.
        query.add("select AccCode_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", supCode).build();
        query.openReadonly();
        // An unknown supplier and one with no account both get the default.
        String accCode = query.eof() ? "" : query.getString("AccCode_");
        return accCode.isEmpty() ? DEFAULT_ACC_CODE : accCode;
    }
}
