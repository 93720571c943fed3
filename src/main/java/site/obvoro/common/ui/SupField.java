package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;

/**
 * A field of a supplier: the row holds its code in the code field and its name in the name field; the
 * name is shown.
 */
public class SupField extends UserField {

    /**
     * Behaves as UserField: the name is shown and the read-only input is not posted.
     */
    public SupField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, nameField);
    }
}
