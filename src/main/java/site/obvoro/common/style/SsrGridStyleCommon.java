package site.obvoro.common.style;

import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.vcl.UIUrl;
import site.obvoro.common.core.TBType;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.TBNoFieldNew;

/**
 * Grid columns of the program's own kinds, added next to the grid's default style. The grid
 * moves its data set to each row before a column writes it.
 */
public class SsrGridStyleCommon {

    /**
     * A column whose text the supplier gives for each row.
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

    /** Same as {@link #getCustomString(String, String, Supplier, int)}, the text aligned (left, center, right). */
    public SsrBlock getCustomString(String title, String field, Supplier<String> text, int width, String align) {
        // Writes its own span instead of the text callback. Both align and text are escaped, so
        // neither can add markup.
        return new SsrBlock(title, field, width) {
            @Override
            public void output(HtmlWriter html, DataSet dataSet) {
                html.print("<span style='display: block; text-align: %s'>%s</span>", UIComponent.escape(align),
                        UIComponent.escape(text.get()));
            }
        };
    }

    /** The document number with its status caption, linked to the address the supplier gives. */
    public SsrBlock getTBNo(DataSet dataSet, String title, String field, String statusField, int width,
            Supplier<String> url) {
        // dataSet is read when the cell is written, so the lambda sees the grid's current row, not
        // the row at setup time.
        return html(title, field, width, () -> String.format("<span class='tbStatus'>%s</span>%s",
                UIComponent.escape(TBNoField.statusName(dataSet.getString(field), dataSet.getInt(statusField))), link(dataSet.getString(field), url.get())));
    }

    /** The document number with its status icon, linked to the address the supplier gives. */
    public SsrBlock getTBNoNew(DataSet dataSet, String title, String field, String statusField, int width,
            Supplier<String> url) {
        return html(title, field, width, () -> {
            TBNoFieldNew.TBStatus status = new TBNoFieldNew.TBStatus(dataSet.getInt(statusField));
            return String.format("<img class='tbStatus' src='%s' alt='%s'>%s", status.getImage(),
                    UIComponent.escape(status.getName()), link(dataSet.getString(field), url.get()));
        });
    }

    /**
     * The name and specification of the row's goods: "desc，spec" from Desc_ and Spec_ (desc_ and
     * spec_ when the part code field is lower case), else the part code.
     */
    public SsrBlock getDescSpecField(DataSet dataSet, String title, String partCodeField) {
        return new SsrBlock(title, partCodeField, 0).onCallback("text", () -> {
            // A part code field written all in lower case, such as partcode_, reads desc_ and
            // spec_ instead of Desc_ and Spec_.
            boolean lower = partCodeField.equals(partCodeField.toLowerCase());
            String desc = dataSet.getString(lower ? "desc_" : "Desc_");
            String spec = dataSet.getString(lower ? "spec_" : "Spec_");
            if (desc.isEmpty() && spec.isEmpty())
                return dataSet.getString(partCodeField);
            // For example, desc 螺丝 with spec M6 gives 螺丝，M6; with no spec it gives just 螺丝.
            return spec.isEmpty() ? desc : desc + "，" + spec;
        });
    }

    /** Same as {@link #getDescSpecField(DataSet, String, String)}, the column standing for the field. */
    public SsrBlock getDescSpecField(DataSet dataSet, String title, String field, String partCodeField) {
        SsrBlock block = getDescSpecField(dataSet, title, partCodeField);
        return block.field(field);
    }

    /** A block that writes the HTML the supplier gives as it is. */
    public static SsrBlock html(String title, String field, int width, Supplier<String> html) {
        // Writes the supplier's text unescaped, so callers have to escape any data they put in it.
        return new SsrBlock(title, field, width) {
            @Override
            public void output(HtmlWriter writer, DataSet dataSet) {
                writer.print(html.get());
            }
        };
    }

    /** The link of a document number to its document's page (see TBLinkField). */
    public static String tbLink(DataSet dataSet, String field, String itField) {
        String tbNo = dataSet.getString(field);
        // TBType.of maps the two-character prefix of the number. TBType.NULL, meaning no known
        // type, gives the number as escaped text without a link.
        TBType tb = TBType.of(Utils.copy(tbNo, 1, 2));
        if (tb == TBType.NULL)
            return UIComponent.escape(tbNo);
        UIUrl url = new UIUrl();
        TBLinkField.buildUrl(url, tb);
        url.putParam("tbNo", tbNo);
        // A null itField links to the whole document; otherwise the line number goes along as it.
        if (itField != null)
            url.putParam("it", dataSet.getString(itField));
        return link(tbNo, url.getHref());
    }

    private static String link(String text, String url) {
        // Both href and text are escaped, so quotes in a number or address cannot end the
        // attribute.
        return String.format("<a href='%s'>%s</a>", UIComponent.escape(url), UIComponent.escape(text));
    }
}
