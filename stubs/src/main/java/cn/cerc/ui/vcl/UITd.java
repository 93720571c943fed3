// Replacement for the outside framework's cn.cerc.ui.vcl.UITd: a table cell.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UITd extends UIComponent {

    public UITd(UIComponent owner) {
        super(owner);
        setRootLabel("td");
    }
}
