// Part of the replacement for the outside framework: the search text box with its search button, of a VuiForm.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;

/** A text input followed by {@code <button type='submit' name='submit' value='search'>查询</button>}. */
public class FormSearchTextButtonField extends FormStringField {

    public FormSearchTextButtonField() {
        super("查询条件", "SearchText_");
    }

    /** The field that holds the search text. */
    public FormSearchTextButtonField field(String field) {
        setField(field);
        return this;
    }

    @Override
    public void outputForm(HtmlWriter html, DataRow row) {
        super.outputForm(html, row);
        html.print("<button type='submit' name='submit' value='search'>查询</button>");
    }
}
