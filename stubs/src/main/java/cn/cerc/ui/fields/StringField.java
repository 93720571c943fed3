// Replacement for the outside framework's cn.cerc.ui.fields.StringField: a text field or column.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class StringField extends AbstractField {

    public StringField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public StringField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }
}
