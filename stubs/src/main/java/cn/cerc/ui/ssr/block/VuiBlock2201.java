// Replacement for the outside framework's cn.cerc.ui.ssr.block.VuiBlock2201: a chunk line of 2 slots.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

public class VuiBlock2201 extends VuiBlock {

    public VuiBlock2201(UIComponent owner) {
        super(owner, 2);
    }

    public VuiBlock2201 slot0(SsrBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock2201 slot1(SsrBlock block) {
        setSlot(1, block);
        return this;
    }
}
