/*
 * Serves the corporation's bank and cash accounts: public methods take their input from the head
 * of dataIn and answer in dataOut. Writes share private helpers: open loads all scmbank rows of
 * the corporation for editing, find locates one by Code_ or else Name_ and stops when it is
 * absent, save writes the given fields and then keeps the default flag and the bank_config_info
 * row in step, and stopIfUsed guards renames and deletes. Because bankamount, arcashh and apcashh
 * refer to a bank by name, a bank they name can be neither renamed nor deleted.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.google.gson.Gson;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.finance.accounting.config.bank.BankConfig;

/**
 * 银行资料: the bank and cash accounts of a book (scmbank), with their bank link settings
 * (bank_config_info: ConfigClass_ names the config bean, ConfigContent_ holds its JSON). Used_ 0/1 = in use,
 * 2 = stopped; a bank is named by Name_, which bankamount.BankCode_ and the documents' BankName_ hold.
 */
@Component
@Scope("prototype")
public class TAppBankInfo extends CustomService {
    /**
     * Text fields are copied by save only when the input carries the key, so a Modify that omits
     * one keeps the stored value.
     */
    private static final String[] TEXTS = { "AccountBank_", "AccountNo_", "AccountName_", "Remark_", "Currency_", "AccCode_" };
    /**
     * Flags are written as booleans under the same rule.
     */
    private static final String[] FLAGS = { "IsDefault_", "ShareInfo_", "Disable_" };

