package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A section of lines (totals and the like, added as its children) under a caption, in the toolbar
 * or in the content.
 */
public class UISheetLine extends UIComponent {
    private String caption = "";

    public UISheetLine(UIComponent owner) {
        super(owner);
        setRootLabel("section");
        setCssClass("sheetLine");
    }

    public UISheetLine setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        // An empty caption writes no heading, only the lines.
        if (!caption.isEmpty())
            html.print("<h2>" + escape(caption) + "</h2>");
        // The lines are the section's children, written in the order they were added.
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
