// Replacement for the outside framework's cn.cerc.ui.ssr.block.SsrBlockStyleDefault: the usual blocks of a VuiChunk.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.ssr.core.SsrBlock;

public class SsrBlockStyleDefault {

    /** The record's number (1, 2, ...), untitled. */
    public SsrBlock getIt() {
        return new SsrBlock("", "It", 0) {
            @Override
            protected String text(DataSet dataSet) {
                return String.valueOf(dataSet.recNo());
            }
        };
    }

    /** The field's value, after its title unless the title is empty. */
    public SsrBlock getString2(String title, String field) {
        return new SsrBlock(title, field, 0);
    }

    /** The text 内容, linked to the address the supplier gives for the record. */
    public SsrBlock getOpera(Supplier<String> url) {
        return new SsrBlock("", "opera", 0) {
            @Override
            protected String text(DataSet dataSet) {
                return "内容";
            }
        }.onCallback("url", url);
    }
}
