package site.obvoro.common.finance.accounting.mode;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.common.finance.accounting.QueueAccSource;

/**
 * Makes the voucher draft (ac_tran_draft) of one source document from its template
 * (ac_template rows of the source and template group): each template line gives account,
 * summary, object, item and cash codes and the debit or credit amount, where each "{Field}" takes
 * the value of that field of the document's data.
 */
public class AccTransferModeExecute {
    private IHandle handle;
    private QueueAccSource source;
    private String tbNo;
    /**
     * Starts empty, so a refresh before createAccTemplate deletes the draft and writes no lines.
     */
    private List<Map<String, Object>> template = List.of();

    /**
     * Must run first: the other instance methods use the handle and source set here.
     */
    public void createData(IHandle handle, QueueAccSource source, String tbNo) {
        this.handle = handle;
        this.source = source;
        this.tbNo = tbNo;
    }

    /** Reads the template lines of the group; no group means "默认" (or lines that name no group). */
    public void createAccTemplate(String sourceClass, String tempGroup) {
        String group = tempGroup == null || tempGroup.isEmpty() ? "默认" : tempGroup;
        // The group is bound twice, once for each placeholder. Lines come back in it_ order, which
        // becomes the draft order.
        template = FinanceDb.query(handle, "select * from ac_template where corp_no_=? and source_class_=? and (temp_group_=?"
                + " or (?='默认' and ifnull(temp_group_,'')='')) order by it_", handle.getCorpNo(), sourceClass, group, group);
    }

    private static String value(Object expr, DataRow msg) {
        String text = expr == null ? "" : expr.toString().trim();
        // Each "{Field}" becomes msg's value for that field, and quoteReplacement keeps a "$" or
        // "\" in that value literal. For example, "{a}-{b}" with a "X" and b "Y" gives "X-Y".
        // Braces cannot nest.
        return Pattern.compile("\\{([^{}]+)}").matcher(text).replaceAll(m -> Matcher.quoteReplacement(msg.getString(m.group(1))));
    }

    private static double amount(Object expr, DataRow msg) {
        String text = value(expr, msg);
        try {
            // Empty or unparsable text gives 0, with no error raised.
            return text.isEmpty() ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Replaces the draft of the document by the lines of the template filled from msg. */
    public void refresh(DataRow msg) {
        String sourceClass = source.getSourceClass();
        // Deleting first lets refresh run again without doubling the lines.
        FinanceDb.execute(handle, "delete from ac_tran_draft where corp_no_=? and source_class_=? and tb_no_=?",
                handle.getCorpNo(), sourceClass, tbNo);
        int it = 0;
        for (var line : template) {
            double dr = amount(line.get("dr_amount_"), msg), cr = amount(line.get("cr_amount_"), msg);
            // A line with both amounts 0 writes nothing and takes no number, so it_ has no gaps.
            if (dr == 0 && cr == 0)
                continue;
            FinanceDb.execute(handle, "insert into ac_tran_draft (corp_no_,source_class_,tb_no_,it_,subject_,acc_code_,obj_code_,"
                    + "item_code_,cash_code_,dr_amount_,cr_amount_) values (?,?,?,?,?,?,?,?,?,?,?)", handle.getCorpNo(),
                    sourceClass, tbNo, ++it, value(line.get("subject_"), msg), value(line.get("acc_code_"), msg),
                    value(line.get("obj_code_"), msg), value(line.get("item_code_"), msg), value(line.get("cash_code_"), msg), dr, cr);
        }
    }

    /**
     * Adds the factors of the document to its data: the values a preset factor (ac_preset_factor)
     * looks at, taken from the document fields; marks the data as done (mark_).
     */
    public static DataRow factor(IHandle handle, QueueAccSource source, DataRow dataRow, String tbNo, DataRow factors) {
        // Copies only the fields the source declares and dataRow holds. factors is changed in
        // place, and the same dataRow is returned.
        for (String field : source.getFields().keySet())
            if (dataRow.hasValue(field))
                factors.setValue(field, dataRow.getValue(field));
        dataRow.setValue("factors_", factors.json());
        dataRow.setValue("mark_", true);
        return dataRow;
    }
}
