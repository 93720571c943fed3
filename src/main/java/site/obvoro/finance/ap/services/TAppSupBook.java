/*
 * Builds a supplier payables reconciliation from purchase, return, payment, adjustment,
 * completion, asset and office-supply documents, all appended into the service's single output
 * dataset. get_SupTrade_Detail gathers document-level rows, sorts them by date and number,
 * rewrites Amount3 as a running balance and adds a summary row. GetAPDetailedHistory gathers
 * line-level rows and adds an opening balance, invoice status and Excel-ready text. Every helper
 * reads the same input head and clamps its date window to the initialisation month, so helpers
 * must run before the sort and balance passes. batchExportAPDetailed repeats the detailed
 * statement per supplier through a local service call.
 */
package site.obvoro.finance.ap.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.LastModified;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.services.TAppInitAccInput;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.common.scm.ScmTools;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;

// 供应商对账
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-119")
public class TAppSupBook extends CustomService {

    /**
     * 供应商对账(包含往来调账)
     */
    public boolean get_SupTrade_Detail() throws SupNotFindException, TBNotSupportException, ParseException,
            WorkingException, ServiceExecuteException, DataQueryException {
        // Defaults to today. It is replaced by the first row's date after sorting, and then by any
        // later date, so the summary row carries the latest document date.
        Datetime maxDate = new FastDate();
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        // t1 to t6 accumulate the column totals Amount1 to Amount6 for the summary row appended
        // after the balance loop.
        double t1 = 0;
        double t2 = 0;
        double t3 = 0;
        double t4 = 0;
        double t5 = 0;
        double t6 = 0;

        // Registers the output columns before any helper appends rows, so the first appended row
        // already has these fields.
        for (String code : Arrays.asList("TBDate_", "TBNo_", "TB_", "Amount1", "Amount2", "Amount3", "AppUser_",
                "UpdateUser_", "Subject", "TBName", "AppUserName", "UpdateUserName", "PayType_", "SupCode_")) {
            dataOut.fields().add(code);
        }

        // 供应商代码
        String supCode = headIn.getString("SupCode_");
        // An empty supplier code is rejected before any query runs. Without it, every helper would
        // filter on an empty SupCode_, DeptCode_ or ObjCode_.
        if ("".equals(supCode)) {
            throw new WorkingException("供应商代码不允许为空!");
        }
        // initYM is the account initialisation year-month. Each helper receives it as a Datetime
        // and never queries documents dated before it.
        String initYM = AccInitYearMonth.getYearMonth(this);
        // Appends the opening-balance row, whose Amount3 seeds the running balance. No row is
        // added when the supplier has no account code.
        this.getInitDetail(supCode, initYM);// 取出期初数据

        // Each of these helpers appends its own rows to the same dataOut. Their call order does
        // not decide the row order, because the rows are re-sorted by TBDate_ and TBNo_
        // afterwards.
        this.GetTranA2H(supCode, new Datetime(initYM));

        this.GetAPDetail(supCode, new Datetime(initYM));

        // Passing true selects the header-level APDeptH query, so each adjustment document yields
        // one row rather than one per line.
        this.GetAPDeptH(supCode, new Datetime(initYM), true);

        this.GetTranC2H(supCode, new Datetime(initYM));

        this.GetWareafH(supCode, new Datetime(initYM));

        this.GetAUH(supCode, new Datetime(initYM));

        // Adds transport-cost rows only when the server configuration reports isFplOriginal.
        // Otherwise it returns without touching dataOut.
        this.getTCDetail(supCode, new Datetime(initYM));

        // 重新设置合计值

        dataOut.setSort("TBDate_", "TBNo_");
        // After sorting, the first row holds the earliest date, which seeds maxDate. An empty
        // result keeps today's date.
        dataOut.first();
        if (!dataOut.eof()) {
            maxDate = dataOut.getFastDate("TBDate_");
        }
        // Holds the previous row's balance so each row's Amount3 can be rebuilt from it.
        double priorAmount = 0.00;
        while (dataOut.fetch()) {
            // The first row keeps its own Amount3 as the starting balance; every later row becomes
            // prior + Amount1 - Amount2 - Amount4. Example: opening 1000, purchase Amount1 500
            // gives 1500, payment Amount2 300 gives 1200, return Amount4 100 gives 1100.
            if (dataOut.recNo() > 1) {
                // 使用滚动累加做核对条件
                if (headIn.hasValue("AdjAmountTag")) { // 新版本下的对账
                    // Under AdjAmountTag, GetAPDeptH puts adjustments in Amount5 instead of
                    // Amount1, so Amount5 is added here. A PA of 200 raises the balance by 200,
                    // and a PB of 200 (stored as -200) lowers it.
                    dataOut.setValue("Amount3", priorAmount + dataOut.getDouble("Amount1")
                            - dataOut.getDouble("Amount2") - dataOut.getDouble("Amount4") + dataOut.getDouble("Amount5"));
                } else {
                    // Without the tag, adjustments already sit in Amount1, so Amount5 is not part
                    // of the formula.
                    dataOut.setValue("Amount3", priorAmount + dataOut.getDouble("Amount1") - dataOut.getDouble("Amount2")
                            - dataOut.getDouble("Amount4"));
                }
            }

            t1 = t1 + dataOut.getDouble("Amount1");
            t2 = t2 + dataOut.getDouble("Amount2");
            t3 = t3 + dataOut.getDouble("Amount3");
            t4 = t4 + dataOut.getDouble("Amount4");
            t5 = t5 + dataOut.getDouble("Amount5");// 新版对账汇总合计<应付增加/减少、>
            // Amount6 is totalled for display only. It is never part of the running balance
            // computed above.
            t6 = t6 + dataOut.getDouble("Amount6");// 直接发票
            if (dataOut.getFastDate("TBDate_").compareTo(maxDate) > 0) {
                maxDate = dataOut.getFastDate("TBDate_");
            }
            priorAmount = dataOut.getDouble("Amount3");
        }

        // The summary row is appended after the loop, so it is not counted in its own totals. Its
        // Amount3 is the last running balance, not the sum t3.
        dataOut.append();
        dataOut.setValue("TBDate_", maxDate);
        dataOut.setValue("TBNo_", "汇总");
        dataOut.setValue("Amount1", t1);
        dataOut.setValue("Amount4", t4);
        dataOut.setValue("Amount2", t2);
        dataOut.setValue("Amount5", t5);
        dataOut.setValue("Amount3", priorAmount);
        // 直接发票只作为显示，不参与汇总，不影响余额
        dataOut.setValue("Amount6", t6);

        // Helpers widen their query back to the first day of TBDate_From's month. Here every row
        // dated before TBDate_From is deleted and its balance folded into the first row, which
        // becomes the opening line of the requested period.
        if (headIn.hasValue("TBDate_From")) { // 把首部的日期给改掉
            dataOut.first();
            // Starts with the first row's balance. Each deleted row overwrites it with its own
            // running balance, so it ends as the balance just before TBDate_From. Example: From on
            // the 15th, rows on the 3rd (1200) and 10th (1100) removed, opening shows 1100.
            double amount3 = dataOut.getDouble("Amount3");
            t1 = 0;
            t2 = 0;
            t4 = 0;
            t5 = 0;
            while (dataOut.fetch()) {
                if (dataOut.recNo() > 1) {
                    if (dataOut.getFastDate("TBDate_").compareTo(headIn.getFastDate("TBDate_From")) < 0) {
                        amount3 = dataOut.getDouble("Amount3");
                        dataOut.delete();
                    } else if (dataOut.recNo() != dataOut.size()) {
                        t1 = t1 + dataOut.getDouble("Amount1");
                        t2 = t2 + +dataOut.getDouble("Amount2");
                        t4 = t4 + dataOut.getDouble("Amount4");
                        t5 = t5 + dataOut.getDouble("Amount5");
                    }
                }
            }
            // The first surviving row takes the carried-over balance and the requested start date,
            // becoming the period's opening line.
            dataOut.first();
            dataOut.setValue("Amount3", amount3);
            dataOut.setValue("TBDate_", headIn.getFastDate("TBDate_From"));

            // Overwrites the summary row's movement totals with sums over the in-period rows only.
            // Its Amount3 keeps the final balance.
            dataOut.last();
            dataOut.setValue("Amount1", t1);
            dataOut.setValue("Amount2", t2);
            dataOut.setValue("Amount4", t4);
            dataOut.setValue("Amount5", t5);
        }

        return true;
    }

