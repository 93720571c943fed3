package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.core.TBType;

/**
 * Book-keeping of the admin module for other modules.
 */
public final class AdminTools {
    private AdminTools() {
    }

    /**
     * Notes in tbacccode that the corporation has confirmed documents of this type, so that the
     * accounting set-up offers the type for its voucher rules.
     */
    public static void addTBAccCode(IHandle handle, TBType tb) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "tbacccode");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb.name()).build();
        // Opened for writing, not readonly, because a row may be appended.
        query.open();
        // Only the first confirmation inserts a row. An existing row is left untouched, including
        // its Name_.
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("TB_", tb.name());
            query.setValue("Name_", tb.title());
            query.post();
        }
    }
}
