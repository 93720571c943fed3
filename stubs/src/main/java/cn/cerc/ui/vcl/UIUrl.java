// Replacement for the outside framework's cn.cerc.ui.vcl.UIUrl: a link.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** An {@code <a href>} with a text. */
public class UIUrl extends UIComponent {
    private String text = "";

    public UIUrl(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    /** The address (or "javascript:" call) the link opens. */
    public UIUrl setSite(String site) {
        setCssProperty("href", site);
        return this;
    }

    /** The link's text, as HTML. */
    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print(text);
        endOutput(html);
    }
}
