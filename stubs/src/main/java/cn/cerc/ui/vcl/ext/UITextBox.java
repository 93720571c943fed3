// Replacement for the outside framework's cn.cerc.ui.vcl.ext.UITextBox: an <input> box.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;

public class UITextBox extends UIComponent {

    public UITextBox(UIComponent owner) {
        super(owner);
        setRootLabel("input");
        setCssProperty("type", "text");
    }

    @Override
    public UITextBox setId(String id) {
        super.setId(id);
        return this;
    }

    public UITextBox setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UITextBox setType(String type) {
        setCssProperty("type", type);
        return this;
    }

    public UITextBox setValue(String value) {
        setCssProperty("value", value);
        return this;
    }

    public UITextBox setPlaceholder(String placeholder) {
        setCssProperty("placeholder", placeholder);
        return this;
    }

    public UITextBox setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    public UITextBox setOninput(String oninput) {
        setCssProperty("oninput", oninput);
        return this;
    }
}
