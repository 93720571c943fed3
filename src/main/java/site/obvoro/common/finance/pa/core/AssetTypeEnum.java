package site.obvoro.common.finance.pa.core;

/** The kind of an asset (AssetType_ holds the key, which is the ordinal). */
public enum AssetTypeEnum {
    固定资产, 费用;

    public int getKey() {
        return ordinal();
    }
}
