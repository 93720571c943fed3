/*
 * Collects the ServiceSign constants for admin services, one nested class per service and one
 * constant per method, each built from the text "Class.method" exactly as written. Callers pick
 * one as AdminServices.X.y and run it, for example with callLocal, as TFrmVineOptions does with
 * TAppVineOptions.GetCorpOptions and saveOption.
 */
package site.obvoro.common.admin;

import cn.cerc.mis.client.ServiceSign;

/**
 * The admin services that finance calls, one sign per service method.
 */
public class AdminServices {

    public static class ApiUserInfo {
        public static final ServiceSign getUserInfoByCorpCodeAndPhone = new ServiceSign("ApiUserInfo.getUserInfoByCorpCodeAndPhone");
    }

    public static class SvrQRCode {
        public static final ServiceSign create = new ServiceSign("SvrQRCode.create");
    }

    public static class TAppTBOptions {
        public static final ServiceSign GetAllowDraftPrint = new ServiceSign("TAppTBOptions.GetAllowDraftPrint");
        public static final ServiceSign Search = new ServiceSign("TAppTBOptions.Search");
        /**
         * Each constant's name repeats the method part of its text, casing included, as in
         * GetAllowDraftPrint beside workflowEnabled.
         */
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
    }

    public static class TAppTaskTranAP {
        public static final ServiceSign calAPYM = new ServiceSign("TAppTaskTranAP.calAPYM");
    }

    public static class TAppTaskTranAR {
        public static final ServiceSign calARYM = new ServiceSign("TAppTaskTranAR.calARYM");
    }

    public static class TAppUserAccesss {
        public static final ServiceSign getUserByAccess = new ServiceSign("TAppUserAccesss.getUserByAccess");
    }

    public static class TAppUserInfo {
        /**
         * These three signs share the TAppUserInfo prefix; like every constant here they are
         * static finals, created once when the nested class is first used.
         */
        public static final ServiceSign listUsers = new ServiceSign("TAppUserInfo.listUsers");
        public static final ServiceSign modify = new ServiceSign("TAppUserInfo.modify");
        public static final ServiceSign userList = new ServiceSign("TAppUserInfo.userList");
    }

    public static class TAppVineOptions {
        public static final ServiceSign GetCorpOptions = new ServiceSign("TAppVineOptions.GetCorpOptions");
        public static final ServiceSign saveOption = new ServiceSign("TAppVineOptions.saveOption");
    }
}
