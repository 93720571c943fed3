package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.UserOption;

/**
 * User option: how often (in seconds) an open document is saved by itself; 0 means never. The
 * value is the Value_ of the user's row in useroptions whose Code_ is this class's simple name.
 */
public final class TranAutoSave {
    /** Used while the user has not set the option: no automatic saving. */
    private static final String DEFAULT_SECOND = "0";

    private TranAutoSave() {
    }

    public static int getSecond(IHandle handle) {
        // Parsed on each call. A stored value that is not a whole number throws
        // NumberFormatException rather than giving the default of 0.
        return Integer.parseInt(UserOption.read(handle, TranAutoSave.class.getSimpleName(), DEFAULT_SECOND));
    }
}
