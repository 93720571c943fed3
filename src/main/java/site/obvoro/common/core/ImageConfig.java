package site.obvoro.common.core;

/**
 * Addresses of the images that pages show, relative to the /forms/ pages.
 */
public final class ImageConfig {

    private ImageConfig() {
    }

    /** The magnifier icon of search and pick buttons. */
    public static String SEARCH_ICON() {
        // The paths are relative, so they resolve against the page's own address; they hold only
        // for pages under /forms/.
        return "images/search.svg";
    }

    /** A tick, for flags that are set. */
    public static String DuiGou() {
        return "images/tick.svg";
    }

    /** The icon of the grid's column settings. */
    public static String Icon_TemplateConfig() {
        return "images/template-config.svg";
    }

    /** Signing state: waiting. */
    public static String signStatus_pending2() {
        return "images/sign-pending.svg";
    }

    /** Signing state: approved. */
    public static String signStatus_audited() {
        return "images/sign-audited.svg";
    }

    /** The placeholder of a picture still to upload. */
    public static String FrmQRDedecode_upload() {
        return "images/upload.svg";
    }

    /** Success mark. */
    public static String Public_Success() {
        return "images/success.svg";
    }

    /** QR code mark. */
    public static String QRCode() {
        return "images/qrcode.svg";
    }

    /** Refresh button. */
    public static String REFRESH() {
        return "images/refresh.svg";
    }

    /** Print button. */
    public static String PRINT() {
        return "images/print.svg";
    }
}
