// Replacement for the outside framework's cn.cerc.ui.vcl.ext.UICheckBox: a checkbox (or radio) <input>.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;

public class UICheckBox extends UIComponent {

    public UICheckBox(UIComponent owner) {
        super(owner);
        setRootLabel("input");
        setCssProperty("type", "checkbox");
    }

    /** checkbox or radio. */
    public UICheckBox setType(String type) {
        setCssProperty("type", type);
        return this;
    }

    public UICheckBox setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UICheckBox setValue(String value) {
        setCssProperty("value", value);
        return this;
    }

    @Override
    public UICheckBox setId(String id) {
        super.setId(id);
        return this;
    }

    public UICheckBox setChecked(boolean checked) {
        setCssProperty("checked", checked);
        return this;
    }
}
