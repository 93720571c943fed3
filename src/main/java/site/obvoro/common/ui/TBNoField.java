package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;
import site.obvoro.common.TBStatusEnum;

/**
 * A column of document numbers with the document's status (from the status field) shown beside
 * each number.
 */
public class TBNoField extends StringField {
    private final String statusField;

    public TBNoField(UIComponent owner, String name, String field, String statusField) {
        super(owner, name, field);
        this.statusField = statusField;
    }

    /** The caption of a Status_ value: the {@link TBStatusEnum} of that ordinal, -1 being 已作废. */
    public static String statusName(int status) {
        // -1 is checked first because it is not an ordinal of the enum.
        if (status == -1)
            return TBStatusEnum.已作废.name();
        // Values out of range, e.g. -2 or an ordinal past the last status, give an empty caption
        // rather than an exception.
        return status >= 0 && status < TBStatusEnum.values().length ? TBStatusEnum.values()[status].name() : "";
    }

    /** The caption of a Status_ value of document tbNo: 2 is 待审批 for the types that wait for approval in it. */
    public static String statusName(String tbNo, int status) {
        // Other numbers with status 2 keep the caption of ordinal 2.
        return status == 2 && TBStatusEnum.waitsIn2(tbNo) ? "待审批" : statusName(status);
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row) {
        int status = row.getInt(statusField);
        // Every negative status shares the class status9, so one style rule covers them all.
        html.print("<span class='tbStatus status%d'>%s</span>", status < 0 ? 9 : status,
                escape(statusName(row.getString(getField()), status)));
        super.outputCell(html, row);
    }
}
