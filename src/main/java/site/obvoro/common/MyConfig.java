package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

/**
 * Settings of the product as printed on documents.
 */
public final class MyConfig {

    /**
     * One shared instance. It keeps no state, and each call reads the setting afresh.
     */
    private static final Product PRODUCT = new Product();

    private MyConfig() {
    }

    public static Product product() {
        return PRODUCT;
    }

    /** The product's own names. */
    public static final class Product {

        /** The system name in the footer of PDF documents (setting product.pdfSysName). */
        public String pdfSysName() {
            // This default applies when the setting is absent.
            return ServerConfig.getProperty("product.pdfSysName", "Obvoro ERP");
        }
    }
}
