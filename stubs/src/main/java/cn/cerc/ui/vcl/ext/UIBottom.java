// Replacement for the outside framework's cn.cerc.ui.vcl.ext.UIBottom: a button of a page's footer, a link.
package cn.cerc.ui.vcl.ext;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** An {@code <a href>} with a caption. */
public class UIBottom extends UIComponent {
    private String caption = "";

    public UIBottom(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    public UIBottom setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** The address or "javascript:" call the button opens. */
    public UIBottom setUrl(String url) {
        setCssProperty("href", url);
        return this;
    }

    @Override
    public UIBottom setCssStyle(String style) {
        super.setCssStyle(style);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print(escape(caption));
        endOutput(html);
    }
}
