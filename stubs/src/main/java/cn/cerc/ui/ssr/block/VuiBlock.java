// Part of the replacement for the outside framework: the base of the VuiBlockNNNN lines of a VuiChunk.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * A line of a chunk's card with a fixed number of slots side by side. Each filled slot writes
 * {@code <span class='slot'>[<label>title：</label>]<span data-field='Code_'>value</span></span>}.
 */
public class VuiBlock extends UIComponent {
    private final SsrBlock[] slots;

    public VuiBlock(UIComponent owner, int slotCount) {
        super(owner);
        slots = new SsrBlock[slotCount];
    }

    protected void setSlot(int index, SsrBlock block) {
        slots[index] = block;
    }

    /** Writes the line for the data set's current record (the chunk calls it record by record). */
    public void output(HtmlWriter html, DataSet dataSet) {
        html.print("<div class='line'>");
        for (SsrBlock block : slots) {
            if (block == null || !block.visible())
                continue;
            html.print("<span class='slot'>");
            if (!block.title().isEmpty())
                html.print("<label>%s：</label>", escape(block.title()));
            html.print("<span data-field='%s'>", escape(block.field()));
            block.output(html, dataSet);
            html.print("</span></span>");
        }
        html.print("</div>");
    }
}
