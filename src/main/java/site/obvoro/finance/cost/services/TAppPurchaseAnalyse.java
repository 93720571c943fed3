/*
 * Builds purchase analysis reports for the current company from approved purchase documents and
 * returns them through dataOut. download produces one row per part: it sums receipt and return
 * lines from TranA2H/TranA2B, then folds in AD lines from TranC2H/TranC2B, and adds the latest AB
 * unit price from getLastInUP. download_PurchaseDetail lists the line items of both document
 * families, AB block first and AD block after. getABAmount returns a single row of header totals.
 * It adds paid amounts from getAPAmount and getRABAmount and works out an unpaid balance from
 * them. All of these apply the same optional header filters, history cut-off and
 * category-permission filter, and blank prices when the user's report options hide purchase
 * prices.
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
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.scm.entity.SupInfoEntity;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so the dataIn/dataOut of one
 * call stay with that instance.
 */
@Component
@Scope("prototype")
@LastModified(name = "张明", date = "2023-12-18")
public class TAppPurchaseAnalyse extends CustomService {

    /**
     * AB runs first and fills dataOut; downloadAD then finds rows by PartCode_ and adds its
     * quantities and amounts to them. Swapping the two calls changes which query's descriptive
     * columns end up on a shared row.
     */
    public boolean download() {
        downloadAB();
        downloadAD();
        return true;
    }

