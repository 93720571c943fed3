// Part of the replacement for the outside framework: the base of the VuiBlockNNNN lines of a VuiChunk.
package cn.cerc.ui.ssr.block;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * A line of a chunk's card with a fixed number of slots side by side. Each filled slot writes
 * {@code <span class='slot'>[<label>title：</label>]<span data-field='Code_'>value</span></span>}.
 * With a template block (cpu) the line is the template, {@code ${callback(slotN)}} standing for slot N.
 */
public class VuiBlock extends UIComponent {
    private static final Pattern CALLBACK = Pattern.compile("\\$\\{callback\\(slot(\\d+)\\)\\}");
    private final SsrBlock[] slots;
    private int[] ratio;
    private SsrBlock template;

    public VuiBlock(UIComponent owner, int slotCount) {
        super(owner);
        slots = new SsrBlock[slotCount];
    }

    protected void setSlot(int index, SsrBlock block) {
        slots[index] = block;
    }

    /** The relative widths of the slots. */
    public VuiBlock ratio(int... ratio) {
        this.ratio = ratio;
        return this;
    }

    /** Writes the line by the template of the block instead. */
    public VuiBlock cpu(SsrBlock template) {
        this.template = template;
        return this;
    }

    /** Writes the line for the data set's current record (the chunk calls it record by record). */
    public void output(HtmlWriter html, DataSet dataSet) {
        if (template != null && template.template() != null) {
            Matcher m = CALLBACK.matcher(template.template());
            int last = 0;
            while (m.find()) {
                html.print(template.template().substring(last, m.start()));
                int index = Integer.parseInt(m.group(1));
                if (index < slots.length && slots[index] != null)
                    outputSlot(html, dataSet, index);
                last = m.end();
            }
            html.print(template.template().substring(last));
            return;
        }
        html.print("<div class='line'>");
        for (int i = 0; i < slots.length; i++)
            if (slots[i] != null && slots[i].visible())
                outputSlot(html, dataSet, i);
        html.print("</div>");
    }

    private void outputSlot(HtmlWriter html, DataSet dataSet, int index) {
        SsrBlock block = slots[index];
        if (ratio != null && index < ratio.length)
            html.print("<span class='slot' style='flex: %d'>", ratio[index]);
        else
            html.print("<span class='slot'>");
        if (!block.isHideTitle())
            html.print("<label>%s：</label>", escape(block.title()));
        html.print("<span data-field='%s'>", escape(block.field()));
        block.output(html, dataSet);
        html.print("</span></span>");
    }
}
