package site.obvoro.common.finance.pa.core;

/** The state of an asset card (ware_info.UseStatus_ holds the ordinal; states from 已报废 on are out of use). */
public enum AssetStatus {
    可领用, 被领用, 已报废, 停用中, 已出售;

    /** The name of the state with this ordinal, "" for none. */
    public static String getName(int status) {
        // An out-of-range ordinal, negative or 5 and above, gives "" rather than an exception.
        return status >= 0 && status < values().length ? values()[status].name() : "";
    }
}
