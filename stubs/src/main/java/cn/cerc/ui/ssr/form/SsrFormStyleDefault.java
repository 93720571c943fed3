// Replacement for the outside framework's cn.cerc.ui.ssr.form.SsrFormStyleDefault: the usual fields of a VuiForm.
package cn.cerc.ui.ssr.form;

public class SsrFormStyleDefault {

    /** The search text input with the button that submits the form (as the parameter "submit"). */
    public FormSearchTextButtonField getSearchTextButton() {
        return new FormSearchTextButtonField();
    }

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field);
    }
}
