package site.obvoro.finance.cr.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** Recalculation of the monthly output-invoice balances of the customers (crivamount) from a month on. */
@Component
@Scope("prototype")
public class TAppTaskTranCRIV extends CustomService {

    /** From month ym_ on: InitAmount_ = the month before's EndAmount_, EndAmount_ = Init + Add - Finish. */
    public boolean calHistoryCRIV() throws DataValidateException {
        TAppTaskBankInfo.roll(this, "crivamount", "ObjCode_", dataIn().head().getString("ym_"), "AddAmount_", "FinishAmount_");
        return true;
    }
}
