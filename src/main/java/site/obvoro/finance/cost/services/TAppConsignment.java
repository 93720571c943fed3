/*
 * Answers consignment reconciliation queries between linked companies. Each query first resolves
 * the partner company from cusinfo or supinfo link records, then reads that company's sales order
 * (BC) and return (AG) documents. getConsignmentDetail lists the document lines of both tables
 * into dataOut. getSendSaleAmount builds one dataOut row per part by running searchOutTotal twice
 * and then searchStockHistory; each later step locates and updates rows by PartCode_ that an
 * earlier step created, so the three must run in that order on an empty dataOut. It then appends a
 * totals row.
 */
package site.obvoro.finance.cost.services;

import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.BookHandle;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.pdm.price.SalesUnitPriceField;
import site.obvoro.common.scm.bo.SupNotFindException;

/**
 * Prototype scope makes Spring create a new instance for each lookup of this bean.
 */
@Scope("prototype")
@Component
public class TAppConsignment extends CustomService {

    /**
     * 联营对账
     */
    private void searchConsignmentDetail(String ACorpNo, String TableHName, String TableBName) {
        // ShowOutUP is false only when the user's price visibility setting equals upHide; any
        // other setting shows the price columns.
        ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        // 是否显示出货价
        boolean ShowOutUP = app.getShowOutUP() != TUserUPControl.upHide;

        // 填充sql语句
        f.byField("H.CorpNo_", ACorpNo);
        // Only final documents of type BC or AG are read, and the same filter is used for both the
        // order tables and the return tables.
        f.byField("H.Final_", 1);
        f.byParam("(H.TB_='BC' or H.TB_='AG')");

        // Each optional filter is added only when its key exists in the request head.
        if (dataIn().head().exists("Brand_"))
            f.byField("pi.Brand_", dataIn().head().getString("Brand_"));
        if (dataIn().head().exists("PartCode_"))
            f.byField("B.PartCode_", dataIn().head().getString("PartCode_"));

        // Only TBDate_From is tested for presence; the end of the range is always read from
        // TBDate_To.
        if (dataIn().head().exists("TBDate_From"))
            f.byBetween("H.TBDate_", dataIn().head().getFastDate("TBDate_From"),
                    dataIn().head().getFastDate("TBDate_To"));

        f.add("select H.TB_,H.TBDate_,H.TBNo_,H.CusCode_,B.It_,B.Num_,ci.ShortName_ as CusName_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_,");
        f.add("pi.Unit_,pi.Desc_,pi.Spec_,B.PartCode_,pi.OutUP2_ ");
        // The header and body table names are substituted here, so one query text serves both
        // orders (TranB1H/TranB1B) and returns (TranB2H/TranB2B).
        f.add("from %s H ", TableHName);
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", TableBName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_ ", "cusinfo");
        // Rows are sorted newest first within one call; because getConsignmentDetail calls this
        // twice, all order lines come before all return lines in dataOut.
        f.setOrderText("order by H.TBDate_ desc");

