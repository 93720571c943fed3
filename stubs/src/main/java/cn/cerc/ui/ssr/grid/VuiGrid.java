// Replacement for the outside framework's cn.cerc.ui.ssr.grid.VuiGrid: a server-side table of the records of a DataSet.
package cn.cerc.ui.ssr.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * A {@code <table>} with a header row of the shown blocks' titles and one row per record
 * ({@code <tr data-row='n'>}, cells {@code <td data-field='Code_'>}). While a record is written
 * the data set's cursor stands on it.
 */
public class VuiGrid extends UIComponent {
    private final List<SsrBlock> blocks = new ArrayList<>();
    private DataSet dataSet;

    public VuiGrid(UIComponent owner) {
        super(owner);
        setRootLabel("table");
        setCssClass("vuiGrid");
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public VuiGrid dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /** The name under which the user's layout of this grid would be kept. */
    public VuiGrid templateId(String templateId) {
        setCssProperty("data-template", templateId);
        return this;
    }

    public SsrGridStyleDefault defaultStyle() {
        return new SsrGridStyleDefault();
    }

    /** Adds a column. */
    public SsrBlock addBlock(SsrBlock block) {
        blocks.add(block);
        return block;
    }

    /**
     * Applies the user's layout settings for this grid. No such settings are kept in this
     * replacement, so the columns keep the display the code gave them.
     */
    public VuiGrid loadConfig(IHandle handle) {
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        List<SsrBlock> shown = blocks.stream().filter(SsrBlock::visible).toList();
        int total = shown.stream().mapToInt(SsrBlock::width).sum();
        beginOutput(html);
        html.println("");
        html.print("<tr>");
        for (SsrBlock block : shown) {
            html.print("<th");
            if (total > 0)
                html.print(" style='width: %d%%'", block.width() * 100 / total);
            html.print(">%s</th>", escape(block.title()));
        }
        html.println("</tr>");
        for (int recNo = 1; dataSet != null && recNo <= dataSet.size(); recNo++) {
            dataSet.setRecNo(recNo);
            html.print("<tr data-row='%d'>", recNo);
            for (SsrBlock block : shown) {
                html.print("<td data-field='%s'>", escape(block.field()));
                block.output(html, dataSet);
                html.print("</td>");
            }
            html.println("</tr>");
        }
        endOutput(html);
        html.println("");
    }
}
