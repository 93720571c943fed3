package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * A field of a user: the row holds the user's code in the code field and the user's name in the
 * name field; the name is shown.
 */
public class UserField extends StringField {
    private final String nameField;

    public UserField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        this.nameField = nameField;
    }

    @Override
    protected String getText(DataRow row) {
        // The name is shown, while the field stays bound to the code field.
        return row.getString(nameField);
    }

    /**
     * Writes a read-only input with the name. It has no input name, so it is not posted: posting
     * the name under the code field would replace the user code.
     */
    @Override
    protected void outputInput(HtmlWriter html, String id, String value) {
        html.print("<input type='text'");
        if (id != null)
            html.print(" id='%s'", escape(id));
        // readonly stops editing, and with no name attribute the value is never posted.
        html.print(" value='%s' readonly>", escape(value));
    }
}
