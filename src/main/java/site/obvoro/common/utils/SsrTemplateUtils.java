package site.obvoro.common.utils;

import cn.cerc.db.core.DataRow;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.TBType;

/**
 * Cell texts shared by the server-rendered grids.
 */
public final class SsrTemplateUtils {

    private SsrTemplateUtils() {
    }

    /** A link that opens the document of the number in the field (the page of its type). */
    public static String getTBlinkField(DataRow row, String field) {
        String tbNo = row.getString(field);
        // The first two characters choose the document type; a shorter number is returned as plain
        // text.
        if (tbNo.length() < 2)
            return tbNo;
        return String.format("<a href='%s?tbNo=%s' target='_blank'>%s</a>", TBType.of(tbNo.substring(0, 2)).detailUrl(),
                tbNo, tbNo);
    }

    /** As getTBlinkField, showing and opening also the line number of itField. */
    public static String getTBlinkField(DataRow row, String field, String itField) {
        String tbNo = row.getString(field);
        if (tbNo.length() < 2)
            return tbNo;
        // The line number is shown after the document number, e.g. "AB001-3".
        String it = row.getString(itField);
        return String.format("<a href='%s?tbNo=%s&it=%s' target='_blank'>%s-%s</a>",
                TBType.of(tbNo.substring(0, 2)).detailUrl(), tbNo, it, tbNo, it);
    }

    /** The document state (Status_) as coloured text. */
    public static String getTBNoFieldStatusNew(DataRow row) {
        int status = row.getInt("Status_");
        // A status outside TBStatusEnum is shown as the bare number; inside it, the status picks
        // the enum value by ordinal and a colour from the same position.
        if (status < 0 || status >= TBStatusEnum.values().length)
            return String.valueOf(status);
        String[] colors = { "#999", "#2a9d2a", "#d33", "#e69500" };
        return String.format("<span style='color:%s'>%s</span>", colors[status], TBStatusEnum.values()[status].name());
    }
}
