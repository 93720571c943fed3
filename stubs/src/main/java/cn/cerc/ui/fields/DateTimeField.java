// Replacement for the outside framework's cn.cerc.ui.fields.DateTimeField: a date and time field or column.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

/** Shows and edits the value as text (yyyy-MM-dd HH:mm:ss). */
public class DateTimeField extends AbstractField {

    public DateTimeField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public DateTimeField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }
}
