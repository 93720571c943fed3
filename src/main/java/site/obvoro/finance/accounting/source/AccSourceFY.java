package site.obvoro.finance.accounting.source;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/** The voucher source of 费用单 (FY, head table apdepth). */
@Component("AccSourceFY")
public class AccSourceFY extends DocumentAccSource {

    public AccSourceFY() {
        // FY shares apdepth with BM and, like it, has no customer or supplier.
        super(TBType.FY, "apdepth", "CorpNo_", "TBNo_", "TBDate_", "OriAmount_", null, null, "ToAcc_", "ToAccNo_");
    }
}
