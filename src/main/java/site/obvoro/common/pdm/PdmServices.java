/*
 * Names remote service methods as ServiceSign constants, grouped in nested classes named after the
 * service class; each sign's string is that class name, a dot and the method name, so a sign only
 * points at a method whose class and method names match it exactly.
 */
package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/**
 * The pdm services that finance calls, one sign per service method.
 */
public class PdmServices {

    /**
     * Covers every public method of the TAppBankInfo service in this module, seven in all, spelled
     * with the methods' exact case, e.g. getDefBank but Append.
     */
    public static class TAppBankInfo {
        public static final ServiceSign Append = new ServiceSign("TAppBankInfo.Append");
        public static final ServiceSign Delete = new ServiceSign("TAppBankInfo.Delete");
        public static final ServiceSign Download = new ServiceSign("TAppBankInfo.Download");
        public static final ServiceSign Modify = new ServiceSign("TAppBankInfo.Modify");
        public static final ServiceSign getDefBank = new ServiceSign("TAppBankInfo.getDefBank");
        public static final ServiceSign maxIndex = new ServiceSign("TAppBankInfo.maxIndex");
        public static final ServiceSign updateUsed = new ServiceSign("TAppBankInfo.updateUsed");
    }

    public static class TAppDept {
        public static final ServiceSign Append = new ServiceSign("TAppDept.Append");
        public static final ServiceSign Download = new ServiceSign("TAppDept.Download");
        public static final ServiceSign downloadSingle = new ServiceSign("TAppDept.downloadSingle");
    }

    public static class TAppObjType {
        public static final ServiceSign Append = new ServiceSign("TAppObjType.Append");
    }

    public static class TAppTaskBOM {
        public static final ServiceSign batchCalStdCost = new ServiceSign("TAppTaskBOM.batchCalStdCost");
    }
}
