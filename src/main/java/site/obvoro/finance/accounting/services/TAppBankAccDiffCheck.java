/*
 * Compares one month's bank records with the general ledger, for each bank in total and for one
 * bank document by document. bankAccDiffCheck groups the month's bankamount rows by bank name,
 * finds each bank's ledger account through scmbank, and reads that account's ac_amount2 sums for
 * the same month. bankAccDiffDetailCheck first lists the bank's final receipts and payments with a
 * ledger amount of 0. It then merges in the voucher sums per BusNo_, matched by TBNo_, and finally
 * computes each row's difference. In both methods, Diff_ in the input head keeps only the rows
 * that do not match.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 银行账与总账比较: a month's bank balances (bankamount, BankCode_ = the bank's name) against the balances of
 * each bank's account (scmbank.AccCode_) in the general ledger (ac_amount2), and per document the bank's
 * receipts (arcashh) and payments (apcashh) against the vouchers posted on that account (ac_tranh.BusNo_).
 */
@Component
@Scope("prototype")
public class TAppBankAccDiffCheck extends CustomService {

    public boolean bankAccDiffCheck() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun("年月不允许为空", "".equals(ym));
        MysqlQuery ds = new MysqlQuery(this);
        // Summing per BankCode_ folds several bankamount rows of one bank into one line; max picks
        // the joined scmbank AccCode_, which is null when no bank of that name exists.
        ds.add("select b.BankCode_,sum(b.InitAmount_) as InitAmount_,sum(b.EndAmount_) as EndAmount_,");
        ds.add("max(k.AccCode_) as AccCode_ from bankamount b");
        ds.add("left join scmbank k on k.CorpNo_=b.CorpNo_ and k.Name_=b.BankCode_");
        ds.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.YM_", ym).build();
        ds.add("group by b.BankCode_ order by b.BankCode_");
        ds.openReadonly();
        DataSet out = dataOut();
        for (DataRow row : ds) {
            MysqlQuery acc = new MysqlQuery(this);
            // The query returns one aggregate row: the sums over every ac_amount2 row of the
            // account in this month.
            acc.add("select sum(InitAmount_) as InitAmount_,sum(EndAmount_) as EndAmount_ from ac_amount2");
            acc.addWhere().eq("CorpNo_", getCorpNo()).eq("YM_", ym).eq("AccCode_", row.getString("AccCode_")).build();
            acc.openReadonly();
            double bankInit = row.getDouble("InitAmount_"), bankEnd = row.getDouble("EndAmount_");
            double accInit = acc.getDouble("InitAmount_"), accEnd = acc.getDouble("EndAmount_");
            // The comparison is exact: a bank with opening 1000 / closing 1200 on both sides is
            // skipped when Diff_ is set.
            if (headIn.getBoolean("Diff_") && bankInit == accInit && bankEnd == accEnd)
                continue;
            out.append();
            out.setValue("BankCode_", row.getString("BankCode_"));
            out.setValue("AccCode_", row.getString("AccCode_"));
            out.setValue("BankInitAmount_", bankInit);
            out.setValue("AccInitAmount_", accInit);
            // Differences are bank minus ledger, e.g. bank 500 and ledger 480 give 20.
            out.setValue("DiffInitAmount_", bankInit - accInit);
            out.setValue("BankEndAmount_", bankEnd);
            out.setValue("AccEndAmount_", accEnd);
            out.setValue("DiffEndAmount_", bankEnd - accEnd);
        }
        return true;
    }

    public boolean bankAccDiffDetailCheck() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ym = headIn.getString("YM_");
        String bankCode = headIn.getString("BankCode_");
        DataValidateException.stopRun("年月不允许为空", "".equals(ym));
        DataValidateException.stopRun("银行名称不允许为空", "".equals(bankCode));
        Datetime from = new Datetime(ym).toMonthBof();
        Datetime to = new Datetime(ym).toMonthEof();
        DataSet out = dataOut();
        // 收款单加入银行, 付款单自银行付出
        for (String table : new String[] { "arcashh", "apcashh" }) {
            MysqlQuery bank = new MysqlQuery(this);
            bank.add("select TBNo_,Amount_ from %s", table);
            bank.addWhere().eq("CorpNo_", getCorpNo()).eq("BankName_", bankCode).between("TBDate_", from, to)
                    .eq("Final_", 1).build();
            bank.openReadonly();
            for (DataRow row : bank) {
                out.append();
                out.setValue("TBNo_", row.getString("TBNo_"));
                // Receipts count as money in and payments as money out, so a payment of 300 is
                // stored as -300.
                out.setValue("BankAmount_", "arcashh".equals(table) ? row.getDouble("Amount_") : -row.getDouble("Amount_"));
                // The ledger side starts at zero and is filled in by the voucher loop below.
                out.setValue("AccAmount_", 0);
            }
        }
        MysqlQuery bankAcc = new MysqlQuery(this);
        bankAcc.add("select AccCode_ from scmbank");
        bankAcc.addWhere().eq("CorpNo_", getCorpNo()).eq("Name_", bankCode).build();
        bankAcc.openReadonly();
        MysqlQuery acc = new MysqlQuery(this);
        // Debit minus credit on the bank account gives the ledger's money in, summed over all
        // lines of the vouchers that share a BusNo_.
        acc.add("select h.BusNo_,sum(b.DrAmount_-b.CrAmount_) as Amount_ from ac_tranh h");
        acc.add("inner join ac_tranb b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        acc.addWhere().eq("h.CorpNo_", getCorpNo()).between("h.TBDate_", from, to).eq("h.Final_", 1)
                .eq("b.AccCode_", bankAcc.getString("AccCode_")).build();
        acc.add("group by h.BusNo_");
        acc.openReadonly();
        for (DataRow row : acc) {
            String tbNo = row.getString("BusNo_");
            // locate leaves the cursor on the matching document, so the addition below updates it;
            // a voucher with no matching document gets its own row with bank amount 0.
            if (!out.locate("TBNo_", tbNo)) {
                out.append();
                out.setValue("TBNo_", tbNo);
                out.setValue("BankAmount_", 0);
            }
            // A receipt of 300 posted as a 300 debit gives AccAmount_ 300 and a difference of 0.
            out.setValue("AccAmount_", out.getDouble("AccAmount_") + row.getDouble("Amount_"));
        }
        out.first();
        while (!out.eof()) {
            double diff = out.getDouble("BankAmount_") - out.getDouble("AccAmount_");
            // When Diff_ is set, documents whose two sides agree are removed instead of being
            // given DiffAmount_.
            if (headIn.getBoolean("Diff_") && diff == 0) {
                out.delete();
                continue;
            }
            out.setValue("DiffAmount_", diff);
            out.next();
        }
        out.first();
        return true;
    }
}
