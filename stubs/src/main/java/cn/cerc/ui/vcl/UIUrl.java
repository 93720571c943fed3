// Replacement for the outside framework's cn.cerc.ui.vcl.UIUrl: a link.
package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** An {@code <a href>} with a text; the address is the site with the put parameters. */
public class UIUrl extends UIComponent {
    private String text = "";
    private String site = "";
    private final Map<String, String> params = new LinkedHashMap<>();

    public UIUrl() {
        this(null);
    }

    public UIUrl(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    /** The address (or "javascript:" call) the link opens. */
    public UIUrl setSite(String site) {
        this.site = site;
        return this;
    }

    /** The address, formatted as String.format does. */
    public UIUrl setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    public UIUrl putParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** The window the link opens in (_blank: a new one). */
    public UIUrl setTarget(String target) {
        setCssProperty("target", target);
        return this;
    }

    /** The address with its parameters. */
    public String getHref() {
        return UrlRecord.build(site, params);
    }

    /** The link's text, as HTML. */
    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        setCssProperty("href", getHref());
        beginOutput(html);
        html.print(text);
        endOutput(html);
    }
}
