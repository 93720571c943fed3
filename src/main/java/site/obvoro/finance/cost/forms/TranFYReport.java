package site.obvoro.finance.cost.forms;

import javax.servlet.http.HttpServletResponse;

/** Print layout of the expense slip (费用单): laid out as the expense proof slip, under its own title. */
public class TranFYReport extends PaidPAReport {

    public TranFYReport(HttpServletResponse resp) {
        super(resp);
        // Only the template file name differs from the layout it inherits.
        getTemplate().setFileName("费用单");
    }
}
