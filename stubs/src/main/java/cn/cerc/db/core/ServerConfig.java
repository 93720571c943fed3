// Replacement for the outside framework's cn.cerc.db.core.ServerConfig: the program's settings.
package cn.cerc.db.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads application.properties from the class path; a system property of the same name (-Dkey=value)
 * takes its place.
 */
public final class ServerConfig {
    private static final Properties items = new Properties();

    static {
        try (InputStream in = ServerConfig.class.getClassLoader().getResourceAsStream("application.properties")) {
            if (in != null)
                items.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("application.properties cannot be read", e);
        }
    }

    private ServerConfig() {
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String def) {
        return System.getProperty(key, items.getProperty(key, def));
    }

    /** Which edition of the ERP this server is (setting app.original, e.g. FPL or CSP); "" when not set. */
    public static String getAppOriginal() {
        return getProperty("app.original", "");
    }

    public static boolean isFplOriginal() {
        return "FPL".equalsIgnoreCase(getAppOriginal());
    }

    public static boolean isCspOriginal() {
        return "CSP".equalsIgnoreCase(getAppOriginal());
    }

    /** The kind of this server (setting app.server.type): master (production) or develop (the default). */
    private static String serverType() {
        return getProperty("app.server.type", "develop");
    }

    public static boolean isServerMaster() {
        return "master".equalsIgnoreCase(serverType());
    }

    public static boolean isServerDevelop() {
        return "develop".equalsIgnoreCase(serverType());
    }
}
