/*
 * Lists the asset movement documents of the current account set: stock-in (AF), issue (BD), return
 * (AJ) and scrap (BF). search() reads the filters from the request head and calls one getDataXX
 * method per document kind, or all four when no TB_ is given. Each of those methods queries a
 * header/body table pair and appends the matching rows to the shared output DataSet. After all
 * rows are collected, search() fills in the asset class name, department name, user name and
 * document type name for every row.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.hr.entity.PhrEntity;

/**
 * 资产出入库单据查询，包括进库、领用、还库、报废
 *
 */
@Description("资产进出查询")
@Component
@Scope("prototype")
public class SvrWareInOut extends CustomService {

    /**
     * Maps a document type code to the display text that search() writes into TypeName_.
     */
    private static final Map<String, String> items = new HashMap<>();

    static {
        items.put("AF", "进库");
        items.put("BD", "领用");
        items.put("AJ", "还库");
        items.put("BF", "报废");
    }

    /**
     * Fills dataOut() and always returns true. When no document matches, the output is simply left
     * empty.
     */
    public boolean search() {
        DataSet dataSet = dataOut();

        var head = dataIn().head();
        // With TB_ present, only one document kind is queried. Without it, all four kinds are
        // appended one after another.
        if (head.hasValue("TB_")) {
            var tb = head.getString("TB_");
            // Only AF, BD, AJ and BF have a branch, so any other document type adds no rows.
            switch (TBType.of(tb)) {
                case AF -> getDataAF(dataSet);
                case BD -> getDataBD(dataSet);
                case AJ -> getDataAJ(dataSet);
                case BF -> getDataBF(dataSet);
            }
        } else {
            // The order of these calls fixes the row order: all AF rows come first, then BD, AJ
            // and BF. Each block is sorted only within itself, by date and then document number.
            getDataAF(dataSet);
            getDataBD(dataSet);
            getDataAJ(dataSet);
            getDataBF(dataSet);
        }

        // 关联资产名称、部门、用户信息
        var findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        var phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        var wareBatch = EntityQuery.findBatch(this, WareClassEntity.class);
        // Walks every collected row and looks up names by code through the three batch lookups.
        // ClassCode_ gives the ware name, DeptCode_ the department name and UserCode_ the user
        // name. Because AJ rows alias GoalDeptCode_ as DeptCode_, one column serves all four
        // kinds.
        for (dataSet.first(); dataSet.fetch(); ) {
            dataSet.setValue("WareName_", wareBatch.getOrDefault(WareClassEntity::getWareName_, dataSet.getString("ClassCode_")));
            var deptName = findBatch.getOrDefault(DeptEntity::getName_, dataSet.getString("DeptCode_"));
            dataSet.setValue("DeptName_", deptName);
            dataSet.setValue("UserName_", phrBatch.getOrDefault(PhrEntity::getName_, dataSet.getString("UserCode_")));
            // 获取类别名称
            String tb = dataSet.getString("TB_");
            // A TB_ value missing from items leaves TypeName_ set to null.
            dataSet.setValue("TypeName_", items.get(tb));
        }
        return true;
    }

    // 查询进库数据
    public void getDataAF(DataSet dataSet) {
        // Builds one query over the stock-in header (h) and body (b) tables, joined on account set
        // and document number. One output row is produced per body line.
        BuildQuery f = new BuildQuery(this);
        var head = dataIn().head();
        // Always restricted to the caller's own account set.
        f.byField("h.CorpNo_", getCorpNo());
        f.add("select h.UserCode_,h.TBNo_,h.TB_,h.TBDate_,h.DeptCode_,h.SalesName_,");
        f.add("b.ClassCode_,b.It_,b.WareSpec_,b.WareCode_,b.Remark_,b.Num_,b.Unit_,b.OriAmount_");
        f.add("from %s h", "ware_afh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_afb");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        if (head.hasValue("TBDate_From")) {
            // Applied only when TBDate_From is given. TBDate_To is read together with it as the
            // upper bound of the range.
            f.byBetween("h.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        if (head.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", head.getString("DeptCode_"));
        }
        if (head.hasValue("TB_")) {
            // When search() was called with TB_, this repeats the kind chosen by the switch as a
            // header-level filter.
            f.byField("h.TB_", head.getString("TB_"));
        }
        if (head.hasValue("SearchText_")) {
            // The search text is matched by byLink against any of the six listed header and body
            // columns.
            f.byLink(new String[]{"b.WareSpec_", "b.WareCode_", "h.TBNo_", "h.Remark_", "b.Remark_", "h.SalesName_"}, head.getString("SearchText_"));
        }
        if (head.hasValue("UserCode_")) {
            f.byLink(new String[]{"h.UserCode_"}, head.getString("UserCode_"));
        }
        // Only final documents (Final_ = true) are listed.
        f.byField("h.Final_", true);
        if (head.hasValue("MaxRecord_")) {
            // The cap applies to this one query. With no TB_, up to four times MaxRecord_ rows can
            // reach the output.
            f.setMaximum(head.getInt("MaxRecord_"));
        }

        var cdsTranAF = f.open();
        // Appends to the shared DataSet rather than replacing it, which is what lets search()
        // collect all four kinds.
        dataSet.appendDataSet(cdsTranAF);
    }

