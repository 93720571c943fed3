// Replacement for the outside framework's cn.cerc.ui.vcl.UITextarea: a <textarea>.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UITextarea extends UIComponent {
    private String text = "";

    public UITextarea() {
        this(null);
    }

    public UITextarea(UIComponent owner) {
        super(owner);
        setRootLabel("textarea");
    }

    public UITextarea setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UITextarea setRows(int rows) {
        setCssProperty("rows", rows);
        return this;
    }

    public UITextarea setAutofocus(boolean autofocus) {
        setCssProperty("autofocus", autofocus);
        return this;
    }

    public UITextarea setOnInput(String script) {
        setCssProperty("oninput", script);
        return this;
    }

    /** The text inside (escaped when written). */
    public UITextarea setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print(escape(text));
        endOutput(html);
    }
}
