// Replacement for the outside framework's cn.cerc.ui.vcl.UILi: an <li> item with HTML text before its children.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILi extends UIComponent {
    private String text = "";

    public UILi(UIComponent owner) {
        super(owner);
        setRootLabel("li");
    }

    public UILi setText(String text) {
        this.text = text;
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
