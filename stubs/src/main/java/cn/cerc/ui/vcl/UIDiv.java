// Replacement for the outside framework's cn.cerc.ui.vcl.UIDiv: a <div> with an optional HTML text before its children.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {
    private String text = "";

    public UIDiv(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }

    /** HTML written before the children. */
    public UIDiv setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public UIDiv setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIDiv setCssStyle(String style) {
        super.setCssStyle(style);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print(text);
        for (UIComponent child : getComponents())
            child.output(html);
        endOutput(html);
    }
}
