package site.obvoro.finance.charge.report;

import javax.servlet.http.HttpServletResponse;

/** Print layout of the article scrap slip (物品报废单), laid out as the requisition. */
public class TranBLReport extends TranBUReport {

    /**
     * Same layout as the requisition. Only the title and the label of the person differ.
     */
    public TranBLReport(HttpServletResponse resp) {
        super(resp, "物品报废单", "报废人");
    }
}
