package site.obvoro.common.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import cn.cerc.db.core.ServerConfig;

/**
 * The file storage: a local folder (setting oss.root) in place of cloud object storage. An object
 * is a relative path in it; pages reach objects through host() + "/" + object.
 */
public final class ObvoroOss {

    private ObvoroOss() {
    }

    /** The address before the object path (setting oss.site): by default the download page. */
    public static String host() {
        // Read on each call. Example: object a/b.pdf is reached as
        // FrmUploadFile.download?path=/a/b.pdf.
        return ServerConfig.getProperty("oss.site", "FrmUploadFile.download?path=");
    }

    /** The folder of the storage. */
    public static Path root() {
        return Path.of(ServerConfig.getProperty("oss.root", System.getProperty("java.io.tmpdir") + "/obvoro-oss"));
    }

    /** The file of the object; it must stay inside the storage folder. */
    public static Path file(String object) {
        Path root = root().toAbsolutePath().normalize();
        // A leading slash is dropped so the object stays relative; resolve would otherwise return
        // that absolute path.
        Path file = root.resolve(object.startsWith("/") ? object.substring(1) : object).normalize();
        // After normalize, a path that climbs out with ../ fails here; example: ../x throws.
        if (!file.startsWith(root))
            throw new IllegalArgumentException("invalid object: " + object);
        return file;
    }

    /** Stores the content as the object, replacing an older one. */
    public static void save(String object, InputStream content) throws IOException {
        Path file = file(object);
        // Creates missing folders such as corp/upload on the first save.
        Files.createDirectories(file.getParent());
        Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
