package site.obvoro.common.finance.accounting.config;

/**
 * The finance modules a corporation may use; each is on unless the corporation option
 * "BusinessModule_&lt;name&gt;" (vineoptions) says otherwise.
 */
public enum BusinessModuleImpl {
    /** 资金管理 */
    CASH,
    /** 固定资产 */
    PA;
}
