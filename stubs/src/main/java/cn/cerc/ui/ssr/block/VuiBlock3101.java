// Replacement for the outside framework's cn.cerc.ui.ssr.block.VuiBlock3101: a chunk line of 3 slots.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

public class VuiBlock3101 extends VuiBlock {

    public VuiBlock3101(UIComponent owner) {
        super(owner, 3);
    }

    public VuiBlock3101 slot0(SsrBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock3101 slot1(SsrBlock block) {
        setSlot(1, block);
        return this;
    }

    public VuiBlock3101 slot2(SsrBlock block) {
        setSlot(2, block);
        return this;
    }
}
