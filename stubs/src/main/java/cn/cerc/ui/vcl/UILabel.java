// Replacement for the outside framework's cn.cerc.ui.vcl.UILabel: a <label> of HTML text.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILabel extends UIComponent {
    private String text = "";

    public UILabel(UIComponent owner) {
        super(owner);
        setRootLabel("label");
    }

    public UILabel setText(String text) {
        this.text = text;
        return this;
    }

    /** The id of the input the label belongs to. */
    public UILabel setFor(String id) {
        setCssProperty("for", id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print(text);
        endOutput(html);
    }
}
