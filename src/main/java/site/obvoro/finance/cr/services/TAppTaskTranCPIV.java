package site.obvoro.finance.cr.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** Recalculation of the monthly input-invoice balances of the suppliers (t_invoice_month_amount, tb_ CP) from a month on. */
@Component
@Scope("prototype")
public class TAppTaskTranCPIV extends CustomService {

    /** From month YM on: init_amount_ = the month before's end_amount_, end_amount_ = init + add - finish. */
    public boolean calHistoryCPIV() throws DataValidateException {
        // Only rows with tb_ CP are rolled, per obj_code_. The month comes from head field YM.
        TAppTaskBankInfo.roll(this, "t_invoice_month_amount", "CP", "obj_code_", dataIn().head().getString("YM"), "add_amount_",
                "finish_amount_");
        return true;
    }
}
