// Replacement for the outside framework's cn.cerc.ui.vcl.ext.UIGroupBox: a <div> grouping components.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;

public class UIGroupBox extends UIComponent {

    public UIGroupBox(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }

    @Override
    public UIGroupBox setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }
}
