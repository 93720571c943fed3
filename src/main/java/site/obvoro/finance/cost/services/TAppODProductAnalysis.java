/*
 * Builds a per-product sales summary of effective sales orders (TB_ OD) for the current corp and
 * writes it to the service's output dataset. execute assembles a filtered, grouped SQL query from
 * the request head, permission switches and user settings. It then passes each result row to
 * updateRecord, which merges rows sharing a PartCode_ into one output row. When profit viewing is
 * on, updateRecord also calls updateProfit to derive Profit_ and ProfitRate_. init must run first,
 * since it caches the head, the output dataset and the permission flags that the other methods
 * read.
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.PdmTools;

// 产品销售汇总
@Component
@Scope("prototype")
public class TAppODProductAnalysis extends CustomService {
    private boolean allowViewProfit; // 是否允许查看利润
    private boolean showAllCus; // 能否显示所有业务员的客户
    /**
     * Request head; it supplies every filter, MaxRecord_ and the Sort choice that execute reads.
     */
    private DataRow headIn;
    /**
     * Output rows keyed by PartCode_; updateRecord locates into this dataset first, so each part
     * code ends up on exactly one row.
     */
    private DataSet dataOut;
    private boolean enableUserAccredit; // 是否启用用户授权控制，启用后按授权范围过滤客户与商品

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Caches the switches once so execute and updateRecord read plain fields; calling execute
     * before init leaves headIn and dataOut null.
     */
    public void init(CustomService owner) {
        this.init(owner, true);
        this.allowViewProfit = AllowViewProfit.isOn(this);
        this.showAllCus = ShowAllCus.isOn(this);
        this.enableUserAccredit = PdmTools.enableUserAccredit(this);
        this.headIn = dataIn().head();
        this.dataOut = dataOut();
    }

    public boolean execute() throws WorkingException, DataValidateException {
        BuildQuery buildQuery = new BuildQuery(this);
        // The optional conditions below are added only when the head carries a value for their
        // field.
        buildQuery.byField("H.CorpNo_", this.getCorpNo());

        // 指定日期
        if (headIn.hasValue("TBDate_From"))
            buildQuery.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        // 指定订单
        buildQuery.byField("H.TB_", TBType.OD.name());

        // 已生效的单据
        buildQuery.byField("B.Final_", true);

        buildQuery.byParam("pi.UPControl_>=0");

        // 不显示其他业务人员的客户资料
        if (!this.showAllCus)
            buildQuery.byField("ci.SalesCode_", this.getUserCode());

        // 选择品牌
        if (headIn.hasValue("Brand_"))
            buildQuery.byField("pi.Brand_", headIn.getString("Brand_"));

        // 大分类
        if (headIn.hasValue("Class1_"))
            buildQuery.byField("pi.Class1_", headIn.getString("Class1_"));

        // 小分类
        if (headIn.hasValue("Class2_"))
            buildQuery.byField("pi.Class2_", headIn.getString("Class2_"));

        // 颜色类
        if (headIn.hasValue("Class3_"))
            buildQuery.byField("pi.Class3_", headIn.getString("Class3_"));

        // 关键字搜索
        if (headIn.hasValue("SearchText_")) {
            String[] keyFields = new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_"
                    , "pi.Spec_", "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_"};
            buildQuery.byLink(keyFields, headIn.getString("SearchText_"));
        }

        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; %% in the format yields the literal % wildcards, e.g. a'b becomes
        // pi.Desc_ like '%a\'b%'.
        if (headIn.hasValue("Desc_"))
            buildQuery.byParam(String.format("pi.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "\\'")));

        // Same escaping as the description filter, applied to the spec.
        if (headIn.hasValue("Spec_"))
            buildQuery.byParam(String.format("pi.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "\\'")));

        // 指定客户
        if (headIn.hasValue("CusCode_"))
            buildQuery.byField("H.CusCode_", headIn.getString("CusCode_"));

        // 限制条数
        if (headIn.hasValue("MaxRecord_"))
            buildQuery.setMaximum(headIn.getInt("MaxRecord_"));

        // 指定业务人员
        if (headIn.hasValue("SalesCode_"))
            buildQuery.byField("H.SalesCode_", headIn.getString("SalesCode_"));

        // 指定币种
        if (headIn.hasValue("Currency_"))
            buildQuery.byField("H.Currency_", headIn.getString("Currency_"));

        // aDay receives a day count from HideHistory; when hiding is on, only orders dated on or
        // after today minus that many days remain, e.g. 30 keeps the last 30 days.
        Variant aDay = new Variant();
        if (HideHistory.isHideHistoryData(this, aDay))
            buildQuery.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -aDay.getInt()).toString()));

        // With user accreditation on, both the customer and the part must match a UserAccredit row
        // of this corp and user whose ObjCode_ is a prefix of their ObjType_, e.g. ObjCode_ A1
        // admits ObjType_ A1B2.
        if (this.enableUserAccredit) {
            buildQuery.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
            buildQuery.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // Grouping is per part and Finish_ state, so one part can come back as several rows that
        // updateRecord later merges; NotFNum_ is ordered minus shipped quantity.
        buildQuery.add("select b.PartCode_,pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.OutUP_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,b.Finish_,");
        buildQuery.add("H.Currency_,pi.EnDesc_,pi.EnSpec_,pi.OldBarcode_,");
        buildQuery.add("sum(B.Num_) as Num_,");
        buildQuery.add("sum(B.OutNum_) as OutNum_,");
        buildQuery.add("sum(B.Num_-B.OutNum_) as NotFNum_,");
        buildQuery.add("sum(B.SpareNum_) as SpareNum_,");

        // OriUP_ is selected without aggregation, while OutAmount_ values the shipped quantity at
        // each line's original unit price.
        buildQuery.add("B.OriUP_,");
        buildQuery.add("sum(B.OriAmount_) as Amount_, ");
        buildQuery.add("sum(B.OutNum_*B.OriUP_) as OutAmount_");
        // Cost is converted by dividing by the header exchange rate and is selected only when
        // profit may be viewed, so CostAmount_ exists only in that case.
        if (this.allowViewProfit)
            buildQuery.add(",sum(B.Num_*B.CostUP_/H.ExRate_) as CostAmount_ ");

        // Only for corp number 181013 an extra amount is summed from part OutUP_, which later
        // gives OutSumProfit_.
        if ("181013".equals(this.getCorpNo()))
            // 外购成本
            buildQuery.add(",sum(B.Num_*pi.OutUP_) as OutSumAmount_ ");

        // Order lines B join their header H by corp and bill number; the part and customer joins
        // below supply the pi.* and ci.* filter columns.
        buildQuery.add(
                "from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ",
                "OrdB", "OrdH");
        buildQuery.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        buildQuery.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");

        // 分组
        buildQuery.setOrderText("group by b.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,b.Finish_ " +
                "order by pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");

        MysqlQuery ds = buildQuery.open();

        // The requested currency, or else the corp default; it is used only when rounding merged
        // cost amounts.
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        ReportOptions report = new ReportOptions(this);
        boolean showWholesaleUP = report.getShowWholesaleUP() != TUserUPControl.upHide;
        ds.first();
        while (ds.fetch())
            updateRecord(ds, currency, showWholesaleUP);

        // 排序
        if (headIn.hasValue("Sort")) {
            // Each Sort key maps to one output column in descending order; any other value leaves
            // rows in query order by class, description and spec.
            if ("Amount".equals(headIn.getString("Sort")))
                dataOut.setSort(new String[]{"Amount_ DESC"});
            else if ("OutAmount".equals(headIn.getString("Sort")))
                dataOut.setSort(new String[]{"OutAmount_ DESC"});
            else if ("FinishAmount".equals(headIn.getString("Sort")))
                dataOut.setSort(new String[]{"FinishAmount_ DESC"});
            else if ("Profit".equals(headIn.getString("Sort")))
                dataOut.setSort(new String[]{"Profit_ DESC"});
            else if ("ProfitRate".equals(headIn.getString("Sort")))
                dataOut.setSort(new String[]{"ProfitRate_ DESC"});
        }
        return true;
    }

    /**
     * Merges one query row into dataOut: a new PartCode_ is appended with all its columns copied,
     * while an existing one has quantities and amounts added. TAmount ends as the part's running
     * Amount_ total for updateProfit.
     */
    private void updateRecord(MysqlQuery ds, String currency, boolean showWholesaleUP) {
        double TAmount = 0;
        if (!dataOut.locate("PartCode_", ds.getString("PartCode_"))) {
            dataOut.append();
            dataOut.current().copyValues(ds.current());
            // Rows with Finish_ 2 count ordered minus shipped quantity as FinishNoNum_ and value
            // it net of spare quantity at OriUP_, e.g. Num 10, OutNum 4, SpareNum 1 and OriUP 5
            // give 6 and 25; other states start both at zero.
            if (ds.getInt("Finish_") == 2) {
                dataOut.setValue("FinishNoNum_", ds.getDouble("Num_") - ds.getDouble("OutNum_"));
                dataOut.setValue("FinishAmount_", (dataOut.getDouble("FinishNoNum_") - ds.getDouble("SpareNum_")) * ds.getDouble("OriUP_"));
            } else {
                dataOut.setValue("FinishNoNum_", 0.0);
                dataOut.setValue("FinishAmount_", 0.0);
            }
            TAmount = dataOut.getDouble("Amount_");
        } else {
            // Quantities, sales amounts and shipped amounts are summed field by field; the summed
            // CostAmount_ is passed through currencyRate.formatAmount for the chosen currency.
            dataOut.edit();
            dataOut.setValue("Num_", dataOut.getDouble("Num_") + ds.getDouble("Num_"));
            dataOut.setValue("OutNum_", dataOut.getDouble("OutNum_") + ds.getDouble("OutNum_"));
            dataOut.setValue("NotFNum_", dataOut.getDouble("NotFNum_") + ds.getDouble("NotFNum_"));
            dataOut.setValue("SpareNum_", dataOut.getDouble("SpareNum_") + ds.getDouble("SpareNum_"));
            if (ds.getInt("Finish_") == 2) {
                double fnNum = dataOut.getDouble("FinishNoNum_") + ds.getDouble("Num_") - ds.getDouble("OutNum_");
                dataOut.setValue("FinishNoNum_", fnNum);
                dataOut.setValue("FinishAmount_", dataOut.getDouble("FinishAmount_") + (fnNum - ds.getDouble("SpareNum_")) * ds.getDouble("OriUP_"));
            }
            TAmount = dataOut.getDouble("Amount_") + ds.getDouble("Amount_");
            dataOut.setValue("Amount_", TAmount);
            dataOut.setValue("OutAmount_", dataOut.getDouble("OutAmount_") + ds.getDouble("OutAmount_"));
            if (this.allowViewProfit) {
                double costAmount = currencyRate.formatAmount(this, currency, dataOut.getDouble("CostAmount_") + ds.getDouble("CostAmount_"));
                dataOut.setValue("CostAmount_", costAmount);
            }
            if ("181013".equals(this.getCorpNo())) {
                double outSumAmount = dataOut.getDouble("OutSumAmount_");
                dataOut.setValue("OutSumAmount_", outSumAmount + ds.getDouble("OutSumAmount_"));
            }
        }
        // For corp 181013 the margin over OutSumAmount_ is recomputed after every merge from the
        // running totals.
        if ("181013".equals(this.getCorpNo())) {
            dataOut.setValue("OutSumProfit_", dataOut.getDouble("Amount_") - dataOut.getDouble("OutSumAmount_"));
        }
        // Profit is recomputed after each merge, so the row reflects every part row merged so far.
        if (this.allowViewProfit) updateProfit(TAmount);
        // Every detail row is marked with is_total -1.
        dataOut.setValue("is_total", -1);
    }

    /**
     * Profit_ is Amount_ minus CostAmount_, rounded by roundTo at -2; ProfitRate_ is that profit
     * over TAmount as a percentage, e.g. amount 200 and cost 150 give profit 50 and rate 25.
     */
    private void updateProfit(double TAmount) {
        double TProfit = Utils.roundTo(dataOut.getDouble("Amount_") - dataOut.getDouble("CostAmount_"), -2);
        dataOut.setValue("Profit_", TProfit);
        // When both values are negative the rate is negated, so -30 over -100 yields -30 rather
        // than 30; zero profit gives 0, and zero amount with nonzero profit gives -100.
        if (TProfit < 0 && TAmount < 0)
            dataOut.setValue("ProfitRate_", -Utils.roundTo(TProfit / TAmount * 100, -1));
        else if (TProfit == 0)
            dataOut.setValue("ProfitRate_", 0);
        else if (TAmount == 0)
            dataOut.setValue("ProfitRate_", -100);
        else
            dataOut.setValue("ProfitRate_", Utils.roundTo(TProfit / TAmount * 100, -1));
    }
}
