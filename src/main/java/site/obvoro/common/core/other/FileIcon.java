package site.obvoro.common.core.other;

import java.util.Locale;

/**
 * Icons of attached files by their extension.
 */
public final class FileIcon {

    private FileIcon() {
    }

    /** Whether the file is a picture that a page can show itself. */
    public static boolean isImage(String path) {
        return switch (extension(path)) {
        case "jpg", "jpeg", "png", "gif", "bmp", "webp" -> true;
        default -> false;
        };
    }

    /** The picture itself for images, else the icon of the file type. */
    public static String getIcon(String path) {
        // A picture is its own icon, so the page shows the image itself.
        if (isImage(path))
            return path;
        return switch (extension(path)) {
        case "pdf" -> "images/file/pdf.svg";
        case "xls", "xlsx" -> "images/file/excel.svg";
        case "doc", "docx" -> "images/file/word.svg";
        case "zip", "rar", "7z" -> "images/file/zip.svg";
        default -> "images/file/other.svg";
        };
    }

    private static String extension(String path) {
        // A null path or one without a dot gives the empty extension, which falls to the defaults:
        // not an image, other.svg.
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // Lower-cased with the root locale, so "A.JPG" matches "jpg" whatever the default locale.
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
