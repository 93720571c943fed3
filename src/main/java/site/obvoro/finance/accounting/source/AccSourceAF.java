package site.obvoro.finance.accounting.source;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/** The voucher source of 资产进库单 (AF, head table ware_afh). */
@Component("AccSourceAF")
public class AccSourceAF extends DocumentAccSource {

    /**
     * Binds AF to ware_afh and its head columns; two column slots are passed as null.
     */
    public AccSourceAF() {
        super(TBType.AF, "ware_afh", "CorpNo_", "TBNo_", "TBDate_", "TOriAmount_", null, "SupCode_", null, "ToAccNo_");
    }
}
