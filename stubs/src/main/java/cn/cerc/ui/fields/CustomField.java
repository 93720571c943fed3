// Replacement for the outside framework's cn.cerc.ui.fields.CustomField: a grid column whose text the code writes.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

/** A column bound to no field; its cells come from createText (or the fixed value). */
public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, "_custom", width);
        setValue("");
    }
}
