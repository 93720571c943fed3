// Part of the replacement for the outside framework: a date range (two dates) of a VuiForm.
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Two date inputs: from (the field) and to (the second field). */
public class FormDateRangeField extends FormDatetimeField {
    private final String fieldTo;

    public FormDateRangeField(String title, String field, String fieldTo) {
        super(title, field);
        this.fieldTo = fieldTo;
    }

    @Override
    public List<String> fields() {
        return List.of(field(), fieldTo);
    }

    @Override
    public void outputForm(HtmlWriter html, DataRow row) {
        html.print("<label><span>%s</span>", UIComponent.escape(title()));
        outputInput(html, field(), row.getString(field()));
        html.print(" - ");
        outputInput(html, fieldTo, row.getString(fieldTo));
        html.print("</label>");
    }
}
