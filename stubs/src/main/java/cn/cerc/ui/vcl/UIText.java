// Replacement for the outside framework's cn.cerc.ui.vcl.UIText: a paragraph of HTML text (then the components placed in it).
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIText extends UIComponent {
    private String text = "";

    public UIText() {
        this(null);
    }

    public UIText(UIComponent owner) {
        super(owner);
        setRootLabel("p");
    }

    public UIText setText(String text) {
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