    // AD 单据（TranC2）汇总表下载
    private void downloadAD() {
        DataRow head = this.dataIn().head();

        BuildQuery bq = new BuildQuery(this);
        bq.byField("H.CorpNo_", this.getCorpNo());
        // The range is applied only when both ends are given; with one end alone, no date filter
        // is added.
        if (head.hasValue("TBDate_From") && head.hasValue("TBDate_To")) {
            bq.byBetween("H.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        bq.byField("H.TB_", TBType.AD.name());
        if (head.hasValue("SupCode_")) {
            // The SupCode_ input is compared with the head's DeptCode_ column here, while the AB
            // query compares it with SupCode_.
            bq.byField("H.DeptCode_", head.getString("SupCode_"));
        }
        if (head.hasValue("Currency_")) {
            bq.byField("H.Currency_", head.getString("Currency_"));
        }
        // 是否显示全部单据（针对普通业务员）
        if (!ShowAllCus.isOn(this)) {
            // Unless the user may see every document, only documents whose AppUser_ is the current
            // user are kept.
            bq.byField("H.AppUser_", this.getUserCode());
        }
        // 隐藏历史数据
        Variant ADay = new Variant();
        // isHideHistoryData fills ADay with a day count; the filter keeps documents dated on or
        // after that many days before a fresh FastDate, e.g. ADay 90 keeps the last 90 days.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            bq.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));
        }
        // 启用商品分类权限
        if (PdmTools.enableUserAccredit(this)) {
            // Keeps a part only if the user has an UserAccredit row whose ObjCode_ is a prefix of
            // the part's ObjType_; e.g. ObjCode_ "01" admits ObjType_ "0102" but not "0201".
            bq.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' "
                            + "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        if (head.hasValue("Brand_")) {
            bq.byField("pi.Brand_", head.getString("Brand_"));
        }
        if (head.hasValue("Class1_")) {
            bq.byField("pi.Class1_", head.getString("Class1_"));
        }
        if (head.hasValue("Class2_")) {
            bq.byField("pi.Class2_", head.getString("Class2_"));
        }
        if (head.hasValue("Class3_")) {
            bq.byField("pi.Class3_", head.getString("Class3_"));
        }

        // 模糊查询
        if (head.hasValue("SearchText_")) {
            // The search text is matched against each listed part column through byLink, so one
            // text field searches barcode, names, pinyin, classes, brand and code together.
            bq.byLink(new String[]{"pi.Barcode_", "pi.OldBarcode_", "pi.Desc_", "pi.Spec_", "pi.PYCode_",
                            "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Brand_", "pi.Code_"},
                    head.getString("SearchText_"));
        }
        // Only approved (Final_) body lines are summed.
        bq.byField("B.Final_", true);

        // Grouping is by part and its descriptive columns, so each part gives one row with its
        // quantity and original-currency amount summed over every matching AD line.
        bq.add("select b.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,");
        bq.add("sum(B.Num_) as Num_,sum(B.OriAmount_) as Amount_");
        bq.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", "TranC2H",
                "TranC2B");
        bq.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        bq.add("inner join %s si on si.CorpNo_=H.CorpNo_ and si.Code_=H.DeptCode_ ", "supinfo");
        // The GROUP BY is placed in the order text so that BuildQuery emits it after the WHERE
        // clause it assembles from the by* calls; any ORDER BY must then be appended after it.
        bq.setOrderText("group by b.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_");
        if (head.hasValue("Sort")) {
            if ("ClassDescSpec".equals(head.getString("Sort"))) {
                // Converting to GBK before sorting orders Chinese text by GBK code, which follows
                // pinyin order for common characters, instead of by the column's own collation.
                bq.setOrderText(bq.getOrderText() + " order by convert(pi.Class1_ using gbk),convert"
                        + "(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
            } else if ("Num".equals(head.getString("Sort"))) {
                bq.setOrderText(bq.getOrderText() + " order by Num_ desc");
            } else if ("Amount".equals(head.getString("Sort"))) {
                bq.setOrderText(bq.getOrderText() + " order by Amount_ desc");
            }
        }
        MysqlQuery amount = bq.openReadonly();

        var upControl = new ReportOptions(this);
        // Prices and amounts are shown unless the user's report option is set to upHide.
        boolean show = upControl.getShowInUP() != TUserUPControl.upHide;

        DataSet dataOut = this.dataOut();

        amount.first();
        // Collects every part code first so the last purchase prices come from one query instead
        // of one query per row.
        List<String> partCodes = amount.records().stream().map(item -> item.getString("PartCode_")).toList();
        DataSet allLastInUP = getLastInUP(partCodes);
        while (amount.fetch()) {
            // locate moves dataOut to the matching row when one exists, so the setValue calls that
            // follow write to that row; otherwise append makes the new row current. With AB 10
            // units / 500 and AD 4 units / 200 for a part, the row ends at Num_ 14, Amount_ 700.
            if (!dataOut.locate("PartCode_", amount.getString("PartCode_"))) {
                dataOut.append();
                dataOut.current().copyValues(amount.current());
            } else {
                double newNum = dataOut.getDouble("Num_") + amount.getDouble("Num_");
                dataOut.setValue("Num_", newNum);
                double newAmount = dataOut.getDouble("Amount_") + amount.getDouble("Amount_");
                dataOut.setValue("Amount_", newAmount);
            }
            // 最後一次進貨價
            if (allLastInUP.locate("PartCode_", amount.getString("PartCode_"))) {
                dataOut.setValue("LastInUP_", allLastInUP.getDouble("OriUP_"));
            }

            // 不显示进价时清零价格与金额
            if (!show) {
                // Hidden prices are zeroed after the merge, so a row is blanked again on every
                // later merge into it.
                dataOut.setValue("InUP_", 0);
                dataOut.setValue("Amount_", 0);
                dataOut.setValue("LastInUP_", 0);
            }
            // Each part row is tagged with is_total -1.
            dataOut.setValue("is_total", -1);
        }

    }

    // 采购进货单汇总表下载
    private void downloadAB() {
        DataRow head = this.dataIn().head();
        BuildQuery bq = new BuildQuery(this);
        bq.byField("H.CorpNo_", this.getCorpNo());
        if (head.hasValue("TBDate_From") && head.hasValue("TBDate_To")) {
            bq.byBetween("H.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        // Only approved body lines are counted, whether receipts or returns.
        bq.byField("B.Final_", true);
        // 负责人
        if (!ShowAllCus.isOn(this)) {
            // Restricts to the user's own documents when ShowAllCus is off.
            bq.byField("H.AppUser_", this.getUserCode());
        }

        if (head.hasValue("Brand_")) {
            bq.byField("pi.Brand_", head.getString("Brand_"));
        }
        if (head.hasValue("Class1_")) {
            bq.byField("pi.Class1_", head.getString("Class1_"));
        }
        if (head.hasValue("Class2_")) {
            bq.byField("pi.Class2_", head.getString("Class2_"));
        }
        if (head.hasValue("Class3_")) {
            bq.byField("pi.Class3_", head.getString("Class3_"));
        }

        // 模糊查询
        if (head.hasValue("SearchText_")) {
            bq.byLink(new String[]{"pi.Barcode_", "pi.OldBarcode_", "pi.Desc_", "pi.Spec_", "pi.PYCode_",
                            "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Brand_", "pi.Code_"},
                    head.getString("SearchText_"));
        }

        if (head.hasValue("SupCode_")) {
            // Here SupCode_ is compared with the head's SupCode_ column.
            bq.byField("H.SupCode_", head.getString("SupCode_"));
        }
        if (head.hasValue("Currency_")) {
            bq.byField("H.Currency_", head.getString("Currency_"));
        }

        // 隐藏历史数据
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            bq.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));
        }

        // 启用商品分类权限
        if (PdmTools.enableUserAccredit(this)) {
            bq.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' "
                            + "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        bq.add("select b.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,");
        // BG documents are counted as negatives, so a part with 10 received and 3 returned gets
        // Num_ 7; amounts follow the same sign rule.
        bq.add("sum(case when H.TB_='BG' then -B.Num_ else B.Num_ end) as Num_,");
        bq.add("sum(case when H.TB_='BG' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        // The pre-tax amount is taken per line as round(OriAmount_/(1+TaxRate_),2), e.g. 113 at
        // TaxRate_ 0.13 gives 100.00, then summed with the same BG sign flip.
        bq.add("sum(case when H.TB_='BG' then -round(B.OriAmount_/(1+H.TaxRate_),2) "
                + "else round(B.OriAmount_/(1+H.TaxRate_),2) end) as NotTaxAmount_");
        bq.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ",
                "TranA2B", "TranA2H");
        bq.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        bq.add("inner join %s si on si.CorpNo_=H.CorpNo_ and si.Code_=H.SupCode_ ", "supinfo");
        // Same GROUP BY-in-order-text layout as the AD query, so the sort choices are appended
        // after it.
        bq.setOrderText("group by b.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_");
        if (head.hasValue("Sort")) {
            if ("ClassDescSpec".equals(head.getString("Sort"))) {
                bq.setOrderText(bq.getOrderText() + " order by convert(pi.Class1_ using gbk),convert"
                        + "(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
            } else if ("Num".equals(head.getString("Sort"))) {
                bq.setOrderText(bq.getOrderText() + " order by Num_ desc");
            } else if ("Amount".equals(head.getString("Sort"))) {
                bq.setOrderText(bq.getOrderText() + " order by Amount_ desc");
            }
        }
        MysqlQuery amount = bq.openReadonly();

        var upControl = new ReportOptions(this);
        // upHide turns off prices and amounts for this user.
        boolean show = upControl.getShowInUP() != TUserUPControl.upHide;

        DataSet dataOut = this.dataOut();

        amount.first();
        // Part codes of this result only; the AD pass builds its own list and lookup.
        List<String> partCodes = amount.records().stream().map(item -> item.getString("PartCode_")).toList();
        DataSet allLastInUP = getLastInUP(partCodes);
        while (amount.fetch()) {
            // dataOut is still empty when this runs from download, so a second match can only come
            // from a part appearing in two grouped rows.
            if (!dataOut.locate("PartCode_", amount.getString("PartCode_"))) {
                dataOut.append();
                dataOut.current().copyValues(amount.current());
            } else {
                double newNum = dataOut.getDouble("Num_") + amount.getDouble("Num_");
                dataOut.setValue("Num_", newNum);
                double newAmount = dataOut.getDouble("Amount_") + amount.getDouble("Amount_");
                dataOut.setValue("Amount_", newAmount);
                // Pre-tax amount is accumulated alongside quantity and amount in this merge
                // branch.
                dataOut.setValue("NotTaxAmount_", dataOut.getDouble("NotTaxAmount_") + amount.getDouble("NotTaxAmount_"));
            }
            // 最後一次進貨價
            if (allLastInUP.locate("PartCode_", amount.getString("PartCode_"))) {
                dataOut.setValue("LastInUP_", allLastInUP.getDouble("OriUP_"));
            }

            // 不显示进价时清零价格与金额
            if (!show) {
                dataOut.setValue("InUP_", 0);
                dataOut.setValue("Amount_", 0);
                dataOut.setValue("LastInUP_", 0);
                // The pre-tax amount is also blanked when prices are hidden.
                dataOut.setValue("NotTaxAmount_", 0);
            }
            dataOut.setValue("is_total", -1);
        }
    }

    /**
     * Returns approved AB receipt lines for the given parts, newest document date first, with the
     * unit price in OriUP_.
     */
    private DataSet getLastInUP(List<String> partCodes) {
        // An empty list returns an empty DataSet, so callers' locate finds nothing and no query
        // with an empty IN list is built.
        if (partCodes.size() == 0) {
            return new DataSet();
        }
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.OriUP_,b.PartCode_ from %s b", "TranA2B");
        // Only AB documents count here; returns (BG) and AD documents do not set the last purchase
        // price.
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='AB'", "TranA2H");
        var where = query.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo())
                .in("b.PartCode_ ", partCodes)
                .eq("b.Final_", 1)
                .build();
        // Descending date order is what makes the first located row per part the latest price.
        query.add("order by h.TBDate_ desc");
        query.openReadonly();
        return query;
    }

    // 采购汇总表明细下载
    public boolean download_PurchaseDetail() {
        downloadDetail_AB();
        downloadDetail_AD();
        return true;
    }

    // AD 单据（TranC2）明细下载
    private void downloadDetail_AD() {
        DataRow head = this.dataIn().head();
        BuildQuery bq = new BuildQuery(this);
        bq.byField("H.CorpNo_", this.getCorpNo());
        // Only TBDate_From is tested, and TBDate_To is then read and passed as given.
        if (head.hasValue("TBDate_From")) {
            bq.byBetween("H.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        // Restricts TranC2H to AD documents.
        bq.byField("H.TB_", TBType.AD.name());
        if (head.hasValue("SupCode_")) {
            // As in the AD summary, the supplier code is matched against the head's DeptCode_.
            bq.byField("H.DeptCode_", head.getString("SupCode_"));
        }
        if (head.hasValue("Currency_")) {
            bq.byField("H.Currency_", head.getString("Currency_"));
        }
        if (head.hasValue("Brand_")) {
            bq.byField("pi.Brand_", head.getString("Brand_"));
        }
        if (head.hasValue("Class1_")) {
            bq.byField("pi.Class1_", head.getString("Class1_"));
        }
        if (head.hasValue("Class2_")) {
            bq.byField("pi.Class2_", head.getString("Class2_"));
        }
        if (head.hasValue("Class3_")) {
            bq.byField("pi.Class3_", head.getString("Class3_"));
        }
        if (head.hasValue("PartCode_")) {
            bq.byField("B.PartCode_", head.getString("PartCode_"));
        }

        // 启用商品分类权限
        if (PdmTools.enableUserAccredit(this)) {
            bq.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' "
                            + "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // 隐藏历史数据
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            bq.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));
        }

        bq.add("select H.TBDate_,H.TBNo_,B.It_,B.PartCode_,H.DeptCode_,");
        // GoodUP_ here is the part's current InUP_ from PartInfo, not a price stored on the line.
        bq.add("B.Num_,pi.InUP_ as GoodUP_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_");
        bq.add("from %s H", "TranC2H");
        bq.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranC2B");
        bq.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        bq.add("inner join %s si on si.CorpNo_=H.CorpNo_ and si.Code_=H.DeptCode_ ", "supinfo");
        bq.setOrderText("order by H.TBDate_ desc");
        MysqlQuery cdsInfo = bq.openReadonly();
        var upControl = new ReportOptions(this);
        // When false, the price columns below are not written, so those columns are left unset on
        // the row.
        boolean ShowInUP = upControl.getShowInUP() != TUserUPControl.upHide;

        DataSet dataOut = this.dataOut();
        // Supplier entities are loaded once as a batch and the short name is looked up per row by
        // code.
        var supInfos = EntityQuery.findBatch(this, SupInfoEntity.class);
        cdsInfo.first();

        while (cdsInfo.fetch()) {
            dataOut.append();
            // The AD head's DeptCode_ is used as the supplier key for the name lookup.
            dataOut.setValue("SupName_", supInfos.getOrDefault(SupInfoEntity::getShortName_, cdsInfo.getString("DeptCode_")));
            dataOut.setValue("TBDate_", cdsInfo.getFastDate("TBDate_"));
            dataOut.setValue("TBNo_", cdsInfo.getString("TBNo_"));
            dataOut.setValue("It_", cdsInfo.getInt("It_"));
            dataOut.setValue("PartCode_", cdsInfo.getString("PartCode_"));
            dataOut.setValue("Num_", cdsInfo.getDouble("Num_"));
            if (ShowInUP) {
                dataOut.setValue("GoodUP_", cdsInfo.getDouble("GoodUP_"));
                // Discount is OriUP_/GoodUP_ formatted to at most two decimals, e.g. 8 / 10 gives
                // "0.8"; a zero list price gives 1 and avoids dividing by zero.
                if (cdsInfo.getDouble("GoodUP_") != 0) {
                    dataOut.setValue("Discount_",
                            Utils.formatFloat("0.##", cdsInfo.getDouble("OriUP_") / cdsInfo.getDouble("GoodUP_")));
                } else {
                    dataOut.setValue("Discount_", 1);
                }
                dataOut.setValue("OriUP_", cdsInfo.getDouble("OriUP_"));
                dataOut.setValue("OriAmount_", cdsInfo.getDouble("OriAmount_"));
            }
            dataOut.setValue("SpareNum_", cdsInfo.getDouble("SpareNum_"));
            dataOut.setValue("Remark_", cdsInfo.getString("Remark_"));
        }
    }

    // 已审核进货单明细表下载
    private void downloadDetail_AB() {
        DataRow head = this.dataIn().head();
        BuildQuery bq = new BuildQuery(this);
        bq.byField("H.CorpNo_", this.getCorpNo());
        // Only the From date is tested before the range is applied.
        if (head.hasValue("TBDate_From")) {
            bq.byBetween("H.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        // This detail query filters approval on the head (H.Final_), while the summary filters on
        // the body line.
        bq.byField("H.Final_", 1);
        if (head.hasValue("Brand_")) {
            bq.byField("pi.Brand_", head.getString("Brand_"));
        }
        if (head.hasValue("Class1_")) {
            bq.byField("pi.Class1_", head.getString("Class1_"));
        }
        if (head.hasValue("Class2_")) {
            bq.byField("pi.Class2_", head.getString("Class2_"));
        }
        if (head.hasValue("Class3_")) {
            bq.byField("pi.Class3_", head.getString("Class3_"));
        }

        if (head.hasValue("PartCode_")) {
            bq.byField("B.PartCode_", head.getString("PartCode_"));
        }
        if (head.hasValue("SupCode_")) {
            bq.byField("H.SupCode_", head.getString("SupCode_"));
        }
        if (head.hasValue("Currency_")) {
            bq.byField("H.Currency_", head.getString("Currency_"));
        }

        // 启用商品分类权限
        if (PdmTools.enableUserAccredit(this)) {
            bq.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' "
                            + "and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // 隐藏历史数据
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            bq.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));
        }

        bq.add("select H.TBDate_,H.TBNo_,B.It_,B.PartCode_,H.SupCode_,");
        // BG lines carry negative quantities and amounts, so a return of 3 units shows as -3.
        bq.add("case when H.TB_='BG' then -(B.Num_)  else (B.Num_) end as Num_,");
        bq.add("case when H.TB_='BG' then -(B.OriAmount_)  else (B.OriAmount_) end as OriAmount_,");
        // Pre-tax amount is rounded to two places per line; e.g. 226 at TaxRate_ 0.13 gives
        // 200.00, negated for BG.
        bq.add("case when H.TB_='BG' then -round(B.OriAmount_/(1+H.TaxRate_),2) "
                + " else round(B.OriAmount_/(1+H.TaxRate_),2) end as NotTaxOriAmount_,");
        // The pre-tax unit price is not rounded in SQL, unlike the pre-tax amount.
        bq.add("B.GoodUP_,B.Discount_,B.OriUP_,B.OriUP_/(1+H.TaxRate_) as NotTaxOriUP_,B.SpareNum_,B.Remark_");
        bq.add("from %s H", "TranA2H");
        bq.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranA2B");
        bq.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        bq.add("inner join %s si on si.CorpNo_=H.CorpNo_ and si.Code_=H.SupCode_ ", "supinfo");
        bq.setOrderText("order by H.TBDate_ desc");
        MysqlQuery cdsInfo = bq.openReadonly();
        var upControl = new ReportOptions(this);
        boolean ShowInUP = upControl.getShowInUP() != TUserUPControl.upHide;

        DataSet dataOut = this.dataOut();
        var supInfos = EntityQuery.findBatch(this, SupInfoEntity.class);

        cdsInfo.first();
        while (cdsInfo.fetch()) {
            dataOut.append();
            // Supplier short name is looked up by the head's SupCode_.
            dataOut.setValue("SupName_", supInfos.getOrDefault(SupInfoEntity::getShortName_, cdsInfo.getString("SupCode_")));
            dataOut.setValue("TBDate_", cdsInfo.getFastDate("TBDate_"));
            dataOut.setValue("TBNo_", cdsInfo.getString("TBNo_"));
            dataOut.setValue("It_", cdsInfo.getInt("It_"));
            dataOut.setValue("PartCode_", cdsInfo.getString("PartCode_"));
            dataOut.setValue("Num_", cdsInfo.getDouble("Num_"));
            // Discount_ is taken as stored on the line here, not computed as in the AD detail.
            if (ShowInUP) {
                dataOut.setValue("GoodUP_", cdsInfo.getDouble("GoodUP_"));
                dataOut.setValue("Discount_", cdsInfo.getDouble("Discount_"));
                dataOut.setValue("OriUP_", cdsInfo.getDouble("OriUP_"));
                dataOut.setValue("OriAmount_", cdsInfo.getDouble("OriAmount_"));
                dataOut.setValue("NotTaxOriAmount_", cdsInfo.getDouble("NotTaxOriAmount_"));
                dataOut.setValue("NotTaxOriUP_", cdsInfo.getDouble("NotTaxOriUP_"));
            }
            dataOut.setValue("SpareNum_", cdsInfo.getDouble("SpareNum_"));
            dataOut.setValue("Remark_", cdsInfo.getString("Remark_"));
        }
    }

    // 统计进货、退货、现金及应付金额
    public boolean getABAmount() {
        // Both dates are read up front because getAPAmount and getRABAmount use them whatever the
        // branch below.
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");

        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());

        // The date range is added when TBDate_From exists in the head.
        if (this.dataIn().head().exists("TBDate_From")) {
            bq.byBetween("TBDate_", TBDate_From, TBDate_To);
        }
        // 隐藏历史数据
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            bq.byParam(String.format("TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // Final_ here is on TranA2H, so only approved document heads are summed.
        bq.byField("Final_", true);
        // Conditional sums split one pass over TranA2H into receipt (AB) and return (BG) totals
        // for both the document amount and the cash paid.
        bq.add("select sum(case when TB_='AB' then ToriAmount_ else 0 end) as InAmount_,");
        bq.add("sum(case when TB_='BG' then ToriAmount_ else 0 end) as ReturnAmount_,");
        bq.add("sum(case when TB_='AB' then CashAmount_ else 0 end) as CashAmount_,");
        bq.add("sum(case when TB_='BG' then CashAmount_ else 0 end) as ReturnCashAmount_ ");
        bq.add("from %s", "TranA2H");
        MysqlQuery cdsTmp = bq.open();
        DataSet dataOut = this.dataOut();
        // One summary row is appended in both branches, so dataOut always holds exactly one row.
        if (!cdsTmp.eof()) {
            dataOut.append();
            dataOut.setValue("InAmount_", cdsTmp.getDouble("InAmount_"));
            dataOut.setValue("ReturnAmount_", cdsTmp.getDouble("ReturnAmount_"));
            // Net cash is cash paid on receipts minus cash refunded on returns, e.g. 300 - 50 =
            // 250.
            dataOut.setValue("CashAmount_",
                    bq.dataSet().getDouble("CashAmount_") - cdsTmp.getDouble("ReturnCashAmount_"));

            dataOut.setValue("APAmount_", getAPAmount(TBDate_From, TBDate_To));
            // PA and PB totals come from APDeptH and are stored as RAAmount_ and RBAmount_.
            dataOut.setValue("RAAmount_", getRABAmount(TBDate_From, TBDate_To, TBType.PA.name()));
            dataOut.setValue("RBAmount_", getRABAmount(TBDate_From, TBDate_To, TBType.PB.name()));

            // Unpaid = In - Return - Cash + RA - RB - AP; e.g. 1000 - 100 - 200 + 50 - 30 - 300 =
            // 420.
            dataOut.setValue("NotPayAmount_", dataOut.getDouble("InAmount_") - dataOut.getDouble("ReturnAmount_")
                    - dataOut.getDouble("CashAmount_") + dataOut.getDouble("RAAmount_") - dataOut.getDouble("RBAmount_")
                    - dataOut.getDouble("APAmount_"));
        } else {
            dataOut.append();
            dataOut.setValue("InAmount_", 0);
            dataOut.setValue("ReturnAmount_", 0);
            dataOut.setValue("CashAmount_", 0);

            dataOut.setValue("APAmount_", getAPAmount(TBDate_From, TBDate_To));
            dataOut.setValue("RAAmount_", getRABAmount(TBDate_From, TBDate_To, TBType.PA.name()));
            dataOut.setValue("RBAmount_", getRABAmount(TBDate_From, TBDate_To, TBType.PB.name()));

            // With no receipt totals, only the APDeptH and APCashH figures form the balance, e.g.
            // 50 - 30 - 300 = -280.
            dataOut.setValue("NotPayAmount_",
                    dataOut.getDouble("RAAmount_") - dataOut.getDouble("RBAmount_") - dataOut.getDouble("APAmount_"));
        }
        return true;
    }

    // 按单别汇总 APDeptH 的已审核金额
    private Object getRABAmount(Datetime dtFrom, Datetime dtTo, String TB) {
        // Starts at 0 so an empty result adds nothing to the balance; the double is boxed when
        // returned as Object.
        double Result = 0;
        BuildQuery bq = new BuildQuery(this);

        bq.byField("CorpNo_", this.getCorpNo());
        bq.byField("TB_", TB);
        // The date range is applied as given, with no check for missing dates.
        bq.byBetween("TBDate_", dtFrom, dtTo);
        bq.byField("Final_", true);
        // Sums the approved original-currency amounts of one document type over the range.
        bq.add("select sum(OriAmount_) as OriAmount_ from %s ", "APDeptH");
        bq.open();

        if (!bq.dataSet().eof()) {
            Result = bq.dataSet().getDouble("OriAmount_");
        }
        return Result;
    }

    // 汇总已审核 AP 单据金额
    private double getAPAmount(Datetime dtFrom, Datetime dtTo) {
        double Result = 0;

        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byBetween("TBDate_", dtFrom, dtTo);
        // Only AP documents in APCashH are summed.
        bq.byParam("TB_='AP'");
        bq.byField("Final_", true);

        bq.add("select sum(OriAmount_) as OriAmount_ from %s ", "APCashH");
        bq.open();
        // When no row is returned the total stays 0.
        if (!bq.dataSet().eof()) {
            Result = bq.dataSet().getDouble("OriAmount_");
        }
        return Result;
    }

}
