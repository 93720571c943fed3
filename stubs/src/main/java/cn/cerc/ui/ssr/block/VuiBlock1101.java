// Replacement for the outside framework's cn.cerc.ui.ssr.block.VuiBlock1101: a chunk line of 1 slot.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(UIComponent owner) {
        super(owner, 1);
    }

    /** Puts the block in the line's slot. */
    public VuiBlock1101 addBlock(SsrBlock block) {
        return slot0(block);
    }

    public VuiBlock1101 slot0(SsrBlock block) {
        setSlot(0, block);
        return this;
    }
}
