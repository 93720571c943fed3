/*
 * Keeps a corporation's statement types in the table that the subclass names through table().
 * search lists matching rows through rows. append and modify write the row held in the request
 * head, then clearDefault unsets default_ on every other code when the saved row is the default.
 * delete refuses built-in types (system_=1). Every statement is limited to the session's
 * corporation by corp_no_; the table name is joined into the SQL text, and the values are bound as
 * JDBC parameters.
 */
package site.obvoro.common.finance;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * The statement types of a corporation (cpbill_type / crbill_type): type_code_, type_name_,
 * enable_init_ (type of opening statements), default_ (the one new statements get), system_
 * (built in, cannot be deleted) and remark_.
 */
public abstract class BillTypeService extends CustomService {

    /**
     * The name is joined into every SQL string of this class rather than bound as a parameter.
     */
    protected abstract String table();

    /**
     * Reads the six type columns for the corporation, in type_code_ order, and copies each row
     * into a new DataSet. The where text is appended right after corp_no_=?, so it has to begin
     * with " and ", and params fill its ? marks in order.
     */
    static DataSet rows(IHandle handle, String table, String where, Object... params) {
        DataSet ds = new DataSet();
        // The corp number always takes the first bound place, so params move one place along: with
        // two params, all holds [corp, p0, p1].
        Object[] all = new Object[params.length + 1];
        all[0] = handle.getCorpNo();
        System.arraycopy(params, 0, all, 1, params.length);
        for (var row : FinanceDb.query(handle, "select type_code_,type_name_,enable_init_,default_,system_,remark_ from " + table
                + " where corp_no_=?" + where + " order by type_code_", all)) {
            ds.append();
            // Each column label becomes a field of the record just appended, in select order.
            row.forEach(ds::setValue);
        }
        return ds;
    }

    /** Service: the types whose code or name holds searchText_. */
    public boolean search() {
        // The text is wrapped in % so it matches anywhere in the column. An empty searchText_
        // gives "%%", which matches every row whose code or name is not null, and % or _ typed by
        // the user act as wildcards.
        String text = "%" + dataIn().head().getString("searchText_") + "%";
        // Both ? marks get the same pattern, so a match in either the code or the name is enough.
        dataOut().appendDataSet(rows(this, table(), " and (type_code_ like ? or type_name_ like ?)", text, text));
        return true;
    }

    /**
     * Does nothing unless the saved row is flagged default_. Otherwise it clears the flag on every
     * other code of the corporation, so at most one type stays default; the saved row keeps the
     * value just written.
     */
    private void clearDefault(DataRow row) {
        if (row.getBoolean("default_"))
            FinanceDb.execute(this, "update " + table() + " set default_=0 where corp_no_=? and type_code_<>?", getCorpNo(),
                    row.getString("type_code_"));
    }

    /**
     * Adds the type from the request head: a blank code is filled in first, then the name must be
     * set and the code unused, and only then is the row inserted.
     */
    public boolean append() throws DataValidateException {
        // A generated code is the largest code read as an unsigned number, plus one. With codes 1,
        // 2 and 10 it is 11, not the text-order maximum; with no rows the max is null, number
        // gives 0, and the code is 1.
        DataRow row = dataIn().head();
        // The screens' append forms have no code field: a type without code gets the next number.
        if (row.getString("type_code_").isEmpty())
            row.setValue("type_code_", String.valueOf((long) FinanceDb.number(this, "select max(cast(type_code_ as unsigned)) from "
                    + table() + " where corp_no_=?", getCorpNo()) + 1));
        DataValidateException.stopRun("类型名称不允许为空！", row.getString("type_name_").isEmpty());
        // Runs after the code is generated, so a generated code goes through the same duplicate
        // check.
        DataValidateException.stopRun("类型代码已存在！", FinanceDb.number(this, "select count(*) from " + table()
                + " where corp_no_=? and type_code_=?", getCorpNo(), row.getString("type_code_")) > 0);
        // system_ is always written as 0, so a type added here can later be deleted.
        FinanceDb.execute(this, "insert into " + table() + " (corp_no_,type_code_,type_name_,enable_init_,default_,system_,remark_)"
                + " values (?,?,?,?,?,0,?)", getCorpNo(), row.getString("type_code_"), row.getString("type_name_"),
                row.getBoolean("enable_init_"), row.getBoolean("default_"), row.getString("remark_"));
        // Clearing after the insert leaves the new row as the only default when its default_ is
        // set.
        clearDefault(row);
        return true;
    }

    /**
     * Rewrites name, flags and remark of an existing code; type_code_ and system_ are never
     * changed here.
     */
    public boolean modify() throws DataValidateException {
        DataRow row = dataIn().head();
        DataValidateException.stopRun("类型名称不允许为空！", row.getString("type_name_").isEmpty());
        int count = FinanceDb.execute(this, "update " + table() + " set type_name_=?,enable_init_=?,default_=?,remark_=?"
                + " where corp_no_=? and type_code_=?", row.getString("type_name_"), row.getBoolean("enable_init_"),
                row.getBoolean("default_"), row.getString("remark_"), getCorpNo(), row.getString("type_code_"));
        // An unknown code is detected from the update's zero row count, so nothing was written
        // before the refusal.
        DataValidateException.stopRun("类型代码不存在！", count == 0);
        clearDefault(row);
        return true;
    }

    /**
     * The system_ check comes before the delete, so a built-in type is refused while its row is
     * still there.
     */
    public boolean delete() throws DataValidateException {
        String code = dataIn().head().getString("type_code_");
        DataValidateException.stopRun("系统内置类型不允许删除！", FinanceDb.number(this, "select count(*) from " + table()
                + " where corp_no_=? and type_code_=? and system_=1", getCorpNo(), code) > 0);
        // An unknown code passes the system_ check with a count of 0 and is then refused here,
        // because the delete removes no row.
        DataValidateException.stopRun("类型代码不存在！", FinanceDb.execute(this, "delete from " + table()
                + " where corp_no_=? and type_code_=?", getCorpNo(), code) == 0);
        return true;
    }
}
