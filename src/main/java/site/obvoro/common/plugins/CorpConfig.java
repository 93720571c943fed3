package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.ObvoroCommon;

/**
 * Display settings of a corporation (its options in corp_option).
 */
public final class CorpConfig {

    private CorpConfig() {
    }

    /** Whether pages show product pictures (corp option ShowPartImage = 1). */
    public static boolean showPartImage(IHandle handle) {
        // Read on every call; nothing is cached here.
        return ObvoroCommon.corpOption(handle, "ShowPartImage");
    }
}
