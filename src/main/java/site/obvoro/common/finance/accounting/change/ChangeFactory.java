package site.obvoro.common.finance.accounting.change;

import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.finance.FinanceDb;

/**
 * A change to a document that is in effect: init takes the request (tbNo, tb, tbDate, type,
 * it (the changed body line), changeReason and the JSON snapshots oldData/newData), insertChange records the changed fields
 * as a change document, change writes them to the document once it takes effect and restore writes the old ones back.
 */
public abstract class ChangeFactory {
    private IHandle handle;
    private DataRow headIn;
    private String tbNo;

    /** What part of the document is changed. */
    public enum ChangeTypeEnum {
        单据头, 单据身;
    }

    /** The tables of the change document, head and body. */
    protected abstract String[] changeTables();

    /** The tables of the changed document, head and body. */
    protected abstract String[] sourceTables();

    public void init(IHandle handle, DataRow headIn) {
        this.handle = handle;
        this.headIn = headIn;
    }

    public String getTbNo() {
        return tbNo;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String text) {
        Map<String, Object> map = text == null || text.isEmpty() ? null : new Gson().fromJson(text, Map.class);
        return map == null ? new TreeMap<>() : new TreeMap<>(map);
    }

    /** Records the change document: number = document number + "-" + running number. */
    public void insertChange() throws DataValidateException {
        String srcNo = headIn.getString("tbNo");
        Map<String, Object> oldData = json(headIn.getString("oldData")), newData = json(headIn.getString("newData"));
        String[] tables = changeTables();
        int count = (int) FinanceDb.number(handle, "select count(*) from " + tables[0] + " where corp_no_=? and src_no_=?",
                handle.getCorpNo(), srcNo);
        tbNo = srcNo + "-" + (count + 1);
        int it = 0;
        for (var item : newData.entrySet()) {
            String oldValue = oldData.containsKey(item.getKey()) ? String.valueOf(oldData.get(item.getKey())) : "";
            String newValue = String.valueOf(item.getValue());
            if (same(item.getKey(), oldValue, newValue))
                continue;
            FinanceDb.execute(handle, "insert into " + tables[1] + " (corp_no_,tb_no_,it_,src_it_,change_field_,old_value_,new_value_,final_)"
                    + " values (?,?,?,?,?,?,?,0)", handle.getCorpNo(), tbNo, ++it, headIn.getInt("it"), item.getKey(), oldValue, newValue);
        }
        DataValidateException.stopRun("没有需要变更的内容！", it == 0);
        ChangeTypeEnum type = headIn.getValue("type") instanceof ChangeTypeEnum value ? value
                : ChangeTypeEnum.values()[headIn.getInt("type")];
        // the change document takes the type of the document it changes (tb_, the type its screen saves it under)
        FinanceDb.execute(handle, "insert into " + tables[0] + " (corp_no_,tb_no_,tb_,tb_date_,src_no_,src_tb_,type_,reason_,status_,"
                + "final_,create_user_,create_time_,update_user_,update_time_) values (?,?,?,?,?,?,?,?,0,0,?,now(),?,now())",
                handle.getCorpNo(), tbNo, headIn.getString("tb"), headIn.getString("tbDate"), srcNo, headIn.getString("tb"),
                type.ordinal(), headIn.getString("changeReason"), handle.getUserCode(), handle.getUserCode());
    }

    /** Values that differ only in their form: a date with or without its time, a number with or without decimals. */
    private static boolean same(String field, String oldValue, String newValue) {
        if (field.endsWith("Date_"))
            return oldValue.substring(0, Math.min(10, oldValue.length()))
                    .equals(newValue.substring(0, Math.min(10, newValue.length())));
        try {
            return Double.parseDouble(oldValue) == Double.parseDouble(newValue);
        } catch (NumberFormatException e) {
            return oldValue.equals(newValue);
        }
    }

    /** Writes the changed fields of the change document (head row, body rows) to the changed document. */
    public void change(IHandle handle, DataRow head, DataSet body) throws DataValidateException {
        write(handle, head, body, "new_value_");
    }

    /** Writes the old values of the changed fields back to the changed document (the change is undone). */
    public void restore(IHandle handle, DataRow head, DataSet body) throws DataValidateException {
        write(handle, head, body, "old_value_");
    }

    private void write(IHandle handle, DataRow head, DataSet body, String value) throws DataValidateException {
        String[] tables = sourceTables();
        boolean isHead = head.getInt("type_") == ChangeTypeEnum.单据头.ordinal();
        for (DataRow row : body) {
            String field = row.getString("change_field_");
            if (field.isEmpty())
                continue; // a line added on the change document itself changes no field
            DataValidateException.stopRun("变更字段不正确：" + field, !field.matches("\\w+"));
            if (isHead)
                FinanceDb.execute(handle, "update " + tables[0] + " set " + field + "=? where CorpNo_=? and TBNo_=?",
                        row.getString(value), handle.getCorpNo(), head.getString("src_no_"));
            else
                FinanceDb.execute(handle, "update " + tables[1] + " set " + field + "=? where CorpNo_=? and TBNo_=? and It_=?",
                        row.getString(value), handle.getCorpNo(), head.getString("src_no_"), row.getInt("src_it_"));
        }
    }
}
