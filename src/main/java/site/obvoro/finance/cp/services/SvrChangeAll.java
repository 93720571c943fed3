/*
 * Changes the date or remark on the head of a CP or CR statement and keeps a record of each
 * change; search and download read those records back. change checks the number and reason, then
 * takes the stored head as the old values. It compares them field by field with the posted
 * newData. In one transaction it writes a body line and updates the statement for each field that
 * differs, then writes the change head. The change number is the statement number plus one more
 * than the count of its earlier changes.
 */
package site.obvoro.finance.cp.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceDb;

/**
 * Changes of the head of an effective statement (CP/CR: TBDate_, Remark_), recorded as change documents
 * (t_change_all_h/b, number = statement number + "-" + running number) and written to the statement.
 */
@Component
@Scope("prototype")
public class SvrChangeAll extends CustomService {
    /**
     * Pairs of field name and display name, read two at a time; the display name becomes
     * change_name_ of the body line.
     */
    private static final String[] FIELDS = { "TBDate_", "单据日期", "Remark_", "备注" };

    /** TBNo_, ChangeReason_, newData (DataSet JSON, the head holds the values) against the stored head; dataOut head tb_no_. */
    public boolean change() throws DataValidateException {
        DataRow head = dataIn().head();
        String srcNo = head.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", srcNo.isEmpty());
        DataValidateException.stopRun("变更原因不允许为空！", head.getString("ChangeReason_").trim().isEmpty());
        // The type comes from the first two characters of the number; a number shorter than two
        // characters passes an empty code to TBType.of.
        TBType tb = TBType.of(srcNo.length() < 2 ? "" : srcNo.substring(0, 2));
        DataValidateException.stopRun("不支持变更此单据：" + srcNo, tb != TBType.CP && tb != TBType.CR);
        String table = tb == TBType.CP ? "cpbillh" : "crbillh";
        var stored = FinanceDb.query(this, "select TBDate_,Remark_ from " + table + " where CorpNo_=? and TBNo_=?", getCorpNo(), srcNo);
        DataValidateException.stopRun("找不到单据：" + srcNo, stored.isEmpty());
        // the values stored on the statement are the old ones: the page posts the head it has just read back as oldData
        DataRow oldData = new DataRow();
        // Null columns become "" so that the string comparison below never meets a null old value.
        stored.get(0).forEach((field, value) -> oldData.setValue(field, value == null ? "" : value.toString()));
        // newData is the JSON of a DataSet whose head holds the new values; a field missing from
        // it is left as it is.
        DataRow newData = new DataSet().setJson(head.getString("newData")).head();
        try (Transaction tx = new Transaction(this)) {
            int count = (int) FinanceDb.number(this, "select count(*) from t_change_all_h where corp_no_=? and src_no_=?",
                    getCorpNo(), srcNo);
            // For example, a statement with two earlier changes gets the number statement number
            // plus "-3".
            String tbNo = srcNo + "-" + (count + 1);
            int it = 0;
            for (int i = 0; i < FIELDS.length; i += 2) {
                String field = FIELDS[i];
                if (!newData.exists(field))
                    continue;
                String oldValue = oldData.getString(field), newValue = newData.getString(field);
                if (field.endsWith("Date_")) {
                    DataValidateException.stopRun("单据日期不允许为空！", newValue.isEmpty());
                    // Only the first 10 characters of the stored date are compared, so a stored
                    // value with a time part equals the same day posted without one.
                    oldValue = oldValue.length() > 10 ? oldValue.substring(0, 10) : oldValue;
                }
                // Unchanged fields write nothing and do not advance it, so body lines are numbered
                // 1, 2, … over the changed fields only.
                if (oldValue.equals(newValue))
                    continue;
                FinanceDb.execute(this, "insert into t_change_all_b (corp_no_,tb_no_,it_,change_field_,change_name_,old_value_,"
                        + "new_value_) values (?,?,?,?,?,?,?)", getCorpNo(), tbNo, ++it, field, FIELDS[i + 1], oldValue, newValue);
                FinanceDb.execute(this, "update " + table + " set " + field + "=? where CorpNo_=? and TBNo_=?", newValue,
                        getCorpNo(), srcNo);
            }
            // Thrown before commit when no field differed, so the lines and updates above are not
            // committed.
            DataValidateException.stopRun("没有需要变更的内容！", it == 0);
            // The head is written last, once at least one line exists; tb_date_ is the database's
            // current date.
            FinanceDb.execute(this, "insert into t_change_all_h (corp_no_,tb_no_,src_no_,src_tb_,tb_date_,obj_name_,reason_,"
                    + "update_user_,update_time_) values (?,?,?,?,curdate(),?,?,?,now())", getCorpNo(), tbNo, srcNo, tb.name(),
                    tb.title() + " " + srcNo, head.getString("ChangeReason_"), getUserCode());
            tx.commit();
            dataOut().head().setValue("tb_no_", tbNo);
        }
        return true;
    }

    /** The changes between tb_date_from and tb_date_to, or of the change (or statement) number tb_no_. */
    public boolean search() {
        DataRow head = dataIn().head();
        String tbNo = head.getString("tb_no_");
        // A missing bound falls back to an extreme date, so only the bounds given narrow the
        // range.
        String from = head.hasValue("tb_date_from") ? head.getString("tb_date_from") : "0000-01-01";
        String to = head.hasValue("tb_date_to") ? head.getString("tb_date_to") : "9999-12-31";
        // An empty tb_no_ makes ?='' true and drops the number filter; otherwise the value may
        // match either the change number or the statement number, which lists all changes of one
        // statement.
        for (var row : FinanceDb.query(this, "select tb_no_,tb_date_,src_no_,obj_name_,reason_,update_user_,update_time_"
                + " from t_change_all_h where corp_no_=? and tb_date_ between ? and ? and (?='' or tb_no_=? or src_no_=?)"
                + " order by update_time_ desc", getCorpNo(), from, to, tbNo, tbNo, tbNo)) {
            dataOut().append();
            row.forEach(dataOut()::setValue);
            // The stored user code is replaced by the user's name.
            dataOut().setValue("update_user_", UserList.getName(dataOut().getString("update_user_")));
        }
        return true;
    }

    /** The change tb_no_: head as in search, rows it_, change_name_, old_value_, new_value_, reason_. */
    public boolean download() throws DataValidateException {
        String tbNo = dataIn().head().getString("tb_no_");
        var heads = FinanceDb.query(this, "select tb_no_,tb_date_,src_no_,obj_name_,reason_,update_user_,update_time_"
                + " from t_change_all_h where corp_no_=? and tb_no_=?", getCorpNo(), tbNo);
        DataValidateException.stopRun("找不到变更记录：" + tbNo, heads.isEmpty());
        heads.get(0).forEach(dataOut().head()::setValue);
        dataOut().head().setValue("update_user_", UserList.getName(dataOut().head().getString("update_user_")));
        for (var row : FinanceDb.query(this, "select it_,change_field_,change_name_,old_value_,new_value_ from t_change_all_b"
                + " where corp_no_=? and tb_no_=? order by it_", getCorpNo(), tbNo)) {
            dataOut().append();
            row.forEach(dataOut()::setValue);
            // Each line repeats the reason kept on the change head.
            dataOut().setValue("reason_", heads.get(0).get("reason_"));
        }
        return true;
    }
}
