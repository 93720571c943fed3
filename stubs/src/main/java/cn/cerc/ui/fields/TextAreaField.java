// Replacement for the outside framework's cn.cerc.ui.fields.TextAreaField: a multi-line text field.
package cn.cerc.ui.fields;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A {@code <textarea>}, with an optional note (the mark) written after it. */
public class TextAreaField extends AbstractField {
    private UIComponent mark;

    public TextAreaField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public TextAreaField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public TextAreaField setMark(UIComponent mark) {
        this.mark = mark;
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, String id, String value) {
        html.print("<textarea");
        if (id != null)
            html.print(" id='%s'", escape(id));
        html.print(" name='%s'", escape(getField()));
        if (isReadonly())
            html.print(" readonly");
        outputAttributes(html);
        html.print(">%s</textarea>", escape(value));
        if (mark != null)
            mark.output(html);
    }
}
