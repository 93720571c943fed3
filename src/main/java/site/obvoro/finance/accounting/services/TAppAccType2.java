package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.finance.FinanceDb;

/**
 * 会计科目 (acctype2): first-level accounts have a 4-digit code and Level_ 0; a child's code is its parent's
 * code and a 4-digit number, its Level_ one more, and the parent counts its children in Children_.
 */
@Component
@Scope("prototype")
public class TAppAccType2 extends CustomService {
    /** The fields that Append and Modify take from the input. */
    private static final String[] FIELDS = { "Name_", "AccAttribute_", "Remark_", "ObjCode_", "AccPageFormat_" };
    /**
     * Taken as integers by copyFields; like FIELDS, a field is only written when the input carries
     * it.
     */
    private static final String[] INTS = { "Type_", "ObjType_" };
    /**
     * Taken as booleans by copyFields; Enable_ is here too, so Append's default of true can be
     * overridden by the input.
     */
    private static final String[] BOOLEANS = { "DrCr_", "PLAcc_", "COSub_", "AssistControl_", "CusCalculate_",
            "SupCalculate_", "BankCalculate_", "DeptCalculate_", "HrCalculate_", "ItemCalculate_", "Enable_" };

    /** The accounts of a level: Code_ (one account), PCode_ (its children) or Level_; Enable_ filters. */
    public boolean Download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from acctype2");
        SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo());
        // Code_ wins over every other filter, and with Code_ Enable_ is ignored, so a disabled
        // account is still found.
        if (headIn.hasValue("Code_"))
            where.eq("Code_", headIn.getString("Code_"));
        else {
            // PCode_ wins over Level_; with neither, all accounts of the corporation are listed.
            if (headIn.hasValue("PCode_"))
                where.eq("PCode_", headIn.getString("PCode_"));
            else if (headIn.hasValue("Level_"))
                where.eq("Level_", headIn.getInt("Level_"));
            if (headIn.hasValue("Enable_"))
                where.eq("Enable_", headIn.getBoolean("Enable_"));
        }
        where.build();
        // A child's code starts with its parent's code, so a parent sorts before its children.
        query.add("order by Code_");
        query.openReadonly();
        // Only a lookup by Code_ fails when nothing matches; a listing may come back empty.
        DataValidateException.stopRun(String.format("会计科目 %s 不存在", headIn.getString("Code_")),
                headIn.hasValue("Code_") && query.eof());
        dataOut().appendDataSet(query);
        return true;
    }

    /** Adds a first-level account (Code_) or the next child of PCode_; the head of the output gives Code_. */
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("科目名称不允许为空！", !headIn.hasValue("Name_"));
        String pCode = headIn.getString("PCode_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from acctype2");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        // Opened for editing and holding every account of the corporation: it is used to find the
        // parent, to number the child, to check for a duplicate, to append and to update the
        // parent.
        query.open();
        String code;
        int level = 0;
        DataRow parent = null;
        // An empty PCode_ means a first-level account; its code must be given as four digits not
        // starting with 0, e.g. 1001.
        if ("".equals(pCode)) {
            code = headIn.getString("Code_");
            DataValidateException.stopRun("请输入正确的一级科目代码！", !code.matches("[1-9]\\d{3}"));
        } else {
            DataValidateException.stopRun(String.format("上级科目 %s 不存在", pCode), !query.locate("Code_", pCode));
            parent = query.current();
            int max = 0;
            // Only direct children whose code is exactly 4 digits longer count. Parent 1001 with
            // 10010001 and 10010003 gives max 3 and the new code 10010004; gaps are not reused.
            for (DataRow row : query)
                if (pCode.equals(row.getString("PCode_")) && row.getString("Code_").length() == pCode.length() + 4)
                    max = Math.max(max, Integer.parseInt(row.getString("Code_").substring(pCode.length())));
            // The suffix must stay at four digits, so 9999 is the last child.
            DataValidateException.stopRun(String.format("科目 %s 的子科目已满", pCode), max >= 9999);
            code = pCode + String.format("%04d", max + 1);
            level = parent.getInt("Level_") + 1;
        }
        // This check applies to both branches, including a first-level code typed by the user.
        DataValidateException.stopRun(String.format("会计科目 %s 已存在", code), query.locate("Code_", code));
        query.append();
        query.setValue("CorpNo_", getCorpNo());
        query.setValue("Code_", code);
        query.setValue("Level_", level);
        query.setValue("Children_", 0);
        query.setValue("Enable_", true);
        query.setValue("ObjType_", -1);
        // A child takes Type_, AccAttribute_ and AccPageFormat_ from its parent; copyFields runs
        // afterwards, so input values still win.
        if (parent != null) {
            query.setValue("PCode_", pCode);
            query.setValue("PName_", parent.getString("Name_"));
            for (String field : new String[] { "Type_", "AccAttribute_", "AccPageFormat_" })
                query.setValue(field, parent.getValue(field));
        }
        // Runs after the defaults so the input overrides them, including ObjType_ -1 and Enable_
        // true.
        copyFields(headIn, query.current());
        query.setValue("AppUser_", getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        // The cursor sits on the new row after post, so the parent is located again before its
        // Children_ is raised.
        if (parent != null && query.locate("Code_", pCode)) {
            query.edit();
            query.setValue("Children_", query.getInt("Children_") + 1);
            query.post();
        }
        dataOut().head().setValue("Code_", code);
        return true;
    }

    /** The balances kept for AccCode_ (ac_amount2), newest month first: none means the account is unused. */
    public boolean getAccMaximum() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from ac_amount2");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("AccCode_", dataIn().head().getString("AccCode_")).build();
        query.add("order by YM_ desc");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /**
     * Edits account Code_; only fields present in the input change. Code_, PCode_ and Level_ are
     * not in the copied lists, so an account cannot move in the tree here.
     */
    public boolean Modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery query = openAccount(headIn.getString("Code_"));
        // A missing Name_ keeps the stored name; a Name_ that is given but blank is rejected.
        DataValidateException.stopRun("科目名称不允许为空！", headIn.hasValue("Name_") && "".equals(headIn.getString("Name_").trim()));
        query.edit();
        copyFields(headIn, query.current());
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        return true;
    }

    /** Deletes an account that has no children, no balances and no voucher lines. */
    public boolean Delete() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        MysqlQuery query = openAccount(code);
        // Children_ must be 0, so a tree is deleted from its leaves upwards.
        DataValidateException.stopRun(String.format("会计科目 %s 有子科目，不允许删除", code), query.getInt("Children_") > 0);
        for (String table : new String[] { "ac_amount2", "ac_tranb" }) {
            MysqlQuery used = new MysqlQuery(this);
            used.add("select AccCode_ from %s", table);
            used.addWhere().eq("CorpNo_", getCorpNo()).eq("AccCode_", code).build();
            // Existence check only: one row in either table blocks the delete.
            used.setMaximum(1).openReadonly();
            DataValidateException.stopRun(String.format("会计科目 %s 已经使用，不允许删除", code), !used.eof());
        }
        // Read before delete, because the row is gone afterwards.
        String pCode = query.getString("PCode_");
        query.delete();
        if (!"".equals(pCode)) {
            MysqlQuery parent = openAccount(pCode);
            parent.edit();
            // Kept at 0 or above, even if the stored count was already 0.
            parent.setValue("Children_", Math.max(0, parent.getInt("Children_") - 1));
            parent.post();
        }
        return true;
    }

    /** 科目余额: the accounts of RootCode_ (or the first level) with their month YM_; the last row is the total. */
    public boolean GetAccAmount() {
        DataRow headIn = dataIn().head();
        String ym = headIn.getString("YM_");
        DataSet out = dataOut();
        // Five sums in the order setAmounts writes them: opening, debits, credits, 损益结转, closing.
        double[] total = new double[5];
        for (DataRow acc : accounts(headIn.getString("RootCode_"), false)) {
            double[] v = amounts(acc.getString("Code_"), ym, ym);
            out.append().setValue("AccCode_", acc.getString("Code_")).setValue("AccName", acc.getString("Name_"))
                    .setValue("Name_", acc.getString("Name_")).setValue("Children_", acc.getInt("Children_"))
                    .setValue("DrCr_", acc.getBoolean("DrCr_"));
            setAmounts(out, v, total);
        }
        // The listed accounts are siblings, none inside another, so summing them counts nothing
        // twice.
        out.append().setValue("AccCode_", "合计").setValue("AccName", "合计").setValue("Name_", "合计");
        setAmounts(out, total, null);
        out.head().setValue("toAccWarn_", toAccWarn());
        return true;
    }

    /** 利润表: the 损益类 accounts of AccCode_ (or the first level) from YM_From to YM_To (or in YM_); the last row is the total. */
    public boolean Search() {
        DataRow headIn = dataIn().head();
        // A single YM_ overrides the YM_From to YM_To range.
        String from = headIn.hasValue("YM_") ? headIn.getString("YM_") : headIn.getString("YM_From");
        String to = headIn.hasValue("YM_") ? headIn.getString("YM_") : headIn.getString("YM_To");
        DataSet out = dataOut();
        double[] total = new double[5];
        for (DataRow acc : accounts(headIn.getString("AccCode_"), true)) {
            double[] v = amounts(acc.getString("Code_"), from, to);
            out.append().setValue("AccCode_", acc.getString("Code_")).setValue("Name_", acc.getString("Name_"))
                    .setValue("Children_", acc.getInt("Children_"));
            // 损益类科目的本期发生净额 (ProfitAmount_, in the account's direction, the 损益结转 left out): debit - credit
            v[4] = acc.getBoolean("DrCr_") ? -v[3] : v[3];
            // The closing slot now holds the profit amount, so the 合计 row sums profit amounts
            // rather than closing balances.
            setAmounts(out, v, total);
        }
        out.append().setValue("AccCode_", "合计").setValue("Name_", "合计");
        setAmounts(out, total, null);
        out.head().setValue("toAccWarn_", toAccWarn());
        return true;
    }

    /** 财务年度汇总: a row per account of RootCode_ (or the first level) and month of Year_ with its debits and credits. */
    public boolean Search_Expenses2() {
        DataRow headIn = dataIn().head();
        String year = headIn.getString("Year_");
        for (DataRow acc : accounts(headIn.getString("RootCode_"), false)) {
            for (int month = 1; month <= 12; month++) {
                // Month 3 gives Year_ followed by "03", the YM_ format that amounts compares.
                String ym = year + String.format("%02d", month);
                double[] v = amounts(acc.getString("Code_"), ym, ym);
                // A month with neither debits nor credits is left out, even if the account has a
                // balance in it.
                if (v[1] == 0 && v[2] == 0)
                    continue;
                dataOut().append().setValue("YM_", ym).setValue("AccCode_", acc.getString("Code_"))
                        .setValue("Name_", acc.getString("Name_")).setValue("Children_", acc.getInt("Children_"))
                        .setValue("DrCr_", acc.getBoolean("DrCr_")).setValue("DrAmount_", v[1]).setValue("CrAmount_", v[2]);
            }
        }
        return true;
    }

    /** 科目余额比较: the accounts of RootCode_ (or the first level) with their net amount (in their direction) in YM_. */
    public boolean search_Expenses1_analyse() {
        DataRow headIn = dataIn().head();
        String ym = headIn.getString("YM_");
        for (DataRow acc : accounts(headIn.getString("RootCode_"), false)) {
            double[] v = amounts(acc.getString("Code_"), ym, ym);
            // In the account's direction: with DrCr_ true, debits 100 and credits 300 give -200,
            // shown as 200.
            double amount = v[1] - v[2];
            dataOut().append().setValue("Code_", acc.getString("Code_")).setValue("Name_", acc.getString("Name_"))
                    .setValue("Children_", acc.getInt("Children_")).setValue("Amount_", acc.getBoolean("DrCr_") ? -amount : amount);
        }
        dataOut().head().setValue("toAccWarn_", toAccWarn());
        return true;
    }

    /** 凭证明细: the opening balance of AccCode_ ("code*" = the code and its children) in YM_ (the opening month when YM_ is earlier, as the ledgers take it), then its voucher lines. */
    public boolean GetAccBookDetail() {
        DataRow headIn = dataIn().head();
        // The voucher lines below match codes starting with this code, so children are included
        // with or without the "*".
        String code = headIn.getString("AccCode_").replace("*", "");
        String ym = AccGeneralInitYearMonth.getAccOpening(this, headIn.getString("YM_"));
        double[] v = amounts(code, ym, ym);
        DataSet out = dataOut();
        // Running balance, starting at the opening balance of the month.
        double end = v[0];
        out.append().setValue("TBNo_", "期初余额").setValue("InitAmount_", end).setValue("EndAmount_", end);
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBNo_,h.TBDate_,h.Remark_,b.PIt_,b.AccCode_,b.Desc_,b.DrAmount_,b.CrAmount_,a.Name_");
        query.add("from ac_tranh h inner join ac_tranb b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.PIt_=h.It_");
        query.add("left join acctype2 a on a.CorpNo_=b.CorpNo_ and a.Code_=b.AccCode_");
        query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.Final_", 1).like("b.AccCode_", code, SqlWhere.LinkOptionEnum.Right)
                .between("h.TBDate_", headIn.getString("TBDateFm"), headIn.getString("TBDateTo")).build();
        query.add("order by h.TBDate_,h.TBNo_,b.It_");
        query.openReadonly();
        // DrCr_+0 reads the flag as a number. Credit-side accounts (1) move by credit minus debit:
        // opening 500 and a credit of 200 give 700.
        int sign = FinanceDb.number(this, "select DrCr_+0 from acctype2 where CorpNo_=? and Code_=?", getCorpNo(), code) == 1 ? -1 : 1;
        for (DataRow row : query) {
            end += sign * (row.getDouble("DrAmount_") - row.getDouble("CrAmount_"));
            out.append().copyRecord(row);
            out.setValue("EndAmount_", end);
        }
        return true;
    }

    /** 银行存款余额: the banks' balances of YM_ (one BankCode_, or all with a 合计： row), filtered by Currency_. */
    public boolean getBankAmount() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.* from bankamount b");
        // Banks are joined by name (scmbank.Name_ = BankCode_), and only when a currency filter is
        // asked for.
        if (headIn.hasValue("Currency_"))
            query.add("inner join scmbank k on k.CorpNo_=b.CorpNo_ and k.Name_=b.BankCode_");
        SqlWhere where = query.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.YM_", headIn.getString("YM_"));
        if (headIn.hasValue("Currency_"))
            where.eq("k.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("BankCode_"))
            where.eq("b.BankCode_", headIn.getString("BankCode_"));
        where.build();
        query.add("order by b.BankCode_");
        query.openReadonly();
        String[] fields = { "InitAmount_", "InAmount_", "OutAmount_", "EndAmount_" };
        double[] total = new double[fields.length];
        for (DataRow row : query) {
            dataOut().append().copyRecord(row);
            for (int i = 0; i < fields.length; i++)
                total[i] += row.getDouble(fields[i]);
        }
        // The 合计： row only follows a listing of all banks.
        if (!headIn.hasValue("BankCode_") && !query.eof()) {
            dataOut().append().setValue("YM_", headIn.getString("YM_")).setValue("BankCode_", "合计：");
            for (int i = 0; i < fields.length; i++)
                dataOut().setValue(fields[i], total[i]);
        }
        return true;
    }

    /**
     * 银行日记账: the receipts (+) and payments (-) through BankCode_ from TBDateFm to TBDateTo (收款单 arcashh, 付款单
     * apcashh: OriAmount_), its transfers (转帐单, APDeptH of TB_ BM: out of the paying bank BankName_, into the
     * receiving bank of code DeptCode_) and its expense slips (费用单, TB_ FY: out of the bank BankName_).
     */
    public boolean getBankDetail() {
        DataRow headIn = dataIn().head();
        String bank = headIn.getString("BankCode_");
        // Transfers name the receiving bank by its code in DeptCode_; when scmbank has no such
        // name, the name itself is tried.
        String code = FinanceDb.string(this, "select Code_ from scmbank where CorpNo_=? and Name_=?", getCorpNo(), bank);
        String[][] sources = { { "arcashh", "BankName_", bank }, { "apcashh", "BankName_", bank }, { "APDeptH", "BankName_", bank },
                { "APDeptH", "DeptCode_", code == null ? bank : code } };
        for (String[] source : sources) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select TBDate_,TBNo_,TB_,OriAmount_,ObjCode_,ObjName_,Remark_ from %s", source[0]);
            SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo()).eq(source[1], source[2]).eq("Final_", 1)
                    .between("TBDate_", headIn.getString("TBDateFm"), headIn.getString("TBDateTo") + " 23:59:59");
            // The paying side takes transfers and expense slips; the receiving side takes
            // transfers only.
            if ("APDeptH".equals(source[0]))
                where.in("TB_", "BankName_".equals(source[1]) ? List.of("BM", "FY") : List.of("BM"));
            where.build();
            query.openReadonly();
            // Receipts and incoming transfers are positive, everything else negative: a payment of
            // 100 gives TOriAmount_ -100. Rows follow source by source, not sorted by date.
            boolean in = "arcashh".equals(source[0]) || "DeptCode_".equals(source[1]);
            for (DataRow row : query)
                dataOut().append().copyRecord(row).setValue("TOriAmount_", in ? row.getDouble("OriAmount_") : -row.getDouble("OriAmount_"))
                        .setValue("BankCode_", bank);
        }
        return true;
    }

    /**
     * A document of APDeptH/APDeptB of type FTB_ for printing: its head (with DeptName, the name of DeptCode_ as
     * TAppTranFY.download gives it, CorpName_ and PrintUser_) and its lines.
     */
    public boolean getDetailData() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from APDeptH");
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", headIn.getString("TBNo_")).eq("TB_", headIn.getString("FTB_")).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format("单据 %s 不存在", headIn.getString("TBNo_")), head.eof());
        dataOut().head().copyValues(head.current());
        String tb = head.getString("TB_"), deptCode = head.getString("DeptCode_");
        // DeptCode_ names a bank, customer, supplier or department depending on TB_.
        String from = "BM".equals(tb) ? "Name_ from scmbank" : List.of("RA", "RB", "EA", "EB", "OA", "OB").contains(tb) ? "ShortName_ from cusinfo"
                : List.of("PA", "PB", "EC", "ED", "OF", "OG").contains(tb) ? "ShortName_ from supinfo" : "Name_ from dept";
        String deptName = FinanceDb.string(this, "select " + from + " where CorpNo_=? and Code_=?", getCorpNo(), deptCode);
        // Falls back to the code itself when no name is found.
        dataOut().head().setValue("DeptName", deptName == null ? deptCode : deptName)
                .setValue("CorpName_", new ReportOptions(this).getCorpName()).setValue("PrintUser_", getSession().getUserName());
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from APDeptB");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", headIn.getString("TBNo_")).build();
        body.add("order by It_");
        dataOut().appendDataSet(body.openReadonly());
        return true;
    }

    /** The enabled accounts under rootCode, or of the first level when it is empty; only 损益类 ones when plOnly. */
    private MysqlQuery accounts(String rootCode, boolean plOnly) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from acctype2");
        SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo()).eq("Enable_", true);
        if ("".equals(rootCode))
            where.eq("Level_", 0);
        else
            where.eq("PCode_", rootCode);
        if (plOnly)
            where.eq("PLAcc_", true);
        where.build();
        query.add("order by Code_");
        return query.openReadonly();
    }

    /**
     * The balances of the account from ym to toYm: opening, debits, credits, 损益结转 and closing. They are the
     * account's own AC_Amount2 rows when it has any (the books post an account and its parents), else the sum of
     * the rows of its children (codes starting with its code).
     */
    private double[] amounts(String code, String ym, String toYm) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from ac_amount2");
        query.addWhere().eq("CorpNo_", getCorpNo()).like("AccCode_", code, SqlWhere.LinkOptionEnum.Right)
                .between("YM_", ym, toYm).build();
        query.add("order by YM_");
        query.openReadonly();
        // If the account has rows of its own in the range, only those count; otherwise its
        // descendants' rows are summed.
        boolean own = query.locate("AccCode_", code);
        double[] v = new double[5];
        String lastYm = "";
        for (DataRow row : query) {
            // Skips descendants when the account has its own rows, since a posting is also
            // recorded on every parent.
            if (own && !code.equals(row.getString("AccCode_")))
                continue;
            String rowYm = row.getString("YM_");
            // The opening balance comes only from the first month of the range.
            if (ym.equals(rowYm))
                v[0] += row.getDouble("InitAmount_");
            v[1] += row.getDouble("DrAmount_");
            v[2] += row.getDouble("CrAmount_");
            v[3] += row.getDouble("ProfitAmount_");
            // Reset at each new month, so the closing balance is the sum over the last month only.
            // Months 01 and 02 with children closing at 10/20 and then 15/25 give 40. This depends
            // on the order by YM_.
            if (!rowYm.equals(lastYm))
                v[4] = 0;
            v[4] += row.getDouble("EndAmount_");
            lastYm = rowYm;
        }
        return v;
    }

    /**
     * Writes to the current row of out; total is null when writing the total row itself.
     */
    private static void setAmounts(DataSet out, double[] v, double[] total) {
        String[] fields = { "InitAmount_", "DrAmount_", "CrAmount_", "ProfitAmount_", "EndAmount_" };
        for (int i = 0; i < fields.length; i++) {
            out.setValue(fields[i], v[i]);
            if (total != null)
                total[i] += v[i];
        }
    }

    /** Whether business documents are waiting to be passed to the general ledger (ac_source_data without voucher). */
    private boolean toAccWarn() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select tb_no_ from ac_source_data");
        query.addWhere().eq("corp_no_", getCorpNo()).AND().isNull("acc_no_", true).or().eq("acc_no_", "").build();
        // Existence only: one waiting document is enough to raise the warning.
        query.setMaximum(1).openReadonly();
        return !query.eof();
    }

    /**
     * Opened for editing and positioned on the account, so callers can edit or delete it directly.
     */
    private MysqlQuery openAccount(String code) throws DataValidateException {
        DataValidateException.stopRun("科目代码不允许为空！", "".equals(code));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from acctype2");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        query.open();
        DataValidateException.stopRun(String.format("会计科目 %s 不存在", code), query.eof());
        return query;
    }

    /**
     * Uses exists rather than hasValue, so a field sent empty is still copied and clears the
     * stored value.
     */
    private static void copyFields(DataRow headIn, DataRow target) {
        for (String field : FIELDS)
            if (headIn.exists(field))
                target.setValue(field, headIn.getString(field));
        for (String field : INTS)
            if (headIn.exists(field))
                target.setValue(field, headIn.getInt(field));
        for (String field : BOOLEANS)
            if (headIn.exists(field))
                target.setValue(field, headIn.getBoolean(field));
    }
}
