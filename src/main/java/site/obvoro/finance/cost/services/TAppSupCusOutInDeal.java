/*
 * Compares, part by part, the quantities a supplier shipped with the quantities its customer
 * received, across two linked companies, and lists the bills behind each side. Each public method
 * reads Type_ from the request head: 1 treats the current company as the supplier of CusCode_, and
 * 2 treats it as the customer of SupCode_. getCusCorpNo and getSupCorpNo find the linked company
 * and the code the current company has there, and return them through Variant holders so the query
 * helpers run against the right company. The summary merges supplier-side out rows and
 * customer-side in rows into one dataOut keyed by PartCode_ and then fills DiffNum_, while the
 * detail methods append one row per bill line.
 */
package site.obvoro.finance.cost.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.scm.bo.SupNotFindException;

/**
 * 对比供应商出库与客户入库数量
 */
@Component
@Scope("prototype")
public class TAppSupCusOutInDeal extends CustomService {

    /**
     * Builds one row per supplier part code with OutNum_, InNum_ and DiffNum_. With Type_ 1 the
     * current company's own sales are read first and the customer's purchases second. With Type_ 2
     * the purchases come first, read from the current company, and the sales are then read from
     * the supplier's linked company. Any other Type_ runs no query and only computes differences
     * over whatever dataOut holds. It always returns true, and failures surface as the declared
     * exceptions.
     */
    public boolean getSupCusOutInTotal() throws CusNotFindException, SupNotFindException, WorkingException {
        DataRow headIn = dataIn().head();
        // 出库数量中非BC单据汇总为负数
        Variant VineCorp = new Variant();
        Variant SupCode = new Variant();
        Variant CusCode = new Variant();
        int AType = headIn.getInt("Type_");
        if (AType == 1) {
            SearchSupOut(getCorpNo(), headIn.getString("CusCode_"), TBType.BC.name(), "TranB1H", "TranB1B");
            SearchSupOut(getCorpNo(), headIn.getString("CusCode_"), TBType.AG.name(), "TranB2H", "TranB2B");
            if (headIn.exists("CusCode_")) {
                String ACusCode = headIn.getString("CusCode_");
                if ("".equals(ACusCode))
                    throw new WorkingException("客户代码不允许为空！");
                // Fills VineCorp with the customer's linked company and SupCode with the code the
                // current company carries there as a supplier; both feed the inbound query that
                // follows.
                getCusCorpNo(ACusCode, VineCorp, SupCode); // 查询客户的连接公司企业
            }
            SearchCusIn(getCorpNo(), headIn.getString("CusCode_"), VineCorp.getString(), SupCode.getString());
        } else if (AType == 2) {
            getSupCorpNo(VineCorp, CusCode);// 查询供应商的连接公司
            // Inbound bills are read from the current company under SupCode_. Parts are mapped
            // through the supplier's part_cus rows for the current company's customer code there,
            // so PartCode_ comes out in the supplier's numbering.
            SearchCusIn(VineCorp.getString(), CusCode.getString(), getCorpNo(), headIn.getString("SupCode_"));
            SearchSupOut(VineCorp.getString(), CusCode.getString(), TBType.BC.name(), "TranB1H", "TranB1B");
            SearchSupOut(VineCorp.getString(), CusCode.getString(), TBType.AG.name(), "TranB2H", "TranB2B");
        }
        // 计算差异量
        DataSet dataOut = dataOut();
        // Orders the merged rows by part before the differences are filled in.
        dataOut.setSort(new String[]{"PartCode_"});
        dataOut.first();
        while (dataOut.fetch()) {
            // A positive value means more was shipped than received; for example, OutNum_ 8 and
            // InNum_ 6 give DiffNum_ 2.
            dataOut.setValue("DiffNum_", dataOut.getDouble("OutNum_") - dataOut.getDouble("InNum_"));
        }
        return true;
    }

    /**
     * Lists customer-side purchase bill lines. With Type_ 1 they are read in the customer's linked
     * company under the current company's supplier code there; with Type_ 2 they are read in the
     * current company under SupCode_. Under Type_ 1 with no CusCode_ in the head, the lookup is
     * skipped and both Variants stay unset.
     */
    public boolean getCusInDetail() throws CusNotFindException, WorkingException {
        Variant VineCorp = new Variant();
        Variant SupCode = new Variant();
        if (dataIn().head().getInt("Type_") == 1) // 本公司客户进项
        {
            if (dataIn().head().exists("CusCode_")) {
                String ACusCode = dataIn().head().getString("CusCode_");
                if ("".equals(ACusCode))
                    throw new WorkingException("客户代码不允许为空！");
                getCusCorpNo(ACusCode, VineCorp, SupCode); // 查询客户的连接公司企业
            }
            searchCusInDetail(VineCorp.getString(), SupCode.getString(), "TranA2H", "TranA2B");
        } else if (dataIn().head().getInt("Type_") == 2)// 连接公司客户的进项
        {
            searchCusInDetail(getCorpNo(), dataIn().head().getString("SupCode_"), "TranA2H", "TranA2B");
        }
        return true;
    }

