// Part of the replacement for the outside framework: a yes/no field of a VuiForm.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.Variant;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A select of the true text (value true) and the false text (no value, as an unticked box: the services read hasValue as yes). */
public class FormBooleanField extends FormStringField {

    public FormBooleanField(String title, String field) {
        super(title, field);
    }

    @Override
    protected void outputInput(HtmlWriter html, String name, String value) {
        boolean yes = new Variant(value).getBoolean();
        html.print("<select name='%s'%s>", UIComponent.escape(name), "true".equals(option("readonly")) ? " disabled" : "");
        html.print("<option value=''%s>%s</option>", yes ? "" : " selected",
                UIComponent.escape(option("false") != null ? option("false") : "否"));
        html.print("<option value='true'%s>%s</option>", yes ? " selected" : "",
                UIComponent.escape(option("true") != null ? option("true") : "是"));
        html.print("</select>");
    }
}