    /** The banks, filtered by Code_, Name_, SearchText_, Used_ (1 = in use, 2 = stopped), Type_ and Disable_. */
    public boolean Download() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        // Left join: a bank without a config row still appears, with empty config columns.
        query.add("select b.*,c.ConfigClass_,c.ConfigContent_ from scmbank b");
        query.add("left join bank_config_info c on c.CorpNo_=b.CorpNo_ and c.Name_=b.Name_");
        SqlWhere where = query.addWhere().eq("b.CorpNo_", getCorpNo());
        for (String field : new String[] { "Code_", "Name_", "Currency_" })
            if (headIn.hasValue(field))
                where.eq("b." + field, headIn.getString(field));
        // "2" lists stopped banks; any other given value lists banks with Used_ 0 or 1.
        if (headIn.hasValue("Used_"))
            where.in("b.Used_", "2".equals(headIn.getString("Used_")) ? java.util.List.of(2) : java.util.List.of(0, 1));
        // A negative Type_, e.g. -1, means all types.
        if (headIn.hasValue("Type_") && headIn.getInt("Type_") >= 0)
            where.eq("b.Type_", headIn.getInt("Type_"));
        // Only true narrows the list; false or absent does not restrict it to enabled banks.
        if (headIn.getBoolean("Disable_"))
            where.eq("b.Disable_", true);
        // The three likes are OR-ed together and AND-ed with the filters above, matching the text
        // anywhere in the name, account number or account name.
        if (headIn.hasValue("SearchText_"))
            where.AND().like("b.Name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("b.AccountNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("b.AccountName_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        query.add("order by b.It_,b.Code_");
        query.openReadonly();
        for (DataRow row : query) {
            dataOut().append().copyRecord(row);
            // Creator and last updater are turned into display names from the user cache.
            dataOut().setValue("AppName", UserList.getName(row.getString("AppUser_")));
            dataOut().setValue("UpdateName", UserList.getName(row.getString("UpdateUser_")));
            BankConfig config = config(row.getString("ConfigClass_"), row.getString("ConfigContent_"));
            // A bank without readable settings reports Automatic_ 0 and DealType_ 0, the same
            // value as the first deal type's ordinal.
            dataOut().setValue("Automatic_", config != null && config.isAutomatic() ? 1 : 0);
            dataOut().setValue("DealType_", config != null ? config.getDealType().ordinal() : 0);
        }
        dataOut().first();
        return true;
    }

    /** The saved link settings as their config class, or null when there are none or they do not read. */
    private static BankConfig config(String configClass, String content) {
        if ("".equals(configClass) || "".equals(content))
            return null;
        try {
            // The bean named by ConfigClass_ only supplies the class to parse into; a missing
            // bean, bad JSON or a class that is not a BankConfig all end in null.
            return (BankConfig) new Gson().fromJson(content, Application.getBean(configClass, Object.class).getClass());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Adds a bank (Name_ required and unique); its code is B001, B002, ... */
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String name = headIn.getString("Name_").trim();
        DataValidateException.stopRun("账户简称不允许为空！", "".equals(name));
        // All the corporation's banks are loaded once, both for the duplicate-name check and for
        // the highest code.
        MysqlQuery query = open(null);
        DataValidateException.stopRun(String.format("银行 %s 已存在！", name), query.locate("Name_", name));
        int max = 0;
        // Codes not of the form B plus digits are ignored; with B001, B007 and X12 the max is 7
        // and the new code is B008, and past B999 the code grows to B1000.
        for (DataRow row : query)
            if (row.getString("Code_").matches("B\\d+"))
                max = Math.max(max, Integer.parseInt(row.getString("Code_").substring(1)));
        query.append();
        query.setValue("CorpNo_", getCorpNo());
        query.setValue("Code_", String.format("B%03d", max + 1));
        query.setValue("Used_", 1);
        query.setValue("AppUser_", getUserCode());
        query.setValue("AppDate_", new Datetime());
        save(query, headIn, true);
        dataOut().head().setValue("Code_", query.getString("Code_"));
        return true;
    }

    /** Saves the fields of the bank with Code_ (or Name_). */
    public boolean Modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("账户简称不允许为空！", !headIn.hasValue("Name_"));
        // With Code_ the bank is found by code and Name_ is the new name; with only Name_ the bank
        // is found by that name, so the name cannot change.
        MysqlQuery query = find(headIn);
        String oldName = query.getString("Name_");
        String name = headIn.getString("Name_").trim();
        // The duplicate check runs only on a rename, against a fresh load of all banks.
        DataValidateException.stopRun(String.format("银行 %s 已存在！", name),
                !name.equals(oldName) && open(null).locate("Name_", name));
        if (!name.equals(oldName))
            stopIfUsed(oldName, "银行 %s 已经使用，不允许修改简称！");
        save(query, headIn, false);
        // Config rows are keyed by name: when settings came with the input, save already wrote a
        // row under the new name, so the old row goes; otherwise the old row is renamed.
        if (!name.equals(oldName) && headIn.exists("ConfigClass_"))
            execute("delete from bank_config_info where CorpNo_=? and Name_=?", oldName);
        else if (!name.equals(oldName))
            FinanceDb.execute(this, "update bank_config_info set Name_=? where CorpNo_=? and Name_=?", name, getCorpNo(), oldName);
        return true;
    }

    /**
     * Sets Used_ from the input on the bank found by Code_ or Name_ and stamps the updater.
     */
    public boolean updateUsed() throws DataValidateException {
        MysqlQuery query = find(dataIn().head());
        query.edit();
        query.setValue("Used_", dataIn().head().getInt("Used_"));
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        return true;
    }

    /** Deletes a bank that no bank balance and no receipt or payment names. */
    public boolean Delete() throws DataValidateException {
        MysqlQuery query = find(dataIn().head());
        String name = query.getString("Name_");
        stopIfUsed(name, "银行 %s 已经使用，不允许删除！");
        // The bank row is deleted before its config row, both only after the usage check has
        // passed.
        query.delete();
        execute("delete from bank_config_info where CorpNo_=? and Name_=?", name);
        return true;
    }

    /** The largest display number It_ (no row when the book has no bank). */
    public boolean maxIndex() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select max(It_) as It_ from scmbank");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.openReadonly();
        // max() returns one row even for a book with no banks, with a null value, hence the null
        // check.
        if (!query.eof() && query.getValue("It_") != null)
            dataOut().append().setValue("It_", query.getInt("It_"));
        return true;
    }

