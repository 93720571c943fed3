/*
 * Names the stock services as ServiceSign constants, one nested class per service class and one
 * constant per public method. Each sign's text is the class name, a dot and the method name,
 * matching the services in site.obvoro.common.stock.services, for example TAppPartStock.download.
 */
package site.obvoro.common.stock;

import cn.cerc.mis.client.ServiceSign;

/**
 * The stock services that finance calls, one sign per service method.
 */
public class StockServices {

    /**
     * Search needs SupCode_ and returns per-product rows followed by a totals row. SearchOther
     * lists the other-document lines of one PartCode_.
     */
    public static class TAppInOutBalanceAnalysis {
        public static final ServiceSign Search = new ServiceSign("TAppInOutBalanceAnalysis.Search");
        public static final ServiceSign SearchOther = new ServiceSign("TAppInOutBalanceAnalysis.SearchOther");
    }

    public static class TAppPartStock {
        public static final ServiceSign Search_StockTotal_1 = new ServiceSign("TAppPartStock.Search_StockTotal_1");
        public static final ServiceSign Search_StockTotal_2 = new ServiceSign("TAppPartStock.Search_StockTotal_2");
        public static final ServiceSign Search_StockTotal_2_detail = new ServiceSign("TAppPartStock.Search_StockTotal_2_detail");
        public static final ServiceSign Search_StockTotal_3 = new ServiceSign("TAppPartStock.Search_StockTotal_3");
        public static final ServiceSign downProductCost = new ServiceSign("TAppPartStock.downProductCost");
        public static final ServiceSign download = new ServiceSign("TAppPartStock.download");
        public static final ServiceSign updatePartStockInUP = new ServiceSign("TAppPartStock.updatePartStockInUP");
    }

    /**
     * Returns the distinct warehouse codes found in partstock.
     */
    public static class TAppStockCW {
        public static final ServiceSign GetPartCWList = new ServiceSign("TAppStockCW.GetPartCWList");
    }
}
