package site.obvoro.common.scm;

import cn.cerc.mis.client.ServiceSign;

/**
 * The scm services that finance calls, one sign per service method.
 */
public class ScmServices {

    public static class TAppSupInfo {
        /**
         * Each sign's text is service class plus method and must match a method of TAppSupInfo.
         */
        public static final ServiceSign Append = new ServiceSign("TAppSupInfo.Append");
        public static final ServiceSign Download = new ServiceSign("TAppSupInfo.Download");
        public static final ServiceSign getSupAPAmount = new ServiceSign("TAppSupInfo.getSupAPAmount");
    }
}
