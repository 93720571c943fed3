// Replacement for the outside framework's cn.cerc.ui.vcl.UISpan: a <span> of HTML text, optionally a link.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text = "";
    private String url;

    public UISpan() {
        this(null);
    }

    public UISpan(UIComponent owner) {
        super(owner);
        setRootLabel("span");
    }

    /** The span's HTML. */
    public UISpan setText(String text) {
        this.text = text;
        return this;
    }

    /** The span's HTML, formatted as String.format does. */
    public UISpan setText(String format, Object... args) {
        return setText(String.format(format, args));
    }

    /** Makes the text a link to the address. */
    public UISpan setUrl(String url) {
        this.url = url;
        return this;
    }

    public UISpan setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    @Override
    public UISpan setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UISpan setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UISpan setCssStyle(String style) {
        super.setCssStyle(style);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (url != null)
            html.print("<a href='%s'>%s</a>", escape(url), text);
        else
            html.print(text);
        endOutput(html);
    }
}
