// Replacement for the outside framework's cn.cerc.ui.fields.ItField: the grid column of the record number.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/** Captioned 序, shows the record's number in its data set (1, 2, ...). */
public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, "序", "It_", 2);
        setAlign("center");
    }

    @Override
    protected String format(DataRow row) {
        return row.dataSet() != null ? String.valueOf(row.dataSet().recNo()) : row.getString(getField());
    }
}
