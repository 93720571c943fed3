// Replacement for the outside framework's cn.cerc.ui.grid.lines.AbstractGridLine: a line of a grid's record.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

/**
 * One line of every record of a {@link DataGrid}. The fields made with the line as owner are its
 * cells (the grid's master line holds the fields made with the grid as owner). A phone line
 * instead lists fields with {@link #addItem(AbstractField...)}.
 */
public class AbstractGridLine extends UIComponent {
    private final DataGrid grid;
    private final List<AbstractField> items = new ArrayList<>();
    private final Map<Integer, GridCell> cells = new HashMap<>();
    private boolean table;
    private boolean visible = true;

    public AbstractGridLine(DataGrid grid) {
        this.grid = grid;
    }

    /** The fields of the line, in order; the fields of a group of columns (a child component) count in its place. */
    public List<AbstractField> getFields() {
        List<AbstractField> fields = new ArrayList<>();
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field)
                fields.add(field);
            else
                for (UIComponent item : child.getComponents())
                    if (item instanceof AbstractField field)
                        fields.add(field);
        return fields;
    }

    /** The cell of the line's field at that index (0 = first). */
    public GridCell getCell(int index) {
        return cells.computeIfAbsent(index, i -> new GridCell());
    }

    /** The grid's data set, standing on the record being written. */
    public DataSet dataSet() {
        return grid.getDataSet();
    }

    public boolean isVisible() {
        return visible;
    }

    /** Whether the line is shown for the current record (set by the grid's beforeOutput); a hidden one is written hidden. */
    public AbstractGridLine setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** Adds the columns to this phone line; null ones are left out. */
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

    /** Writes the phone line's items as a row of table cells instead of one after the other. */
    public AbstractGridLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    /** A cell of a line: how many columns it spans. */
    public static class GridCell {
        private int colSpan = 1;

        public int getColSpan() {
            return colSpan;
        }

        public GridCell setColSpan(int colSpan) {
            this.colSpan = colSpan;
            return this;
        }
    }
}
