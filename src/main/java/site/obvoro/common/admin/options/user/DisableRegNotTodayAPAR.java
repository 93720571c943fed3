package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.UserOption;

/**
 * User option: may not register receipts and payments dated other than today; off by default.
 */
public final class DisableRegNotTodayAPAR {
    private static final String DEFAULT = "0";

    private DisableRegNotTodayAPAR() {
    }

    public static boolean isOn(IHandle handle) {
        String value = UserOption.read(handle, DisableRegNotTodayAPAR.class.getSimpleName(), DEFAULT);
        // On only for "1" or case-insensitive "true"; every other saved value, including "on" or
        // "yes", is off.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
