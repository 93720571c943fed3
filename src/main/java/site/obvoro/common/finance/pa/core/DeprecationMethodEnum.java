package site.obvoro.common.finance.pa.core;

/** The depreciation method of an asset (DeprecationMethod_ holds the code; 0 is no method chosen). */
public enum DeprecationMethodEnum {
    平均折旧;

    public int getCode() {
        // The code is the ordinal plus one so that 0 stays free for no method; 平均折旧 is 1.
        return ordinal() + 1;
    }
}
