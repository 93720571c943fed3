package site.obvoro.common.ui.style;

import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;
import site.obvoro.common.style.SsrGridStyleCommon;

/**
 * Blocks of the program's own kinds for the phone list (chunk), added next to its default style.
 * The chunk moves its data set to each record before a block writes it.
 */
public class SsrChunkStyleCommon {

    /**
     * A value whose text the supplier gives for each record.
     *
     * @param title the title shown with the value
     * @param field the field the value stands for
     * @param text  gives the text of the current record
     * @return the block, for a slot of the chunk's blocks
     */
    public SsrBlock getCustomString(String title, String field, Supplier<String> text) {
        // The supplier runs for each record after the chunk moves the data set to it, so it should
        // read the current record.
        return new SsrBlock(title, field, 0).onCallback("text", text);
    }

    /** A value whose HTML the supplier gives for each record (written as it is). */
    public SsrBlock getCustomRowString(String title, String field, Supplier<String> html) {
        // The HTML is written unescaped, so the supplier must escape any values it puts in.
        return SsrGridStyleCommon.html(title, field, 0, html);
    }

    /** Same as {@link #getCustomRowString}, for a slot that shows no title. */
    public SsrBlock getCustomHideTitle(String title, String field, Supplier<String> html) {
        // The block is given an empty title, so the slot shows none.
        return SsrGridStyleCommon.html("", field, 0, html);
    }

    /** A check box (its HTML given by the supplier) for each record. */
    public SsrBlock getCustomCheckIt(Supplier<String> html) {
        // The field name is fixed as "checkIt".
        return SsrGridStyleCommon.html("", "checkIt", 0, html);
    }

    /** The document number with its status, linked to the address the supplier gives. */
    public SsrBlock getTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        // The data set is passed on so the block can read the number and status of the current
        // record.
        return new SsrGridStyleCommon().getTBNo(dataSet, title, field, statusField, 0, url);
    }

    /** The document number with its status icon, linked to the address the supplier gives. */
    public SsrBlock getNewTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        return new SsrGridStyleCommon().getTBNoNew(dataSet, title, field, statusField, 0, url);
    }

    /** The document number, linked to its document's page (with the item when itField is given). */
    public SsrBlock getTBLinkField(String title, String field) {
        return getTBLinkField(title, field, null);
    }

    public SsrBlock getTBLinkField(String title, String field, String itField) {
        return new SsrBlock(title, field, 0) {
            @Override
            public void output(HtmlWriter html, DataSet dataSet) {
                // Writes the link for the record the chunk has moved to; field() is this block's
                // field.
                html.print(SsrGridStyleCommon.tbLink(dataSet, field(), itField));
            }
        };
    }

    /** The name and specification of the record's goods (see {@link SsrGridStyleCommon#getDescSpecField}). */
    public SsrBlock getDescSpecField(DataSet dataSet, String title, String field, String partCodeField) {
        return new SsrGridStyleCommon().getDescSpecField(dataSet, title, field, partCodeField);
    }

    public SsrBlock getDescSpecField(DataSet dataSet, String partCodeField) {
        // Uses the fixed title "品名规格" for the block.
        return new SsrGridStyleCommon().getDescSpecField(dataSet, "品名规格", partCodeField);
    }

    /** The name of the user whose code the code field holds (the name field holds the name). */
    public SsrBlock getUserField(String title, String codeField, String nameField) {
        return new SsrBlock(title, codeField, 0) {
            @Override
            public void output(HtmlWriter html, DataSet dataSet) {
                // The value written comes from nameField; codeField only names the block.
                html.print(UIComponent.escape(dataSet.getString(nameField)));
            }
        };
    }
}
