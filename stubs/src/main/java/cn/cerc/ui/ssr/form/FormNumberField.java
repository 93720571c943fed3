// Replacement for the outside framework's cn.cerc.ui.ssr.form.FormNumberField: a number field of a VuiForm.
package cn.cerc.ui.ssr.form;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A number input; with items (toList) a select of them. */
public class FormNumberField extends FormStringField {

    public FormNumberField(String title, String field) {
        super(title, field);
    }

    @Override
    protected void outputInput(HtmlWriter html, String name, String value) {
        if (!items().isEmpty()) {
            super.outputInput(html, name, value);
            return;
        }
        html.print("<input type='number' step='any'%s name='%s' value='%s'", idAttribute(name), UIComponent.escape(name),
                UIComponent.escape(value));
        outputAttributes(html);
        html.print(">");
    }
}
