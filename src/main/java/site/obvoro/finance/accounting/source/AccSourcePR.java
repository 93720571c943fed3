package site.obvoro.finance.accounting.source;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/** The voucher source of 应付转账单 (PR, head table t_arap_offseth). */
@Component("AccSourcePR")
public class AccSourcePR extends DocumentAccSource {

    public AccSourcePR() {
        // Snake-case columns. With both voucher columns null, execute writes nothing back.
        super(TBType.PR, "t_arap_offseth", "corp_no_", "tb_no_", "tb_date_", "amount_", null, "obj_code_", null, null);
    }
}
