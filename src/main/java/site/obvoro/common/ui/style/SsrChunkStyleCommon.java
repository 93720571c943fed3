package site.obvoro.common.ui.style;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * Blocks of the program's own kinds for the phone list (chunk), added next to its default style.
 */
public class SsrChunkStyleCommon {

    /**
     * A value whose text the supplier gives for each record (the chunk moves its data set to the
     * record before asking).
     *
     * @param title the title shown with the value
     * @param field the field the value stands for
     * @param text  gives the text of the current record
     * @return the block, for a slot of the chunk's blocks
     */
    public SsrBlock getCustomString(String title, String field, Supplier<String> text) {
        return new SsrBlock(title, field, 0).onCallback("text", text);
    }
}
