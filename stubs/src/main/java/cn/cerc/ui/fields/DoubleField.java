// Replacement for the outside framework's cn.cerc.ui.fields.DoubleField: a number field or column.
package cn.cerc.ui.fields;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/** Shows the row's value as a number: by the format when set (0.00), else to 4 places without trailing zeros (7.25, 3). */
public class DoubleField extends AbstractField {
    private String format;

    public DoubleField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public DoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** A java.text.DecimalFormat pattern. */
    public DoubleField setFormat(String format) {
        this.format = format;
        return this;
    }

    @Override
    protected String format(DataRow row) {
        double value = row.getDouble(getField());
        if (format != null)
            return new DecimalFormat(format).format(value);
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
