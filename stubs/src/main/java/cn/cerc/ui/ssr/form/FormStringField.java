// Replacement for the outside framework's cn.cerc.ui.ssr.form.FormStringField: a text field of a VuiForm.
package cn.cerc.ui.ssr.form;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * A titled input named by the field, showing the form row's value; with options (toMap) it is a
 * {@code <select>} of them instead.
 */
public class FormStringField extends SsrBlock {
    private final Map<String, String> options = new LinkedHashMap<>();

    public FormStringField(String title, String field) {
        super(title, field, 0);
    }

    /** Adds an option: the value posted and the text shown. */
    public FormStringField toMap(String key, String text) {
        options.put(key, text);
        return this;
    }

    /** Writes {@code <label><span>title</span>input</label>} for the row's value. */
    public void outputForm(HtmlWriter html, DataRow row) {
        html.print("<label><span>%s</span>", UIComponent.escape(title()));
        outputInput(html, row.getString(field()));
        html.print("</label>");
    }

    protected void outputInput(HtmlWriter html, String value) {
        String name = UIComponent.escape(field());
        if (options.isEmpty()) {
            html.print("<input type='text' name='%s' value='%s'>", name, UIComponent.escape(value));
            return;
        }
        html.print("<select name='%s'>", name);
        options.forEach((key, text) -> html.print("<option value='%s'%s>%s</option>", UIComponent.escape(key),
                key.equals(value) ? " selected" : "", UIComponent.escape(text)));
        html.print("</select>");
    }
}
