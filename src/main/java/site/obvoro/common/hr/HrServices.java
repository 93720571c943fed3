package site.obvoro.common.hr;

import cn.cerc.mis.client.ServiceSign;

/**
 * The hr services that finance calls, one sign per service method.
 */
public class HrServices {

    public static class SvrStaffMan {
        /**
         * The sign names SvrStaffMan.download as a string, so if that method is renamed, this sign
         * must be renamed too.
         */
        public static final ServiceSign download = new ServiceSign("SvrStaffMan.download");
    }
}
