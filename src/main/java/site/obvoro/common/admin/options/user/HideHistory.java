package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;

import site.obvoro.common.admin.options.UserOption;

/**
 * User option: lists show only the last Value_ days of history; 0 (the default) shows all.
 */
public final class HideHistory {
    private static final String DEFAULT = "0";

    private HideHistory() {
    }

    /** True when history is hidden; days then receives the number of days to show. */
    public static boolean isHideHistoryData(IHandle handle, Variant days) {
        // A non-numeric Value_ throws NumberFormatException.
        int value = Integer.parseInt(UserOption.read(handle, HideHistory.class.getSimpleName(), DEFAULT));
        // Set before the check, so 0 or negative still reach days; "30" sets 30 and returns true.
        days.setValue(value);
        return value > 0;
    }
}
