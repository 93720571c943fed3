/*
 * Holds the service signs, grouped by service class, with one constant per service method named as
 * class and method joined by a dot.
 */
package site.obvoro.common.crm;

import cn.cerc.mis.client.ServiceSign;

/**
 * The crm services that finance calls, one sign per service method.
 */
public class CrmServices {

    public static class SvrTranKS {
        public static final ServiceSign download = new ServiceSign("SvrTranKS.download");
        public static final ServiceSign modifyHandleStatus = new ServiceSign("SvrTranKS.modifyHandleStatus");
    }

    public static class TAppCusInfo {
        /**
         * Constant names keep the method's own case: Download here, but download in SvrTranKS.
         */
        public static final ServiceSign Download = new ServiceSign("TAppCusInfo.Download");
        public static final ServiceSign GetCusARAmount = new ServiceSign("TAppCusInfo.GetCusARAmount");
    }

    public static class TAppVipCard {
        public static final ServiceSign Download = new ServiceSign("TAppVipCard.Download");
        public static final ServiceSign Search = new ServiceSign("TAppVipCard.Search");
    }
}
