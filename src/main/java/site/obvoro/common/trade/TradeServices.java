/*
 * Names the trade services that finance calls as ServiceSign constants, one nested class per
 * service and one constant per method. Each constant's text is the class name, a dot and the
 * method name, in the same case, as in SvrCoupon.searchCusCoupon. Classes and constants are kept
 * in alphabetical order.
 */
package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/**
 * The trade services that finance calls, one sign per service method.
 */
public class TradeServices {

    /** 实际成本: answered by the finance module's own bean site.obvoro.finance.cost.services.SvrActualCost. */
    public static class SvrActualCost {
        /**
         * The three strings keep the lower-case method names exactly as the constants spell them.
         */
        public static final ServiceSign append = new ServiceSign("SvrActualCost.append");
        public static final ServiceSign modify = new ServiceSign("SvrActualCost.modify");
        public static final ServiceSign search = new ServiceSign("SvrActualCost.search");
    }

    public static class SvrCoupon {
        public static final ServiceSign couponUseDetail = new ServiceSign("SvrCoupon.couponUseDetail");
        public static final ServiceSign searchCusCoupon = new ServiceSign("SvrCoupon.searchCusCoupon");
    }

    public static class SvrInitCost {
        public static final ServiceSign modifyProjectCost = new ServiceSign("SvrInitCost.modifyProjectCost");
        public static final ServiceSign searchProjectCost = new ServiceSign("SvrInitCost.searchProjectCost");
    }

    /**
     * Each sign is created once, when its nested class is first used, and the same final object is
     * shared by every caller.
     */
    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign existWorkFlow = new ServiceSign("SvrMyWorkFlow.existWorkFlow");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
        public static final ServiceSign getSendList = new ServiceSign("SvrMyWorkFlow.getSendList");
    }

    /**
     * Seven signs, append through searchProcessDetail, listed alphabetically like the other
     * groups; a new method adds one constant whose text follows the same class-dot-method form.
     */
    public static class SvrStockInitCost {
        public static final ServiceSign append = new ServiceSign("SvrStockInitCost.append");
        public static final ServiceSign deleteCostAdjust = new ServiceSign("SvrStockInitCost.deleteCostAdjust");
        public static final ServiceSign downloadAdjust = new ServiceSign("SvrStockInitCost.downloadAdjust");
        public static final ServiceSign importProcess = new ServiceSign("SvrStockInitCost.importProcess");
        public static final ServiceSign saveCostAdjust = new ServiceSign("SvrStockInitCost.saveCostAdjust");
        public static final ServiceSign searchAdjust = new ServiceSign("SvrStockInitCost.searchAdjust");
        public static final ServiceSign searchProcessDetail = new ServiceSign("SvrStockInitCost.searchProcessDetail");
    }

    public static class SvrYearReport {
        public static final ServiceSign searchFinance = new ServiceSign("SvrYearReport.searchFinance");
    }

    public static class TAppTranAG {
        public static final ServiceSign searchAGAndCR = new ServiceSign("TAppTranAG.searchAGAndCR");
    }

    /**
     * Search2 keeps its capital S in both the constant and the string, unlike the lower-case names
     * beside it; the two spellings match.
     */
    public static class TAppTranBC {
        public static final ServiceSign Search2 = new ServiceSign("TAppTranBC.Search2");
        public static final ServiceSign download = new ServiceSign("TAppTranBC.download");
        public static final ServiceSign searchBCAndCR = new ServiceSign("TAppTranBC.searchBCAndCR");
    }
}