    /**
     * Lists supplier-side BC and AG bill lines. For Type_ 1 these are the current company's bills
     * to CusCode_; for Type_ 2 they are the supplier's linked company's bills to the current
     * company's customer code there.
     */
    public boolean getSupOutDetail() throws SupNotFindException, WorkingException {
        Variant VineCorp = new Variant();
        Variant CusCode = new Variant();
        if (dataIn().head().getInt("Type_") == 1)// 本公司供应商销货单
        {
            searchSupOutDetail(getCorpNo(), dataIn().head().getString("CusCode_"), TBType.BC.name(), "TranB1H", "TranB1B");
            searchSupOutDetail(getCorpNo(), dataIn().head().getString("CusCode_"), TBType.AG.name(), "TranB2H", "TranB2B");
        } else if (dataIn().head().getInt("Type_") == 2)// 连接公司供应商销货单
        {
            getSupCorpNo(VineCorp, CusCode);// 查询供应商的连接公司
            searchSupOutDetail(VineCorp.getString(), CusCode.getString(), TBType.BC.name(), "TranB1H", "TranB1B");
            searchSupOutDetail(VineCorp.getString(), CusCode.getString(), TBType.AG.name(), "TranB2H", "TranB2B");
        }
        return true;
    }

    /**
     * Sums purchase quantities per part from TranA2H/TranA2B in company AVineCorp for supplier
     * ASupCode. Each customer part B.PartCode_ is mapped to the supplier's part through part_cus
     * rows of company ACorpNo for customer ACusCode, and results merge into dataOut by that
     * supplier PartCode_.
     */
    private void SearchCusIn(String ACorpNo, String ACusCode, String AVineCorp, String ASupCode) {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", AVineCorp);
        f.byField("B.Final_", true);
        f.byField("H.SupCode_", ASupCode);
        f.byField("cp.CusCode_", ACusCode);
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        f.add("select B.PartCode_ as CusPart_, cp.PartCode_, B.Desc_, B.Spec_, B.Unit_,");
        // Bills of type AA or AB add to InNum_ and every other type subtracts; for example, AA 10
        // and another type 3 for one part give InNum_ 7.
        f.add("sum(case when H.TB_ in ('AA', 'AB') then B.Num_ ");
        f.add("else -B.Num_ end) as InNum_ ");
        f.add("from %s H ", "TranA2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranA2B");
        // 客户商品映射关系表
        f.add("left join %s cp on cp.CusPart_=B.PartCode_ and cp.CorpNo_='%s'", "part_cus", ACorpNo);
        // The group by is passed as order text so that it follows the where conditions added
        // through byField.
        f.setOrderText("group by B.PartCode_,B.Desc_,B.Spec_,B.Unit_");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = dataOut();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // A part not yet in dataOut is appended with the query row. A part already present,
            // such as one added by SearchSupOut, only has its InNum_ increased, so its other
            // columns keep their first values.
            if (!dataOut.locate("PartCode_", cdsTmp.getString("PartCode_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current(), new String[]{});
            } else {
                dataOut.setValue("InNum_", dataOut.getDouble("InNum_") + cdsTmp.getDouble("InNum_"));
            }
        }
    }

    /**
     * Sums sales quantities per part for one bill type ATB, using the given header and body tables
     * of company AVineCorp for customer ACusCode. The customer's own part code CusPart_ comes from
     * that company's part_cus table.
     */
    private void SearchSupOut(String AVineCorp, String ACusCode, String ATB, String TableHName, String TableBName) {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", AVineCorp);
        f.byField("B.Final_", true);
        f.byField("H.TB_", ATB);
        f.byField("H.CusCode_", ACusCode);
        f.byField("cp.CusCode_", ACusCode);
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        f.add("select B.PartCode_, cp.CusPart_, B.Desc_, B.Spec_, B.Unit_,");
        // Only BC counts as positive, so AG lines reduce OutNum_; BC 10 and AG 2 for one part
        // merge to OutNum_ 8 once both calls have run.
        f.add("sum(case when H.TB_='BC' then B.Num_ ");
        f.add("else -B.Num_ end) as OutNum_ ");
        f.add("from %s H ", TableHName);
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", TableBName);
        // 指定客户商品映射关系表
        f.add("left join %s cp on cp.PartCode_=b.PartCode_ and cp.CorpNo_='%s'", "part_cus", AVineCorp);
        f.setOrderText("group by B.PartCode_,B.Desc_,B.Spec_,B.Unit_");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = dataOut();
        // Uses the same merge as the inbound side, keyed on PartCode_ but adding to OutNum_.
        while (cdsTmp.fetch()) {
            if (!dataOut.locate("PartCode_", cdsTmp.getString("PartCode_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current(), new String[]{});
            } else {
                dataOut.setValue("OutNum_", dataOut.getDouble("OutNum_") + cdsTmp.getDouble("OutNum_"));
            }
        }
    }

    /**
     * Appends one dataOut row per purchase bill line, with the newest bill date first. The
     * PartCode_ filter and the date range apply only when those head fields exist.
     */
    private void searchCusInDetail(String AVineCorp, String ASupCode, String TableHName, String TableBName) {
        var app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        // When the user's purchase price setting is upHide, the price, discount and amount columns
        // stay unset, while quantity, free flag and remark are still filled.
        boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;  // true显示进货金额
        f.byField("H.CorpNo_", AVineCorp);
        f.byField("H.Final_", 1);
        if (dataIn().head().exists("PartCode_"))
            f.byField("B.PartCode_", dataIn().head().getString("PartCode_"));
        f.byField("H.SupCode_", ASupCode);
        if (dataIn().head().exists("TBDate_From"))
            f.byBetween("H.TBDate_", dataIn().head().getFastDate("TBDate_From"),
                    dataIn().head().getFastDate("TBDate_To"));

        f.add("select H.TBDate_,H.TBNo_,B.It_,B.Num_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_ ");
        f.add("from %s H ", TableHName);
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", TableBName);
        f.setOrderText("order by H.TBDate_ desc");
        f.open();
        while (!f.dataSet().eof()) {
            dataOut().append();
            dataOut().setValue("TBDate_", f.dataSet().getFastDate("TBDate_"));
            dataOut().setValue("TBNo_", f.dataSet().getString("TBNo_"));
            dataOut().setValue("It_", f.dataSet().getInt("It_"));
            dataOut().setValue("Num_", f.dataSet().getDouble("Num_"));
            if (ShowInUP) {
                // GoodUP_ takes the line's OriUP_ value, the same value written to OriUP_ below.
                dataOut().setValue("GoodUP_", f.dataSet().getDouble("OriUP_"));
                dataOut().setValue("Discount_", f.dataSet().getDouble("Discount_"));
                dataOut().setValue("OriUP_", f.dataSet().getDouble("OriUP_"));
                dataOut().setValue("OriAmount_", f.dataSet().getDouble("OriAmount_"));
            }
            // A line counts as free when its SpareNum_ is above zero.
            dataOut().setValue("IsFree_", f.dataSet().getDouble("SpareNum_") > 0);
            dataOut().setValue("Remark_", f.dataSet().getString("Remark_"));
            dataOut().post();
            f.dataSet().next();
        }
    }

    /**
     * Works like the purchase listing, but for one sales bill type ATB to customer ACusCode, with
     * price columns controlled by the sales price setting.
     */
    private void searchSupOutDetail(String AVineCorp, String ACusCode, String ATB, String TableHName, String TableBName) {
        var app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        boolean ShowOutUP = app.getShowOutUP() != TUserUPControl.upHide;  // true显示销货金额
        f.byField("H.CorpNo_", AVineCorp);
        f.byField("H.Final_", 1);
        f.byField("H.TB_", ATB);
        if (dataIn().head().exists("PartCode_"))
            f.byField("B.PartCode_", dataIn().head().getString("PartCode_"));
        f.byField("H.CusCode_", ACusCode);
        if (dataIn().head().exists("TBDate_From"))
            f.byBetween("H.TBDate_", dataIn().head().getFastDate("TBDate_From"),
                    dataIn().head().getFastDate("TBDate_To"));

        f.add("select H.TBDate_,H.TBNo_,B.It_,B.Num_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_ ");
        f.add("from %s H ", TableHName);
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", TableBName);
        f.setOrderText("order by H.TBDate_ desc");
        f.open();
        while (!f.dataSet().eof()) {
            dataOut().append();
            dataOut().setValue("TBDate_", f.dataSet().getFastDate("TBDate_"));
            dataOut().setValue("TBNo_", f.dataSet().getString("TBNo_"));
            dataOut().setValue("It_", f.dataSet().getInt("It_"));
            dataOut().setValue("Num_", f.dataSet().getDouble("Num_"));
            if (ShowOutUP) {
                dataOut().setValue("GoodUP_", f.dataSet().getDouble("OriUP_"));
                dataOut().setValue("Discount_", f.dataSet().getDouble("Discount_"));
                dataOut().setValue("OriUP_", f.dataSet().getDouble("OriUP_"));
                dataOut().setValue("OriAmount_", f.dataSet().getDouble("OriAmount_"));
            }
            dataOut().setValue("IsFree_", f.dataSet().getDouble("SpareNum_") > 0);
            dataOut().setValue("Remark_", f.dataSet().getString("Remark_"));
            dataOut().post();
            f.dataSet().next();
        }
    }

    /**
     * Resolves a customer of the current company to its linked company and to the code under which
     * the current company is an enabled supplier there. Throws CusNotFindException if the customer
     * is unknown, and WorkingException if the customer has no linked company or no enabled
     * supplier record points back.
     */
    private boolean getCusCorpNo(String ACusCode, Variant AVineCorp, Variant ASupCode) throws CusNotFindException, WorkingException {
        // 检查此客户是否存在、以及连接的公司企业
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", getCorpNo());
        f1.byField("Code_", ACusCode);
        f1.add("select VineCorp_ ");
        f1.add("from %s", "cusinfo");
        if (f1.open().eof())
            throw new CusNotFindException(ACusCode);
        if ("".equals(f1.dataSet().getString("VineCorp_")))
            throw new WorkingException(String.format("客户 %s 没有与您建立连接关系，无法查询！", ACusCode));
        AVineCorp.setValue(f1.dataSet().getString("VineCorp_"));

        // 检查本公司在客户处是否为已启用的供应商
        BuildQuery f2 = new BuildQuery(this);
        // Searches the customer's own supplier list, keeping only entries linked to the current
        // company that are not disabled.
        f2.byField("CorpNo_", AVineCorp.getString());
        f2.byField("VineCorp_", getCorpNo());
        f2.byField("Disable_", false);
        f2.add("select Code_ ");
        f2.add("from %s", "supinfo");
        if (f2.open().eof())
            throw new WorkingException(String.format("下游客户 %s 没有开放与您公司连接！", ACusCode));
        // The Code_ of the current row of the result is used as the current company's supplier
        // code.
        ASupCode.setValue(f2.dataSet().getString("Code_"));
        return true;
    }

    /**
     * Mirrors getCusCorpNo for SupCode_: yields the supplier's linked company and the code under
     * which the current company is an enabled customer there. When SupCode_ is absent from the
     * head, it returns at once and both Variants stay unset.
     */
    private boolean getSupCorpNo(Variant AVineCorp, Variant ACusCode) throws SupNotFindException, WorkingException {
        // 检查此供应商是否存在，以及是否连接到此公司
        if (!dataIn().head().exists("SupCode_"))
            return true;
        String ASupCode = dataIn().head().getString("SupCode_");
        if ("".equals(ASupCode))
            throw new WorkingException("供应商代码不允许为空！");
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", getCorpNo());
        f1.byField("Code_", ASupCode);
        f1.add("select VineCorp_ ");
        f1.add("from %s", "supinfo");
        if (f1.open().eof())
            throw new SupNotFindException(ASupCode);
        if ("".equals(f1.dataSet().getString("VineCorp_")))
            throw new WorkingException(String.format("供应商 %s 没有与您建立连接关系，无法查询！", ASupCode));
        AVineCorp.setValue(f1.dataSet().getString("VineCorp_"));

        // 检查本公司在供应商处是否为已启用的客户
        BuildQuery f2 = new BuildQuery(this);
        // Searches the supplier's customer list for an enabled entry linked back to the current
        // company.
        f2.byField("CorpNo_", AVineCorp.getString());
        f2.byField("VineCorp_", getCorpNo());
        f2.byField("Disable_", false);
        f2.add("select Code_ ");
        f2.add("from %s", "cusinfo");
        if (f2.open().eof())
            throw new WorkingException(String.format("上游供应商 %s 没有开放与您公司连接！", ASupCode));
        ACusCode.setValue(f2.dataSet().getString("Code_"));
        return true;
    }

}
