// Replacement for the outside framework's cn.cerc.ui.ssr.form.FormStringField: a text field of a VuiForm.
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrBlock;

/** A titled input named by the field, showing the form row's value; with items (toMap) a select of them. */
public class FormStringField extends SsrBlock {

    public FormStringField(String title, String field) {
        super(title, field, 0);
    }
}
