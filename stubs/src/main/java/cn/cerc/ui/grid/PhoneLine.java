// Replacement for the outside framework's cn.cerc.ui.grid.PhoneLine: a line of a grid's phone layout.
package cn.cerc.ui.grid;

import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.grid.lines.AbstractGridLine;

/** Some of a grid's columns shown together on one line of a record (phone layout). */
public class PhoneLine extends AbstractGridLine {
    private ExpendField expender;

    public PhoneLine(DataGrid grid) {
        super(grid);
    }

    @Override
    public PhoneLine addItem(AbstractField... fields) {
        super.addItem(fields);
        return this;
    }

    /** The line is part of the record's hidden detail that the expend field opens. */
    public PhoneLine setExpender(ExpendField expender) {
        this.expender = expender;
        return this;
    }

    public ExpendField getExpender() {
        return expender;
    }

    @Override
    public PhoneLine setTable(boolean table) {
        super.setTable(table);
        return this;
    }
}