    // 查询领用数据
    public void getDataBD(DataSet dataSet) {
        // Same query and filters as getDataAF, but reads the issue tables ware_bdh and ware_bdb.
        BuildQuery f = new BuildQuery(this);
        var head = dataIn().head();
        f.byField("h.CorpNo_", getCorpNo());
        f.add("select h.UserCode_,h.TBNo_,h.TB_,h.TBDate_,h.DeptCode_,h.SalesName_,");
        f.add("b.ClassCode_,b.It_,b.WareSpec_,b.WareCode_,b.Remark_,b.Num_,b.Unit_,b.OriAmount_");
        f.add("from %s h", "ware_bdh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_bdb");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        if (head.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        if (head.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", head.getString("DeptCode_"));
        }
        if (head.hasValue("TB_")) {
            f.byField("h.TB_", head.getString("TB_"));
        }
        if (head.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.WareSpec_", "b.WareCode_", "h.TBNo_", "h.Remark_", "b.Remark_", "h.SalesName_"}, head.getString("SearchText_"));
        }
        if (head.hasValue("UserCode_")) {
            f.byLink(new String[]{"h.UserCode_"}, head.getString("UserCode_"));
        }
        f.byField("h.Final_", true);
        if (head.hasValue("MaxRecord_")) {
            f.setMaximum(head.getInt("MaxRecord_"));
        }

        var cdsTranBD = f.open();
        dataSet.appendDataSet(cdsTranBD);
    }

    // 查询还库数据
    public void getDataAJ(DataSet dataSet) {
        BuildQuery f = new BuildQuery(this);
        var head = dataIn().head();
        f.byField("h.CorpNo_", getCorpNo());
        // Return documents store the department in GoalDeptCode_. It is aliased to DeptCode_ so
        // these rows share the column layout of the other kinds.
        f.add("select h.UserCode_,h.TBNo_,h.TB_,h.TBDate_,h.GoalDeptCode_ as DeptCode_,h.SalesName_,");
        f.add("b.ClassCode_,b.It_,b.WareSpec_,b.WareCode_,b.Remark_,b.Num_,b.Unit_,b.OriAmount_");
        f.add("from %s h", "ware_ajh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_ajb");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        if (head.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        if (head.hasValue("DeptCode_")) {
            // The DeptCode_ filter is matched against GoalDeptCode_ here, the same column that is
            // returned as DeptCode_.
            f.byField("h.GoalDeptCode_", head.getString("DeptCode_"));
        }
        if (head.hasValue("TB_")) {
            f.byField("h.TB_", head.getString("TB_"));
        }
        if (head.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.WareSpec_", "b.WareCode_", "h.TBNo_", "h.Remark_", "b.Remark_", "h.SalesName_"}, head.getString("SearchText_"));
        }
        if (head.hasValue("UserCode_")) {
            f.byLink(new String[]{"h.UserCode_"}, head.getString("UserCode_"));
        }
        f.byField("h.Final_", true);
        if (head.hasValue("MaxRecord_")) {
            f.setMaximum(head.getInt("MaxRecord_"));
        }

        var cdsTranBD = f.open();
        dataSet.appendDataSet(cdsTranBD);
    }

    // 查询报废数据
    public void getDataBF(DataSet dataSet) {
        // Same query and filters as getDataAF, but reads the scrap tables ware_bfh and ware_bfb.
        BuildQuery f = new BuildQuery(this);
        var head = dataIn().head();
        f.byField("h.CorpNo_", getCorpNo());
        f.add("select h.UserCode_,h.TBNo_,h.TB_,h.TBDate_,h.DeptCode_,h.SalesName_,");
        f.add("b.ClassCode_,b.It_,b.WareSpec_,b.WareCode_,b.Remark_,b.Num_,b.Unit_,b.OriAmount_");
        f.add("from %s h", "ware_bfh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_bfb");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        if (head.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        if (head.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", head.getString("DeptCode_"));
        }
        if (head.hasValue("TB_")) {
            f.byField("h.TB_", head.getString("TB_"));
        }
        if (head.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.WareSpec_", "b.WareCode_", "h.TBNo_", "h.Remark_", "b.Remark_", "h.SalesName_"}, head.getString("SearchText_"));
        }
        if (head.hasValue("UserCode_")) {
            f.byLink(new String[]{"h.UserCode_"}, head.getString("UserCode_"));
        }
        f.byField("h.Final_", true);
        if (head.hasValue("MaxRecord_")) {
            f.setMaximum(head.getInt("MaxRecord_"));
        }

        var cdsTranBD = f.open();
        dataSet.appendDataSet(cdsTranBD);
    }
}
