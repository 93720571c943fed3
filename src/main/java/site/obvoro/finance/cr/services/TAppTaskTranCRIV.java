package site.obvoro.finance.cr.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** Recalculation of the monthly output-invoice balances of the customers (t_invoice_month_amount, tb_ CR) from a month on. */
@Component
@Scope("prototype")
public class TAppTaskTranCRIV extends CustomService {

    /** From month ym_ on: init_amount_ = the month before's end_amount_, end_amount_ = init + add - finish. */
    public boolean calHistoryCRIV() throws DataValidateException {
        // Here the month comes from head field ym_, not YM as in the CP and bank versions. Only
        // rows with tb_ CR are rolled.
        TAppTaskBankInfo.roll(this, "t_invoice_month_amount", "CR", "obj_code_", dataIn().head().getString("ym_"), "add_amount_",
                "finish_amount_");
        return true;
    }
}
