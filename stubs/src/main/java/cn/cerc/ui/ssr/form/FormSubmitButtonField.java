// Part of the replacement for the outside framework: the submit button of a VuiForm.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;

/** {@code <button type='submit' name='submit' value='submit'>查询</button>}; it posts no field. */
public class FormSubmitButtonField extends FormStringField {

    public FormSubmitButtonField() {
        super("查询", "");
    }

    @Override
    public void outputForm(HtmlWriter html, DataRow row) {
        html.print("<button type='submit' name='submit' value='submit'>%s</button>", title());
    }
}
