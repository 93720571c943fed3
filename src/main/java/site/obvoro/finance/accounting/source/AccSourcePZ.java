package site.obvoro.finance.accounting.source;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/** The voucher source of 资产变动单 (PZ, head table ware_pzh). */
@Component("AccSourcePZ")
public class AccSourcePZ extends DocumentAccSource {

    public AccSourcePZ() {
        // Snake-case columns with no customer or supplier. The voucher columns are to_acc_ and
        // to_acc_no_.
        super(TBType.PZ, "ware_pzh", "corp_no_", "tb_no_", "tb_date_", "t_ori_amount_", null, null, "to_acc_", "to_acc_no_");
    }
}
