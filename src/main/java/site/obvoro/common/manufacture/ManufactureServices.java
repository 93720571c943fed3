/*
 * Names the TAppODToTB service methods as ServiceSign constants. Each string is the class name, a
 * dot and the method name exactly as declared, case included.
 */
package site.obvoro.common.manufacture;

import cn.cerc.mis.client.ServiceSign;

/**
 * The manufacture services that finance calls, one sign per service method.
 */
public class ManufactureServices {

    public static class TAppODToTB {
        public static final ServiceSign AppendOrdCost = new ServiceSign("TAppODToTB.AppendOrdCost");
        public static final ServiceSign DownloadOrdCost = new ServiceSign("TAppODToTB.DownloadOrdCost");
        public static final ServiceSign ModifyOrdCost = new ServiceSign("TAppODToTB.ModifyOrdCost");
        public static final ServiceSign SearchODToCost = new ServiceSign("TAppODToTB.SearchODToCost");
        public static final ServiceSign SearchOrdCost = new ServiceSign("TAppODToTB.SearchOrdCost");
        /**
         * The lower-case first letter matches the service method getDetailOut; the other signs use
         * a capital first letter like their methods.
         */
        public static final ServiceSign getDetailOut = new ServiceSign("TAppODToTB.getDetailOut");
    }
}
