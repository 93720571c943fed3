/*
 * Edits bill body lines for reconciliation and builds a customer's receivable history. The line
 * edits each open one line through openLine, which picks the body table from the bill type code
 * that Utils.copy cuts from the bill number. The history methods take their dates from range,
 * their bills from openSales and openReceipts, and start the running balance with openingAmount,
 * which adds the month-start balance in ARAPamount to that month's movements before the range
 * start. A Currency_ value in the input head narrows the balance and sales queries.
 * batchExportARDetailed runs GetARDetailedHistory once per customer on a new instance that shares
 * this session.
 */
package site.obvoro.finance.ap.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.constant.FinanceConstant.BillStatusEnum;
import site.obvoro.common.crm.entity.CusInfoEntity;

/**
 * Reconciliation of the trade books line by line: the reconciled flag, line remarks and prices of
 * purchase and sales lines, and the customer's receivable history (per bill and per line).
 */
@Component
@Scope("prototype")
public class TAppCusBook extends CustomService {

    /** The body table of a bill type whose lines can be reconciled, or null. */
    private static String bodyTable(String tb) {
        // AA, AB and BG share TranA2B, and BC, BE and AG share TranB1B; any other code gives null,
        // which callers treat as a line that cannot be reconciled.
        return switch (tb) {
            case "AA", "AB", "BG" -> "TranA2B";
            case "AF" -> "ware_afb";
            case "AU" -> "t_office_supply_b";
            case "BC", "BE", "AG" -> "TranB1B";
            default -> null;
        };
    }

    /** Opens the body line TBNo_-It_ of its bill type's table for editing, null when none. */
    private MysqlQuery openLine(String tbNo, String it) {
        String table = bodyTable(Utils.copy(tbNo, 1, 2));
        // Returns null both for an unsupported bill type and for a missing line, so callers cannot
        // tell these apart.
        if (table == null)
            return null;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
        ds.open();
        return ds.eof() ? null : ds;
    }

    /** Sets IsBill_ (head) on the lines TBNo_/It_ of dataIn; at least one must be a bill line. */
    public boolean updateIsBill() throws DataValidateException {
        // The flag is read once from the head and applied to every input line.
        boolean isBill = dataIn().head().getBoolean("IsBill_");
        int count = 0;
        for (DataRow row : dataIn()) {
            MysqlQuery ds = openLine(row.getString("TBNo_"), row.getString("It_"));
            // Unsupported or missing lines are skipped; the call fails only when none was updated,
            // e.g. two lines of which one is in TranA2B gives count 1 and succeeds.
            if (ds == null)
                continue;
            ds.edit().setValue("IsBill_", isBill).post();
            count++;
        }
        if (count == 0)
            throw new DataValidateException("所选明细不支持对账");
        return true;
    }

