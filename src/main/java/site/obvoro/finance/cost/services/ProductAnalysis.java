/*
 * Builds a per-part sales analysis for the caller's corp over a required date range. It queries
 * two pairs of detail and header tables with the same filters, grouping sales and returns per part
 * code, and merges both result sets into dataOut keyed by PartCode_. The constructor reads user
 * options and binds headIn and dataOut once, and run and downloadDetail rely on them. Merged rows
 * get derived box counts and, when profit viewing is allowed, profit and profit rate; several
 * steps apply only for specific corp numbers. Afterwards run can drop rows by customer count and
 * set a sort order.
 */
package site.obvoro.finance.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.SegmentQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.stock.services.TAppPartStock;

public class ProductAnalysis extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(ProductAnalysis.class);
    /**
     * Read once in the constructor; adds the cost column to the query and enables the profit
     * fields.
     */
    private final boolean allowViewProfit;//可以看成本
    /**
     * When false, only customers whose SalesCode_ is the current user are included.
     */
    private final boolean showAllCus;//是否查看所有客户
    /**
     * When true, both the customer and the part must match a UserAccredit row of the current user.
     */
    private final boolean enableUserAccredit;//是否与分配品牌
    public final CurrencyRate currencyRate;

    /**
     * Initialises from the owner before reading the options, so each option lookup sees the
     * owner's session.
     */
    public ProductAnalysis(CustomService owner) {
        super.init(owner, true);
        allowViewProfit = AllowViewProfit.isOn(this);
        showAllCus = ShowAllCus.isOn(this);
        enableUserAccredit = PdmTools.enableUserAccredit(this);
        currencyRate = new CurrencyRate();
        headIn = dataIn().head();
        dataOut = dataOut();
    }

    /**
     * Request head holding the filters; assigned in the constructor.
     */
    private final DataRow headIn;
    /**
     * Output set that both downloadDetail passes merge into.
     */
    private final DataSet dataOut;

    /**
     * Both dates must be present or a DataValidateException is thrown before any query runs.
     */
    public void run() throws WorkingException, DataValidateException {
        // 检查必须输入查询起始时间
        if (!headIn.hasValue("TBDate_From")) {
            throw new DataValidateException("起始时间不允许为空");
        }

        if (!headIn.hasValue("TBDate_To")) {
            throw new DataValidateException("截止时间不允许为空");
        }

        // 查询进行判断
        SegmentQuery segment = new SegmentQuery(this);
        segment.enable("TBDate_From", "TBDate_To", 30);

        log.debug("{}, {}", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        // The second call merges into rows from the first, so a part found in both table pairs
        // yields one output row.
        downloadDetail("TranB1B", "TranB1H");
        downloadDetail("TranB2B", "TranB2H");
        // For corp 131001 with a CusNum input, rows whose customer count is at or above that value
        // are deleted; e.g. input 5 removes rows with CusNum 5 or more.
        if ("131001".equals(getCorpNo())) {
            if (headIn.hasValue("CusNum")) {
                while (dataOut.fetch()) {
                    if (dataOut.getInt("CusNum") >= headIn.getInt("CusNum")) {
                        dataOut.delete();
                    }
                }
            }
        }
        // At most one branch matches; any other Sort value leaves the order unchanged.
        if (headIn.hasValue("Sort")) {
            if ("Amount".equals(headIn.getString("Sort")))
                dataOut.setSort("Amount_ DESC");
            if ("Profit".equals(headIn.getString("Sort")))
                dataOut.setSort("Profit_ DESC");
            if ("ProfitRate".equals(headIn.getString("Sort")))
                dataOut.setSort("ProfitRate_ DESC");
            if ("Num".equals(headIn.getString("Sort")))
                dataOut.setSort("Num_ DESC");
        }
    }

    /**
     * Runs one grouped query over the given detail (b) and header (h) tables and feeds each row to
     * addRecord. Every optional head field adds a condition only when it has a value.
     */
    private void downloadDetail(String tableBName, String tableHName) throws WorkingException, DataValidateException {
        BuildQuery bq = new BuildQuery(this);
        bq.byField("H.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            FastDate from = headIn.getFastDate("TBDate_From"), to = headIn.getFastDate("TBDate_To");
            bq.byBetween("H.TBDate_", from, to);
        }
        bq.byField("B.Final_", true);
        // Leaves out parts whose UPControl_ is negative.
        bq.byParam("pi.UPControl_>=0");
        if (!showAllCus) {
            bq.byField("ci.SalesCode_", this.getUserCode());
        }
        if (headIn.hasValue("Brand_"))
            bq.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            bq.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            bq.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            bq.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("SalesStatus_"))
            bq.byField("pi.SalesStatus_", headIn.getInt("SalesStatus_"));
        // Asterisks are removed from the search text before TAppPartStock.AddSearch builds the
        // clause for alias pi.
        if (headIn.hasValue("SearchText_")) {
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"),
                    "*", ""));
            bq.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }
        if (headIn.hasValue("Desc_"))
            bq.byLink(new String[]{"pi.Desc_"}, headIn.getString("Desc_"));
        if (headIn.hasValue("Spec_"))
            bq.byLink(new String[]{"pi.Spec_"}, headIn.getString("Spec_"));
        if (headIn.hasValue("CusCode_"))
            bq.byField("H.CusCode_", headIn.getString("CusCode_"));
        // The warehouse filters both the header and the StockNum join, which is only joined when
        // WHCode_ is set.
        if (headIn.hasValue("WHCode_")) {
            bq.byField("H.WHCode_", headIn.getString("WHCode_"));
            bq.byField("sn.CWCode_", headIn.getString("WHCode_"));
        }
        if (headIn.hasValue("Currency_"))
            bq.byField("H.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("MaxRecord_"))
            bq.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("SalesCode_"))
            bq.byField("H.SalesCode_", headIn.getString("SalesCode_"));

        Variant ADay = new Variant();
        // When history hiding is on, ADay receives a day count and documents older than today
        // minus that many days are dropped, e.g. 90 keeps only the last 90 days.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            bq.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // 与分配品牌
        if (enableUserAccredit) {
            bq.byParam(
                    String.format(
                            "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                            "UserAccredit", getCorpNo(), getUserCode()));
            bq.byParam(
                    String.format(
                            "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                            "UserAccredit", getCorpNo(), getUserCode()));
        }
        // 地区归属过滤
        if (headIn.hasValue("searchArea")) {
            // Splits on "/" and uses up to three levels: "A/B/C" filters Area1_ to Area3_, "A/B"
            // filters two levels, "A" one; parts past the third are ignored.
            String[] area = headIn.getString("searchArea").split("/");
            if (area.length > 2) {
                bq.byField("ci.Area1_", area[0]);
                bq.byField("ci.Area2_", area[1]);
                bq.byField("ci.Area3_", area[2]);
            } else if (area.length > 1) {
                bq.byField("ci.Area1_", area[0]);
                bq.byField("ci.Area2_", area[1]);
            } else {
                bq.byField("ci.Area1_", area[0]);
            }
        }
        // 客户类型
        if (headIn.hasValue("CusType_")) {
            bq.byField("ci.CusType_", headIn.getString("CusType_"));
        }
        bq.add("select b.PartCode_,b.OriUP_,pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        bq.add("pi.DefaultCW_,pi.SalesStatus_,pi.LowerShelf_,pi.BoxNum_,ifnull(s.OriUP_,0) as NewUP_,pi.Volume_,H.Currency_,");
        // Stock columns come from the same alias that is joined further down, so this choice and
        // the join choice must stay in step.
        if (!headIn.hasValue("WHCode_"))
            bq.add("ps.Stock_,ps.AvaiStock_,");
        else
            bq.add("sn.Stock_,sn.AvaiStock_,");
        // Documents of type AG or AI count as returns: their spare quantity is negated, their
        // quantity goes to BackNum_ and their amount to BackAmount_ instead of Num_ and Amount_.
        bq.add("sum(case when h.TB_ in ('AG', 'AI') then -(b.SpareNum_)");
        bq.add("else (b.SpareNum_) end) as SpareNum_,");
        bq.add("sum(case when h.TB_ in ('AG', 'AI') then 0 else b.Num_-b.SpareNum_ end) as Num_,");
        bq.add("sum(case when h.TB_ in ('AG', 'AI') then b.Num_-b.SpareNum_ else 0 end) as BackNum_,");
        bq.add("sum(case when h.TB_ in ('AG', 'AI') then 0 else b.OriAmount_ end) as Amount_,");
        bq.add("sum(case when h.TB_ in ('AG', 'AI') then b.OriAmount_ else 0 end) as BackAmount_");
        if (allowViewProfit) {
            // Cost is quantity times CostUP_ divided by the header's ExRate_, negated for AG/AI
            // returns.
            bq.add(",sum(case when h.TB_ in ('AG', 'AI') then -b.Num_*b.CostUP_/h.ExRate_");
            bq.add("else b.Num_*b.CostUP_/H.ExRate_ end) as CostAmount_ ");
        }
        // Corp 181013 also gets sums at the part's OutUP_, used later for OutSumProfit_.
        if ("181013".equals(this.getCorpNo())) {
            bq.add(",sum(case when h.TB_ in ('AG', 'AI') then -b.Num_*pi.OutUP_ else b.Num_*pi.OutUP_ end) as OutSumAmount_");
            bq.add(",sum(case when h.TB_ in ('AG', 'AI') then -b.SpareNum_*pi.OutUP_ else b.SpareNum_*pi.OutUP_ end) as SpareCostAmount_");
        }
        if ("131001".equals(this.getCorpNo())) {
            bq.add(",(case when h.TB_ in('BC','BE') then count(distinct h.CusCode_) else 0 end) as CusNum");
        }
        bq.add("from %s b inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tableBName, tableHName);
        bq.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        bq.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        // Without a warehouse the PartStock totals are joined; with one, StockNum rows for the
        // current year-month are joined instead.
        if (!headIn.hasValue("WHCode_"))
            bq.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
        else
            bq.add("inner join %s sn on sn.CorpNo_=b.CorpNo_ and sn.PartCode_=b.PartCode_ and sn.YM_=%s", "StockNum", new Datetime().getYearMonth());

        bq.add("left join %s s on s.CorpNo_='%s' and s.CusCode_='%s' and s.PartCode_=b.PartCode_", "t_part_cus_newup", getCorpNo(), getCorpNo());
        // Groups per part plus its descriptive columns and orders by class then description and
        // spec.
        bq.setOrderText("group by b.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_ order by pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        MysqlQuery cdsAmount = bq.openReadonly();
        // The requested currency, or the default one, is used when the merged cost is formatted in
        // addRecord.
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        // One query object reused by getPartFirstInDate for every part.
        MysqlQuery ds = new MysqlQuery(this);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            addRecord(cdsAmount, currency, ds);
        }
    }

    /**
     * Adds a new output row for an unseen part or adds this row's sums to the existing one, then
     * recomputes the derived fields from the combined values.
     */
    private void addRecord(MysqlQuery cdsAmount, String currency, MysqlQuery ds/* 查询货品首次入库日期 */) {
        String partCode = cdsAmount.getString("PartCode_");
        double totalAmount, totalBackAmount;
        // On a new part every query column is copied, so totals start from this row's own sums.
        if (!dataOut.locate("PartCode_", partCode)) {
            dataOut.append().setValue("PartCode_", partCode)
                    .current().copyValues(cdsAmount.current());
            if (isCustomer()) {
                dataOut.setValue("FirstInDate", getPartFirstInDate(partCode, ds));
            }
            totalAmount = dataOut.getDouble("Amount_");
            totalBackAmount = dataOut.getDouble("BackAmount_");
        } else {
            // NewUP_ is replaced rather than summed; the last merged row wins.
            dataOut.setValue("NewUP_", cdsAmount.getDouble("NewUP_"));
            dataOut.setValue("Num_", dataOut.getDouble("Num_") + cdsAmount.getDouble("Num_"));
            dataOut.setValue("BackNum_", dataOut.getDouble("BackNum_") + cdsAmount.getDouble("BackNum_"));
            dataOut.setValue("SpareNum_", dataOut.getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
            totalAmount = dataOut.getDouble("Amount_") + cdsAmount.getDouble("Amount_");
            totalBackAmount = dataOut.getDouble("BackAmount_") + cdsAmount.getDouble("BackAmount_");
            dataOut.setValue("Amount_", totalAmount);
            dataOut.setValue("BackAmount_", totalBackAmount);
            if (allowViewProfit) {
                double totalCostAmount = dataOut.getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_");
                totalCostAmount = currencyRate.formatAmount(this, currency, totalCostAmount);
                dataOut.setValue("CostAmount_", totalCostAmount);
            }
            if ("131001".equals(this.getCorpNo())) {
                dataOut.setValue("CusNum", dataOut.getInt("CusNum") + cdsAmount.getInt("CusNum"));
            }
            if ("181013".equals(this.getCorpNo())) {
                double outSumAmount = dataOut.getDouble("OutSumAmount_");
                dataOut.setValue("OutSumAmount_", outSumAmount + cdsAmount.getDouble("OutSumAmount_"));
            }
        }
        // A zero box size is treated as 1 to avoid dividing by zero; e.g. Num_ 25 with BoxNum_ 12
        // gives ceil(25/12)=3 boxes, with BoxNum_ 0 gives 25.
        double boxNum = dataOut.getDouble("BoxNum_") == 0 ? 1 : dataOut.getDouble("BoxNum_");
        dataOut.setValue("TotalBox", Math.ceil(dataOut.getDouble("Num_") / boxNum));
        if ("181013".equals(this.getCorpNo())) {
            // Net sales minus the OutUP_-based amount.
            dataOut.setValue("OutSumProfit_", dataOut.getDouble("Amount_") - dataOut.getDouble("BackAmount_") - dataOut.getDouble("OutSumAmount_"));
        }
        if (allowViewProfit) {
            // Profit is net sales minus cost, rounded to two decimals; e.g. Amount_ 1000,
            // BackAmount_ 200, CostAmount_ 600 gives 200.
            double totalProfit = Utils.roundTo(
                    dataOut.getDouble("Amount_") - dataOut.getDouble("BackAmount_")
                            - dataOut.getDouble("CostAmount_"), -2);
            double total = totalAmount - totalBackAmount;
            dataOut.setValue("Profit_", totalProfit);
            // The rate is profit over net sales in percent, one decimal: 200 over 800 gives 25.0.
            // When both are negative the sign is flipped, so -50 over -200 gives -25 rather than
            // 25.
            if (totalProfit < 0 && total < 0) {
                // 金额为负数时
                dataOut.setValue("ProfitRate_", -Utils.roundTo((totalProfit / total) * 100, -1));
            } else if (totalProfit == 0) {
                dataOut.setValue("ProfitRate_", 0);
            } else {
                // A nonzero profit on zero net sales reports -100 instead of dividing by zero.
                if (total == 0)
                    dataOut.setValue("ProfitRate_", -100);
                else
                    dataOut.setValue("ProfitRate_", Utils.roundTo((totalProfit / total) * 100, -1));
            }
        }
        // Every row written by this method is marked with is_total -1.
        dataOut.setValue("is_total", -1);
    }

    /**
     * 查询货品首次入库日期，无记录时返回空字符串
     */
    private String getPartFirstInDate(String PartCode, MysqlQuery ds) {
        // Clears the shared query's previous SQL before building a new one.
        ds.clear();
        // The doubled percent signs survive the argument formatting of add and reach MySQL as
        // %Y-%m-%d.
        ds.add("select date_format(TBDate_, '%%Y-%%m-%%d') as TBDate_ from %s h", "TranA2H");
        ds.add(
                "inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranA2B");
        // Only finalized AB documents of this corp for the part count; ordering by date with a
        // limit of one yields the earliest date.
        ds.add("where h.CorpNo_='%s' and h.TB_='AB' and b.PartCode_='%s'", this.getCorpNo(), PartCode);
        ds.add("and h.Final_=1 order by TBDate_ ");
        ds.setMaximum(1);
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("TBDate_");
    }

    /**
     * 是否为需要显示货品首次入库日期的客户
     */
    private boolean isCustomer() {
        // Only corps 171003 and 173022 get the FirstInDate column.
        return "171003".equals(this.getCorpNo()) || "173022".equals(this.getCorpNo());
    }
}
