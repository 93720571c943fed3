// Replacement for the outside framework's cn.cerc.ui.vcl.UIUl: a <ul> list.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIUl extends UIComponent {

    public UIUl(UIComponent owner) {
        super(owner);
        setRootLabel("ul");
    }

    /** Adds an item to the list. */
    public UILi addItem() {
        return new UILi(this);
    }
}
