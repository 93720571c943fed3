package site.obvoro.common.core;

/**
 * Addresses of the images that pages show, relative to the /forms/ pages.
 */
public final class ImageConfig {

    private ImageConfig() {
    }

    /** The magnifier icon of search and pick buttons. */
    public static String SEARCH_ICON() {
        return "images/search.svg";
    }
}
