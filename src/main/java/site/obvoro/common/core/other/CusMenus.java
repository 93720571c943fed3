package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The optional menus (forms) a corporation has taken, kept in the table cus_menus.
 */
public final class CusMenus {

    private CusMenus() {
    }

    /** Whether the corporation has taken the menu of this form. */
    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "cus_menus");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", menuCode).build();
        query.openReadonly();
        // One matching row is enough to count the menu as taken; only its presence is tested.
        return !query.eof();
    }
}
