package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The side bar of a page; its sections (help lines, links) are added as its children. It is not
 * written while it has no sections.
 */
public class UIToolbar extends UIComponent {

    public UIToolbar(UIComponent owner) {
        super(owner);
        setRootLabel("aside");
        setCssClass("toolbar");
    }

    /** The toolbar's help section (the first one, added when it has none). */
    public UISheetHelp getSheetHelp() {
        // Returns the first help section found, so repeated calls add lines to the same section.
        for (UIComponent child : getComponents())
            if (child instanceof UISheetHelp help)
                return help;
        // The constructor adds the new section as a child, so the toolbar stops being empty and
        // will be written.
        return new UISheetHelp(this);
    }

    @Override
    public void output(HtmlWriter html) {
        // A toolbar with no sections writes no tag at all.
        if (getComponents().isEmpty())
            return;
        super.output(html);
        html.println("");
    }
}
