package site.obvoro.common.core;

import cn.cerc.db.core.ServerConfig;

/**
 * Font files for PDF output.
 */
public final class FontConfig {

    /**
     * Holds only the static font path, read once when the class loads; a changed font.puhuiti
     * takes effect after a restart.
     */
    private FontConfig() {
    }

    /**
     * A TrueType font with Chinese glyphs (setting font.puhuiti); by default the Debian font of
     * package fonts-wqy-zenhei (first face of the collection).
     */
    public static final String Alibaba_PuHuiTi = ServerConfig.getProperty("font.puhuiti",
            "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc,0");
}
