package site.obvoro.finance.accounting.source;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/** The voucher source of 转帐单 (BM, head table apdepth). */
@Component("AccSourceBM")
public class AccSourceBM extends DocumentAccSource {

    public AccSourceBM() {
        // BM and FY share apdepth, so only the bill number tells their rows apart. Neither has a
        // customer or supplier.
        super(TBType.BM, "apdepth", "CorpNo_", "TBNo_", "TBDate_", "OriAmount_", null, null, "ToAcc_", "ToAccNo_");
    }
}
