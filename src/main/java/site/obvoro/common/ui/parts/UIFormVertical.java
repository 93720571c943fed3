package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIForm;

/**
 * An input form with one field per line, as a page creates it for adding a record.
 */
public class UIFormVertical extends UIForm {

    public UIFormVertical(UIComponent owner) {
        super(owner);
        setCssClass("formVertical");
    }
}
