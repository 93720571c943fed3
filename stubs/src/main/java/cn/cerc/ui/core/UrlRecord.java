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
    private String target;
    private String id;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord() {
    }

    public UrlRecord(String site, String name) {
        this.site = site;
        this.name = name;
    }

    /** Starts a record for the site: {@code UrlRecord.builder(site).put(k, v).build()}. */
    public static Builder builder(String site) {
        return new Builder(new UrlRecord().setSite(site));
    }

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    /** The site, formatted as String.format does. */
    public UrlRecord setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    public String getName() {
        return name;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    /** The window the link opens in (_blank: a new one); null for the same window. */
    public String getTarget() {
        return target;
    }

    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    /** The id of the link's element. */
    public String getId() {
        return id;
    }

    public UrlRecord setId(String id) {
        this.id = id;
        return this;
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** The site with its parameters URL-encoded: site?key=value&amp;key=value. */
    public String getUrl() {
        return build(site, params);
    }

    /** The address with the parameters added, URL-encoded. */
    public static String build(String site, Map<String, String> params) {
        StringBuilder url = new StringBuilder(site == null ? "" : site);
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(url.indexOf("?") < 0 ? '?' : '&');
            url.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=');
            url.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), StandardCharsets.UTF_8));
        }
        return url.toString();
    }

    /** Adds parameters to a record, see {@link UrlRecord#builder(String)}. */
    public static class Builder {
        private final UrlRecord record;

        private Builder(UrlRecord record) {
            this.record = record;
        }

        public Builder put(String key, String value) {
            record.putParam(key, value);
            return this;
        }

        public Builder target(String target) {
            record.setTarget(target);
            return this;
        }

        public UrlRecord build() {
            return record;
        }
    }
}
