// Replacement for the outside framework's cn.cerc.ui.core.UrlRecord: an address with parameters and a caption.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A site (such as "FrmCurrencyRate.modify") with parameters; the name is the caption of a link to it. */
public class UrlRecord {
    private String site = "";
    private String name = "";
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    public String getName() {
        return name;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** The site with its parameters URL-encoded: site?key=value&amp;key=value. */
    public String getUrl() {
        StringBuilder url = new StringBuilder(site);
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(url.indexOf("?") < 0 ? '?' : '&');
            url.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=');
            url.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), StandardCharsets.UTF_8));
        }
        return url.toString();
    }
}
