// Replacement for the outside framework's cn.cerc.ui.ssr.grid.SsrGridStyleDefault: the usual columns of a VuiGrid.
package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.SsrBlock;

public class SsrGridStyleDefault {

    /** The record's number (1, 2, ...), titled 序. */
    public SsrBlock getIt() {
        return new SsrBlock("序", "It", 2) {
            @Override
            protected String text(DataSet dataSet) {
                return String.valueOf(dataSet.recNo());
            }
        }.align(AlginEnum.center);
    }

    /** The field's value. */
    public SsrBlock getString(String title, String field, int width) {
        return new SsrBlock(title, field, width);
    }

    /** The field's value, aligned (left, center, right). */
    public SsrBlock getString(String title, String field, int width, String align) {
        return new SsrBlock(title, field, width).align(AlginEnum.valueOf(align));
    }

    /** A number, right-aligned. */
    public SsrBlock getNumber(String title, String field, int width) {
        return new SsrBlock(title, field, width).align(AlginEnum.right);
    }

    /** A number with up to 4 decimals, right-aligned. */
    public SsrBlock getDouble(String title, String field) {
        return getNumber(title, field, 4).formatStyle("#,##0.####");
    }

    public SsrBlock getDate(String title, String field) {
        return new SsrBlock(title, field, 4).align(AlginEnum.center);
    }

    public SsrBlock getDatetime(String title, String field) {
        return new SsrBlock(title, field, 6).align(AlginEnum.center);
    }

    /** The name of the constant whose ordinal is the value. */
    public SsrBlock getOption(String title, String field, int width, Enum<?>[] values) {
        return new SsrBlock(title, field, width).toList(values);
    }

    /** 是 or 否 (unless other texts are set). */
    public SsrBlock getBoolean(String title, String field, int width) {
        return new SsrBlock(title, field, width).trueText("是").falseText("否").align(AlginEnum.center);
    }

    /** Titled 操作, the text 内容, linked to the address of its "url" callback. */
    public SsrBlock getOpera(int width) {
        return new SsrBlock("操作", "opera", width).text("内容").align(AlginEnum.center);
    }
}
