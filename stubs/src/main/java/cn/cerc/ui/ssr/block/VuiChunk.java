// Replacement for the outside framework's cn.cerc.ui.ssr.block.VuiChunk: a server-side list of records as cards (phones).
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * Writes one {@code <div class='chunk' data-row='n'>} per record of the data set, holding the
 * lines (the {@link VuiBlock}s made with this chunk as owner) in order. While a record is written
 * the data set's cursor stands on it.
 */
public class VuiChunk extends UIComponent {
    private DataSet dataSet;

    public VuiChunk(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("vuiChunk");
    }

    /** Strict (the default): the blocks' fields must be in the data. Not strict: missing ones show empty. */
    public VuiChunk strict(boolean strict) {
        setCssProperty("data-strict", String.valueOf(strict));
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.println("");
        for (int recNo = 1; dataSet != null && recNo <= dataSet.size(); recNo++) {
            dataSet.setRecNo(recNo);
            html.print("<div class='chunk' data-row='%d'>", recNo);
            for (UIComponent child : getComponents())
                if (child instanceof VuiBlock line)
                    line.output(html, dataSet);
            html.println("</div>");
        }
        endOutput(html);
        html.println("");
    }
}