    /** The default account (IsDefault_) in the head, else the first bank in use. */
    public boolean getDefBank() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from scmbank");
        query.addWhere().eq("CorpNo_", getCorpNo()).in("Used_", java.util.List.of(0, 1)).build();
        // Default first, then display order and code; stopped banks (Used_ 2) are never chosen,
        // and the head stays empty when none is in use.
        query.add("order by IsDefault_ desc,It_,Code_");
        query.setMaximum(1).openReadonly();
        if (!query.eof())
            dataOut().head().copyValues(query.current());
        return true;
    }

    private MysqlQuery open(String code) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from scmbank");
        SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo());
        if (code != null)
            where.eq("Code_", code);
        where.build();
        return query.open();
    }

    private MysqlQuery find(DataRow headIn) throws DataValidateException {
        MysqlQuery query = open(null);
        // Code_ wins over Name_ when both are given; the error names whichever was used.
        boolean found = headIn.hasValue("Code_") ? query.locate("Code_", headIn.getString("Code_"))
                : query.locate("Name_", headIn.getString("Name_"));
        DataValidateException.stopRun(String.format("银行 %s 不存在！", headIn.hasValue("Code_") ? headIn.getString("Code_")
                : headIn.getString("Name_")), !found);
        return query;
    }

    /** Writes the input fields and the link settings; a default account makes the others not default. */
    private void save(MysqlQuery query, DataRow headIn, boolean append) {
        // An appended row is already in insert state; an existing one must be put into edit first.
        if (!append)
            query.edit();
        for (String field : TEXTS)
            if (headIn.exists(field))
                query.setValue(field, headIn.getString(field));
        for (String field : FLAGS)
            if (headIn.exists(field))
                query.setValue(field, headIn.getBoolean(field));
        for (String field : new String[] { "Type_", "It_" })
            if (headIn.exists(field))
                query.setValue(field, headIn.getInt(field));
        if (headIn.exists("InitAmount_"))
            query.setValue("InitAmount_", headIn.getDouble("InitAmount_"));
        // Name_ is always written, trimmed, whether or not other fields came.
        query.setValue("Name_", headIn.getString("Name_").trim());
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        String name = query.getString("Name_");
        // Setting a default clears IsDefault_ on every other bank of the corporation, so only this
        // one stays the default.
        if (headIn.getBoolean("IsDefault_"))
            execute("update scmbank set IsDefault_=0 where CorpNo_=? and Name_<>?", name);
        if (headIn.exists("ConfigClass_")) {
            execute("delete from bank_config_info where CorpNo_=? and Name_=?", name);
            // An empty ConfigClass_ removes the settings without adding a new row.
            if (!"".equals(headIn.getString("ConfigClass_"))) {
                MysqlQuery config = new MysqlQuery(this);
                // where 1=0 opens an empty result only to append the new row into.
                config.add("select * from bank_config_info where 1=0").open();
                config.append().setValue("CorpNo_", getCorpNo()).setValue("Name_", name)
                        .setValue("ConfigClass_", headIn.getString("ConfigClass_"))
                        .setValue("ConfigContent_", headIn.getString("ConfigContent_")).post();
            }
        }
    }

    /** Stops with message (%s = the name) when a bank balance, receipt or payment names the bank. */
    private void stopIfUsed(String name, String message) throws DataValidateException {
        // Each pair is a table and its column that holds the bank name; one matching row is enough
        // to stop.
        for (String[] use : new String[][] { { "bankamount", "BankCode_" }, { "arcashh", "BankName_" }, { "apcashh", "BankName_" } }) {
            MysqlQuery used = new MysqlQuery(this);
            used.add("select UID_ from %s", use[0]);
            used.addWhere().eq("CorpNo_", getCorpNo()).eq(use[1], name).build();
            used.setMaximum(1).openReadonly();
            DataValidateException.stopRun(String.format(message, name), !used.eof());
        }
    }

    /** Runs a statement on scmbank/bank_config_info of this book and the bank name. */
    private void execute(String sql, String name) {
        // Parameters bind as corporation then name, so each statement must put CorpNo_=? before
        // Name_=?.
        FinanceDb.execute(this, sql, getCorpNo(), name);
    }
}
