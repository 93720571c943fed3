// Replacement for the outside framework's cn.cerc.ui.ssr.grid.VuiGrid: a server-side table of the records of a DataSet.
package cn.cerc.ui.ssr.grid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * A {@code <table>} with a header row of the shown blocks' titles and one row per record
 * ({@code <tr data-row='n'>}, cells {@code <td data-field='Code_'>}). While a record is written
 * the data set's cursor stands on it. Columns set to sum() get their total in a last row.
 */
public class VuiGrid extends UIComponent {
    private final List<SsrBlock> blocks = new ArrayList<>();
    private final Map<String, Consumer<SsrBlock>> bodyHtml = new HashMap<>();
    private DataSet dataSet;
    private DataSet options;

    public VuiGrid(UIComponent owner) {
        super(owner);
        setRootLabel("table");
        setCssClass("vuiGrid");
    }

    /**
     * A grid whose columns are the template kept for the class under the id: the resource
     * templates/&lt;Class&gt;.&lt;id&gt;, one column a line: title,field,width[,kind], kind being input (an
     * input of the value), link (a link to the block's item "site") or delete=&lt;action&gt; (删除 of the
     * record's It_ through deleteAlter).
     */
    public VuiGrid(UIComponent owner, Class<?> clazz, String id) {
        this(owner);
        templateId(clazz.getSimpleName() + "." + id);
        InputStream in = clazz.getClassLoader().getResourceAsStream("templates/" + clazz.getSimpleName() + "." + id);
        if (in == null)
            return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line : reader.lines().filter(l -> !l.isBlank() && !l.startsWith("#")).toList()) {
                String[] part = line.split(",");
                SsrBlock block = addBlock(new SsrBlock(part[0], part[1], Integer.parseInt(part[2])));
                String kind = part.length > 3 ? part[3] : "";
                if ("input".equals(kind))
                    block.option("input", "true");
                else if ("link".equals(kind))
                    block.url(() -> block.items().getOrDefault("site", ""));
                else if (kind.startsWith("delete="))
                    block.text("删除").url(() -> String.format("javascript:deleteAlter('%s',%s)", kind.substring(7),
                            dataSet.getInt("It_")));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Strict (the default): the columns' fields must be in the data. Not strict: missing ones show empty. */
    public VuiGrid strict(boolean strict) {
        setCssProperty("data-strict", String.valueOf(strict));
        return this;
    }

    /**
     * The columns as a data set (column_name_ = title, field_code_ = field) that the code may cut
     * down; {@link #loadConfig(IHandle)} then leaves out the columns it no longer lists.
     */
    public DataSet getDefaultOptions() {
        options = new DataSet();
        for (SsrBlock block : blocks) {
            options.append();
            options.setValue("column_name_", block.title());
            options.setValue("field_code_", block.field());
        }
        return options;
    }

    /** The column of that title (or field). */
    public Optional<SsrBlock> getBlock(String name) {
        return blocks.stream().filter(b -> name.equals(b.title()) || name.equals(b.field())).findFirst();
    }

    /** Called with the column of that title before its cell is written for each record. */
    public VuiGrid onGetBodyHtml(String title, Consumer<SsrBlock> consumer) {
        bodyHtml.put(title, consumer);
        return this;
    }

    /** The columns. */
    public List<SsrBlock> template() {
        return blocks;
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
    public <T extends SsrBlock> T addBlock(T block) {
        blocks.add(block);
        return block;
    }

    /**
     * Applies the user's layout settings for this grid. No such settings are kept in this
     * replacement, so the columns keep the display the code gave them, except those taken out of
     * {@link #getDefaultOptions()}.
     */
    public VuiGrid loadConfig(IHandle handle) {
        if (options != null)
            for (SsrBlock block : blocks)
                if (!options.locate("column_name_", block.title()))
                    block.display(ViewDisplay.默认隐藏.ordinal());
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
                html.print("<td data-field='%s'", escape(block.field()));
                if (block.option("align") != null)
                    html.print(" align='%s'", escape(block.option("align")));
                html.print(">");
                if (bodyHtml.containsKey(block.title()))
                    bodyHtml.get(block.title()).accept(block);
                block.output(html, dataSet);
                html.print("</td>");
            }
            html.println("</tr>");
        }
        if (dataSet != null && shown.stream().anyMatch(b -> "true".equals(b.option("sum")))) {
            html.print("<tr class='sum'>");
            for (SsrBlock block : shown) {
                html.print("<td data-field='%s'>", escape(block.field()));
                if ("true".equals(block.option("sum"))) {
                    double sum = 0;
                    for (int recNo = 1; recNo <= dataSet.size(); recNo++)
                        sum += dataSet.records().get(recNo - 1).getDouble(block.field());
                    html.print(new DecimalFormat(block.option("format") != null ? block.option("format") : "#,##0.####").format(sum));
                }
                html.print("</td>");
            }
            html.println("</tr>");
        }
        endOutput(html);
        html.println("");
    }
}
