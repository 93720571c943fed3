package site.obvoro.common.admin;

import cn.cerc.db.core.ServerConfig;

/**
 * The product line (edition) a server or a corporation runs; stored by ordinal.
 */
public enum Original {
    /**
     * Stored by ordinal, so new editions must be appended and never reordered.
     */
    CSP, FPL;

    /** The edition of this name (case ignored), null for none. */
    public static Original getOriginal(String name) {
        // A null name returns null, because equalsIgnoreCase(null) is false.
        for (Original item : values())
            if (item.name().equalsIgnoreCase(name))
                return item;
        return null;
    }

    /** The address under which users reach this server from outside (setting app.external.url). */
    public static String external() {
        return ServerConfig.getProperty("app.external.url",
                "http://localhost:" + ServerConfig.getProperty("server.port", "8080"));
    }
}
