/*
 * Builds sales analysis reports for the current company from two pairs of document tables, TranB1
 * for BC documents and TranB2 for BE, AG and AI documents. The reports cover quantity, amount and,
 * when allowed, cost, profit and profit rate. They are grouped by sales area, salesperson,
 * customer or part type, and there are line-level listings for sales, OD orders and the BC lines
 * of one order. Each public entry point runs a private helper once per table pair, and these
 * helpers share dataOut. Summary helpers merge the second pass into rows from the first by key,
 * and the caller sorts at the end. download stores the request head in Redis, and
 * download_SaleDetail later restores its filters from there.
 */
package site.obvoro.finance.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.PdmTools;

/**
 * Prototype scope makes the Spring container create a new instance on each lookup, rather than
 * sharing one singleton.
 */
@Component
@Scope("prototype")
public class TAppProductAnalyse extends CustomService {

    /**
     * Supplies the default currency when the request names none. Its formatAmount is applied to
     * merged cost totals in that currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 按销售区域汇总销售数量与金额
     *
     * @param tableBName 单据B表
     * @param tableHName 单据H表
     */
    private void downloadDetail_AreaList(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        // Runs one grouped query over the given B/H pair and folds its rows into dataOut, keyed by
        // SalesArea_. Calling it for TranB1 and then TranB2 leaves one row per area that carries
        // the sums of both passes.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // Every query here is limited to the caller's own company.
        f.byField("H.CorpNo_", this.getCorpNo());
        // The range is applied only when TBDate_From is present, and TBDate_To is then read
        // alongside it.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // Without the ShowAllCus option, a user sees only documents on which they are the
        // salesperson.
        if (!ShowAllCus.isOn(this))
            f.byField("H.SalesCode_", this.getUserCode());
        if (headIn.hasValue("PartCode_"))
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        Variant ADay = new Variant();
        // HideHistory fills ADay with a day count. When it returns true, only documents dated on
        // or after today minus that count are kept. For example, 90 keeps the last 90 days.
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        // 专用代码
        if (PdmTools.enableUserAccredit(this)) {
            // With user accreditation on, both the customer's and the part's ObjType_ must start
            // with some ObjCode_ granted to this user in UserAccredit. The
            // left(...,length(ObjCode_)) test is a prefix match, so a grant of 01 admits 0102.
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // Only lines whose Final_ flag is set are counted.
        f.byField("B.Final_", true);
        f.add("select ifnull(ci.SalesArea_,'') as SalesArea_,aa.Remark_ as AreaRemark_,"
        );
        // AG and AI lines are subtracted and every other type is added. For example, a BE line of
        // 10 and an AG line of 3 in the same area give Num_ 7.
        f.add("sum(case when H.TB_ in (\'AG\', \'AI\') then -B.Num_ else B.Num_ end) as Num_,"
        );
        f.add("sum(case when H.TB_ in (\'AG\', \'AI\') then -B.OriAmount_ else B.OriAmount_ end) as Amount_"
        );
        if (allowViewProfit) {
            // Line cost is Num_ × CostUP_ / ExRate_, with the same sign rule as the amounts. For
            // example, 5 × 20 / 1 gives 100.
            f.add(",sum(case when H.TB_ in (\'AG\', \'AI\') then -B.Num_*B.CostUP_/H.ExRate_ "
            );
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_ ");
        }
        // Table names arrive as parameters, so one query text serves both the TranB1 and TranB2
        // pairs.
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tableBName, tableHName);
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        // A left join keeps areas that have no PartAreaT entry; their AreaRemark_ is null. ifnull
        // puts customers without an area into a shared '' group.
        f.add("left join %s aa on aa.CorpNo_=\'%s\' and ci.SalesArea_=aa.Code_ and aa.CorpNo_=ci.CorpNo_ ",
              "PartAreaT", this.getCorpNo()
        );
        // "order by 3" refers to the third select column, Num_. download_AreaList later re-sorts
        // dataOut by Amount_.
        f.setOrderText("group by ifnull(ci.SalesArea_,\'\'),aa.Remark_ order by 3 desc");
        MysqlQuery cdsAmount = f.open();

        // This is the currency that formatAmount uses for cost: the request's Currency_ if given,
        // otherwise the service default.
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : this.currencyRate.getDefaultCurrency(this);
        double TAmount;
        double TCostAmount;
        double TProfit;
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Each area appears once per query because of the grouping. A match therefore means
            // the row was appended by an earlier pass, and the current figures are added to it.
            if (this.dataOut().locate("SalesArea_", new Object[]{cdsAmount.getString("SalesArea_")})) {
                this.dataOut().setValue("Num_", this.dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                TAmount = this.dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_");
                this.dataOut().setValue("Amount_", TAmount);
                if (allowViewProfit) {
                    // The summed cost from both passes goes through formatAmount for the chosen
                    // currency before it is stored.
                    TCostAmount = currencyRate.formatAmount(this, currency,
                            this.dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_"));
                    this.dataOut().setValue("CostAmount_", TCostAmount);
                }
            } else {
                // A new area row copies every column of the query row, and TAmount is read back
                // from it for the rate below.
                this.dataOut().append().current().copyValues(cdsAmount.current());
                TAmount = this.dataOut().getDouble("Amount_");
            }

            if (allowViewProfit) {
                // Profit is Amount_ minus CostAmount_, rounded to two decimals. For example, an
                // amount of 1000 and a cost of 800 give 200, and ProfitRate_ becomes 20.0.
                TProfit = Utils.roundTo(this.dataOut().getDouble("Amount_") - this.dataOut().getDouble("CostAmount_"), -2);
                this.dataOut().setValue("Profit_", TProfit);
                // When profit and amount are both negative, the ratio is positive, so it is
                // negated. For example, −50 / −200 × 100 is 25 and is stored as −25.
                if (TProfit < 0 && TAmount < 0) {
                    this.dataOut().setValue("ProfitRate_", -Utils.roundTo(TProfit / TAmount * 100, -1));
                } else {
                    // Zero profit always gives a rate of 0, whatever the amount.
                    if (TProfit == 0) {
                        this.dataOut().setValue("ProfitRate_", 0);
                    } else {
                        // A nonzero profit on a zero amount would divide by zero, so the rate is
                        // fixed at −100. For example, an amount of 0 and a cost of 30 give profit
                        // −30 and a rate of −100.
                        if (TAmount == 0) {
                            this.dataOut().setValue("ProfitRate_", -100);
                        } else {
                            // Otherwise the rate is profit over amount as a percentage, rounded to
                            // one decimal. For example, 200 / 1000 gives 20.0.
                            this.dataOut().setValue("ProfitRate_", Utils.roundTo(TProfit / TAmount * 100, -1));
                        }
                    }
                }
            }
            // 增加一个标识总计的字段
            this.dataOut().setValue("is_total", -1);
        }
    }

    /**
     * 按业务员汇总销售数量与金额
     *
     * @param tableBName 单据B表
     * @param tableHName 单据H表
     */
    private void downloadDetail_SalesList(String tableBName, String tableHName, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        // Uses the same filters as the area summary but groups by salesperson. It also splits the
        // amount into an OutAmount_ part and a ListAmount_ part, and merges passes by SalesCode_.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (!ShowAllCus.isOn(this))
            f.byField("H.SalesCode_", this.getUserCode());
        if (headIn.hasValue("PartCode_"))
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        // 专用代码
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);

        f.add("select h.SalesCode_,");
        f.add("sum(case when H.TB_ in (\'AG\', \'AI\') then -B.Num_ else B.Num_ end) as Num_,");
        // BC adds and AG subtracts. Other types give null, which sum skips. For example, BC 500
        // and AG 100 give OutAmount_ 400.
        f.add("sum(case when H.TB_=\'BC\' then B.OriAmount_ else (case when H.TB_=\'AG\' then -B.OriAmount_ end) end) as OutAmount_,");
        // BE adds and AI subtracts, in the same way as OutAmount_. Amount_ on the next line is the
        // signed total over all types.
        f.add("sum(case when H.TB_=\'BE\' then B.OriAmount_ else (case when H.TB_=\'AI\' then -B.OriAmount_ end) end) as ListAmount_,");
        f.add("sum(case when H.TB_ in (\'AG\', \'AI\') then -B.OriAmount_ else B.OriAmount_ end) as Amount_ "
        );
        if (allowViewProfit) {
            f.add(",sum(case when H.TB_ in (\'AG\', \'AI\') then -B.Num_*B.CostUP_/H.ExRate_ "
            );
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_ ");
        }
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", tableBName, tableHName);
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        // "order by 4" refers to ListAmount_, the fourth select column. The caller re-sorts
        // afterwards.
        f.setOrderText("group by h.SalesCode_ order by 4 desc ");

        MysqlQuery cdsAmount = f.openReadonly();

        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : this.currencyRate.getDefaultCurrency(this);
        double TAmount;
        double TCostAmount;
        double TProfit;
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // A match comes from an earlier pass. Quantity, both amount splits and the total are
            // all accumulated into that row.
            if (this.dataOut().locate("SalesCode_", new Object[]{cdsAmount.getString("SalesCode_")})) {
                this.dataOut().setValue("Num_", this.dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                this.dataOut().setValue("OutAmount_", this.dataOut().getDouble("OutAmount_") + cdsAmount.getDouble("OutAmount_"));
                this.dataOut().setValue("ListAmount_", this.dataOut().getDouble("ListAmount_") + cdsAmount.getDouble("ListAmount_"));
                TAmount = this.dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_");
                this.dataOut().setValue("Amount_", TAmount);
                if (allowViewProfit) {
                    TCostAmount = currencyRate.formatAmount(this, currency,
                            this.dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_"));
                    this.dataOut().setValue("CostAmount_", TCostAmount);
                }
            } else {
                this.dataOut().append().current().copyValues(cdsAmount.current());
                String salesCode = cdsAmount.getString("SalesCode_");
                // The salesperson's display name is looked up from UserList only when the row is
                // first created, not on later merges.
                this.dataOut().setValue("SalesName", UserList.getName(salesCode));
                TAmount = this.dataOut().getDouble("Amount_");
            }

            if (allowViewProfit) {
                // Profit and rate follow the same rules as the area summary. The signs of profit
                // and amount decide between negation, 0, −100 and the plain ratio.
                TProfit = Utils.roundTo(this.dataOut().getDouble("Amount_") - this.dataOut().getDouble("CostAmount_"), -2);
                this.dataOut().setValue("Profit_", TProfit);
                if (TProfit < 0 && TAmount < 0) {
                    this.dataOut().setValue("ProfitRate_", -Utils.roundTo(TProfit / TAmount * 100, -1));
                } else {
                    if (TProfit == 0) {
                        this.dataOut().setValue("ProfitRate_", 0);
                    } else {
                        if (TAmount == 0) {
                            this.dataOut().setValue("ProfitRate_", -100);
                        } else {
                            this.dataOut().setValue("ProfitRate_", Utils.roundTo(TProfit / TAmount * 100, -1));
                        }
                    }
                }
            }
            // 增加一个标识总计的字段
            this.dataOut().setValue("is_total", -1);
        }
    }

    private void downloadDetail_cus(String tableB, String tableH, boolean allowViewProfit)
            throws WorkingException, DataValidateException {
        // Covers the same totals as the area summary, grouped by customer. It builds the query
        // from MysqlQuery and SqlWhere instead of BuildQuery.
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.CusCode_,");
        ds.add("sum(case when h.TB_ in (\'AG\', \'AI\') then -b.Num_ else b.Num_ end) as Num_,");
        ds.add("sum(case when h.TB_ in (\'AG\', \'AI\') then -b.OriAmount_ else b.OriAmount_ end) as Amount_");
        if (allowViewProfit) {
            // 销售成本
            ds.add(",sum(case when h.TB_ in (\'AG\', \'AI\') then -b.Num_*b.CostUP_/h.ExRate_ ");
            ds.add("else b.Num_*b.CostUP_/h.ExRate_ end) as CostAmount_ ");
        }
        ds.add("from %s h", tableH);
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tableB);
        ds.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");

        // setDataRow lets the single-argument eq calls take their values from the request head,
        // for b.PartCode_ and h.Currency_.
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("h.CorpNo_", this.getCorpNo())
                .between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"))
                .eq("b.PartCode_")
                .eq("h.Currency_");
        if (!ShowAllCus.isOn(this))
            where.eq("h.SalesCode_", getUserCode());
        where.eq("b.Final_", true).build();
        // These conditions are added after build() has closed the WHERE clause, so each is written
        // with a leading "and" to extend it. They must also stay ahead of the group by.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            ds.add("and h.TBDate_>=\'%s\'",
                    new Object[]{new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()});
        // 专用代码
        if (PdmTools.enableUserAccredit(this)) {
            ds.add(String.format(
                    "and exists(select * from %s where CorpNo_=\'%s\' and UserCode_=\'%s\' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
            ds.add(String.format(
                    "and exists(select * from %s where CorpNo_=\'%s\' and UserCode_=\'%s\' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // The group by comes last because every condition above is appended as raw text.
        ds.add("group by h.CusCode_");
        ds.openReadonly();

        // A batch cache of customer entities supplies CusName_ for newly appended customer rows.
        BatchCache<CusInfoEntity> ul = EntityQuery.findBatch(this, CusInfoEntity.class);
        double TAmount = 0;
        double TCostAmount;
        double TProfit;
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : this.currencyRate.getDefaultCurrency(this);
        while (ds.fetch()) {
            // Rows are keyed by CusCode_. A match means the earlier table pair already produced
            // this customer, so the figures are added to that row.
            if (dataOut().locate("CusCode_", new Object[]{ds.getString("CusCode_")})) {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + ds.getDouble("Num_"));
                TAmount = dataOut().getDouble("Amount_") + ds.getDouble("Amount_");
                dataOut().setValue("Amount_", TAmount);
                if (allowViewProfit) {
                    TCostAmount = currencyRate.formatAmount(this, currency,
                            dataOut().getDouble("CostAmount_") + ds.getDouble("CostAmount_"));
                    this.dataOut().setValue("CostAmount_", TCostAmount);
                }
            } else {
                this.dataOut().append().current().copyValues(ds.current());
                // The name is taken from the customer cache by CusCode_ and set only when the row
                // is first appended.
                this.dataOut().setValue("CusName_", ul.getOrDefault(CusInfoEntity::getName_, ds.getString("CusCode_")));
                TAmount = dataOut().getDouble("Amount_");
            }

            if (allowViewProfit) {
                // The profit and rate rules match the other summaries, including −100 for nonzero
                // profit on a zero amount.
                TProfit = Utils.roundTo(
                        this.dataOut().getDouble("Amount_") - this.dataOut().getDouble("CostAmount_"), -2);
                this.dataOut().setValue("Profit_", TProfit);
                if (TProfit < 0 && TAmount < 0) {
                    this.dataOut().setValue("ProfitRate_", -Utils.roundTo(TProfit / TAmount * 100, -1));
                } else {
                    if (TProfit == 0) {
                        this.dataOut().setValue("ProfitRate_", 0);
                    } else {
                        if (TAmount == 0) {
                            this.dataOut().setValue("ProfitRate_", -100);
                        } else {
                            this.dataOut().setValue("ProfitRate_", Utils.roundTo(TProfit / TAmount * 100, -1));
                        }
                    }
                }
            }
            // 增加一个标识总计的字段
            this.dataOut().setValue("is_total", -1);
        }
    }

    public boolean download_AreaList() throws WorkingException, DataValidateException {
        // AllowViewProfit decides whether cost, profit and rate columns are computed at all.
        // Without it they are never selected or set.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        // TranB1 runs first and TranB2 merges into its rows. Sorting by Amount_ happens only after
        // both passes.
        this.downloadDetail_AreaList("TranB1B", "TranB1H", allowViewProfit);
        this.downloadDetail_AreaList("TranB2B", "TranB2H", allowViewProfit);
        this.dataOut().setSort(new String[]{"Amount_ DESC"});
        return true;
    }

    public boolean download_SalesList() throws WorkingException, DataValidateException {
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        // Both passes share dataOut. The final sort uses Amount_, then OutAmount_ and ListAmount_
        // as tie-breakers.
        this.downloadDetail_SalesList("TranB1B", "TranB1H", allowViewProfit);
        this.downloadDetail_SalesList("TranB2B", "TranB2H", allowViewProfit);
        this.dataOut().setSort(new String[]{"Amount_ DESC", "OutAmount_ DESC", "ListAmount_ DESC"});
        return true;
    }

    public boolean download_cus() throws WorkingException, DataValidateException {
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        // Customer rows from both table pairs are merged by CusCode_ before the final sort by
        // amount.
        downloadDetail_cus("TranB1B", "TranB1H", allowViewProfit);
        downloadDetail_cus("TranB2B", "TranB2H", allowViewProfit);
        dataOut().setSort(new String[]{"Amount_ DESC"});
        return true;
    }

    /**
     * 按产品类别汇总销售总额
     */
    public boolean download_PartType() throws WorkingException, DataValidateException {
        // AppendBC must run first. AppendBEAGAI locates the PartType_ rows it appended and adds
        // the BE/AG/AI figures to them.
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        this.AppendBC(allowViewProfit);
        this.AppendBEAGAI(allowViewProfit);
        this.dataOut().setSort(new String[]{"TAmount_ DESC"});
        return true;
    }

    private void AppendBC(boolean allowViewProfit) throws WorkingException, DataValidateException {
        // Totals BC lines from TranB1 by part type. Each grouped row is appended directly, with no
        // lookup of an existing row.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // Only BC documents with Final_ = 1 on the header are counted here. The other document
        // types are handled by AppendBEAGAI.
        f.byParam("h.TB_=\'BC\' and h.Final_=1");
        if (headIn.hasValue("PartCode_"))
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("H.TBDate_>=\'%s\'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        // 专用代码
        if (PdmTools.enableUserAccredit(this)) {
            // The customer alias in this query is c, not ci, so the customer accreditation clause
            // names c.ObjType_.
            f.byParam(String.format(
                    "exists(select ObjCode_ from %s where CorpNo_=N'%s' and UserCode_=N'%s'and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format(
                    "exists(select ObjCode_ from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // No sign flip is needed because only BC lines are selected. ifnull puts parts without a
        // type under ''.
        f.add("select ifnull(pi.PartType_,\'\') as PartType_,sum(b.Num_) as TNum_,sum(b.OriAmount_) as TAmount_ "
        );
        if (allowViewProfit) {
            // 发出商品的成本入TCostAmount_中，计算在已销商品中
            f.add(",sum(b.Num_* b.CostUP_/H.ExRate_) as TCostAmount_ ");
        }
        f.add("from %s b inner join %s h on B.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranB1B", "TranB1H");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        f.setOrderText("group by ifnull(pi.PartType_,'') ");
        MysqlQuery cdsTmp = f.open();
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : this.currencyRate.getDefaultCurrency(this);
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            this.dataOut().append().current().copyValues(cdsTmp.current());
            if (allowViewProfit) {
                // Cost is formatted per row first, and profit is then taken from the formatted
                // cost.
                double TCostAmount = currencyRate.formatAmount(this, currency, this.dataOut().getDouble("TCostAmount_"));
                this.dataOut().setValue("TCostAmount_", TCostAmount);
                double TAmount = this.dataOut().getDouble("TAmount_");
                double TProfit = Utils.roundTo(
                        this.dataOut().getDouble("TAmount_") - this.dataOut().getDouble("TCostAmount_"), -2);
                this.dataOut().setValue("TProfit_", TProfit);
                // These are the same rate rules as elsewhere, e.g. a profit of 150 on an amount of
                // 600 gives 25.0.
                if (TProfit < 0 && TAmount < 0) {
                    this.dataOut().setValue("ProfitRate_", -Utils.roundTo(TProfit / TAmount * 100, -1));
                } else {
                    if (TProfit == 0) {
                        this.dataOut().setValue("ProfitRate_", 0);
                    } else {
                        if (TAmount == 0) {
                            this.dataOut().setValue("ProfitRate_", -100);
                        } else {
                            this.dataOut().setValue("ProfitRate_", Utils.roundTo(TProfit / TAmount * 100, -1));
                        }
                    }
                }
            }
            // 增加一个标识总计的字段
            this.dataOut().setValue("is_total", -1);
        }
    }

    private void AppendBEAGAI(boolean allowViewProfit) throws WorkingException, DataValidateException {
        // Totals BE, AG and AI lines from TranB2 by part type and merges them into the rows left
        // by AppendBC.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byParam("h.TB_ in (\'BE\', \'AG\', \'AI\') and h.Final_=1");
        if (headIn.hasValue("PartCode_"))
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("H.TBDate_>=\'%s\'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        // 专用代码
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select ObjCode_ from %s where CorpNo_=\'%s\' and UserCode_=\'%s\'and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format(
                    "exists(select ObjCode_ from %s where CorpNo_=\'%s\' and UserCode_=\'%s\' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // BE counts positive and AG and AI negative. For example, BE of 10 units and AI of 2 give
        // TNum_ 8.
        f.add("select ifnull(pi.PartType_,\'\') as PartType_,sum(case when h.TB_=\'BE\' then b.Num_ else -b.Num_ end) as TNum_,"
        );
        f.add("sum(case when h.TB_=\'BE\' then b.OriAmount_ else -b.OriAmount_ end) as TAmount_ ");
        if (allowViewProfit) {
            f.add(",sum(case when h.TB_=\'BE\' then b.Num_* b.CostUP_/h.ExRate_"
            );
            f.add("else -b.Num_* b.CostUP_/h.ExRate_ end) as TCostAmount_ ");
        }
        f.add("from %s b inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranB2B", "TranB2H");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        // The grouping is on the raw PartType_, while the select turns null into ''. A null-type
        // group can therefore still locate the '' row from AppendBC.
        f.setOrderText("group by pi.PartType_ ");
        MysqlQuery cdsTmp = f.open();

        double TNum = 0;
        double TAmount = 0;
        double TCostAmount;
        double TProfit;
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : this.currencyRate.getDefaultCurrency(this);
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // A match adds quantity, amount and formatted cost to the BC row. Otherwise a new row
            // is appended, and its cost is formatted on its own.
            if (dataOut().locate("PartType_", new Object[]{cdsTmp.getString("PartType_")})) {
                TNum = dataOut().getDouble("TNum_") + cdsTmp.getDouble("TNum_");
                dataOut().setValue("TNum_", TNum);
                TAmount = dataOut().getDouble("TAmount_") + cdsTmp.getDouble("TAmount_");
                dataOut().setValue("TAmount_", TAmount);
                if (allowViewProfit) {
                    TCostAmount = currencyRate.formatAmount(this, currency, dataOut().getDouble("TCostAmount_") + cdsTmp.getDouble("TCostAmount_"));
                    dataOut().setValue("TCostAmount_", TCostAmount);
                }
            } else {
                dataOut().append().current().copyValues(cdsTmp.current());
                TAmount = dataOut().getDouble("TAmount_");
                if (allowViewProfit) {
                    TCostAmount = currencyRate.formatAmount(this, currency, dataOut().getDouble("TCostAmount_"));
                    dataOut().setValue("TCostAmount_", TCostAmount);
                }
            }
            if (allowViewProfit) {
                // Profit is recomputed from the merged totals, so it reflects both BC and the
                // signed BE/AG/AI figures.
                TProfit = Utils.roundTo(dataOut().getDouble("TAmount_") - dataOut().getDouble("TCostAmount_"), -2);
                dataOut().setValue("TProfit_", TProfit);
                if (TProfit < 0 && TAmount < 0) {
                    dataOut().setValue("ProfitRate_", -Utils.roundTo(TProfit / TAmount * 100, -1));
                } else {
                    if (TProfit == 0) {
                        dataOut().setValue("ProfitRate_", 0);
                    } else {
                        if (TAmount == 0) {
                            dataOut().setValue("ProfitRate_", -100);
                        } else {
                            dataOut().setValue("ProfitRate_", Utils.roundTo(TProfit / TAmount * 100, -1));
                        }
                    }
                }
            }
            // 增加一个标识总计的字段
            dataOut().setValue("is_total", -1);
        }
    }

    private void downloadSaleDetail(String tableBName, String tableHName) {
        ReportOptions app = new ReportOptions(this);
        // Price and amount columns are copied only when the report option does not equal upHide.
        boolean ShowOutUP = app.getShowOutUP() != TUserUPControl.upHide;
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("SalesCode_"))
            f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        // searchArea is split on "/". "A/B/C" filters Area1_ to Area3_, "A/B" filters Area1_ and
        // Area2_, and "A" filters Area1_ only. Any parts after the third are ignored.
        if (headIn.hasValue("searchArea")) {
            String[] area = headIn.getString("searchArea").split("/");
            if (area.length > 2) {
                f.byField("ci.Area1_", area[0]);
                f.byField("ci.Area2_", area[1]);
                f.byField("ci.Area3_", area[2]);
            } else if (area.length > 1) {
                f.byField("ci.Area1_", area[0]);
                f.byField("ci.Area2_", area[1]);
            } else {
                f.byField("ci.Area1_", area[0]);
            }
        }
        if (headIn.hasValue("CusType_"))
            f.byField("ci.CusType_", headIn.getString("CusType_"));
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("H.TBDate_>=\'%s\'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        // 专用代码
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // MaxRecord_ caps how many rows this query returns.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));// 限制最大行数
        f.byField("H.Final_", 1);
        // Parts whose UPControl_ is negative are left out of the listing.
        f.byParam("pi.UPControl_>=0");

        f.add("select H.TBDate_,H.TBNo_,ci.Code_ as CusCode_,ci.ShortName_ as CusName_,B.It_,B.PartCode_,B.Num_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.GoodUP_,B.OriAmount_,B.SpareNum_,B.Remark_ ");
        f.add("from %s H", tableHName);
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", tableBName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        f.setOrderText("order by H.TBDate_ desc");
        MysqlQuery cdsTmp = f.open();

        cdsTmp.first();
        DataSet dataOut = this.dataOut();
        while (cdsTmp.fetch()) {
            // Each line becomes its own row, with no merging. When ShowOutUP is false, the four
            // price fields are simply not set on the row.
            dataOut.append();
            dataOut.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            dataOut.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("It_", cdsTmp.getInt("It_"));
            dataOut.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            dataOut.setValue("CusName_", cdsTmp.getString("CusName_"));
            dataOut.setValue("PartCode_", cdsTmp.getString("PartCode_"));
            dataOut.setValue("Num_", cdsTmp.getDouble("Num_"));
            if (ShowOutUP) {
                dataOut.setValue("GoodUP_", cdsTmp.getDouble("GoodUP_"));
                dataOut.setValue("Discount_", cdsTmp.getDouble("Discount_"));
                dataOut.setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
                dataOut.setValue("OriAmount_", cdsTmp.getDouble("OriAmount_"));
            }
            dataOut.setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            dataOut.setValue("Remark_", cdsTmp.getString("Remark_"));
            // post completes the row before the next append.
            dataOut.post();
        }
    }

    public boolean download() throws WorkingException, DataValidateException {
        // 缓存参数，便于查看明细界面利用
        String key = this.getDownloadBufferKey();
        String value = dataIn().head().toString();
        // Try-with-resources closes the Jedis connection even if set or expire throws.
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.set(key, value);
            jedis.expire(key, 3600L);
        }

        // The report itself is produced by ProductAnalysis, which is given this service. Metadata
        // is then enabled on dataOut.
        ProductAnalysis tool = new ProductAnalysis(this);
        tool.run();
        dataOut().buildMeta().setMeta(true);
        return true;
    }

    private String getDownloadBufferKey() {
        // The key combines this class with "download." plus the user code. For example, user u01
        // gets the suffix download.u01.
        return MemoryBuffer.buildObjectKey(this.getClass(), "download." + this.getUserCode());
    }

    public boolean download_SaleDetail() {
        // 获取参数
        String key = this.getDownloadBufferKey();
        // If download ran for this user within the last hour, its filters are restored into the
        // current head. Otherwise the request's own head is used as sent.
        try (Jedis jedis = JedisFactory.getJedis()) {
            // 恢复参数
            String value = jedis.get(key);
            if (value != null) {
                DataRow row = new DataRow();
                row.setJson(value);
                DataRow headIn = this.dataIn().head();
                // Only these nine filters are restored. TBDate_From, TBDate_To, PartCode_ and
                // MaxRecord_ still come from the current request.
                headIn.setValue("Brand_", row.getString("Brand_"));
                headIn.setValue("CusCode_", row.getString("CusCode_"));
                headIn.setValue("SalesCode_", row.getString("SalesCode_"));
                headIn.setValue("Currency_", row.getString("Currency_"));
                headIn.setValue("Class1_", row.getString("Class1_"));
                headIn.setValue("Class2_", row.getString("Class2_"));
                headIn.setValue("Class3_", row.getString("Class3_"));
                headIn.setValue("searchArea", row.getString("searchArea"));
                headIn.setValue("CusType_", row.getString("CusType_"));
            }
        }
        // Lines from both table pairs are appended, not merged, and then ordered by amount
        // descending.
        this.downloadSaleDetail("TranB1B", "TranB1H");
        this.downloadSaleDetail("TranB2B", "TranB2H");
        this.dataOut().setSort(new String[]{"OriAmount_ DESC"});
        return true;
    }

    /**
     * 销售订单分析
     */
    public boolean ODdownload() throws WorkingException, DataValidateException {
        // The OD analysis is delegated to a TAppODProductAnalysis bean. It is passed this service
        // through init before execute, and execute's result is returned.
        TAppODProductAnalysis tool = Application.getBean(this, TAppODProductAnalysis.class);
        tool.init(this);
        return tool.execute();
    }

    /*
     * 销售订单分析（单据）
     */
    public boolean ODdownload_SaleDetail() {
        // The row order is set after the listing is built: newest date first, then larger amount
        // within a date.
        ODdownloadSaleDetail();
        this.dataOut().setSort(new String[]{"TBDate_ DESC", "OriAmount_ DESC"});
        return true;
    }

    private void ODdownloadSaleDetail() {
        // Lists the lines of OD orders from OrdH/OrdB. It applies the same optional filters as the
        // sales listing except salesperson, area and customer type.
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        boolean ShowOutUP = app.getShowOutUP() != TUserUPControl.upHide;
        f.byField("H.CorpNo_", this.getCorpNo());
        // 只统计OD订单数据
        f.byField("H.TB_", TBType.OD.name());
        f.byField("H.Final_", 1);
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("Currency_")) {
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("H.TBDate_>=\'%s\'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));

        // 专用代码
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        // The cap applies whenever the MaxRecord_ key is present in the head.
        if (headIn.exists("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));// 限制最大行数
        f.add("select H.TBDate_,H.TBNo_,ci.Code_ as CusCode_,ci.ShortName_ as CusName_,B.It_,B.PartCode_,B.Num_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_,b.Finish_,b.OutNum_,H.ManageNo_");
        f.add("from %s H", "OrdH");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "OrdB");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        f.setOrderText("order by H.TBDate_ desc");

        MysqlQuery ds = f.openReadonly();
        ds.first();
        while (ds.fetch()) {
            dataOut().append();
            dataOut().setValue("TBDate_", ds.getFastDate("TBDate_"));
            dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            dataOut().setValue("ManageNo_", ds.getString("ManageNo_"));
            dataOut().setValue("It_", ds.getInt("It_"));
            dataOut().setValue("CusCode_", ds.getString("CusCode_"));
            dataOut().setValue("CusName_", ds.getString("CusName_"));
            dataOut().setValue("PartCode_", ds.getString("PartCode_"));
            dataOut().setValue("Num_", ds.getDouble("Num_"));
            dataOut().setValue("OutNum_", ds.getDouble("OutNum_"));
            dataOut().setValue("Finish_", ds.getInt("Finish_"));
            // When Finish_ is 2, FinishNoNum_ is ordered minus shipped. For example, 10 ordered
            // and 7 out gives 3. Any other Finish_ value stores 0.
            if (ds.getInt("Finish_") == 2) {
                dataOut().setValue("FinishNoNum_", ds.getDouble("Num_") - ds.getDouble("OutNum_"));
            } else {
                dataOut().setValue("FinishNoNum_", 0);
            }
            if (ShowOutUP) {
                // 客订库没有GoodUP_去税折扣和去税售价字段,此处暂时用OriUP_表示
                dataOut().setValue("GoodUP_", ds.getDouble("OriUP_"));
                dataOut().setValue("Discount_", ds.getDouble("Discount_"));
                dataOut().setValue("OriUP_", ds.getDouble("OriUP_"));
                dataOut().setValue("OriAmount_", ds.getDouble("OriAmount_"));
            }
            dataOut().setValue("SpareNum_", ds.getDouble("SpareNum_"));
            dataOut().setValue("Remark_", ds.getString("Remark_"));
            dataOut().post();
        }
    }

    public boolean downloadBCDetailByOrdNo() throws DataValidateException {
        // Lists the BC lines made from one order line, then appends the AG lines that refer back
        // to each of those BC lines.
        var headIn = this.dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        String ordIt = headIn.getString("OrdIt_");
        // stopRun raises DataValidateException with this message when its condition holds, here
        // when OrdNo_ is the empty string.
        DataValidateException.stopRun("订单编号不允许为空！", "".equals(ordNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.CusCode_,c.ShortName_ as CusName_,h.TBNo_,b.It_,b.Num_,b.SpareNum_,b.OriUP_,");
        ds.add("b.OriAmount_,b.GoodUP_,b.Discount_,b.Remark_ from %s b", "TranB1B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        ds.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        // The order number and line come from the request, so both pass through sqlText before
        // being placed inside the quoted literals.
        ds.add("where b.CorpNo_=\'%s\' and b.OrdNo_=\'%s\' and b.OrdIt_=\'%s\' and b.Final_=1", this.getCorpNo(),
                sqlText(ordNo), sqlText(ordIt));
        ds.openReadonly();

        // One query object is reused for every BC row. setAGInfo clears it before each lookup.
        MysqlQuery dsAG = new MysqlQuery(this);
        // The BC lines are copied into dataOut, and then each row's TBNo_ and It_ are used to look
        // up related AG lines.
        dataOut().appendDataSet(ds);
        while (dataOut().fetch()) {
            String bcNo = dataOut().getString("TBNo_");
            String bcIt = dataOut().getString("It_");
            setAGInfo(dataOut(), bcNo, bcIt, dsAG);
        }

        // Sorting by date interleaves BC lines and their AG lines in one newest-first list.
        dataOut().setSort(new String[]{"TBDate_ DESC"});
        return true;
    }

    // 转义用户输入，使其可安全放入单引号内的SQL字符串
    private static String sqlText(String value) {
        // Null is returned unchanged.
        if (value == null)
            return null;
        // Backslashes are doubled and single quotes are doubled. For example, a'b\c becomes
        // a''b\\c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private void setAGInfo(DataSet dataOut, String bcNo, String bcIt, MysqlQuery dsAG) {
        // clear resets the reused query before the new SQL text is added, so each lookup starts
        // with an empty statement.
        dsAG.clear();
        // The selected columns match the BC query, so appendDataSet lines the AG rows up under the
        // same fields.
        dsAG.add("select h.TBDate_,h.CusCode_,c.ShortName_ as CusName_,h.TBNo_,b.It_,b.Num_,b.SpareNum_,b.OriUP_,");
        dsAG.add("b.OriAmount_,b.GoodUP_,b.Discount_,b.Remark_ from %s b", "TranB2B");
        // The header join admits only AG documents from TranB2.
        dsAG.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='AG'", "TranB2H");
        dsAG.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        // The BC number and line come from rows already read from TranB1B. BCIt_ is compared as an
        // unquoted value.
        dsAG.add("where b.CorpNo_=\'%s\' and b.BCNo_=\'%s\' and b.BCIt_=%s and b.Final_=1", this.getCorpNo(), bcNo, bcIt);
        dsAG.openReadonly();
        dataOut.appendDataSet(dsAG);
    }
}
