package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The head line of a page: shows the page title.
 */
public class UIHeader extends UIComponent {
    private String pageTitle = "";

    public UIHeader(UIComponent owner) {
        super(owner);
        setRootLabel("header");
        setCssClass("header");
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public UIHeader setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle == null ? "" : pageTitle;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<h1>" + escape(pageTitle) + "</h1>");
        endOutput(html);
        html.println("");
    }
}
