// Replacement for the outside framework's cn.cerc.ui.ssr.form.SsrFormStyleDefault: the usual fields of a VuiForm.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class SsrFormStyleDefault {

    /** The search text input with the button that submits the form (as the parameter "submit"). */
    public FormSearchTextButtonField getSearchTextButton() {
        return new FormSearchTextButtonField();
    }

    /** The button that submits the form (submit=submit). */
    public FormSubmitButtonField getSubmitButton() {
        return new FormSubmitButtonField();
    }

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field);
    }

    /** A hidden input: its value is posted, nothing is shown. */
    public FormStringField getHiddenField(String title, String field) {
        return new FormStringField(title, field) {
            @Override
            public void outputForm(HtmlWriter html, DataRow row) {
                html.print("<input type='hidden' name='%s' value='%s'>", UIComponent.escape(field),
                        UIComponent.escape(row.getString(field)));
            }
        };
    }

    public FormNumberField getNumber(String title, String field) {
        return new FormNumberField(title, field);
    }

    public FormBooleanField getBoolean(String title, String field) {
        return new FormBooleanField(title, field);
    }

    public FormDatetimeField getDate(String title, String field) {
        return new FormDatetimeField(title, field);
    }

    public FormDatetimeField getDatetime(String title, String field) {
        return new FormDatetimeField(title, field);
    }

    public FormDateRangeField getDateRange(String title, String fieldFrom, String fieldTo) {
        return new FormDateRangeField(title, fieldFrom, fieldTo);
    }

    /** A code field with the dialog: the script function's name, then its parameters. */
    public FormCodeNameField getCodeName(String title, String field, String... dialog) {
        return new FormCodeNameField(title, field).dialog(dialog);
    }
}
