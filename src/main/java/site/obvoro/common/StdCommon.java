package site.obvoro.common;

import cn.cerc.db.core.IHandle;

/**
 * Facts about the current corporation that standard (non-group) features ask.
 */
public final class StdCommon {

    private StdCommon() {
    }

    /** Whether the corporation keeps accounts for the QF group (corp option QFAccounting = 1). */
    public static boolean isQFAccounting(IHandle handle) {
        // Reads corp_option through ObvoroCommon, not vineoptions. Only the value 1 enables it.
        return ObvoroCommon.corpOption(handle, "QFAccounting");
    }
}
