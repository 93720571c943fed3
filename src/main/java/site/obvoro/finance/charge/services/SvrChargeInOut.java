/*
 * Lists the lines of effective article slips of the four types AU, BU, AT and BL within a date
 * range. Optional filters cover type, department, employee, warehouse and a text search. Each
 * output row is a copy of a joined head/body row plus a TypeName.
 */
package site.obvoro.finance.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

/** 物品进出查询: the lines of the effective in (AU), requisition (BU), return (AT) and scrap (BL) slips. */
@Component
public class SvrChargeInOut implements IService {

    @DataValidate(value = "TBDate_From", name = "起始日期")
    public DataSet search(IHandle handle, DataRow headIn) {
        BuildQuery query = new BuildQuery(handle);
        query.add("select h.TB_,h.TBNo_,h.TBDate_,h.DeptCode_,h.HCode_,b.It_,b.WareCode_,b.WareSpec_,b.Unit_,b.CWCode_,");
        query.add("b.Num_,b.OriAmount_ as Amount_,b.Remark_,wc.WareName_,d.Name_ as DeptName_,p.Name_ as HName_");
        query.add("from t_office_supply_h h inner join t_office_supply_b b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        query.add("left join t_office_supply_class wc on wc.CorpNo_=b.CorpNo_ and wc.ClassCode_=b.ClassCode_");
        query.add("left join dept d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_");
        query.add("left join p_hr p on p.CorpNo_=h.CorpNo_ and p.Code_=h.HCode_");
        // Status_ 1 restricts the list to effective slips.
        query.byField("h.CorpNo_", handle.getCorpNo()).byField("h.Status_", 1);
        // Only these four slip types are read, whatever TB_ filter follows.
        query.byRange("h.TB_", new String[] { "AU", "BU", "AT", "BL" });
        // TBDate_From is required by the annotation.
        query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        query.byField("h.TB_", headIn.getString("TB_")).byField("h.DeptCode_", headIn.getString("DeptCode_"));
        query.byField("h.HCode_", headIn.getString("HCode_")).byField("b.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("SearchText_"))
            query.byLink(new String[] { "h.TBNo_", "wc.WareName_", "b.WareSpec_", "b.Remark_" }, headIn.getString("SearchText_"));
        // MaxRecord_ overrides the default cap of 500 rows.
        query.setOrder("order by h.TBDate_,h.TBNo_,b.It_").setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        MysqlQuery ds = query.openReadonly();
        DataSet dataOut = new DataSet();
        while (ds.fetch()) {
            dataOut.append().current().copyValues(ds.current());
            // Because the query only returns the four types, the default branch only ever sees AT
            // and labels it 还库.
            dataOut.setValue("TypeName", switch (ds.getString("TB_")) {
                case "AU" -> "进库";
                case "BU" -> "领用";
                case "BL" -> "报废";
                default -> "还库";
            });
        }
        return dataOut.setState(1);
    }
}
