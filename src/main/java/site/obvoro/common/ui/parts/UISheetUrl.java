package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * A toolbar section of links to related actions. It is not written while it has no links.
 */
public class UISheetUrl extends UIComponent {
    private final List<UrlRecord> urls = new ArrayList<>();
    private String caption = "相关操作";

    public UISheetUrl(UIToolbar owner) {
        super(owner);
        setRootLabel("section");
        setCssClass("sheetUrl");
    }

    public UISheetUrl setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** Adds a link; the caller sets its name (the caption) and address. */
    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    /** Adds the given link. */
    public UrlRecord addUrl(UrlRecord url) {
        // The list holds the given record itself, so changes made to it after adding still show.
        urls.add(url);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        // Without links nothing is written, not even the caption.
        if (urls.isEmpty())
            return;
        beginOutput(html);
        html.print("<h2>%s</h2><ul>", escape(caption));
        for (UrlRecord url : urls)
            html.print("<li><a%s href='%s'>%s</a></li>", url.getId() == null ? "" : " id='" + escape(url.getId()) + "'",
                    escape(url.getUrl()), escape(url.getName()));
        html.print("</ul>");
        endOutput(html);
    }
}
