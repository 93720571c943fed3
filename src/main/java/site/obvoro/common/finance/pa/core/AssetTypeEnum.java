package site.obvoro.common.finance.pa.core;

/** The kind of an asset (AssetType_ holds the key, which is the ordinal: 0 费用资产, 1 固定资产). */
public enum AssetTypeEnum {
    费用, 固定资产;

    /**
     * The stored key is the ordinal, so reordering or inserting constants changes what existing
     * rows mean.
     */
    public int getKey() {
        return ordinal();
    }
}
