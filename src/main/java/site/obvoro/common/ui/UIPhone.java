package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.parts.UIFooter;

/** The area of a page laid out for phones: its content, then its own button bar. */
public class UIPhone extends UIComponent {
    private UIFooter footer;

    public UIPhone(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("phone");
    }

    /** The button bar at the bottom of the area. */
    public UIFooter getFooter() {
        // Made on first use, so an area without buttons writes no footer.
        if (footer == null)
            footer = new UIFooter(this);
        return footer;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        // The footer is also a child; it is skipped here so it always comes last, even when
        // content is added after it.
        for (UIComponent child : getComponents())
            if (child != footer)
                child.output(html);
        if (footer != null)
            footer.output(html);
        endOutput(html);
    }
}
