// Replacement for the outside framework's cn.cerc.ui.grid.DataGrid: a table of the records of a DataSet.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * A {@code <table>} with one row per record of the data set (up to the page size). The columns
 * are the fields of the master line (made with the grid as owner); further lines
 * ({@link #getLine(int)}) add rows under each record ({@code <tr id='tr3_1'>}), written hidden (for the
 * page's 备注 button to show) when the beforeOutput callback sets them invisible; the expender's fields
 * are a hidden row ({@code tr3_e_0}) that an ExpendField opens (with the phone lines set to its expender, tr3_e_n). Once phone lines are added ({@link #addLine()})
 * every record is one row whose cell holds those lines instead, each item captioned by its short name.
 * <p>
 * Each record's {@code <tr>} carries {@code data-row} (its number) and each value
 * {@code data-field} (its field name), so the page script can read a row back. While a record
 * is written the data set's cursor stands on it.
 */
public class DataGrid extends UIComponent {
    private final GridPages pages = new GridPages();
    private final List<AbstractGridLine> lines = new ArrayList<>();
    private final List<PhoneLine> phoneLines = new ArrayList<>();
    private AbstractGridLine expender;
    private Consumer<AbstractGridLine> beforeOutput;
    private DataSet dataSet;

    public DataGrid(UIComponent owner) {
        super(owner);
        setRootLabel("table");
        setCssClass("dataGrid");
        lines.add(new AbstractGridLine(this));
    }

    /** A field (or a group of fields) made with the grid as owner goes to the master line. */
    @Override
    public void addComponent(UIComponent child) {
        getMasterLine().addComponent(child);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public GridPages getPages() {
        return pages;
    }

    /** The field whose value identifies a record (written as the row's data-key). */
    public DataGrid setPrimaryKey(String primaryKey) {
        setCssProperty("data-key", primaryKey);
        return this;
    }

    /** A caption written above the table. */
    public DataGrid setGridTitle(String title) {
        setCssProperty("data-title", title);
        return this;
    }

    public DataGrid setCSSClass(String cssClass) {
        setCssClass(cssClass);
        return this;
    }

    /**
     * The layout template of the phone view. Templates are not kept in this replacement, so the
     * grid is written with its lines as usual.
     */
    public DataGrid setBlock(SsrBlock block) {
        return this;
    }

    /** Called for each further line of each record before it is written (it may hide the line). */
    public DataGrid setBeforeOutput(Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    /** The line of the columns. */
    public AbstractGridLine getMasterLine() {
        return lines.get(0);
    }

    /** The line at that index (0 = the master line); asking for the next index adds it. */
    public AbstractGridLine getLine(int index) {
        if (index == lines.size())
            lines.add(new AbstractGridLine(this));
        return lines.get(index);
    }

    /** The line of the detail fields shown when the row is expanded. */
    public AbstractGridLine getExpender() {
        if (expender == null)
            expender = new AbstractGridLine(this);
        return expender;
    }

    /** Adds a line of the phone layout. */
    public PhoneLine addLine() {
        PhoneLine line = new PhoneLine(this);
        phoneLines.add(line);
        return line;
    }

    private static List<AbstractField> shown(AbstractGridLine line) {
        return line.getFields().stream().filter(f -> !f.isHidden()).toList();
    }

    @Override
    public void output(HtmlWriter html) {
        if (getCssProperty("data-title") != null)
            html.print("<div class='gridTitle'>%s</div>", escape((String) getCssProperty("data-title")));
        beginOutput(html);
        html.println("");
        List<AbstractField> columns = shown(getMasterLine());
        if (phoneLines.isEmpty()) {
            int total = columns.stream().mapToInt(AbstractField::getWidth).sum();
            html.print("<tr>");
            for (AbstractField column : columns) {
                html.print("<th");
                if (total > 0 && column.getWidth() > 0)
                    html.print(" style='width: %d%%'", column.getWidth() * 100 / total);
                html.print(">%s</th>", column.getName());
            }
            html.println("</tr>");
        }
        int count = dataSet == null ? 0 : Math.min(dataSet.size(), pages.getPageSize());
        for (int recNo = 1; recNo <= count; recNo++) {
            dataSet.setRecNo(recNo);
            if (!phoneLines.isEmpty()) {
                html.print("<tr data-row='%d'><td>", recNo);
                for (int i = 0; i < phoneLines.size(); i++) {
                    PhoneLine line = phoneLines.get(i);
                    if (line.getExpender() != null)
                        html.print("<div id='tr%d_e_%d' style='display: none'>", recNo, i);
                    outputPhoneLine(html, line);
                    if (line.getExpender() != null)
                        html.print("</div>");
                }
                html.println("</td></tr>");
                continue;
            }
            html.print("<tr id='tr%d' data-row='%d'>", recNo, recNo);
            outputCells(html, getMasterLine(), columns);
            html.println("</tr>");
            for (int i = 1; i < lines.size(); i++) {
                AbstractGridLine line = lines.get(i);
                line.setVisible(true);
                if (beforeOutput != null)
                    beforeOutput.accept(line);
                html.print("<tr id='tr%d_%d' data-row='%d'%s>", recNo, i, recNo, line.isVisible() ? "" : " style='display: none'");
                outputCells(html, line, shown(line));
                html.println("</tr>");
            }
            if (expender != null) {
                html.print("<tr id='tr%d_e_0' data-row='%d' style='display: none'><td colspan='%d'>", recNo, recNo,
                        columns.size());
                for (AbstractField item : shown(expender))
                    outputItem(html, item, "span");
                html.println("</td></tr>");
            }
        }
        endOutput(html);
        html.println("");
    }

    private void outputCells(HtmlWriter html, AbstractGridLine line, List<AbstractField> fields) {
        for (int i = 0; i < fields.size(); i++) {
            AbstractField field = fields.get(i);
            html.print("<td data-field='%s'", escape(field.getField()));
            int span = line.getCell(i).getColSpan();
            if (span > 1)
                html.print(" colspan='%d'", span);
            if (field.getAlign() != null)
                html.print(" align='%s'", escape(field.getAlign()));
            if (field.isShowEllipsis())
                html.print(" style='max-width: 12em; overflow: hidden; text-overflow: ellipsis; white-space: nowrap'");
            html.print(">");
            if (line != getMasterLine() && !field.getName().isEmpty())
                html.print("<label>%s：</label>", field.getName());
            field.outputCell(html, dataSet.current());
            html.print("</td>");
        }
    }

    private void outputItem(HtmlWriter html, AbstractField item, String tag) {
        html.print("<%s class='%s'>", tag, item.getCSSClass_phone() != null ? "item " + escape(item.getCSSClass_phone()) : "item");
        if (!item.getShortName().isEmpty())
            html.print("<label>%s：</label>", item.getShortName());
        html.print("<span data-field='%s'>", escape(item.getField()));
        item.outputCell(html, dataSet.current());
        html.print("</span></%s>", tag);
    }

    private void outputPhoneLine(HtmlWriter html, PhoneLine line) {
        html.print(line.isTable() ? "<table class='line'><tr>" : "<div class='line'>");
        for (AbstractField item : line.getItems())
            outputItem(html, item, line.isTable() ? "td" : "span");
        html.print(line.isTable() ? "</tr></table>" : "</div>");
    }
}
