package site.obvoro.finance.accounting.source;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/** The voucher source of 资产处置单 (BF, head table ware_bfh). */
@Component("AccSourceBF")
public class AccSourceBF extends DocumentAccSource {

    public AccSourceBF() {
        // TOriAmount_ is the amount, and CusCode_ is the customer.
        super(TBType.BF, "ware_bfh", "CorpNo_", "TBNo_", "TBDate_", "TOriAmount_", "CusCode_", null, "ToAcc_", "ToAccNo_");
    }
}
