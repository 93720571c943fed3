/*
 * Two read-only searches over the articles kept in t_office_supply_info, skipping scrapped
 * articles. search lists articles by code, warehouse, department or text, optionally only those
 * with stock, up to 500 rows. searchReport lists the articles held by one employee together with
 * the employee's details and department. Both copy the query into a new DataSet.
 */
package site.obvoro.finance.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/** The articles kept per warehouse (t_office_supply_info): stock for the slips, and who holds what. */
@Component
public class SvrChargeInfo implements IService {

    /** Articles by code, warehouse, department or text; SearchStock only those still in stock. */
    public DataSet search(IHandle handle, DataRow headIn) {
        BuildQuery query = new BuildQuery(handle);
        // Price_ is also returned as CostUp_. The inner join leaves out articles whose class row
        // is missing.
        query.add("select wi.*,wi.Price_ as CostUp_,wc.WareName_ from t_office_supply_info wi");
        query.add("inner join t_office_supply_class wc on wc.CorpNo_=wi.CorpNo_ and wc.ClassCode_=wi.ClassCode_");
        // Articles with a ScrapDate_ are never listed.
        query.byField("wi.CorpNo_", handle.getCorpNo()).byParam("wi.ScrapDate_ is null");
        query.byField("wi.WareCode_", headIn.getString("WareCode_")).byField("wi.CWCode_", headIn.getString("CWCode_"));
        query.byField("wi.DeptCode_", headIn.getString("DeptCode_"));
        // Without SearchStock, articles with zero stock are included too.
        if (headIn.getBoolean("SearchStock"))
            query.byParam("wi.Stock_>0");
        if (headIn.hasValue("SearchText_"))
            query.byLink(new String[] { "wi.WareCode_", "wc.WareName_", "wi.WareSpec_" }, headIn.getString("SearchText_"));
        query.setOrder("order by wi.WareCode_,wi.CWCode_").setMaximum(500);
        // The read-only query is copied into a new DataSet for the reply.
        return new DataSet().appendDataSet(query.openReadonly()).setState(1);
    }

    /** 个人领用报表: the articles handed out to an employee (OutDate_ set), with the employee's particulars. */
    @DataValidate(value = "HCode_", name = "员工工号")
    public DataSet searchReport(IHandle handle, DataRow headIn) {
        BuildQuery query = new BuildQuery(handle);
        query.add("select p.Name_,p.Position_,p.Mobile_,p.EntryDate_,p.WorkStatus_,d.Name_ as DeptName_,wc.WareName_,");
        query.add("wc.IsSerialNumber_,wi.WareCode_,wi.WareSpec_,wi.Stock_,wi.Unit_,wi.CWCode_,wi.OutDate_,wi.Remark_");
        query.add("from t_office_supply_info wi");
        query.add("inner join t_office_supply_class wc on wc.CorpNo_=wi.CorpNo_ and wc.ClassCode_=wi.ClassCode_");
        // The inner join drops articles whose HCode_ has no employee row.
        query.add("inner join p_hr p on p.CorpNo_=wi.CorpNo_ and p.Code_=wi.HCode_");
        // The department is the employee's own DeptCode_, not the article's.
        query.add("left join dept d on d.CorpNo_=p.CorpNo_ and d.Code_=p.DeptCode_");
        query.byField("wi.CorpNo_", handle.getCorpNo()).byField("wi.HCode_", headIn.getString("HCode_"));
        // Only articles that are handed out (OutDate_ set) and not scrapped are listed.
        query.byParam("wi.ScrapDate_ is null and wi.OutDate_ is not null").byField("wi.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("WareName_"))
            query.byLink(new String[] { "wc.WareName_" }, headIn.getString("WareName_"));
        // This text filter adds to the WareName_ filter above; both are applied when both are
        // sent.
        if (headIn.hasValue("search_text_"))
            query.byLink(new String[] { "wc.WareName_", "wi.WareSpec_", "wi.Remark_" }, headIn.getString("search_text_"));
        // Unlike search, no row cap is set here.
        query.setOrder("order by wi.OutDate_,wi.WareCode_");
        return new DataSet().appendDataSet(query.openReadonly()).setState(1);
    }
}
