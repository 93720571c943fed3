package site.obvoro.common.ui;

import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIUrl;
import site.obvoro.common.core.TBType;

/**
 * A column of document numbers, each shown as a link to its document's modify page (the form is
 * chosen by the number's two-letter prefix; with an item field the link also names the item).
 */
public class TBLinkField extends StringField {

    public TBLinkField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        super(owner, name, field);
        createUrl((row, url) -> {
            String tbNo = row.getString(getField());
            // The type comes from the number's two-letter prefix, e.g. "AB" of "AB0001".
            TBType tb = TBType.of(Utils.copy(tbNo, 1, 2));
            // An unknown prefix leaves the site unset, but tbNo and it are still added.
            if (tb != TBType.NULL)
                buildUrl(url, tb);
            url.putParam("tbNo", tbNo);
            if (itField != null)
                url.putParam("it", row.getString(itField));
        });
    }

    /** Points the link at the modify page of documents of that type (the caller adds tbNo). */
    public static void buildUrl(UIUrl url, TBType tb) {
        url.setSite(getModifyForm(tb));
    }

    /**
     * The modify page of documents of that type: payments "TFrmPaidXX", AA "TFrmTranAB", a type whose page is in this
     * program that page (TBType.detailUrl), others "TFrmTranXX" (other modules' pages).
     */
    private static String getModifyForm(TBType tb) {
        // The switch is on the enum name, so a renamed constant falls to the default "TFrmTran"
        // page.
        return switch (tb.name()) {
            case "PA", "PB", "RA", "RB", "FY", "AR", "AP", "BM" -> "TFrmPaid" + tb.name() + ".modify";
            // AA documents open on the AB page.
            case "AA" -> "TFrmTranAB.modify";
            // These types take their page from TBType.detailUrl instead of a name built here.
            case "AC", "AF", "AJ", "AT", "AU", "BD", "BF", "BL", "BU", "CP", "CR", "DC", "EC", "ED", "ER", "FB", "FC", "GP",
                    "IF", "IV", "OF", "OG", "PF", "PR", "PZ", "RF", "RM", "VP", "VR" -> tb.detailUrl();
            default -> "TFrmTran" + tb.name() + ".modify";
        };
    }
}
