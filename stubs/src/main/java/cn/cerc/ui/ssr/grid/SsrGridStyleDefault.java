// Replacement for the outside framework's cn.cerc.ui.ssr.grid.SsrGridStyleDefault: the usual columns of a VuiGrid.
package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.ssr.core.SsrBlock;

public class SsrGridStyleDefault {

    /** The record's number (1, 2, ...), titled 序. */
    public SsrBlock getIt() {
        return new SsrBlock("序", "It", 2) {
            @Override
            protected String text(DataSet dataSet) {
                return String.valueOf(dataSet.recNo());
            }
        };
    }

    /** The field's value. */
    public SsrBlock getString(String title, String field, int width) {
        return new SsrBlock(title, field, width);
    }

    /** Titled 操作, the text 内容, linked to the address of its "url" callback. */
    public SsrBlock getOpera(int width) {
        return new SsrBlock("操作", "opera", width) {
            @Override
            protected String text(DataSet dataSet) {
                return "内容";
            }
        };
    }
}
