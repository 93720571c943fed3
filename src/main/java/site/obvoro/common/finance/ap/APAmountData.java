package site.obvoro.common.finance.ap;

import site.obvoro.common.finance.ARAPAmountData;

/** A change to what is owed to a supplier (ObjCode_ = supplier), kept by APAmountBook. */
public class APAmountData extends ARAPAmountData {
}
