// Replacement for the outside framework's cn.cerc.ui.other.UrlMenu: a menu link.
package cn.cerc.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Writes {@code <a class='urlMenu' href='url'>name</a>}. */
public class UrlMenu extends UIComponent {
    private String name;
    private String url = "";

    public UrlMenu(UIComponent owner) {
        super(owner);
    }

    /** The caption; null until set. */
    public String getName() {
        return name;
    }

    public UrlMenu setName(String name) {
        this.name = name;
        return this;
    }

    public UrlMenu setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<a class='urlMenu' href='%s'>%s</a>", escape(url), escape(name));
    }
}
