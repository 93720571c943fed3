/*
 * Holds the ServiceSign constants for the logistics services that finance calls, with one nested
 * class per service class. Each sign's text is the simple name of a service class in fpl.services,
 * a dot and one of its public methods. The text is the only link to that method, so renaming a
 * method there means changing its string here.
 */
package site.obvoro.common.fpl;

import cn.cerc.mis.client.ServiceSign;

/**
 * The services of the logistics (FPL) module that finance calls, one sign per service method.
 */
public class FplCommonServices {

    /** 应付派车单 */
    public static class SvrCPArrangeCar {
        public static final ServiceSign getTCDetailAP = new ServiceSign("SvrCPArrangeCar.getTCDetailAP");
        public static final ServiceSign importTB = new ServiceSign("SvrCPArrangeCar.importTB");
        public static final ServiceSign showTCDetailAP = new ServiceSign("SvrCPArrangeCar.showTCDetailAP");
    }

    /** 应收派车单 */
    public static class SvrCRArrangeCar {
        public static final ServiceSign getTCDetailAR = new ServiceSign("SvrCRArrangeCar.getTCDetailAR");
        public static final ServiceSign searchCRSource = new ServiceSign("SvrCRArrangeCar.searchCRSource");
    }

    /** 财务汇总报表 */
    public static class SvrFinancialSummaryReport {
        /**
         * recalculate deletes and rebuilds the whole year, so search finds no months for a year
         * until it has run.
         */
        public static final ServiceSign recalculate = new ServiceSign("SvrFinancialSummaryReport.recalculate");
        public static final ServiceSign search = new ServiceSign("SvrFinancialSummaryReport.search");
        public static final ServiceSign searchDeptDetail = new ServiceSign("SvrFinancialSummaryReport.searchDeptDetail");
    }

    /** 预收款 */
    public static class SvrTranAdvance {
        public static final ServiceSign advanceRollback = new ServiceSign("SvrTranAdvance.advanceRollback");
        /**
         * verifyCR fails as soon as any advance of the waybill carries a receipt number.
         */
        public static final ServiceSign verifyCR = new ServiceSign("SvrTranAdvance.verifyCR");
    }

    /** 小象接口 */
    public static class SvrXiaoxiangAPI {
        public static final ServiceSign syncThreeBalance = new ServiceSign("SvrXiaoxiangAPI.syncThreeBalance");
    }
}
