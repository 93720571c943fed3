package site.obvoro.finance.accounting.source;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/** The voucher source of 应收转账单 (RP, head table t_arap_offseth). */
@Component("AccSourceRP")
public class AccSourceRP extends DocumentAccSource {

    public AccSourceRP() {
        // RP shares t_arap_offseth with PR but fills the customer column instead of the supplier.
        // It has no voucher columns.
        super(TBType.RP, "t_arap_offseth", "corp_no_", "tb_no_", "tb_date_", "amount_", "obj_code_", null, null, null);
    }
}
