// Replacement for the outside framework's cn.cerc.ui.fields.DoubleField: a number field or column.
package cn.cerc.ui.fields;

import java.math.BigDecimal;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/** Shows the row's value as a number without trailing zeros (7.25, 3). */
public class DoubleField extends AbstractField {

    public DoubleField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public DoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected String format(DataRow row) {
        return BigDecimal.valueOf(row.getDouble(getField())).stripTrailingZeros().toPlainString();
    }
}
