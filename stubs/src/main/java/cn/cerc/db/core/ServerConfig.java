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
}
