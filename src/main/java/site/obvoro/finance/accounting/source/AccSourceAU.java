package site.obvoro.finance.accounting.source;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/** The voucher source of 物品入库单 (AU, head table t_office_supply_h). */
@Component("AccSourceAU")
public class AccSourceAU extends DocumentAccSource {

    public AccSourceAU() {
        // There is no voucher state column, so execute writes only ToAccNo_.
        super(TBType.AU, "t_office_supply_h", "CorpNo_", "TBNo_", "TBDate_", "TOriAmount_", null, "SupCode_", null, "ToAccNo_");
    }
}
