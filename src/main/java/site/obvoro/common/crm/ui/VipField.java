package site.obvoro.common.crm.ui;

import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.UserField;

/**
 * A field of a member: the row holds its code in the code field and its name in the name field; the
 * name is shown.
 */
public class VipField extends UserField {

    /**
     * Arguments go straight to UserField; this class adds no behaviour of its own.
     */
    public VipField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, nameField);
    }
}
