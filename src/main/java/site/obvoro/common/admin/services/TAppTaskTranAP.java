package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** Recalculation of the monthly payable balances (arapamount, TB_ 'AP') from a month on. */
@Component
@Scope("prototype")
public class TAppTaskTranAP extends CustomService {

    /** As TAppTaskTranAR.calARYM, for the payables. */
    public boolean calAPYM() throws DataValidateException {
        // Shares the AR recalculation with only TB_ changed, so any change to recalc affects both.
        TAppTaskTranAR.recalc(this, "AP", dataIn().head());
        return true;
    }
}
