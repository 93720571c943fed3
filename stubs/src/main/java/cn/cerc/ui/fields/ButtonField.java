// Replacement for the outside framework's cn.cerc.ui.fields.ButtonField: a button that posts its name and value.
package cn.cerc.ui.fields;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A {@code <button>}; as a submit button (the default type) it posts name=value with its form. */
public class ButtonField extends UIComponent {
    private final String caption;

    public ButtonField(UIComponent owner, String caption, String name, String value) {
        super(owner);
        this.caption = caption;
        setRootLabel("button");
        setCssProperty("type", "submit");
        setCssProperty("name", name);
        setCssProperty("value", value);
    }

    /** The button's type: submit, or button for one that only runs its onclick script. */
    public ButtonField setType(String type) {
        setCssProperty("type", type);
        return this;
    }

    public ButtonField setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print(escape(caption));
        endOutput(html);
    }
}
