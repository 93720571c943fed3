package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.CustomService;

/** 销售退货单 (AG, lines in tranb1b): a return that answers the customer's purchase return (CusBGNo_, CusBGIt_). */
@Component
@Scope("prototype")
public class TAppTranAG extends CustomService {

    /** The return lines (TBNo_, It_, CusBGNo_, CusBGIt_) of the customer's returns BGNos, with CRNo_/CRIt_. */
    public boolean searchAGAndCR() {
        // Same query as the sales lines, but matched on the customer's return number; a blank
        // BGNos adds no rows.
        TAppTranBC.withCR(this, "CusBGNo_", dataIn().head().getString("BGNos"));
        return true;
    }
}
