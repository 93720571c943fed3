// Replacement for the outside framework's cn.cerc.ui.vcl.UIInput: an <input>.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIInput extends UIComponent {

    public UIInput(UIComponent owner) {
        super(owner);
        setRootLabel("input");
        setCssProperty("type", "text");
    }

    public UIInput setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    /** The input's type: text, hidden, file, number, checkbox... */
    public UIInput setInputType(String type) {
        setCssProperty("type", type);
        return this;
    }

    public UIInput setValue(String value) {
        setCssProperty("value", value);
        return this;
    }

    public UIInput setChecked(boolean checked) {
        setCssProperty("checked", checked);
        return this;
    }

    /** A hidden input is still posted. */
    public UIInput setHidden(boolean hidden) {
        setCssProperty("type", hidden ? "hidden" : "text");
        return this;
    }
}
