package site.obvoro.finance.accounting.source;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/** The voucher source of 付款单 (AP, head table apcashh). */
@Component("AccSourceAP")
public class AccSourceAP extends DocumentAccSource {

    public AccSourceAP() {
        // Payments fill the supplier column and leave the customer column null.
        super(TBType.AP, "apcashh", "CorpNo_", "TBNo_", "TBDate_", "OriAmount_", null, "ObjCode_", "ToAcc_", "ToAccNo_");
    }
}
