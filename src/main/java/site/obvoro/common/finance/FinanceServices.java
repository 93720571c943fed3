package site.obvoro.common.finance;

import cn.cerc.mis.client.ServiceSign;

/**
 * The finance services that forms call, one sign per service method.
 */
public class FinanceServices {

    /** 币别汇率维护 */
    public static class SvrCurrencyRate {
        public static final ServiceSign search = new ServiceSign("SvrCurrencyRate.search");
        public static final ServiceSign download = new ServiceSign("SvrCurrencyRate.download");
        public static final ServiceSign append = new ServiceSign("SvrCurrencyRate.append");
        public static final ServiceSign modify = new ServiceSign("SvrCurrencyRate.modify");
        public static final ServiceSign updateDisable = new ServiceSign("SvrCurrencyRate.updateDisable");
    }
}
