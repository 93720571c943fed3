// Replacement for the outside framework's cn.cerc.ui.ssr.block.VuiBlock1201: a chunk line of 1 slot.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

public class VuiBlock1201 extends VuiBlock {

    public VuiBlock1201(UIComponent owner) {
        super(owner, 1);
    }

    public VuiBlock1201 slot0(SsrBlock block) {
        setSlot(0, block);
        return this;
    }
}
