package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The button bar at the bottom of a page. Each button is a link, to another action or to a
 * "javascript:" call of the page script. It is not written while it has no buttons.
 */
public class UIFooter extends UIComponent {

    public UIFooter(UIComponent owner) {
        super(owner);
        setRootLabel("footer");
        setCssClass("footer");
    }

    /**
     * Adds a button.
     *
     * @param caption the text of the button
     * @param url     the address it opens, or a "javascript:" call
     * @return the button's link
     */
    public UIComponent addButton(String caption, String url) {
        UIComponent button = new UIComponent(this) {
            @Override
            public void output(HtmlWriter html) {
                beginOutput(html);
                html.print(escape(caption));
                endOutput(html);
            }
        };
        button.setRootLabel("a");
        button.setCssProperty("href", url);
        return button;
    }

    @Override
    public void output(HtmlWriter html) {
        if (getComponents().isEmpty())
            return;
        super.output(html);
        html.println("");
    }
}
