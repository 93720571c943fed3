package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.UserOption;

/**
 * User option: sees the customers and suppliers of all salesmen, not only their own; on by default.
 */
public final class ShowAllCus {
    private static final String DEFAULT = "1";

    private ShowAllCus() {
    }

    public static boolean isOn(IHandle handle) {
        String value = UserOption.read(handle, ShowAllCus.class.getSimpleName(), DEFAULT);
        // With no row the default "1" keeps it on, and an empty save also falls back; only another
        // non-empty value turns it off.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
