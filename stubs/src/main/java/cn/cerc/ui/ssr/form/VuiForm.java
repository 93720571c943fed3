// Replacement for the outside framework's cn.cerc.ui.ssr.form.VuiForm: a server-side search form over one row.
package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * A {@code <form method='post'>} (posting back to its page) with one
 * {@code <div class='field'>} per block, showing the row's values. A hidden block
 * (ViewDisplay.默认隐藏) is written with {@code style='display: none'}, so its value is still
 * posted. {@link #readAll(HttpServletRequest, String...)} fills the row from the request or the buffer.
 */
public class VuiForm extends UIComponent {
    private final List<SsrBlock> blocks = new ArrayList<>();
    private DataRow dataRow = new DataRow();
    private MemoryBuffer buffer;
    private boolean strict = true;

    public VuiForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
        setCssClass("vuiForm");
        setCssProperty("method", "post");
    }

    /** Keeps the values between visits: a submit saves them there, other visits take them from it. */
    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    /** Strict (the default): a submitted request must hold every field; otherwise missing ones are skipped. */
    public VuiForm strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    /** The name under which the user's layout of this form would be kept. */
    public VuiForm templateId(String templateId) {
        setCssProperty("data-template", templateId);
        return this;
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    /** The buffer keeping the values, see {@link #buffer(MemoryBuffer)}. */
    public MemoryBuffer buffer() {
        return buffer;
    }

    /** The address the form posts to (without one it posts back to its page). */
    public VuiForm action(String action) {
        setCssProperty("action", action);
        return this;
    }

    public <T extends SsrBlock> T addBlock(T block) {
        blocks.add(block);
        return block;
    }

    /**
     * Applies the user's layout settings for this form. No such settings are kept in this
     * replacement, so the fields keep the display the code gave them.
     */
    public VuiForm loadConfig(IHandle handle) {
        return this;
    }

    /**
     * Copies into the row (and the buffer) each field's value that the request holds: a submitted
     * form's or one that a link passes (?code=...). A field the request lacks takes its buffered
     * value (when not empty) unless the form was submitted. A field posted twice (two blocks of one
     * field) takes the first value that differs from the one kept before, that is, the one the user
     * changed.
     *
     * @param submitNames the request holding a parameter of one of these names is a submit (the
     *                    search buttons post submit=search, the submit buttons submit=submit)
     * @return whether the request is a submit
     */
    public boolean readAll(HttpServletRequest request, String... submitNames) {
        boolean submit = false;
        for (String name : submitNames)
            submit |= request.getParameter(name) != null;
        Set<String> fields = new LinkedHashSet<>();
        for (SsrBlock block : blocks)
            fields.addAll(block.fields());
        for (String field : fields) {
            String old = buffer != null ? buffer.getString(field) : dataRow.getString(field);
            String[] values = request.getParameterValues(field);
            if (values == null) {
                if (!submit && !old.isEmpty())
                    dataRow.setValue(field, old);
                else if (submit && strict)
                    throw new IllegalArgumentException("the request lacks the field " + field);
                continue;
            }
            String value = values[0];
            for (String item : values)
                if (!item.equals(old)) {
                    value = item;
                    break;
                }
            dataRow.setValue(field, value);
            if (buffer != null)
                buffer.setValue(field, value);
        }
        return submit;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.println("");
        for (SsrBlock block : blocks) {
            html.print(block.visible() ? "<div class='field'>" : "<div class='field' style='display: none'>");
            block.outputForm(html, dataRow);
            html.println("</div>");
        }
        endOutput(html);
        html.println("");
    }
}
