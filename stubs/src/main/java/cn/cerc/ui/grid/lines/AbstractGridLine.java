// Replacement for the outside framework's cn.cerc.ui.grid.lines.AbstractGridLine: a line of a grid's phone layout.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.fields.AbstractField;

/**
 * Some of a grid's columns shown together on one line of a record (phone layout): as a row of
 * table cells when set to table, else one after the other.
 */
public class AbstractGridLine {
    private final List<AbstractField> items = new ArrayList<>();
    private boolean table;

    /** Adds the columns to this line; null ones are left out. */
    public AbstractGridLine addItem(AbstractField... fields) {
        for (AbstractField field : fields)
            if (field != null)
                items.add(field);
        return this;
    }

    public List<AbstractField> getItems() {
        return items;
    }

    public boolean isTable() {
        return table;
    }

    public AbstractGridLine setTable(boolean table) {
        this.table = table;
        return this;
    }
}