    /** Saves the remark Remark_ of the line TBNo_-It_. */
    public boolean updateRemarkB() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = openLine(headIn.getString("TBNo_"), headIn.getString("It_"));
        if (ds == null)
            throw new DataValidateException(
                    String.format("单据 %s-%s 不存在", headIn.getString("TBNo_"), headIn.getString("It_")));
        ds.edit().setValue("Remark_", headIn.getString("Remark_")).post();
        return true;
    }

    /** Saves the unit price OriUP_ (and package price BoxOriUP_) of each line, recomputing its amounts. */
    public boolean saveOriUP() throws DataValidateException {
        for (DataRow row : dataIn()) {
            MysqlQuery ds = openLine(row.getString("TBNo_"), row.getString("It_"));
            if (ds == null)
                throw new DataValidateException(
                        String.format("单据 %s-%s 不存在", row.getString("TBNo_"), row.getString("It_")));
            double oriUP = row.getDouble("OriUP_");
            // The amount is always recomputed from the line's stored Num_ and the new price, never
            // taken from the input, and rounded with Utils.roundTo(..., -2).
            ds.edit().setValue("OriUP_", oriUP).setValue("OriAmount_", Utils.roundTo(ds.getDouble("Num_") * oriUP, -2));
            // The package price and BoxOriAmount_, based on Num1_, change only when BoxOriUP_ is
            // sent; otherwise they keep their stored values.
            if (row.hasValue("BoxOriUP_"))
                ds.setValue("BoxOriUP_", row.getDouble("BoxOriUP_"))
                        .setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("Num1_") * row.getDouble("BoxOriUP_"), -2));
            // Each line is posted on its own, so lines before a missing one are already saved when
            // the exception is thrown.
            ds.post();
        }
        return true;
    }

    /** Sets BillStatus_ (head) on the sales lines TBNo_/It_ of dataIn. */
    public boolean changeBillStatus() throws DataValidateException {
        BillStatusEnum status = dataIn().head().getEnum("BillStatus_", BillStatusEnum.class);
        // Null covers both a missing value and one getEnum could not map to BillStatusEnum.
        if (status == null)
            throw new DataValidateException("对账状态不允许为空");
        int count = 0;
        for (DataRow row : dataIn()) {
            MysqlQuery ds = openLine(row.getString("TBNo_"), row.getString("It_"));
            // Only TranB1B lines (BC, BE, AG) carry a reconciliation status; other types are
            // skipped like missing lines.
            if (ds == null || !"TranB1B".equals(bodyTable(Utils.copy(row.getString("TBNo_"), 1, 2))))
                continue;
            // The status is stored as its ordinal, so the order of the BillStatusEnum constants
            // fixes the meaning of stored values.
            ds.edit().setValue("BillStatus_", status.ordinal()).post();
            count++;
        }
        if (count == 0)
            throw new DataValidateException("所选明细不支持对账");
        return true;
    }

    private String cusCode() throws DataValidateException {
        String cusCode = dataIn().head().getString("CusCode_");
        if (Utils.isEmpty(cusCode))
            throw new DataValidateException("客户代码不允许为空!");
        return cusCode;
    }

    /** The receivable balance of the customer at the start of the month of date. */
    private double initAmount(String cusCode, FastDate date) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select InitAmount_ from %s", "ARAPamount");
        var where = ds.addWhere().eq("CorpNo_", getCorpNo()).eq("ObjCode_", cusCode).eq("TB_", "AR")
                .eq("YM_", date.getYearMonth());
        if (dataIn().head().hasValue("Currency_"))
            where.eq("Currency_", dataIn().head().getString("Currency_"));
        where.build();
        ds.open();
        // With no ARAPamount row for that customer, month and currency, the month starts at 0.
        return ds.eof() ? 0 : ds.getDouble("InitAmount_");
    }

    /** The receivable balance of the customer on date: month-start balance plus the month's movements before date. */
    private double openingAmount(String cusCode, FastDate date) {
        // E.g. month start 1000, a BC of 300 on the 3rd, an AG of 50 on the 5th and a receipt of
        // 200 on the 6th give 1000+300-50-200=1050 for the 10th.
        double amount = initAmount(cusCode, date);
        FastDate[] before = new FastDate[]{date.toMonthBof(), date};
        MysqlQuery sales = openSales(cusCode, before, false);
        // The queried range includes date itself, so the strict check keeps bills dated on date
        // out of the balance; the report rows count them instead.
        while (sales.fetch())
            if (sales.getFastDate("TBDate_").compareTo(date) < 0)
                amount += (TBType.AG.name().equals(sales.getString("TB_")) ? -1 : 1) * sales.getDouble("TOriAmount_");
        MysqlQuery cash = openReceipts(cusCode, before);
        while (cash.fetch())
            if (cash.getFastDate("TBDate_").compareTo(date) < 0)
                amount -= cash.getDouble("Amount_");
        return amount;
    }

    /** Date range of the query: TBDate_From..TBDate_To, else from the opening month to today. */
    private FastDate[] range() {
        DataRow headIn = dataIn().head();
        // Without TBDate_From the range starts at the account opening year-month from
        // AccInitYearMonth; without TBDate_To it ends today.
        FastDate from = headIn.hasValue("TBDate_From") ? headIn.getFastDate("TBDate_From")
                : new Datetime(AccInitYearMonth.getYearMonth(this)).toFastDate();
        FastDate to = headIn.hasValue("TBDate_To") ? headIn.getFastDate("TBDate_To") : new FastDate();
        return new FastDate[]{from, to};
    }

    /** The sales bills (BC, BE, AG) of the customer in the range, with lines when withLines. */
    private MysqlQuery openSales(String cusCode, FastDate[] range, boolean withLines) {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.CusCode_", cusCode);
        // Only bills with Final_ 1 count; AG is read as a return by the callers, which subtract
        // it.
        f.byField("h.Final_", 1);
        f.byParam("h.TB_ in ('BC','BE','AG')");
        f.byBetween("h.TBDate_", range[0], range[1]);
        if (dataIn().head().hasValue("Currency_"))
            f.byField("h.Currency_", dataIn().head().getString("Currency_"));
        f.add("select h.TBDate_,h.TBNo_,h.TB_,h.ManageNo_,h.ToAccNo_,h.TOriAmount_,h.Tax_,h.AppUser_,h.UpdateUser_,h.Remark_");
        if (withLines) {
            // The status filter applies to the body's BillStatus_, so it only takes effect with
            // lines.
            BillStatusEnum status = dataIn().head().hasValue("BillStatus_")
                    ? dataIn().head().getEnum("BillStatus_", BillStatusEnum.class) : null;
            if (status != null)
                f.byField("b.BillStatus_", status.ordinal());
            f.add(",b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUP_,b.OriAmount_,b.OrdNo_,b.BillStatus_,b.Remark_ as RemarkB_");
            // The inner join gives one row per line, repeating the head columns, including
            // TOriAmount_, on each.
            f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H", "TranB1B");
        } else
            f.add("from %s h", "TranB1H");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        return f.openReadonly();
    }

    /** The receipts (AR) of the customer in the range. */
    private MysqlQuery openReceipts(String cusCode, FastDate[] range) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("ObjCode_", cusCode);
        f.byField("Final_", 1);
        f.byBetween("TBDate_", range[0], range[1]);
        f.add("select TBDate_,TBNo_,TB_,Amount_,ManageNo_,Remark_,AppUser_,UpdateUser_,Subject_ from %s", "ARCashH");
        f.setOrderText("order by TBDate_,TBNo_");
        return f.openReadonly();
    }

    /** Customer reconciliation detail: one row per sales line and per receipt, with running balance EndAmount_. */
    public boolean GetARDetailedHistory() throws DataValidateException {
        String cusCode = cusCode();
        FastDate[] range = range();
        DataSet dataOut = dataOut();
        MysqlQuery sales = openSales(cusCode, range, true);
        while (sales.fetch()) {
            // Returns (AG) turn negative, so quantity and amount lower the balance.
            int sign = TBType.AG.name().equals(sales.getString("TB_")) ? -1 : 1;
            dataOut.append().copyRecord(sales.current());
            dataOut.setValue("Remark_", sales.getString("RemarkB_"));
            dataOut.setValue("Num_", sign * sales.getDouble("Num_"));
            dataOut.setValue("OriAmount_", sign * sales.getDouble("OriAmount_"));
            dataOut.setValue("DaiAmount_", 0);
            dataOut.setValue("Subject_", String.format("%s %s %s", TBType.of(sales.getString("TB_")).title(),
                    sales.getString("Desc_"), sales.getString("Spec_")).trim());
        }
        // Receipts carry no reconciliation status, so a status filter leaves them out.
        if (!dataIn().head().hasValue("BillStatus_")) {
            MysqlQuery cash = openReceipts(cusCode, range);
            while (cash.fetch()) {
                dataOut.append().copyRecord(cash.current());
                // Receipts get It_ 1 so the sort by date, number and item places them among the
                // sales lines.
                dataOut.setValue("It_", 1);
                dataOut.setValue("OriAmount_", 0);
                dataOut.setValue("DaiAmount_", cash.getDouble("Amount_"));
                dataOut.setValue("Subject_", TBType.AR.title() + " " + cash.getString("Subject_"));
            }
        }
        dataOut.setSort("TBDate_", "TBNo_", "It_");
        // The balance starts at range[0], so movements before the range are inside it and those on
        // range[0] come from the rows, e.g. opening 500, a line of 200 and a receipt of 150 give
        // EndAmount_ 700 then 550.
        double balance = openingAmount(cusCode, range[0]);
        dataOut.first();
        while (dataOut.fetch()) {
            balance = balance + dataOut.getDouble("OriAmount_") - dataOut.getDouble("DaiAmount_");
            dataOut.setValue("EndAmount_", balance);
        }
        // Rewinds so the caller reads the result from its first row.
        dataOut.first();
        return true;
    }

    /**
     * Customer trade history per bill: opening row, one row per sales (Amount1), return (Amount5) and
     * receipt (Amount2) with running balance Amount3 and tax Amount6, and a total row "汇总" last.
     */
    public boolean get_custrade_history() throws DataValidateException {
        String cusCode = cusCode();
        FastDate[] range = range();
        DataSet dataOut = dataOut();
        double balance = openingAmount(cusCode, range[0]);
        // The opening row carries only Amount3; the loop below relies on it staying record 1 after
        // the sort.
        dataOut.append().setValue("TBDate_", range[0]).setValue("TBNo_", "(期初数据)").setValue("Amount3", balance);
        MysqlQuery sales = openSales(cusCode, range, false);
        while (sales.fetch()) {
            boolean back = TBType.AG.name().equals(sales.getString("TB_"));
            dataOut.append().copyRecord(sales.current());
            dataOut.setValue("TBName", TBType.of(sales.getString("TB_")).title());
            // A return puts its amount in Amount5 instead of Amount1 and gets a negative tax in
            // Amount6.
            dataOut.setValue(back ? "Amount5" : "Amount1", sales.getDouble("TOriAmount_"));
            dataOut.setValue("Amount6", (back ? -1 : 1) * sales.getDouble("Tax_"));
        }
        MysqlQuery cash = openReceipts(cusCode, range);
        while (cash.fetch()) {
            dataOut.append().copyRecord(cash.current());
            dataOut.setValue("TBName", TBType.AR.title());
            dataOut.setValue("Amount2", cash.getDouble("Amount_"));
        }
        dataOut.setSort("TBDate_", "TBNo_");
        // Indexed by the amount number so t[i] sums Amount i; slots 0 and 3 are not used.
        double[] t = new double[7];
        dataOut.first();
        while (dataOut.fetch()) {
            // E.g. opening 1000, a sale of 300, a return of 50 and a receipt of 200 give Amount3
            // 1300, 1250, 1050; Amount4 is not filled here.
            if (dataOut.recNo() > 1) {
                balance = balance + dataOut.getDouble("Amount1") - dataOut.getDouble("Amount5")
                        + dataOut.getDouble("Amount4") - dataOut.getDouble("Amount2");
                dataOut.setValue("Amount3", balance);
            }
            for (int i : new int[]{1, 2, 4, 5, 6})
                t[i] += dataOut.getDouble("Amount" + i);
            dataOut.setValue("AppUserName", UserList.getName(dataOut.getString("AppUser_")));
            dataOut.setValue("UpdateUserName", UserList.getName(dataOut.getString("UpdateUser_")));
        }
        // Appended after the sort so it stays last, dated at the range end, with the final balance
        // and each column's total.
        dataOut.append().setValue("TBDate_", range[1]).setValue("TBNo_", "汇总").setValue("Amount3", balance);
        for (int i : new int[]{1, 2, 4, 5, 6})
            dataOut.setValue("Amount" + i, t[i]);
        return true;
    }

    /** Detail (GetARDetailedHistory) of every customer with a receivable in YMFrom_..YMTo_, for the Excel export. */
    public DataSet batchExportARDetailed(IHandle handle, DataRow headIn) {
        // Widens the months to whole months, from the first day of YMFrom_ to the last day of
        // YMTo_.
        FastDate from = new FastDate(headIn.getString("YMFrom_")).toMonthBof();
        FastDate to = new FastDate(headIn.getString("YMTo_")).toMonthEof();
        MysqlQuery cus = new MysqlQuery(this);
        cus.add("select distinct ObjCode_ from %s", "ARAPamount");
        // Customers with an AR record in ARAPamount for any month of the range.
        cus.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", "AR").between("YM_", from.getYearMonth(), to.getYearMonth()).build();
        cus.open();
        var names = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (cus.fetch()) {
            String cusCode = cus.getString("ObjCode_");
            // A new instance per customer keeps each one's dataIn and dataOut apart while the
            // shared session keeps the same book.
            TAppCusBook svr = new TAppCusBook();
            svr.setSession(getSession());
            svr.dataIn().head().setValue("CusCode_", cusCode).setValue("TBDate_From", from).setValue("TBDate_To", to);
            try {
                svr.GetARDetailedHistory();
            } catch (DataValidateException e) {
                // A customer rejected by validation is left out and the export goes on.
                continue;
            }
            svr.dataOut().forEach(item -> dataOut().append().copyRecord(item)
                    .setValue("CusCode_", cusCode)
                    .setValue("ShortName_", names.getOrDefault(CusInfoEntity::getShortName_, cusCode)));
        }
        return dataOut().setOk();
    }
}
