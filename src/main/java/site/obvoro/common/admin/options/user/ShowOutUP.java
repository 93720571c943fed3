package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.UserOption;

/**
 * User option: how the user sees sales prices: the ordinal of TUserUPControl (0 hidden, 1 read-only, 2 read-write; default 2).
 */
public final class ShowOutUP {
    private static final String DEFAULT = "2";

    private ShowOutUP() {
    }

    public static int val(IHandle handle) {
        // A stored value that is not a whole number makes parseInt throw NumberFormatException
        // instead of falling back to the default.
        return Integer.parseInt(UserOption.read(handle, ShowOutUP.class.getSimpleName(), DEFAULT));
    }
}
