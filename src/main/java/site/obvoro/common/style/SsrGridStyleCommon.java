package site.obvoro.common.style;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * Grid columns of the program's own kinds, added next to the grid's default style.
 */
public class SsrGridStyleCommon {

    /**
     * A column whose text the supplier gives for each row (the grid moves its data set to the row
     * before asking).
     *
     * @param title the column title
     * @param field the field the column stands for
     * @param text  gives the text of the current row
     * @param width the relative width of the column
     * @return the column's block
     */
    public SsrBlock getCustomString(String title, String field, Supplier<String> text, int width) {
        return new SsrBlock(title, field, width).onCallback("text", text);
    }
}