        // 执行sql语句并输出明细
        f.open();
        // Each result row becomes exactly one appended dataOut record.
        while (!f.dataSet().eof()) {
            dataOut().append();
            dataOut().setValue("TB_", f.dataSet().getString("TB_"));
            dataOut().setValue("TBDate_", f.dataSet().getFastDate("TBDate_"));
            dataOut().setValue("TBNo_", f.dataSet().getString("TBNo_"));
            dataOut().setValue("CusCode_", f.dataSet().getString("CusCode_"));
            dataOut().setValue("CusName_", f.dataSet().getString("CusName_"));
            dataOut().setValue("It_", f.dataSet().getInt("It_"));
            dataOut().setValue("Num_", f.dataSet().getDouble("Num_"));
            dataOut().setValue("OutUP2_", f.dataSet().getDouble("OutUP2_"));
            // The four price columns are written only when ShowOutUP is true; OutUP2_ above is
            // written in every case.
            if (ShowOutUP) {
                dataOut().setValue("GoodUP_", f.dataSet().getDouble("GoodUP_"));
                dataOut().setValue("Discount_", f.dataSet().getDouble("Discount_"));
                dataOut().setValue("OriUP_", f.dataSet().getDouble("OriUP_"));
                dataOut().setValue("OriAmount_", f.dataSet().getDouble("OriAmount_"));
            }
            // IsFree_ is derived from the spare quantity: SpareNum_ 2 gives true, and 0 or a
            // negative value gives false.
            dataOut().setValue("IsFree_", f.dataSet().getDouble("SpareNum_") > 0);
            dataOut().setValue("Remark_", f.dataSet().getString("Remark_"));
            dataOut().setValue("Unit_", f.dataSet().getString("Unit_"));
            dataOut().setValue("Desc_", f.dataSet().getString("Desc_"));
            dataOut().setValue("Spec_", f.dataSet().getString("Spec_"));
            dataOut().setValue("PartCode_", f.dataSet().getString("PartCode_"));
            dataOut().post();
            f.dataSet().next();
        }
    }

    /**
     * The partner company is resolved once and reused for both the order search and the return
     * search; any resolution failure throws before anything is added to dataOut.
     */
    public boolean getConsignmentDetail() throws CusNotFindException, SupNotFindException, WorkingException {
        // 取对应的第三方法人代码
        String corpNo = getCusCorpNo();

        // 提取客户订货单
        searchConsignmentDetail(corpNo, "TranB1H", "TranB1B");

        // 提取客户退货单
        searchConsignmentDetail(corpNo, "TranB2H", "TranB2B");
        return true;
    }

    /**
     * 获取对应的第三方客户法人代码
     *
     * @return 法人代码
     */
    private String getCusCorpNo() throws CusNotFindException, SupNotFindException, WorkingException {
        // corpNo starts as the caller's own company and is replaced by the partner's VineCorp_,
        // which is the value returned.
        String corpNo = getCorpNo();
        MysqlQuery ds1, ds2;
        String cusCode, supCode;
        // The customer branch runs when the CusCode_ key exists, even if SupCode_ is also present;
        // otherwise the supplier branch runs.
        if (dataIn().head().exists("CusCode_")) {
            cusCode = dataIn().head().getString("CusCode_");
            if ("".equals(cusCode))
                throw new WorkingException("客户代码不允许为空！");

            BuildQuery f1 = new BuildQuery(this);
            f1.byField("CorpNo_", corpNo);
            f1.byField("Code_", cusCode);
            f1.add("select VineCorp_");
            f1.add("from %s", "cusinfo");
            ds1 = f1.open();
            if (ds1.eof())
                throw new CusNotFindException(cusCode);
            if ("".equals(ds1.getString("VineCorp_")))
                throw new WorkingException(String.format("客户 %s 没有与您建立连接关系，无法查询！", cusCode));
            // 下游客户的法人代码
            corpNo = ds1.getString("VineCorp_");
            // Reverse check: the partner's own supinfo must hold a row that is not disabled and
            // points back at the caller's company. Only the row's existence is used, not its
            // Code_.
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("CorpNo_", corpNo);// 法人1
            f2.byField("VineCorp_", getCorpNo());// 法人2
            f2.byField("Disable_", false);
            f2.add("select Code_");
            f2.add("from %s", "supinfo");
            ds2 = f2.open();
            if (ds2.eof())
                throw new WorkingException(String.format("下游客户 %s 没有开放与您公司连接！", cusCode));
        } else {// 供应商
            // This mirrors the customer branch with the tables swapped. SupCode_ is read without
            // an empty check, so an unknown code surfaces as SupNotFindException.
            supCode = dataIn().head().getString("SupCode_");
            // 取第三方的法人代码
            BuildQuery f1 = new BuildQuery(this);
            f1.byField("CorpNo_", corpNo);// 法人1
            f1.byField("Code_", supCode);// 供应商代码
            f1.add("select VineCorp_ ");
            f1.add("from %s", "supinfo");
            ds1 = f1.open();
            if (ds1.eof())
                throw new SupNotFindException(supCode);
            if ("".equals(ds1.getString("VineCorp_")))
                throw new WorkingException(String.format("供应商 %s 没有与您建立连接关系，无法查询！", supCode));

            corpNo = ds1.getString("VineCorp_");

            // 检查供应商是否开放与本公司的连接
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("CorpNo_", corpNo);// 法人1
            f2.byField("VineCorp_", getCorpNo());// 法人2
            f2.byField("Disable_", false);
            f2.add("select Code_ ");
            f2.add("from %s", "cusinfo");
            ds2 = f2.open();
            if (ds2.eof())
                throw new WorkingException(String.format("上游客户 %s 没有开放与您公司连接！", supCode));
        }
        return corpNo;
    }

    /**
     * This is a permission check that returns true or throws. It passes only when CusSales links
     * this company, the given customer and the current user as salesperson.
     */
    public boolean getShowCusOrd() throws WorkingException {
        // 客户代码
        String CusCode = dataIn().head().getString("CusCode_");

        if ("".equals(CusCode))
            throw new WorkingException("客户代码不允许为空！");

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("CusCode_", CusCode);
        f.byField("SalesCode_", getUserCode());

        f.add("select SalesCode_ from %s", "CusSales");
        f.open();
        if (f.dataSet().eof())
            throw new WorkingException("您无法查看该客户的资料");
        return true;
    }

    /**
     * SVineCorp is the company whose documents are read, and SCusCode is the customer code in that
     * company's books. XVineCorp is the company whose stock is read. With CusCode_, documents come
     * from the caller's own company and stock from the customer's linked company. With SupCode_,
     * documents come from the supplier's company under the caller's customer code there, and stock
     * comes from the caller's own company.
     */
    public boolean getSendSaleAmount() throws CusNotFindException, SupNotFindException, DataValidateException, WorkingException {

        Variant SCusCode = new Variant();
        Variant SVineCorp = new Variant();
        Variant Discount = new Variant();
        Variant GetLastUP = new Variant();
        String XVineCorp;

        if (dataIn().head().exists("CusCode_")) {
            SCusCode.setValue(dataIn().head().getString("CusCode_"));
            SVineCorp.setValue(getCorpNo());
            XVineCorp = this.getCusCorpNo();
        } else {
            if (dataIn().head().exists("SupCode_")) {
                String ASupCode = dataIn().head().getString("SupCode_");
                if ("".equals(ASupCode))
                    throw new WorkingException("供应商代码不允许为空！");

                getCorpNoAndCusCode(ASupCode, SVineCorp, SCusCode);
            }
            XVineCorp = getCorpNo();
        }

        // The BookHandle binds pricing to SVineCorp, so the unit price column and Discount are
        // chosen from that company's settings for SCusCode.
        SalesUnitPriceField upf = new SalesUnitPriceField(new BookHandle(this, SVineCorp.getString()));

        // 取得单价字段
        String UPField = upf.GetUPFieldByCusCode(SCusCode.getString(), Discount, GetLastUP);

        // 取销售发货
        searchOutTotal(SVineCorp.getString(), SCusCode.getString(), TBType.BC.name(), "TranB1H", "TranB1B", UPField,
                Discount.getDouble());

        // 取销售退货
        searchOutTotal(SVineCorp.getString(), SCusCode.getString(), TBType.AG.name(), "TranB2H", "TranB2B", UPField,
                Discount.getDouble());
        // -----------------------------------------------------------------------------
        // 取库存
        // -----------------------------------------------------------------------------
        searchStockHistory(SVineCorp.getString(), XVineCorp, SCusCode.getString(), UPField, Discount.getDouble());

        // 总计
        double TInit = 0, TOutNum = 0, TStock = 0, TNum = 0, TAmount = 0;
        // Sums every part row before the totals row exists. For example, two rows with Num_ 3 and
        // 5 give TNum 8.
        dataOut().first();
        while (!dataOut().eof()) {
            TInit += dataOut().getDouble("Init_");
            TOutNum += dataOut().getDouble("OutNum_");
            TStock += dataOut().getDouble("Stock_");
            TNum += dataOut().getDouble("Num_");
            TAmount += dataOut().getDouble("Amount_");
            dataOut().next();
        }
        dataOut().first();
        // Moving to first and testing eof checks for an empty result; no totals row is added when
        // no part was found.
        if (!dataOut().eof()) {
            dataOut().append();
            dataOut().setValue("PartCode_", "合计：");
            dataOut().setValue("Init_", TInit);
            dataOut().setValue("OutNum_", TOutNum);
            dataOut().setValue("Stock_", TStock);
            dataOut().setValue("Num_", TNum);
            dataOut().setValue("Amount_", TAmount);
        }
        return true;
    }

    /**
     * Adds the net shipped quantity per part for one document type to dataOut, merging with rows
     * already present. The CASE makes BC quantities positive and other types negative. With 10
     * shipped and 2 returned, the BC call yields 10, and the AG call then adds -2, giving OutNum_
     * 8.
     */
    private void searchOutTotal(String ACorpNo, String ACusCode, String ATB, String ATableH, String ATableB, String AUPField,
                                double ADiscount) {
        BuildQuery f1 = new BuildQuery(this);

        f1.byField("H.CorpNo_", ACorpNo);
        f1.byField("B.Final_", true);
        f1.byField("H.TB_", ATB);
        f1.byField("H.CusCode_", ACusCode);
        if (dataIn().head().exists("TBDate_From"))
            f1.byBetween("H.TBDate_", dataIn().head().getFastDate("TBDate_From"),
                    dataIn().head().getFastDate("TBDate_To"));
        f1.add("select B.PartCode_,sum(case when H.TB_='BC' then B.Num_ else -B.Num_ end) as OutNum_ ");
        f1.add("from %s H ", ATableH);
        f1.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", ATableB);
        f1.setOrderText("group by B.PartCode_");

        // f1's command text is embedded below as the derived table T, so the per-part grouping
        // happens before part details are joined.
        String sql = f1.getCommandText();

        // 重新构建SQL
        BuildQuery f2 = new BuildQuery(this);
        if (dataIn().head().exists("Brand_"))
            f2.byField("pi.Brand_", dataIn().head().getString("Brand_"));

        // 重新构建SQL
        f2.add("select T.PartCode_,T.OutNum_,Pi.Desc_,Pi.Spec_,Pi.Unit_,Pi.%s as OriUP_,Cu.CusPart_ ", AUPField);
        f2.add("from (%s) T ", new StringBuffer(sql));
        // These values are written into the SQL text rather than bound as fields, so they pass
        // through quoteText first.
        f2.add("inner join %s Pi on T.PartCode_=Pi.Code_ and Pi.CorpNo_='%s'", "PartInfo", quoteText(ACorpNo));
        // The left join keeps parts that have no customer part mapping; CusPart_ is then null for
        // them.
        f2.add("left join %s Cu on T.PartCode_=Cu.PartCode_ ", "part_cus");
        f2.add("and Cu.CorpNo_='%s' and Cu.CusCode_='%s'", quoteText(ACorpNo), quoteText(ACusCode));
        f2.open();
        while (!f2.dataSet().eof()) {
            // A part seen for the first time is copied in whole, and its OutUP2_ is OriUP_ times
            // the discount rounded to 4 places, e.g. 12.5 × 0.9 = 11.25. A part already present
            // only has its OutNum_ increased.
            if (!dataOut().locate("PartCode_", f2.dataSet().getString("PartCode_"))) {
                dataOut().append().current().copyValues(f2.dataSet().current());
                dataOut().setValue("OutUP2_", Utils.roundTo(f2.dataSet().getDouble("OriUP_") * ADiscount, -4));
            } else
                dataOut().setValue("OutNum_", dataOut().getDouble("OutNum_") + f2.dataSet().getDouble("OutNum_"));
            // Num_ = Init_ + OutNum_ − Stock_, e.g. 5 + 8 − 4 = 9, and Amount_ = 9 × 11.25 =
            // 101.25 after rounding to 2 places. Both are recomputed each time a row is touched,
            // so they stay consistent as later steps change its inputs.
            dataOut().setValue("Num_", dataOut().getDouble("Init_") + dataOut().getDouble("OutNum_")
                    - dataOut().getDouble("Stock_"));
            dataOut().setValue("Amount_", Utils.roundTo(dataOut().getDouble("Num_") * dataOut().getDouble("OutUP2_"), -2));
            f2.dataSet().next();
        }
    }

    // 取库存
    protected void searchStockHistory(String ASCorpNo, String AXCorpNo, String ACusCode, String AUPField, double ADiscount) {
        // YearMonth_ selects the monthly snapshot in StockNum; initial and closing stock are
        // summed across all rows that share a part code.
        String ym = dataIn().head().getString("YearMonth_");
        String tmpTable = String.format(
                "SELECT PartCode_,SUM(InitStock_) AS Init_,SUM(Stock_) AS Stock_ FROM %s "
                        + "WHERE CorpNo_='%s' AND YM_='%s' GROUP BY PartCode_", "StockNum", quoteText(AXCorpNo),
                quoteText(ym));

        BuildQuery f = new BuildQuery(this);

        if (dataIn().head().exists("Brand_"))
            f.byField("pi.Brand_", dataIn().head().getString("Brand_"));
        f.add(
                "select Cu.PartCode_,Pi.Desc_,Pi.Spec_,Pi.Unit_,Pi.%s as OriUP_,Cu.CusPart_,St.Init_,St.Stock_ from ",
                AUPField);
        // Stock is keyed by the stock company's part code, which part_cus maps through CusPart_ to
        // PartCode_ in ASCorpNo's codes. Output rows therefore share keys with the rows
        // searchOutTotal wrote.
        f.add("%s Cu inner join (%s) St ", "part_cus", new StringBuffer(tmpTable));
        f.add("on Cu.CorpNo_='%s' and Cu.CusCode_='%s' and Cu.CusPart_=St.PartCode_", quoteText(ASCorpNo),
                quoteText(ACusCode));
        f.add("inner join %s Pi on Cu.CorpNo_=Pi.CorpNo_ ", "PartInfo");
        f.add("and Pi.CorpNo_='%s' and Cu.PartCode_=Pi.Code_ ", quoteText(ASCorpNo));

        f.open();
        while (!f.dataSet().eof()) {
            // New parts are added as in searchOutTotal. For existing parts, Init_ and Stock_ are
            // overwritten rather than summed, and OutNum_ from the sales steps is kept.
            if (!dataOut().locate("PartCode_", f.dataSet().getString("PartCode_"))) {
                dataOut().append().current().copyValues(f.dataSet().current());
                dataOut().setValue("OutUP2_", Utils.roundTo(f.dataSet().getDouble("OriUP_") * ADiscount, -4));
            } else {
                dataOut().setValue("Init_", f.dataSet().getDouble("Init_"));
                dataOut().setValue("Stock_", f.dataSet().getDouble("Stock_"));
            }
            dataOut().setValue("Num_", dataOut().getDouble("Init_") + dataOut().getDouble("OutNum_")
                    - dataOut().getDouble("Stock_"));
            dataOut().setValue("Amount_", Utils.roundTo(dataOut().getDouble("Num_") * dataOut().getDouble("OutUP2_"), -2));
            f.dataSet().next();
        }

    }

    /**
     * Null becomes an empty string. Backslashes are doubled, then single quotes are doubled, so
     * a\'b becomes a\\''b.
     */
    private static String quoteText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // ASupCode：本单位的供应商代码
    // ACorpNo：供应商所属的法人代码
    // ACusCode：本公司在供应商处的客户代码
    private void getCorpNoAndCusCode(String ASupCode, Variant ACorpNo, Variant ACusCode) throws SupNotFindException, WorkingException {
        // Results are returned through the two Variant parameters; any lookup failure throws
        // before ACusCode is set.
        BuildQuery f1 = new BuildQuery(this);

        // 第一步：根据供应商代码，获取供应商所属的法人代码
        f1.byField("CorpNo_", getCorpNo());
        f1.byField("Code_", ASupCode);
        f1.add("select VineCorp_ ");
        f1.add("from %s", "supinfo");
        if (f1.open().eof())
            throw new SupNotFindException(ASupCode);
        if ("".equals(f1.dataSet().getString("VineCorp_")))
            throw new WorkingException(String.format("供应商 %s 没有与您建立连接关系，无法查询！", ASupCode));

        // ACorpNo must be set here because the second query reads it to find the partner's cusinfo
        // row.
        ACorpNo.setValue(f1.dataSet().getString("VineCorp_"));

        // 第二步：根据相应法人代码，取得与本公司建立连接关系的客户代码
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", ACorpNo.getString());
        f2.byField("VineCorp_", getCorpNo());
        f2.byField("Disable_", false);
        f2.add("select Code_ ");
        f2.add("from %s", "cusinfo");

        if (f2.open().eof())
            throw new WorkingException(String.format("上游客户 %s 没有开放与您公司连接！", ASupCode));

        // If several linked rows exist, the Code_ of the first row returned is used.
        ACusCode.setValue(f2.dataSet().getString("Code_"));
    }
}
