/*
 * search lists adjustment rows with their account name. append and modify fill the editable fields
 * through write. modify, delete and ApprovalDA load one row by UID_ through open, which stops when
 * the row is missing. Once Final_ is set, a row can no longer be modified or deleted, so its
 * amount stays equal to what was added to the bank balance. ApprovalDA keeps Final_ and that
 * balance in step inside one transaction.
 */
package site.obvoro.finance.bank.services;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import site.obvoro.common.finance.FinanceDb;

/**
 * 汇差金额调整: exchange-difference adjustments of a bank account in a month
 * (t_bank_exchange_adjust); approving one adds its amount to the bank's local-currency balance of
 * that month (BankAmount.LocalEndAmount_), taking the approval back subtracts it again.
 */
@Component
@Scope("prototype")
public class SvrBankExchangeAdjust extends CustomService {

    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select e.*,a.Name_ from %s e", "t_bank_exchange_adjust");
        query.add("left join %s a on a.CorpNo_=e.CorpNo_ and a.Code_=e.AccCode_", "AccType2");
        // The company filter always comes from the session, so a caller can only see its own
        // company's rows whatever headIn holds.
        var where = query.addWhere(headIn).eq("e.CorpNo_", handle.getCorpNo()).eq("e.UID_").eq("e.YM_").eq("e.BankCode_");
        // Final_ is filtered only when it is sent; without it, approved and unapproved rows are
        // both returned.
        if (headIn.hasValue("Final_"))
            where.eq("e.Final_", headIn.getBoolean("Final_"));
        where.build();
        query.add("order by e.YM_,e.BankCode_,e.UID_");
        query.openReadonly();
        DataSet ds = new DataSet();
        // Rows are copied into a fresh DataSet rather than returning the read-only query itself.
        for (DataRow row : query)
            ds.append().current().copyValues(row);
        return ds.setState(1);
    }

    @DataValidates({ @DataValidate(value = "AccCode_", message = "会计科目不允许为空！"),
            @DataValidate(value = "BankCode_", message = "银行名称不允许为空！") })
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        // A zero amount is rejected because approving it would post nothing to the balance.
        DataValidateException.stopRun("调整金额不允许为零！", headIn.getDouble("AdjustAmount_") == 0);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s where 1=0", "t_bank_exchange_adjust");
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        // The month is the current year-month turned into an integer, not a value from headIn, so
        // a new adjustment always belongs to the month it is entered in.
        query.setValue("YM_", Integer.parseInt(new Datetime().getYearMonth()));
        // New rows start unapproved, so the bank balance is untouched until ApprovalDA runs.
        query.setValue("Final_", false);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        write(handle, query, headIn);
        return new DataSet().setOk();
    }

    /**
     * The caller must first put the query into insert (append) or edit state, because this ends
     * with post. UID_, CorpNo_, YM_ and Final_ are never written here, so modify cannot move a row
     * to another month or change its approval.
     */
    private static void write(IHandle handle, MysqlQuery query, DataRow headIn) {
        for (String field : new String[] { "AccCode_", "BankCode_", "ManageNo_", "Subject_", "Remark_" })
            query.setValue(field, headIn.getString(field));
        query.setValue("AdjustAmount_", headIn.getDouble("AdjustAmount_"));
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
    }

    /**
     * The row is chosen by company and UID_, and the query comes back positioned on it.
     */
    private static MysqlQuery open(IHandle handle, String uid) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_bank_exchange_adjust");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UID_", uid).build();
        query.open();
        DataValidateException.stopRun("找不到该笔汇差调整记录！", query.eof());
        return query;
    }

    @DataValidate(value = "UID_", message = "ID不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = open(handle, headIn.getString("UID_"));
        // An approved amount is already part of BankAmount, so editing it would leave the balance
        // out of step with the row.
        DataValidateException.stopRun("已审核的记录不允许修改！", query.getBoolean("Final_"));
        DataValidateException.stopRun("调整金额不允许为零！", headIn.getDouble("AdjustAmount_") == 0);
        query.edit();
        write(handle, query, headIn);
        return new DataSet().setOk();
    }

    @DataValidate(value = "UID_", message = "ID不允许为空！")
    public DataSet delete(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = open(handle, headIn.getString("UID_"));
        DataValidateException.stopRun("已审核的记录不允许删除！", query.getBoolean("Final_"));
        query.delete();
        return new DataSet().setOk();
    }

    /** Approves (Final_ true) or takes back the approval (false) of each UID_ given. */
    public DataSet ApprovalDA(IHandle handle, DataSet dataIn) throws DataValidateException {
        // An empty input is an error rather than a silent success.
        DataValidateException.stopRun("没有需要审核的记录！", dataIn.size() == 0);
        // All postings and Final_ changes commit together; if open fails for any UID_, commit is
        // never reached.
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                MysqlQuery query = open(handle, row.getString("UID_"));
                boolean approve = row.getBoolean("Final_");
                // A row already in the requested state is skipped, so sending the same approval
                // twice posts only once.
                if (query.getBoolean("Final_") == approve)
                    continue;
                // For example, with AdjustAmount_ 150, approving posts +150 and taking it back
                // posts -150, so the two together net to zero in LocalEndAmount_.
                double amount = approve ? query.getDouble("AdjustAmount_") : -query.getDouble("AdjustAmount_");
                // The balance row is keyed by the adjustment's own YM_ and BankCode_, not the
                // current month.
                FinanceDb.post(handle, "BankAmount", query.getString("YM_"), Map.of("BankCode_", query.getString("BankCode_")),
                        Map.of("LocalEndAmount_", amount), 0);
                query.edit();
                query.setValue("Final_", approve);
                query.setValue("UpdateUser_", handle.getUserCode());
                query.setValue("UpdateDate_", new Datetime());
                query.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
