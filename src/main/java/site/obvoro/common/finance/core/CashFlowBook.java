package site.obvoro.common.finance.core;

import java.util.Map;

import site.obvoro.common.core.other.UpdateManager.BookData;
import site.obvoro.common.finance.AmountBook;
import site.obvoro.common.finance.AmountData;

/**
 * The cash flow book (table ac_cash_flow_amount): the money each cash flow item moved a month; an
 * inflow item grows by debits less credits, an outflow item by credits less debits.
 */
public class CashFlowBook extends AmountBook {

    @Override
    public boolean accept(BookData data) {
        return data instanceof CashFlowData;
    }

    @Override
    protected String table() {
        return "ac_cash_flow_amount";
    }

    @Override
    protected Map<String, Object> keys(AmountData data) {
        // One row per cash flow item, keyed by the ObjCode_ that setCashCode writes.
        return Map.of("CashCode_", data.getObjCode());
    }

    @Override
    protected double net(AmountData data) {
        CashFlowData flow = (CashFlowData) data;
        double dr = flow.amount("DrAmount_"), cr = flow.amount("CrAmount_");
        // Example: debit 300 and credit 100 gives +200 on an inflow item and -200 on an outflow
        // item.
        return flow.isDrCr() ? dr - cr : cr - dr;
    }
}