    /**
     * Appends one row per office-supply receipt header with a non-empty BillNo_, treating its
     * TOriAmount_ as an increase in payables.
     */
    private void GetAUH(String supCode, Datetime ym) throws TBNotSupportException {
        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // If TBDate_From is on or after the initialisation month, the query runs from the first of
        // From's month to TBDate_To, so earlier days in that month can be folded into the opening
        // balance. If the range straddles the initialisation month, it starts there instead.
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(ym) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", ym, headIn.getFastDate("TBDate_To"));
            }
        } else {
            // Without a start date, the window runs from the initialisation month up to today.
            f.byBetween("TBDate_", ym, new FastDate());
        }
        f.byField("SupCode_", supCode);

        f.byField("Final_", 1);
        Variant day = new Variant();
        // When the user's hide-history option is on, isHideHistoryData fills day, and documents
        // older than today minus that many days are excluded. Example: day 90 keeps only the last
        // 90 days.
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }
        // Receipts without a bill number are not part of the reconciliation.
        f.byParam("BillNo_ <> '' and BillNo_ is not null");
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,Remark_,BillNo_,");
        f.add("SupCode_,TOriAmount_ from %s", "t_office_supply_h");
        MysqlQuery cdsView = f.openReadonly();

        // The supplier's short name is looked up once and reused for every row. The code itself is
        // used when no name is found.
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
        while (cdsView.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsView.current(),
                    new String[]{"TBDate_", "TBNo_", "TB_", "AppUser_", "UpdateUser_", "Remark_"});
            dataOut.setValue("SupName_", supName);
            dataOut.setValue("TBName", "物品入库单");
            // A receipt raises payables only: Amount1 holds the amount, payment and return columns
            // are zero, and Amount3 is later replaced by the running balance.
            dataOut.setValue("Amount1", cdsView.getDouble("TOriAmount_"));
            dataOut.setValue("Amount4", 0);
            dataOut.setValue("Amount2", 0);
            dataOut.setValue("Amount3", cdsView.getDouble("TOriAmount_"));
            String appUser = cdsView.getString("AppUser_");
            dataOut.setValue("AppUserName", UserList.getName(appUser));
            String updateUser = cdsView.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", UserList.getName(updateUser));
        }
    }

    /**
     * 批量导出供应商对账明细表
     */
    public DataSet batchExportAPDetailed(IHandle handle, DataRow headIn) {
        // Fetches the supplier list for the requested range. A failure ends the export with the
        // service's message, and an empty list returns success with no rows.
        ServiceSign svr = FinanceServices.TAppTranAP.getAPInfo.callLocal(this, headIn);
        if (svr.isFail()) {
            return dataOut().setMessage(svr.message()).setError();
        }
        if (svr.dataOut().eof()) {
            return dataOut().setOk();
        }
        // Each supplier gets its own detailed statement via a local service call, with the
        // export's YMFrom_ and YMTo_ passed as the date range.
        while (svr.dataOut().fetch()) {
            String supCode = svr.dataOut().getString("Code_");
            String supName = svr.dataOut().getString("ShortName_");
            String objName = svr.dataOut().getString("ObjName_");
            DataRow cusHeadIn = new DataRow();
            cusHeadIn.setValue("SupCode_", supCode);
            cusHeadIn.setValue("TBDate_From", headIn.getString("YMFrom_"));
            cusHeadIn.setValue("TBDate_To", headIn.getString("YMTo_"));
            ServiceSign arSvr = FinanceServices.TAppSupBook.GetAPDetailedHistory.callLocal(this, cusHeadIn);
            // A failing supplier is skipped, so one bad supplier does not stop the rest of the
            // export.
            if (arSvr.isFail()) {
                continue;
            }
            // Copies each statement row into this export and stamps it with the supplier's code,
            // short name and ObjName_, so rows from different suppliers stay distinguishable in
            // one dataset.
            arSvr.dataOut().forEach(item -> {
                dataOut().append().copyRecord(item);
                dataOut().setValue("ObjName_", objName);
                dataOut().setValue("SupCode_", supCode);
                dataOut().setValue("ShortName_", supName);
            });
        }
        return dataOut().setOk();
    }

    /**
     * 供应商对账明细表--新版
     */
    public boolean GetAPDetailedHistory() throws TBNotSupportException, ParseException, WorkingException,
            DataQueryException {
        // Line-level statement. Each helper appends detail rows into dataOut, and the passes below
        // delete pre-period rows, chain balances, set invoice status and format Excel text.
        DataSet dataOut = dataOut();
        DataRow headIn = dataIn().head();
        // 供应商代码
        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode)) {
            throw new WorkingException("供应商代码不允许为空!");
        }
        String initYM = AccInitYearMonth.getYearMonth(this);
        // Appends purchase and return lines; adjustment lines are merged into their matching part
        // line.
        this.GetAPTranA2B(supCode, new Datetime(initYM));// 取进货明细数据
        this.GetAPDetail2(supCode, new Datetime(initYM));
        // Passing false selects the line-level APDeptB query, which brings BillStatus_ and It_ per
        // adjustment line.
        this.GetAPDeptH(supCode, new Datetime(initYM), false);
        this.GetAPTranC2B(supCode, new Datetime(initYM));

        this.GetWareafB(supCode, new Datetime(initYM));

        this.getTCDetail(supCode, new Datetime(initYM));

        this.getAUDetail(supCode, new Datetime(initYM));

        // 重新设置合计值
        dataOut.setSort("TBDate_", "TBNo_");

        // 打印供应商代码和日期
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        // Supplier short name, falling back to the code. It is used in the Excel heading and
        // stamped on rows.
        String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
        ReportOptions app = new ReportOptions(this);
        dataOut.head().setValue("ExcelSupName", supName + "(" + supCode + ")");
        dataOut.head().setValue("ExcelDate",
                dataIn().head().getFastDate("TBDate_From") + "至" + dataIn().head().getFastDate("TBDate_To"));
        dataOut.head().setValue("ExcelCorpName", app.getCorpName() + "供应商对账明细");
        // For company 224023, the print-detail export is taken only when customerPrint is also
        // set. Otherwise that company falls through to the full balance and invoice processing.
        boolean is224023 = "224023".equals(getCorpNo());
        if (headIn.getBoolean("isExportPrintTBDetail") && (!is224023 || headIn.getBoolean("customerPrint"))) {
            // 导出打印明细数据，只要把供应商代码+起始日期加上，即可
            while (dataIn().head().hasValue("TBDate_From")) {// 删除起始日期之前的记录
                if (dataOut.fetch()) {
                    dataOut.setValue("SupName_", supName);
                    if (dataOut.getFastDate("TBDate_").compareTo(dataIn().head().getFastDate("TBDate_From")) < 0) {
                        dataOut.delete();
                    }
                } else {
                    break;
                }
            }
            return true;
        }

        // 找出所有对应的供应商发票
        List<String> srcList = dataOut.records().stream().map(item -> item.getString("TBNo_"))
                .collect(Collectors.toList());
        MysqlQuery iv = new MysqlQuery(this);
        // With no rows, the invoice query is never opened and iv stays empty.
        if (!Utils.isEmpty(srcList)) {
            SqlWhere where = iv.addWhere();
            // Sums invoice amounts per source document and source line, so a document invoiced
            // across several invoices shows one total per line.
            iv.add("select b.SrcNo_,b.SrcIt_,sum(b.Amount_) as Amount_ from %s h", "t_invoice_h");
            iv.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_invoice_b");
            where.eq("h.CorpNo_", getCorpNo());
            where.in("b.SrcNo_", srcList);
            where.eq("TB_", TBType.VP.name()).eq("h.Status_", TBStatusEnum.已生效).build();
            iv.add("group by b.SrcNo_,b.SrcIt_");
            iv.open();
        }

        // 找出期初的起始和结束日
        Datetime dateFrom = new Datetime(initYM);
        // The opening period runs from the initialisation month, or from the first of
        // TBDate_From's month when that is later, up to TBDate_To or now.
        Datetime dateTo = new Datetime();
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").after(new Datetime(initYM))) {
                dateFrom = headIn.getFastDate("TBDate_From").toMonthBof();
            }
            dateTo = headIn.getDatetime("TBDate_To");
        }

        // 取供应商期初
        DataRow in = DataRow.of("YMFrom_", dateFrom.getYearMonth(), "YMTo_", dateTo.getYearMonth());
        in.setValue("TB_", headIn.getString("TB_")).setValue("SupCode_", supCode);
        // getAPInfo for this one supplier gives InitAmount_, the payable balance at the start of
        // dateFrom's month.
        DataSet buff = FinanceServices.TAppTranAP.getAPInfo.callLocal(this, in).dataOut();

        double initAmount = 0;
        double noIVAmount = 0;
        if (!buff.eof()) {
            initAmount = buff.getDouble("InitAmount_");
        }

        // 读起始月之前的历史未开票金额
        MysqlQuery dsIV = new MysqlQuery(this);
        SqlWhere where = dsIV.addWhere();
        dsIV.add("select sum(AddAmount_+AdjAmount_-BackAmount_-ifnull(IVAmount_,0)) as Amount_ from %s",
                "ARAPamount");
        where = dsIV.addWhere(headIn).eq("CorpNo_", getCorpNo()).lt("YM_", dateFrom.getYearMonth());
        where.eq("ObjCode_", supCode).eq("TB_").eq("Currency_").build();
        dsIV.openReadonly();
        double historyIVAmount = dsIV.getDouble("Amount_");

        // 读全时段未开票金额
        if (headIn.hasValue("printCPDetail")) {
            MysqlQuery dsIV1 = new MysqlQuery(this);
            SqlWhere where1 = dsIV.addWhere();
            dsIV1.add("select sum(AddAmount_+AdjAmount_-BackAmount_-ifnull(IVAmount_,0)) as Amount_ from %s",
                    "ARAPamount");
            where1 = dsIV1.addWhere(headIn).eq("CorpNo_", getCorpNo()).lte("YM_", dateTo.getYearMonth());
            where1.eq("ObjCode_", supCode).eq("TB_").eq("Currency_").build();
            dsIV1.openReadonly();
            dataOut.head().setValue("totalNoIVAmount", dsIV1.getDouble("Amount_"));
        }

        // Rows dated before TBDate_From were fetched only because queries start at the month's
        // first day. Their net amount is gathered in init and the rows removed. Example: 200
        // purchased and 50 paid before the 10th gives init 150.
        double init = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.getFastDate("TBDate_").compareTo(dataIn().head().getFastDate("TBDate_From")) < 0) {
                init = init + dataOut.getDouble("OriAmount_") - dataOut.getDouble("DaiAmount_");
                dataOut.delete();
                continue;
            } else if (dataOut.recNo() == 1) {
                initAmount += init;
            }

            dataOut.setValue("SupName_", supName);

            double oriAmount = dataOut.getDouble("OriAmount_");
            // Each row shows the balance before and after itself, and the next row starts from
            // this row's EndAmount_. Example: 1150 + 300 - 0 gives 1450.
            dataOut.setValue("InitAmount_", initAmount);
            dataOut.setValue("EndAmount_", initAmount + oriAmount - dataOut.getDouble("DaiAmount_"));

            // 设置开票状态
            String ivStatus = "未开票";
            // AP payment rows never need invoices. oriAmount is zeroed so they add nothing to the
            // uninvoiced totals.
            if (TBType.AP.name().equals(dataOut.getString("TB_"))) {
                ivStatus = "不需开票";
                oriAmount = 0;
            } else if (iv.locate("SrcNo_;SrcIt_", dataOut.getString("TBNo_"), dataOut.getInt("It_"))) {
                dataOut.setValue("IVAmount_", iv.getDouble("Amount_"));
                double amount = oriAmount - dataOut.getDouble("DaiAmount_");
                ivStatus = Math.abs(iv.getDouble("Amount_")) >= Math.abs(amount) ? "已开票" : "部分开票";
            } else if (iv.locate("SrcNo_", dataOut.getString("TBNo_")) && Utils.isEmpty(iv.getString("SrcIt_"))
                    && Math.abs(iv.getDouble("Amount_")) >= Math.abs(dataOut.getDouble("TOriAmount_"))) {
                // A header-level invoice with no source line covers the whole document once it
                // reaches TOriAmount_. PB adjustments record their decrease as negated DaiAmount_,
                // other rows their OriAmount_.
                dataOut.setValue("IVAmount_",
                        "PB".equals(dataOut.getString("TB_")) ? -dataOut.getDouble("DaiAmount_")
                                : dataOut.getDouble("OriAmount_"));
                ivStatus = "已开票";
            }

            // PB情况下, 把DaiAmount_作为OriAmount_(应付需要加上)
            if (TBType.PB.name().equals(dataOut.getString("TB_"))) {
                // PB decreases carry their value in DaiAmount_, so it is negated into oriAmount
                // before the uninvoiced totals.
                oriAmount = -dataOut.getDouble("DaiAmount_");
            }

            dataOut.setValue("IVStatus_", ivStatus);
            // NoIVAmount_ is the running uninvoiced amount within the period. HistoryIVAmount_ is
            // the same running sum started from the months before dateFrom.
            noIVAmount = noIVAmount + oriAmount - dataOut.getDouble("IVAmount_");
            dataOut.setValue("NoIVAmount_", noIVAmount);
            historyIVAmount = historyIVAmount + (oriAmount - dataOut.getDouble("IVAmount_"));
            dataOut.setValue("HistoryIVAmount_", historyIVAmount);

            initAmount = dataOut.getDouble("EndAmount_");
        }
        // Adds the opening-balance line dated TBDate_From, with EndAmount_ equal to the period's
        // InitAmount_ plus the folded pre-period net.
        if (!buff.eof()) {
            dataOut.append().setValue("TBDate_", headIn.getDatetime("TBDate_From"))
                    .setValue("Spec_", "期初余额").setValue("EndAmount_", buff.getDouble("InitAmount_") + init);
        }
        dataOut.setSort(new String[]{"TBDate_"});
        // Rows are sorted by date first. The comparator then ranks the opening-balance line ahead
        // of every other row and treats all other pairs as equal.
        dataOut.setSort((o1, o2) -> {
            if ("期初余额".equals(o1.getString("Spec_"))) {
                return -1;
            }
            if ("期初余额".equals(o2.getString("Spec_"))) {
                return 1;
            }
            return 0;
        });
        // Amounts are printed with two decimals, rounding halves up. Example: 7.125 prints as
        // 7.13, and 3 as 3.00.
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        dataOut.first();
        // Zero amounts become empty strings so the Excel export shows blanks rather than 0.00.
        // excelOriUP_ keeps the raw number when non-zero.
        while (dataOut.fetch()) {
            // 导出excel 时间得格式要和页面显示格式一样，只取年月日
            dataOut.setValue("TBDate_", dataOut.getFastDate("TBDate_").toFastDate());
            // 本位币
            dataOut.setValue("excelOriUP_",
                    dataOut.getDouble("OriUP_") == 0 ? "" : dataOut.getDouble("OriUP_"));
            dataOut.setValue("excelOriAmount_",
                    dataOut.getDouble("OriAmount_") == 0 ? "" : df.format(dataOut.getDouble("OriAmount_")));
            dataOut.setValue("excelDaiAmount_",
                    dataOut.getDouble("DaiAmount_") == 0 ? "" : df.format(dataOut.getDouble("DaiAmount_")));
            dataOut.setValue("excelEndAmount_",
                    dataOut.getDouble("EndAmount_") == 0 ? "" : df.format(dataOut.getDouble("EndAmount_")));
            dataOut.setValue("excelIVAmount_",
                    dataOut.getDouble("IVAmount_") == 0 ? "" : df.format(dataOut.getDouble("IVAmount_")));
            dataOut.setValue("excelNoIVAmount_",
                    dataOut.getDouble("NoIVAmount_") == 0 ? "" : df.format(dataOut.getDouble("NoIVAmount_")));

            // 外币
            dataOut.setValue("excelBoxOriUP_",
                    dataOut.getDouble("BoxOriUP_") == 0 ? "" : df.format(dataOut.getDouble("BoxOriUP_")));
            dataOut.setValue("excelBoxOriAmount_",
                    dataOut.getDouble("BoxOriAmount_") == 0 ? "" : df.format(dataOut.getDouble("BoxOriAmount_")));
            dataOut.setValue("excelHistoryIVAmount_",
                    dataOut.getDouble("HistoryIVAmount_") == 0 ? "" : df.format(dataOut.getDouble("HistoryIVAmount_")));
            // Chinese and English description and specification are joined into single columns for
            // the export.
            dataOut.setValue("descSpec", dataOut.getString("Desc_") + dataOut.getString("Spec_"));
            dataOut.setValue("enDescSpec", dataOut.getString("EnDesc_") + dataOut.getString("EnSpec_"));

        }

        return true;
    }

    /**
     * Appends one row per office-supply receipt line of type AU, with the item class name as Desc_
     * and a readable summary in Subject_.
     */
    private void getAUDetail(String supCode, Datetime yearMonth) {
        DataSet dataOut = dataOut();
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        }
        f.byField("h.TB_", TBType.AU.name());
        f.byField("h.SupCode_", supCode);
        // Filters on each line's IsBill_ flag when the caller supplies one.
        if (headIn.hasValue("IsBill_")) {
            f.byField("b.IsBill_", headIn.getString("IsBill_"));
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }
        f.byField("h.Final_", 1);
        f.byParam("BillNo_ <> '' and BillNo_ is not null");
        f.add("select h.TBDate_,h.TBNo_,b.It_,b.IsBill_,");
        f.add("b.Num_,b.Price_,b.OriAmount_,b.WareSpec_,wc.WareName_,h.BillNo_,h.ToAccNo_,h.TOriAmount_,b.Unit_");
        f.add("from %s h", "t_office_supply_h");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_b");
        f.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        MysqlQuery cdsSrc = f.openReadonly();

        while (cdsSrc.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(cdsSrc.current(),
                    new String[]{"TBDate_", "TBNo_", "TB_", "Num_", "Price_", "OriAmount_", "Remark_", "It_",
                            "ToAccNo_", "IsBill_", "Unit_"});
            // These rows come from supply items rather than parts, so the part code is blank.
            dataOut.setValue("PartCode_", ""); // 商品编号
            dataOut.setValue("Desc_", cdsSrc.current().getString("WareName_"));// 商品名称
            dataOut.setValue("Spec_", cdsSrc.current().getString("WareSpec_"));// 商品规格
            dataOut.setValue("TBName", "物品入库单");

            // 物品入库单
            String unit = dataOut.getString("Unit_");
            double num = dataOut.getDouble("Num_");
            double oriUP = dataOut.getDouble("Price_");
            // Subject_ collects name, specification, unit, quantity and price into one text.
            String format = String.format("品名：%s 规格：%s 单位：%s，数量：%s，单价：%s",
                    cdsSrc.current().getString("WareName_"), cdsSrc.current().getString("WareSpec_"), "" + unit,
                    "" + num, "" + oriUP);
            dataOut.setValue("Subject_", format);
            dataOut.post();
        }
    }

    /**
     * Runs only when the server configuration reports isFplOriginal. The input head is copied, so
     * setting YM_ and IsBackCalculate_ does not change this service's own input.
     */
    private void getTCDetail(String cusCode, Datetime ym) throws DataQueryException {
        if (!ServerConfig.isFplOriginal()) {
            return;
        }
        DataRow headIn = new DataRow();
        headIn.copyValues(this.dataIn().head());
        headIn.setValue("YM_", ym);
        headIn.setValue("IsBackCalculate_", false);
        ServiceSign svr = FplCommonServices.SvrCPArrangeCar.showTCDetailAP.callLocal(this, headIn);
        // A failed transport-cost call aborts the whole statement with the callee's message
        // instead of leaving those rows out.
        if (svr.isFail()) {
            throw new DataQueryException(svr.message());
        }
        DataSet dataSet = svr.dataOut();
        // Copies ap_is_bill_ into IsBill_, the column the other helpers fill, before the rows are
        // appended to dataOut.
        while (dataSet.fetch()) {
            dataSet.setValue("IsBill_", dataSet.getBoolean("ap_is_bill_"));
        }
        dataOut().appendDataSet(svr.dataOut());
    }

    /**
     * Returns every line of one purchase document identified by TBNo_. For BG documents quantity
     * and amount are negated in SQL. Example: a BG line with Num_ 5 and OriAmount_ 100 comes back
     * as -5 and -100.
     */
    public boolean getDetail() {
        String tbNo = this.dataIn().head().getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select (case when h.TB_='BG' then -b.Num_ else b.Num_ end) as Num_,");
        ds.add("(case when TB_ ='BG' then -b.OriAmount_ else b.OriAmount_ end) as OriAmount_,b.TBNo_,b.It_,");
        ds.add("b.PurNo_,b.PurIt_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.SpareNum_,b.OriUP_,");
        ds.add("h.TBDate_ from %s b", "TranA2B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).build();
        ds.open();
        dataOut().appendDataSet(ds);

        return true;
    }

    private void getInitDetail(String supCode, String initYM) throws SupNotFindException, ParseException,
            WorkingException, ServiceExecuteException {
        // A supplier without an account code gets no opening row, and the running balance then
        // starts from the first document.
        String accCode = ScmTools.getAccCode(this, supCode);
        if ("".equals(accCode)) {
            return;
        }

        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();
        MysqlQuery ds = new MysqlQuery(this);
        dataOut.append();
        dataOut.setValue("TBNo_", "(期初数据)");
        // With a start date, the opening row is dated at the initialisation month when the range
        // straddles it, otherwise at the first of From's month. That month's InitAmount_ for TB_
        // AP is read, or 0 when missing.
        if (headIn.hasValue("TBDate_From")) {// 查询起始期间不小于初始化余额，应该直接取出arap
            if (headIn.getFastDate("TBDate_From").compareTo(new Datetime(initYM)) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(new Datetime(initYM)) >= 0) {
                dataOut.setValue("TBDate_", new Datetime(initYM));
            } else {
                dataOut.setValue("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof().getDate());
            }
            ds.add("select InitAmount_ from %s ", "ARAPamount");
            SqlWhere where = ds.addWhere();
            where.eq("CorpNo_", getCorpNo()).eq("ObjCode_", supCode).eq("TB_", "AP");
            where.eq("YM_", dataOut.getDatetime("TBDate_").getYearMonth());
            if (headIn.hasValue("Currency_")) {
                where.eq("Currency_", headIn.getString("Currency_"));
            }
            where.build();
            ds.open();
            dataOut.setValue("Amount3", ds.eof() ? 0 : ds.getDouble("InitAmount_"));
        } else {
            // Without a start date, the opening row sits at the initialisation month and takes the
            // account's initial balance from GetInitByCode.
            dataOut.setValue("TBDate_", new Datetime(initYM));
            dataOut.setValue("Amount3", TAppInitAccInput.GetInitByCode(this, accCode, initYM));
        }
    }

    /**
     * Appends PA and PB adjustment documents, matched on DeptCode_. PA raises and PB lowers
     * payables, and isAPDeptH picks header or line amounts.
     */
    private void GetAPDeptH(String supCode, Datetime yearMonth, boolean isAPDeptH) {
        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byParam("h.TB_ in('PA','PB')");
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        }
        f.byField("h.DeptCode_", supCode);
        f.byField("h.Final_", 1);
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        if (headIn.hasValue("IsBill_")) {
            // An IsBill_ of 1 maps to BillStatus_ 2, and any other value to 0.
            f.byField("b.BillStatus_", headIn.getInt("IsBill_") == 1 ? 2 : 0);
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));

        }
        // 按备注是否为空筛选
        if ("184023".equals(getCorpNo()) && headIn.hasValue("Remark_")) {
            if ("true".equals(headIn.getString("Remark_"))) {
                f.byParam("ifnull(h.Remark_,'')<>''");
            } else {
                f.byParam("ifnull(h.Remark_,'')=''");
            }
        }
        MysqlQuery cdsView;
        if (isAPDeptH) { // 函数选择
            cdsView = sqlAPDeptH(f, headIn);
        } else {
            cdsView = sqlAPDeptB(f, headIn);
        }

        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (cdsView.fetch()) {
            dataOut.append();
            dataOut.setValue("TBDate_", cdsView.getFastDate("TBDate_"));
            dataOut.setValue("TBNo_", cdsView.getString("TBNo_"));
            dataOut.setValue("TB_", cdsView.getString("TB_"));
            dataOut.setValue("SupName_", sl.getOrDefault(SupInfoEntity::getShortName_, cdsView.getString("SupCode_")));
            dataOut.setValue("AppUser_", cdsView.getString("AppUser_"));
            dataOut.setValue("ManageNo_", cdsView.getString("ManageNo_")); // 用户单号
            // UpdateUser_ holds the current user's code, while UpdateUserName below comes from the
            // document's own UpdateUser_.
            dataOut.setValue("UpdateUser_", getUserCode());
            dataOut.setValue("ToAccNo_", cdsView.getString("ToAccNo_"));
            dataOut.setValue("Subject_", cdsView.getString("Subject_"));
            dataOut.setValue("IsBill_", cdsView.getString("BillStatus_"));
            // The header query has no It_, so rows from it get line number 1.
            dataOut.setValue("It_", (cdsView.current().hasValue("It_") ? cdsView.getInt("It_") : 1));
            if (cdsView.getString("TB_").equals(TBType.PA.name())) {
                dataOut.setValue("TBName", "应付增加");
                dataOut.setValue("Spec_", String.format("应付增加 %s", cdsView.getString("Remark_")));
                // 新版应付对账只做汇总显示
                if (headIn.hasValue("AdjAmountTag")) {
                    dataOut.setValue("Amount5", cdsView.getDouble("OriAmount_"));
                } else {
                    dataOut.setValue("Amount1", cdsView.getDouble("OriAmount_"));
                }
                dataOut.setValue("OriAmount_", cdsView.getDouble("OriAmount_"));
                dataOut.setValue("Amount3", cdsView.getDouble("OriAmount_"));
            } else {
                dataOut.setValue("TBName", "应付减少");
                dataOut.setValue("Spec_", String.format("应付减少 %s", cdsView.getString("Remark_")));
                // 新版应付对账只做汇总显示
                if (headIn.hasValue("AdjAmountTag")) {
                    // PB decreases are stored negated, so the same addition in the balance loop
                    // lowers the balance.
                    dataOut.setValue("Amount5", -cdsView.getDouble("OriAmount_"));
                } else {
                    dataOut.setValue("Amount1", -cdsView.getDouble("OriAmount_"));
                }
                // For display, a positive PB is moved to DaiAmount_ with OriAmount_ 0, matching
                // payment rows. Example: PB 200 shows DaiAmount_ 200 and Amount3 -200, while PB
                // -50 shows OriAmount_ 50.
                double amount = cdsView.getDouble("OriAmount_");
                dataOut.setValue("OriAmount_", -amount); // 匹配付款单的显示
                if (amount > 0) {
                    dataOut.setValue("OriAmount_", 0); // 匹配付款单的显示
                    dataOut.setValue("DaiAmount_", amount);
                }
                dataOut.setValue("Amount3", -cdsView.getDouble("OriAmount_"));

            }
            String appUser = cdsView.getString("AppUser_");
            dataOut.setValue("AppUserName", UserList.getName(appUser));
            String updateUser = cdsView.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", UserList.getName(updateUser));
            dataOut.setValue("Remark_", cdsView.getString("Remark_"));
            // TOriAmount_ keeps the document's unsigned amount even for PB rows.
            dataOut.setValue("TOriAmount_", cdsView.getString("OriAmount_"));
            dataOut.post();
        }
    }

    /**
     * Line-level variant: joins APDeptB for per-line amounts, BillStatus_ and It_, and formats the
     * date as year-month-day text.
     */
    private MysqlQuery sqlAPDeptB(BuildQuery f, DataRow headIn) {
        f.add("select date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.TB_,h.AppUser_,h.UpdateUser_,h.Remark_,h.ManageNo_,ToAccNo_,");
        f.add("h.DeptCode_ as SupCode_,h.BillNo_,ach.Desc_ as Subject_,b.OriAmount_,b.BillStatus_,b.It_ from %s h", "APDeptH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APDeptB");
        f.add("left join %s ach on h.CorpNo_=ach.CorpNo_ and h.ToAccNo_=ach.TBNo_", "AC_TranH");
        return f.openReadonly();
    }

    /**
     * Header-level variant: one row per adjustment document with the header OriAmount_ and no line
     * number.
     */
    private MysqlQuery sqlAPDeptH(BuildQuery f, DataRow headIn) {
        f.add("select date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.TB_,h.AppUser_,h.UpdateUser_,h.Remark_,h.ManageNo_,ToAccNo_,");
        f.add("h.DeptCode_ as SupCode_,h.BillNo_,ach.Desc_ as Subject_,h.OriAmount_ from %s h", "APDeptH");
        f.add("left join %s ach on h.CorpNo_=ach.CorpNo_ and h.ToAccNo_=ach.TBNo_", "AC_TranH");
        return f.openReadonly();
    }

    /**
     * Appends one row per supplier payment header, matched on ObjCode_. The paid Amount_ goes to
     * Amount2 and lowers the balance.
     */
    private void GetAPDetail(String supCode, Datetime yearMonth) {
        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("TBDate_", yearMonth, new FastDate());
        }
        f.byField("ObjCode_", supCode);
        if (headIn.hasValue("Currency_")) {
            f.byField("Currency_", headIn.getString("Currency_"));
        }
        f.byField("Final_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));

        }
        // 按备注是否为空筛选
        if ("184023".equals(getCorpNo()) && headIn.hasValue("Remark_")) {
            if ("true".equals(headIn.getString("Remark_"))) {
                f.byParam("ifnull(Remark_,'')<>''");
            } else {
                f.byParam("ifnull(Remark_,'')=''");
            }
        }
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,Remark_,PayRemark_,");
        f.add("ObjCode_ as SupCode_,OriAmount_,Amount_ from %s", "APCashH");
        MysqlQuery cdsView = f.openReadonly();

        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

        while (cdsView.fetch()) {
            dataOut.append();
            dataOut.setValue("TBDate_", cdsView.getFastDate("TBDate_"));
            dataOut.setValue("TBNo_", cdsView.getString("TBNo_"));
            dataOut.setValue("TB_", cdsView.getString("TB_"));
            dataOut.setValue("SupName_", sl.getOrDefault(SupInfoEntity::getShortName_, cdsView.getString("SupCode_")));
            dataOut.setValue("AppUser_", cdsView.getString("AppUser_"));
            dataOut.setValue("UpdateUser_", getUserCode());
            dataOut.setValue("TBName", "供应商付款单");
            dataOut.setValue("Amount2", cdsView.getDouble("Amount_"));
            // Amount3 is the row's own effect on the balance, negative because a payment reduces
            // what is owed. The balance loop later replaces it.
            dataOut.setValue("Amount3", -cdsView.getDouble("Amount_"));

            String appUser = cdsView.getString("AppUser_");
            dataOut.setValue("AppUserName", UserList.getName(appUser));
            String updateUser = cdsView.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", UserList.getName(updateUser));
            dataOut.setValue("Remark_", cdsView.getString("Remark_"));
            dataOut.setValue("PayRemark_", cdsView.getString("PayRemark_"));
            dataOut.post();
        }
    }

    /**
     * Appends one row per purchase (AA, AB) or return (BG) header and splits its amounts into
     * increase, return, payment and direct-invoice tax columns.
     */
    private void GetTranA2H(String supCode, Datetime ym) throws TBNotSupportException {
        // 供应商
        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(ym) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", ym, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("TBDate_", ym, new FastDate());
        }
        f.byField("SupCode_", supCode);
        if (headIn.hasValue("Currency_")) {
            f.byField("Currency_", headIn.getString("Currency_"));
        }
        f.byField("Final_", 1);

        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }

        // 按备注是否为空筛选
        if ("184023".equals(getCorpNo()) && headIn.hasValue("Remark_")) {
            if ("true".equals(headIn.getString("Remark_"))) {
                f.byParam("ifnull(Remark_,'')<>''");
            } else {
                f.byParam("ifnull(Remark_,'')=''");
            }
        }

        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,Remark_,PayRemark_,BoxAmount_,BillNo_,");
        f.add("SupCode_,TOriAmount_,Amount_,PayType_,CashAmount_,Tax_ from %s", "TranA2H");
        MysqlQuery cdsView = f.openReadonly();

        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
        while (cdsView.fetch()) {
            double amount1 = 0;
            double amount4 = 0;
            double amount6 = 0;// 直接发票
            // 发票号中包含供应商代码时，计入付款金额
            boolean isHistory = !Utils.isEmpty(cdsView.getString("BillNo_"))
                    && cdsView.getString("BillNo_").contains(supCode);

            dataOut.append();
            dataOut.setValue("TBDate_", cdsView.getFastDate("TBDate_"));
            dataOut.setValue("TBNo_", cdsView.getString("TBNo_"));
            dataOut.setValue("TB_", cdsView.getString("TB_"));

            dataOut.setValue("SupName_", supName);
            dataOut.setValue("PayType_", cdsView.getString("PayType_"));
            dataOut.setValue("AppUser_", cdsView.getString("AppUser_"));
            dataOut.setValue("UpdateUser_", cdsView.getString("UpdateUser_"));
            double cashAmount;
            TBType tb = TBType.of(cdsView.getString("TB_"));
            // AA and AB put BoxAmount_ in Amount1 and Tax_ in Amount6. BG puts BoxAmount_ in
            // Amount4 and negates cash and tax. Any other type throws, which also keeps cashAmount
            // always assigned.
            switch (tb) {
                case AA:
                case AB:
                    dataOut.setValue("TBName", tb.title());
                    amount1 = cdsView.getDouble("BoxAmount_");
                    cashAmount = isHistory ? cdsView.getDouble("CashAmount_") : 0D;
                    amount6 = cdsView.getDouble("Tax_");
                    break;
                case BG:
                    dataOut.setValue("TBName", tb.title());
                    amount4 = cdsView.getDouble("BoxAmount_");
                    cashAmount = isHistory ? -cdsView.getDouble("CashAmount_") : 0D;
                    amount6 = -cdsView.getDouble("Tax_");
                    break;
                default:
                    throw new TBNotSupportException(tb.name());
            }
            dataOut.setValue("Amount1", amount1);
            dataOut.setValue("Amount4", amount4);
            dataOut.setValue("Amount6", amount6);
            // PayType_ 0 means paid in full, so Amount2 equals Amount1. Example: AA 1000 gives
            // Amount3 0; PayType_ 1 with cash 400 gives 600; BG 300 gives -300.
            if (cdsView.getInt("PayType_") == 0) {// 如果应付阶段完成整笔付款
                dataOut.setValue("Amount2", amount1);
            } else {
                dataOut.setValue("Amount2", cashAmount);
            }
            dataOut.setValue("Amount3", amount1 - amount4 - dataOut.getDouble("Amount2"));

            String appUser = cdsView.getString("AppUser_");
            dataOut.setValue("AppUserName", UserList.getName(appUser));
            String updateUser = cdsView.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", UserList.getName(updateUser));
            dataOut.setValue("Remark_", cdsView.getString("Remark_"));
            dataOut.setValue("PayRemark_", cdsView.getString("PayRemark_"));
            dataOut.post();
        }
    }

    /**
     * Appends one row per asset receipt header with a non-empty BillNo_, treating its TOriAmount_
     * as an increase in payables, like the office-supply receipts.
     */
    private void GetWareafH(String supCode, Datetime ym) throws TBNotSupportException {
        // 供应商
        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(ym) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", ym, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("TBDate_", ym, new FastDate());
        }
        f.byField("SupCode_", supCode);

        f.byField("Final_", 1);
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }
        f.byParam("BillNo_ <> '' and BillNo_ is not null");
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,Remark_,BillNo_,");
        f.add("SupCode_,TOriAmount_ from %s", "ware_afh");
        MysqlQuery cdsView = f.openReadonly();

        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
        while (cdsView.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsView.current(),
                    new String[]{"TBDate_", "TBNo_", "TB_", "AppUser_", "UpdateUser_", "Remark_"});
            dataOut.setValue("SupName_", supName);
            dataOut.setValue("TBName", "资产进库单");
            dataOut.setValue("Amount1", cdsView.getDouble("TOriAmount_"));
            dataOut.setValue("Amount4", 0);
            dataOut.setValue("Amount2", 0);
            dataOut.setValue("Amount3", cdsView.getDouble("TOriAmount_"));

            String appUser = cdsView.getString("AppUser_");
            dataOut.setValue("AppUserName", UserList.getName(appUser));
            String updateUser = cdsView.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", UserList.getName(updateUser));
        }
    }

    /**
     * Appends one row per AD completion receipt header whose DeptCode_ equals the supplier code,
     * treating TOriAmount_ as an increase in payables.
     */
    private void GetTranC2H(String supCode, Datetime ym) {
        // 供应商
        DataRow headIn = dataIn().head();
        DataSet dataOut = dataOut();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(ym) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(ym) >= 0) {
                f.byBetween("TBDate_", ym, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("TBDate_", ym, new FastDate());
        }
        f.byField("TB_", TBType.AD.name());
        f.byField("DeptCode_", supCode);
        f.byField("Final_", 1);
        if (headIn.hasValue("Currency_")) {
            f.byField("Currency_", headIn.getString("Currency_"));
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }
        // 按备注是否为空筛选
        if ("184023".equals(getCorpNo()) && headIn.hasValue("Remark_")) {
            if ("true".equals(headIn.getString("Remark_"))) {
                f.byParam("ifnull(Remark_,'')<>''");
            } else {
                f.byParam("ifnull(Remark_,'')=''");
            }
        }
        f.add("select TBDate_,TBNo_,TB_,AppUser_,UpdateUser_,Remark_,DeptCode_,TOriAmount_");
        f.add("from %s", "TranC2H");
        MysqlQuery cdsView = f.openReadonly();

        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
        while (cdsView.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsView.current(),
                    new String[]{"TBDate_", "TBNo_", "TB_", "AppUser_", "UpdateUser_", "Remark_"});
            dataOut.setValue("SupName_", supName);
            dataOut.setValue("TBName", "完工入库单");
            dataOut.setValue("Amount1", cdsView.getDouble("TOriAmount_"));
            dataOut.setValue("Amount4", 0);
            dataOut.setValue("Amount2", 0);
            dataOut.setValue("Amount3", cdsView.getDouble("TOriAmount_"));

            String appUser = cdsView.getString("AppUser_");
            dataOut.setValue("AppUserName", UserList.getName(appUser));
            String updateUser = cdsView.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName", UserList.getName(updateUser));
        }
    }

    /**
     * Appends purchase and return lines joined to PartInfo for English text and volume, and merges
     * adjustment lines into the existing row for the same document and part.
     */
    private void GetAPTranA2B(String supCode, Datetime yearMonth) throws TBNotSupportException {
        DataSet dataOut = dataOut();
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        }
        if (headIn.hasValue("IsBill_")) {
            f.byField("b.IsBill_", headIn.getString("IsBill_"));
        }
        f.byField("h.SupCode_", supCode);
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }

        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }

        f.byField("h.Final_", 1);
        f.add("select date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.TB_,h.ManageNo_,b.Unit_,b.SpareNum_,");
        f.add("h.SupCode_,b.PartCode_,b.Desc_,b.Spec_,pi.EnDesc_,pi.EnSpec_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_,b.PurNo_,b.It_,pi.Volume_,");
        f.add("b.PurIt_,b.Unit1_,b.BoxOriUP_,b.BoxOriAmount_,b.Rate1_,b.Num1_,b.IsBill_,h.BillNo_,AdjustNo_,h.ToAccNo_,h.TOriAmount_");
        f.add("from %s h", "TranA2H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery cdsSrc = f.openReadonly();

        // Columns copied from each purchase line into a newly appended output row.
        String[] fields = {"TBDate_", "TBNo_", "TB_", "PartCode_", "Desc_", "Spec_", "EnDesc_", "EnSpec_",
                "Num_", "OriUP_", "OriAmount_", "Remark_", "ManageNo_", "Unit_", "SpareNum_", "It_", "PurIt_",
                "Unit1_", "BoxOriUP_", "BoxOriAmount_", "Rate1_", "Num1_", "PurNo_", "IsBill_", "ToAccNo_",
                "Volume_"};

        // One query object is shared by the purchase-order lookups below. Each lookup clears it
        // first.
        MysqlQuery ds = new MysqlQuery(this);
        while (cdsSrc.fetch()) {
            // 调整单的金额并入原单同一商品，并按2位小数重算单价
            String tbNo = cdsSrc.getString("TBNo_");
            String partCode = cdsSrc.getString("PartCode_");
            // An adjustment line is merged only when a row with the same TBNo_ and PartCode_ is
            // already in dataOut. Example: 10 units at 100 plus a 5 adjustment gives 105 and
            // OriUP_ 10.5. Without such a row it is appended normally.
            if (cdsSrc.current().hasValue("AdjustNo_") && dataOut.locate("TBNo_;PartCode_", tbNo, partCode)) {
                dataOut.setValue("OriAmount_", dataOut.getDouble("OriAmount_") + cdsSrc.getDouble("OriAmount_"));
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriAmount_") / dataOut.getDouble("Num_"), -2));
            } else {
                dataOut.append();
                dataOut.current().copyValues(cdsSrc.current(), fields);
                // A line with any non-zero SpareNum_ is labelled as a free item in Subject_.
                String isFree = dataOut.getDouble("SpareNum_") == 0 ? "否" : "是";
                String unit = dataOut.getString("Unit_");
                double num = dataOut.getDouble("Num_");
                double oriUP = dataOut.getDouble("OriUP_");
                String desc = dataOut.getString("Desc_");
                String spec = dataOut.getString("Spec_");
                String format = String.format("品名：%s 规格：%s 赠品：%s，单位：%s，数量：%s，单价：%s",
                        desc, spec, isFree, "" + unit, "" + num, "" + oriUP);
                dataOut.setValue("Subject_", format);
                // Price per unit of volume, rounded to two decimals and 0 when Volume_ is 0.
                // Example: OriUP_ 50 and Volume_ 2.5 give 20.
                dataOut.setValue("AreaOriUP",
                        dataOut.getDouble("Volume_") == 0 ? 0 : Utils.roundTo(dataOut.getDouble("OriUP_") / dataOut.getDouble("Volume_"), -2));
                TBType tb = TBType.of(cdsSrc.getString("TB_"));
                if (tb.equals(TBType.AB) || tb.equals(TBType.AA)) {
                    dataOut.setValue("TBName", "进货单");
                    dataOut.setValue("OriAmount_", cdsSrc.getDouble("OriAmount_"));
                    // Company-specific overrides: 184022 shows the purchase order number, and the
                    // companies listed below show that order's ManageNo_ instead.
                    if ("184022".equals(getCorpNo())) {
                        dataOut.setValue("ManageNo_", cdsSrc.getString("PurNo_"));
                    }
                    // 对账中单据号显示为采购单的用户单号
                    if ("204008".equals(getCorpNo()) || "164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
                        dataOut.setValue("ManageNo_", getManageNo(ds, cdsSrc.getString("PurNo_")));
                    }
                    // Company 214021 also shows the order line's ODManageNo_ and the two
                    // configuration fields read through it.
                    if ("214021".equals(getCorpNo())) {
                        dataOut.setValue("ManageNo_", getManageNo(ds, cdsSrc.getString("PurNo_")));
                        DataRow row = this.getODInfo(ds, cdsSrc.getInt("PurIt_"), cdsSrc.getString("PurNo_"));
                        dataOut.setValue("ODManageNo_", row.getString("ODManageNo_"));
                        dataOut.setValue("ConfigBZGY_", row.getString("ConfigBZGY_"));
                        dataOut.setValue("ConfigTDYQ_", row.getString("ConfigTDYQ_"));
                    }
                } else if (tb.equals(TBType.BG)) {
                    // Returns are shown with negated quantity and amount, so they lower totals
                    // when summed with purchases.
                    dataOut.setValue("TBName", "进货退回单");
                    dataOut.setValue("OriAmount_", -cdsSrc.getDouble("OriAmount_"));
                    dataOut.setValue("Num_", -cdsSrc.getDouble("Num_"));
                } else {
                    throw new TBNotSupportException(tb.name());
                }
            }
            // Lines with free quantity show a unit price of 0. This also applies to a merged row,
            // because the current row is the located one.
            if (cdsSrc.getDouble("SpareNum_") > 0) {
                dataOut.setValue("OriUP_", 0);
            }
            dataOut.post();
        }
    }

    /**
     * Appends one row per AD completion receipt line, matched on the header DeptCode_ and joined
     * to PartInfo for English text.
     */
    private void GetAPTranC2B(String supCode, Datetime yearMonth) {
        DataSet dataOut = dataOut();
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        }
        f.byField("h.TB_", TBType.AD.name());
        f.byField("h.DeptCode_", supCode);
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }

        f.byField("h.Final_", 1);
        f.add("select date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.ManageNo_,b.Unit_,b.SpareNum_,b.It_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,pi.EnDesc_,pi.EnSpec_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_,h.BillNo_,h.ToAccNo_,h.TOriAmount_");
        f.add("from %s h", "TranC2H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery cdsSrc = f.openReadonly();
        while (cdsSrc.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(cdsSrc.current(),
                    new String[]{"TBDate_", "TBNo_", "TB_", "PartCode_", "Desc_", "Spec_", "Num_", "OriUP_",
                            "OriAmount_", "Remark_", "ManageNo_", "Unit_", "SpareNum_", "It_", "EnDesc_", "EnSpec_",
                            "ToAccNo_"});
            dataOut.setValue("TBName", "完工入库单");
            dataOut.post();
        }
    }

    /**
     * Appends one row per asset receipt line of type AF with a bill number, using the asset class
     * name as Desc_ and building Subject_ text.
     */
    private void GetWareafB(String supCode, Datetime yearMonth) {
        DataSet dataOut = dataOut();
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        }
        f.byField("h.TB_", TBType.AF.name());
        f.byField("h.SupCode_", supCode);
        if (headIn.hasValue("IsBill_")) {
            f.byField("b.IsBill_", headIn.getString("IsBill_"));
        }

        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }

        f.byField("h.Final_", 1);
        f.byParam("BillNo_ <> '' and BillNo_ is not null");
        f.add("select date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,b.It_,b.IsBill_,");
        f.add("b.Num_,b.Price_,b.OriAmount_,b.WareSpec_,wc.WareName_,h.BillNo_,h.ToAccNo_,h.TOriAmount_");
        f.add("from %s h", "ware_afh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_afb");
        f.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "ware_class");
        MysqlQuery cdsSrc = f.openReadonly();

        while (cdsSrc.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(cdsSrc.current(),
                    new String[]{"TBDate_", "TBNo_", "TB_", "Num_", "Price_", "OriAmount_", "Remark_", "It_",
                            "ToAccNo_", "IsBill_"});
            dataOut.setValue("PartCode_", ""); // 商品编号
            dataOut.setValue("Desc_", cdsSrc.current().getString("WareName_"));// 商品名称
            dataOut.setValue("Spec_", cdsSrc.current().getString("WareSpec_"));// 商品规格
            dataOut.setValue("TBName", "资产进库单");
            String unit = dataOut.getString("Unit_");
            double num = dataOut.getDouble("Num_");
            double oriUP = dataOut.getDouble("OriUP_");
            String format = String.format("品名：%s 规格：%s 单位：%s，数量：%s，单价：%s",
                    cdsSrc.current().getString("WareName_"), cdsSrc.current().getString("WareSpec_"), "" + unit,
                    "" + num, "" + oriUP);
            dataOut.setValue("Subject_", format);
            dataOut.post();
        }
    }

    // 获取采购单用户单号
    private String getManageNo(MysqlQuery ds, String purNo) {
        if (Utils.isEmpty(purNo)) {
            return "";
        }
        ds.clear();
        ds.add("select ManageNo_ from %s", "PurH");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.eq("TBNo_", purNo).build();
        ds.open();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    /**
     * Reads the order line's ODManageNo_. When it is non-empty, the two configuration fields are
     * read from t_reviewod by that number and are "" if none match. An empty order number gives an
     * empty row without querying.
     */
    private DataRow getODInfo(MysqlQuery ds, int it, String purNo) {
        DataRow row = new DataRow();
        if (Utils.isEmpty(purNo)) {
            return row;
        }
        ds.clear();
        ds.add("select ODManageNo_ from %s", "PurB");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.eq("TBNo_", purNo);
        where.eq("It_", it).build();
        ds.openReadonly();
        row.setValue("ODManageNo_", ds.eof() ? "" : ds.getString("ODManageNo_"));
        if (!Utils.isEmpty(row.getString("ODManageNo_"))) {
            ds.clear();
            ds.add("select ConfigBZGY_,ConfigTDYQ_ from %s", "t_reviewod");
            where = ds.addWhere();
            where.eq("CorpNo_", getCorpNo());
            where.eq("ManageNo_", row.getString("ODManageNo_")).build();
            ds.openReadonly();
            row.setValue("ConfigBZGY_", ds.eof() ? "" : ds.getString("ConfigBZGY_"));
            row.setValue("ConfigTDYQ_", ds.eof() ? "" : ds.getString("ConfigTDYQ_"));
        }

        return row;
    }

    /**
     * Appends supplier payment lines with Offset_ set, one row per payment document, with the line
     * amounts summed into DaiAmount_.
     */
    private DataSet GetAPDetail2(String supCode, Datetime yearMonth) {
        // 供应商
        DataSet dataOut = dataOut();
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        DataSet billAP = new DataSet();

        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").toMonthBof(), headIn.getFastDate("TBDate_To"));
            } else if (headIn.getFastDate("TBDate_From").compareTo(yearMonth) <= 0
                    && headIn.getFastDate("TBDate_To").compareTo(yearMonth) >= 0) {
                f.byBetween("h.TBDate_", yearMonth, headIn.getFastDate("TBDate_To"));
            }
        } else {
            f.byBetween("h.TBDate_", yearMonth, new FastDate());
        }
        f.byField("h.ObjCode_", supCode);
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }

        // When an IsBill_ filter is given, no payment rows are added at all.
        if (headIn.hasValue("IsBill_")) {
            return billAP;
        } else {
            f.byField("h.Offset_", true);
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));

        }

        f.byField("h.Final_", 1);
        f.add("select date_format(h.TBDate_,'%Y-%m-%d') as TBDate_,h.TBNo_,h.TB_,h.ObjCode_,h.OriAmount_,h.ToAccNo_,");
        f.add("h.ManageNo_,h.Remark_,b.Amount_,b.SrcNo_,b.It_,ach.Desc_ as Subject_");
        f.add("from %s h", "APCashH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APCashB");
        f.add("left join %s ach on h.CorpNo_=ach.CorpNo_ and h.ToAccNo_=ach.TBNo_", "AC_TranH");
        MysqlQuery cdsSrc = f.open();
        while (cdsSrc.fetch()) {
            double amount = cdsSrc.getDouble("Amount_");
            // The first line of a payment appends its row, and later lines add to DaiAmount_.
            // Example: lines of 300 and 200 give one row with DaiAmount_ 500.
            if (dataOut.locate("TBNo_", cdsSrc.getString("TBNo_"))) {
                dataOut.edit();
                dataOut.setValue("DaiAmount_", dataOut.getDouble("DaiAmount_") + amount);
            } else {
                dataOut.append();
                dataOut.current().copyValues(cdsSrc.current(),
                        new String[]{"TBDate_", "TBNo_", "TB_", "ManageNo_", "Remark_", "Subject_", "ToAccNo_"});
                dataOut.setValue("TBName", "供应商付款单");
                dataOut.setValue("PartCode_", "");
                dataOut.setValue("Spec_", "供应商付款");
                dataOut.setValue("Num_", 0);
                dataOut.setValue("It_", 1);
                dataOut.setValue("OriUP_", 0);
                dataOut.setValue("DaiAmount_", amount);
                dataOut.setValue("TOriAmount_", cdsSrc.getDouble("OriAmount_"));
            }
            dataOut.post();
        }
        return billAP;
    }

}
