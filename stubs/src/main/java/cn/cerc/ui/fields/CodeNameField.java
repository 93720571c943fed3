// Replacement for the outside framework's cn.cerc.ui.fields.CodeNameField: a code chosen by a dialog, shown by its name.
package cn.cerc.ui.fields;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * In a form: a hidden input posting the code (the field) and a text input posting the name (the
 * name field), which the dialog fills. In a grid: the name (the code when no name field is set).
 */
public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public CodeNameField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public String getNameField() {
        return nameField;
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    @Override
    protected String format(DataRow row) {
        return nameField != null && row.hasValue(nameField) ? row.getString(nameField) : row.getString(getField());
    }

    @Override
    public void readValue(HttpServletRequest request, DataRow row) {
        super.readValue(request, row);
        if (nameField != null && request.getParameter(nameField) != null)
            row.setValue(nameField, request.getParameter(nameField));
    }

    @Override
    protected void outputInput(HtmlWriter html, String id, String value) {
        if (nameField == null || id == null) {
            super.outputInput(html, id, value);
            return;
        }
        DataRow row = formRow();
        html.print("<input type='hidden' id='%s' name='%s' value='%s'>", escape(id), escape(getField()),
                escape(row.getString(getField())));
        html.print("<input type='%s' id='%s' name='%s' value='%s'", isHidden() ? "hidden" : "text",
                escape(nameField), escape(nameField), escape(row.getString(nameField)));
        if (isReadonly())
            html.print(" readonly");
        outputAttributes(html);
        html.print(">");
    }

    @Override
    protected void outputDialog(HtmlWriter html, String id) {
        super.outputDialog(html, nameField != null ? id + "," + nameField : id);
    }
}
