// Replacement for the outside framework's cn.cerc.ui.ssr.block.VuiBlock310101: a chunk line of 3 slots.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

public class VuiBlock310101 extends VuiBlock {

    public VuiBlock310101(UIComponent owner) {
        super(owner, 3);
    }

    public VuiBlock310101 slot0(SsrBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock310101 slot1(SsrBlock block) {
        setSlot(1, block);
        return this;
    }

    public VuiBlock310101 slot2(SsrBlock block) {
        setSlot(2, block);
        return this;
    }
}
