// Part of the replacement for the outside framework: a date field of a VuiForm.
package cn.cerc.ui.ssr.form;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A date input (yyyy-MM-dd) opening the page script's date picker; of kind YearMonth a text
 * input of yyyyMM.
 */
public class FormDatetimeField extends FormStringField {
    private DatetimeKindEnum kind;

    public FormDatetimeField(String title, String field) {
        super(title, field);
    }

    public FormDatetimeField setKind(DatetimeKindEnum kind) {
        this.kind = kind;
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, String name, String value) {
        html.print("<input type='text'%s name='%s' value='%s'", idAttribute(name), UIComponent.escape(name),
                UIComponent.escape(value));
        if (kind == DatetimeKindEnum.YearMonth)
            html.print(" placeholder='yyyyMM'");
        else if (option("dialog") == null)
            html.print(" onclick='selectDate(this)'");
        outputAttributes(html);
        html.print(">");
    }
}
