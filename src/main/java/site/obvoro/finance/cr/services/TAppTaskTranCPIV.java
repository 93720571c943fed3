package site.obvoro.finance.cr.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** Recalculation of the monthly input-invoice balances of the suppliers (cpivamount) from a month on. */
@Component
@Scope("prototype")
public class TAppTaskTranCPIV extends CustomService {

    /** From month YM on: InitAmount_ = the month before's EndAmount_, EndAmount_ = Init + Add - Finish. */
    public boolean calHistoryCPIV() throws DataValidateException {
        TAppTaskBankInfo.roll(this, "cpivamount", "ObjCode_", dataIn().head().getString("YM"), "AddAmount_", "FinishAmount_");
        return true;
    }
}
