/*
 * Manages the opening balance of each bank for the company's opening year-month, taken from
 * AccInitYearMonth. append checks the input and inserts a row with final_ false. delete removes
 * one bank's row, or every row not yet in effect. takeEffect sets final_ on each pending row and
 * posts its amount to BankAmount inside one transaction. final_ is the shared state: only
 * takeEffect sets it, and once set it blocks deleting that bank's row by name.
 */
package site.obvoro.finance.bank.services;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.finance.FinanceDb;

/**
 * 资金期初录入: the opening balance of each bank account (t_bank_init) in the opening year-month;
 * takeEffect adds the balances not yet in effect to the bank balances (BankAmount) of that month.
 */
@Component
@Scope("prototype")
public class SvrAcBankInit extends CustomService {

    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_bank_init");
        // Rows are limited to the company and the opening year-month. bank_name_ is given without
        // a value, so its filter depends on the headIn passed to addWhere.
        query.addWhere(headIn).eq("corp_no_", handle.getCorpNo()).eq("ym_", AccInitYearMonth.getYearMonth(handle))
                .eq("bank_name_").build();
        query.add("order by bank_name_");
        query.openReadonly();
        DataSet ds = new DataSet();
        // Each row is copied into a new DataSet, which is what the caller receives.
        for (DataRow row : query)
            ds.append().current().copyValues(row);
        return ds.setState(1);
    }

    @DataValidate(value = "bank_name_", message = "银行名称不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        String bank = headIn.getString("bank_name_");
        String ym = AccInitYearMonth.getYearMonth(handle);
        // Only zero is rejected, so negative opening balances are accepted.
        DataValidateException.stopRun("期初金额不允许为零！", headIn.getDouble("amount_") == 0);
        // The bank must exist by name in scmbank for this company.
        DataValidateException.stopRun(String.format("银行 %s 不存在！", bank), FinanceDb.number(handle,
                "select count(*) from scmbank where CorpNo_=? and Name_=?", handle.getCorpNo(), bank) == 0);
        // Each bank has at most one opening row per company and month. A second append for the
        // same bank fails here.
        DataValidateException.stopRun(String.format("银行 %s 已录入 %s 的期初金额！", bank, ym), FinanceDb.number(handle,
                "select count(*) from t_bank_init where corp_no_=? and ym_=? and bank_name_=?", handle.getCorpNo(), ym,
                bank) > 0);
        MysqlQuery query = new MysqlQuery(handle);
        // The condition 1=0 opens an empty result that can take an appended row without loading
        // existing data.
        query.add("select * from %s where 1=0", "t_bank_init");
        query.open();
        query.append();
        query.setValue("corp_no_", handle.getCorpNo());
        query.setValue("ym_", ym);
        query.setValue("bank_name_", bank);
        query.setValue("amount_", headIn.getDouble("amount_"));
        query.setValue("remark_", headIn.getString("remark_"));
        // A new balance is not in effect until takeEffect sets final_.
        query.setValue("final_", false);
        query.setValue("create_user_", handle.getUserCode());
        query.post();
        // UID_ is read back by company, month and bank after the insert. That key is unique
        // because of the duplicate check above.
        int uid = (int) FinanceDb.number(handle,
                "select UID_ from t_bank_init where corp_no_=? and ym_=? and bank_name_=?", handle.getCorpNo(), ym, bank);
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("UID_", uid);
        return dataOut.setState(1);
    }

    /** Deletes the opening balance of the bank named, or all those not in effect when none is named. */
    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = AccInitYearMonth.getYearMonth(handle);
        String bank = headIn.getString("bank_name_");
        // A named bank whose balance is already in effect cannot be deleted.
        if (!bank.isEmpty())
            DataValidateException.stopRun("期初金额已生效，不允许删除！", FinanceDb.number(handle,
                    "select count(*) from t_bank_init where corp_no_=? and ym_=? and bank_name_=? and final_=1",
                    handle.getCorpNo(), ym, bank) > 0);
        // An empty bank name deletes every pending row of the month. For example, with A in effect
        // and B pending, only B goes. A name deletes that bank's row, which the check above has
        // shown is not final.
        int count = bank.isEmpty()
                ? FinanceDb.execute(handle, "delete from t_bank_init where corp_no_=? and ym_=? and final_=0",
                        handle.getCorpNo(), ym)
                : FinanceDb.execute(handle, "delete from t_bank_init where corp_no_=? and ym_=? and bank_name_=?",
                        handle.getCorpNo(), ym, bank);
        // Fails when nothing matched, such as an unknown bank or no pending rows.
        DataValidateException.stopRun("没有可删除的期初金额！", count == 0);
        return new DataSet().setOk();
    }

    public DataSet takeEffect(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = AccInitYearMonth.getYearMonth(handle);
        // Pending rows are read before the transaction starts.
        var rows = FinanceDb.query(handle, "select bank_name_,amount_ from t_bank_init where corp_no_=? and ym_=? and final_=0",
                handle.getCorpNo(), ym);
        DataValidateException.stopRun("没有需要生效的期初金额！", rows.isEmpty());
        try (Transaction tx = new Transaction(handle)) {
            for (var row : rows) {
                // The update only affects rows still pending. When it changes nothing, because the
                // row is already final or gone, the posting is skipped so the amount is never
                // added twice.
                if (FinanceDb.execute(handle,
                        "update t_bank_init set final_=1 where corp_no_=? and ym_=? and bank_name_=? and final_=0",
                        handle.getCorpNo(), ym, row.get("bank_name_")) == 0)
                    continue;
                // amount_ arrives from the query map as a Number and is converted to double.
                double amount = ((Number) row.get("amount_")).doubleValue();
                // Adds the amount to that month's BankAmount entry for the bank, keyed by bank
                // name as BankCode_.
                FinanceDb.post(handle, "BankAmount", ym, Map.of("BankCode_", row.get("bank_name_")),
                        Map.of("InitAmount_", amount), amount);
            }
            // Nothing is committed unless every row has been processed. An exception before this
            // point leaves the flags and postings of this call uncommitted.
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
