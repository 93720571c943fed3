package site.obvoro.finance.accounting.source;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/** The voucher source of 收款单 (AR, head table arcashh). */
@Component("AccSourceAR")
public class AccSourceAR extends DocumentAccSource {

    public AccSourceAR() {
        // Receipts fill the customer column and leave the supplier column null.
        super(TBType.AR, "arcashh", "CorpNo_", "TBNo_", "TBDate_", "OriAmount_", "ObjCode_", null, "ToAcc_", "ToAccNo_");
    }
}
