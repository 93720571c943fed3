// Replacement for the outside framework's cn.cerc.ui.ssr.form.FormCodeNameField: a code chosen by a dialog, in a VuiForm.
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A hidden input posting the code and a text input showing the name, which the dialog fills. The
 * field is "Code" (the name then kept as "Code_name") or "Code,Name".
 */
public class FormCodeNameField extends FormStringField {

    public FormCodeNameField(String title, String field) {
        super(title, field);
    }

    public String codeField() {
        return super.fields().get(0);
    }

    public String nameField() {
        List<String> fields = super.fields();
        return fields.size() > 1 ? fields.get(1) : fields.get(0) + "_name";
    }

    @Override
    public List<String> fields() {
        return List.of(codeField(), nameField());
    }

    @Override
    public void outputForm(HtmlWriter html, DataRow row) {
        html.print("<label><span>%s</span>", UIComponent.escape(title()));
        html.print("<input type='hidden' id='%s' name='%s' value='%s'>", UIComponent.escape(codeField()),
                UIComponent.escape(codeField()), UIComponent.escape(row.getString(codeField())));
        html.print("<input type='text' id='%s' name='%s' value='%s'", UIComponent.escape(nameField()),
                UIComponent.escape(nameField()), UIComponent.escape(row.getString(nameField())));
        outputAttributes(html);
        html.print(">");
        outputDialog(html, codeField() + "," + nameField());
        html.print("</label>");
    }
}
