// Replacement for the outside framework's cn.cerc.ui.fields.DateField: a date (yyyy-MM-dd) field or column.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.ui.core.UIComponent;

/** A text input that opens the page script's date picker (selectDate) when clicked, unless read-only. */
public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setOnclick("selectDate(this)");
    }

    /** The date only (yyyy-MM-dd), as the field's pattern takes it, also where the row holds a date and time. */
    @Override
    protected String format(DataRow row) {
        String text = super.format(row);
        return text.length() > 10 && text.charAt(10) == ' ' ? text.substring(0, 10) : text;
    }

    /** The date in the form's current row. */
    public FastDate getDate() {
        return new FastDate(getString());
    }
}
