package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.UserOption;

/**
 * User option: may see cost and profit figures; off by default.
 */
public final class AllowViewProfit {
    private static final String DEFAULT = "0";

    private AllowViewProfit() {
    }

    public static boolean isOn(IHandle handle) {
        String value = UserOption.read(handle, AllowViewProfit.class.getSimpleName(), DEFAULT);
        // Only "1" or "true" in any case turn it on; "on", "yes" or "Y" read as off.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
