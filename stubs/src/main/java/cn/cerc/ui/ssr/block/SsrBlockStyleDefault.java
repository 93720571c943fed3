// Replacement for the outside framework's cn.cerc.ui.ssr.block.SsrBlockStyleDefault: the usual blocks of a VuiChunk.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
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

    /** The field's value taking the whole line. */
    public SsrBlock getRowString2(String title, String field) {
        return getString2(title, field).row();
    }

    /** A number (the texts of toList when given). */
    public SsrBlock getNumber(String title, String field) {
        return new SsrBlock(title, field, 0);
    }

    public SsrBlock getRowNumber(String title, String field) {
        return getNumber(title, field).row();
    }

    /** 是 or 否 (unless other texts are set). */
    public SsrBlock getBoolean(String title, String field) {
        return new SsrBlock(title, field, 0).trueText("是").falseText("否");
    }

    public SsrBlock getRowBoolean(String title, String field) {
        return getBoolean(title, field).row();
    }

    /** The record's number after a checkbox named name whose value the supplier gives. */
    public SsrBlock getCheckboxIt(String name, Supplier<String> value) {
        return new SsrBlock("", "It", 0) {
            @Override
            public void output(HtmlWriter html, DataSet dataSet) {
                html.print("<input type='checkbox' name='%s' value='%s'>%d", UIComponent.escape(name),
                        UIComponent.escape(value.get()), dataSet.recNo());
            }
        };
    }

    /** The same, the value being the record's value of the field. */
    public SsrBlock getCheckboxIt(String name, String field) {
        return new SsrBlock("", "It", 0) {
            @Override
            public void output(HtmlWriter html, DataSet dataSet) {
                html.print("<input type='checkbox' name='%s' value='%s'>%d", UIComponent.escape(name),
                        UIComponent.escape(dataSet.getString(field)), dataSet.recNo());
            }
        };
    }

    /** The text 内容, linked to the address the supplier gives for the record. */
    public SsrBlock getOpera(Supplier<String> url) {
        return new SsrBlock("", "opera", 0).text("内容").url(url);
    }
}
