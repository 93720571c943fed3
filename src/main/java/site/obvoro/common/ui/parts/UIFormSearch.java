package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * The head form of a document page: its fields, then its buttons; its values are not kept in a
 * buffer.
 */
public class UIFormSearch extends UIFormHorizontal {

    public UIFormSearch(UIComponent owner) {
        // With no buffer, readAll copies posted values into the row but keeps none of them.
        super(owner, null);
        setCssClass("formSearch");
    }
}
