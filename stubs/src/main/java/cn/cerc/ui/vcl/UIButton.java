// Replacement for the outside framework's cn.cerc.ui.vcl.UIButton: a <button> that runs its onclick script.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIButton extends UIComponent {
    private String text = "";

    public UIButton(UIComponent owner) {
        super(owner);
        setRootLabel("button");
        setCssProperty("type", "button");
    }

    public UIButton setText(String text) {
        this.text = text;
        return this;
    }

    public UIButton setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    @Override
    public UIButton setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print(escape(text));
        endOutput(html);
    }
}
