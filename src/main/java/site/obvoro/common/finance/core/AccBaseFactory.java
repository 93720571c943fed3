package site.obvoro.common.finance.core;

import cn.cerc.db.core.IHandle;

/** Gives the base accounts of the handle's corporation (all corporations keep the standard chart). */
public class AccBaseFactory {
    private static final AccBaseImpl STANDARD = new AccBaseImpl();

    /**
     * The handle is not read. Every corporation shares one AccBaseImpl.
     */
    public static AccBaseImpl get(IHandle handle) {
        return STANDARD;
    }
}
