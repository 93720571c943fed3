// Replacement for the outside framework's cn.cerc.ui.grid.DataGrid: a table of the records of a DataSet.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;

/**
 * A {@code <table>} with one row per record of the data set (up to the page size). The columns
 * are the fields made with the grid as owner. Once lines are added (phone layout) every record is
 * one row whose cell holds those lines instead, each item captioned by its short name.
 * <p>
 * Each record's {@code <tr>} carries {@code data-row} (its number) and each value
 * {@code data-field} (its field name), so the page script can read a row back. While a record
 * is written the data set's cursor stands on it.
 */
public class DataGrid extends UIComponent {
    private final GridPages pages = new GridPages();
    private final List<AbstractGridLine> lines = new ArrayList<>();
    private DataSet dataSet;

    public DataGrid(UIComponent owner) {
        super(owner);
        setRootLabel("table");
        setCssClass("dataGrid");
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public GridPages getPages() {
        return pages;
    }

    /** Adds a line of the phone layout. */
    public AbstractGridLine addLine() {
        AbstractGridLine line = new AbstractGridLine();
        lines.add(line);
        return line;
    }

    private List<AbstractField> columns() {
        List<AbstractField> columns = new ArrayList<>();
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field)
                columns.add(field);
        return columns;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.println("");
        List<AbstractField> columns = columns();
        if (lines.isEmpty()) {
            int total = columns.stream().mapToInt(AbstractField::getWidth).sum();
            html.print("<tr>");
            for (AbstractField column : columns) {
                html.print("<th");
                if (total > 0)
                    html.print(" style='width: %d%%'", column.getWidth() * 100 / total);
                html.print(">%s</th>", escape(column.getName()));
            }
            html.println("</tr>");
        }
        int count = dataSet == null ? 0 : Math.min(dataSet.size(), pages.getPageSize());
        for (int recNo = 1; recNo <= count; recNo++) {
            dataSet.setRecNo(recNo);
            html.print("<tr data-row='%d'>", recNo);
            if (lines.isEmpty()) {
                for (AbstractField column : columns) {
                    html.print("<td data-field='%s'>", escape(column.getField()));
                    column.outputCell(html, dataSet.current());
                    html.print("</td>");
                }
            } else {
                html.print("<td>");
                for (AbstractGridLine line : lines)
                    outputLine(html, line);
                html.print("</td>");
            }
            html.println("</tr>");
        }
        endOutput(html);
        html.println("");
    }

    private void outputLine(HtmlWriter html, AbstractGridLine line) {
        html.print(line.isTable() ? "<table class='line'><tr>" : "<div class='line'>");
        for (AbstractField item : line.getItems()) {
            html.print(line.isTable() ? "<td>" : "<span class='item'>");
            if (!item.getShortName().isEmpty())
                html.print("<label>%s：</label>", escape(item.getShortName()));
            html.print("<span data-field='%s'>", escape(item.getField()));
            item.outputCell(html, dataSet.current());
            html.print("</span>");
            html.print(line.isTable() ? "</td>" : "</span>");
        }
        html.print(line.isTable() ? "</tr></table>" : "</div>");
    }
}
