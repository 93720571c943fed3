package site.obvoro.common.core;

/**
 * Names under which the script-built (React) pages are registered.
 */
public final class AuiConfig {

    /**
     * Only holds the page names and is never created.
     */
    private AuiConfig() {
    }

    /** Subsidiary ledger page. */
    public static final String FrmSubsidiaryLedger = "FrmSubsidiaryLedger";
    /** Voucher editing page. */
    public static final String TFrmAccBookModify = "TFrmAccBookModify";
}
