/*
 * Supplies fixed-asset stock-in documents as bill sources, using header ware_afh joined to body
 * ware_afb. getOneSource returns one summary row, buildSql appends a listing of finalized pending
 * documents to the caller's query, and writeBillNo records or clears the bill link. Cash is
 * reported as a constant 0 for every row, so no cash portion is ever reported for these documents.
 */
package site.obvoro.finance.cp.billSource;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.LastModified;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;

/**
 * 固定资产进库单
 */
@Component
@LastModified(name = "王明", date = "2023-12-21")
public class BillSourceAF implements IBillSource {

    public BillType billType() {
        return BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Subject_ appends the count of body lines with no unit word after it; for example, three
        // lines give the text followed by 3. Amount_ and AddAmount_ come from TOriAmount_.
        ds.add("select h.TBNo_,h.TBDate_,h.TB_,h.TOriAmount_ as Amount_,h.TOriAmount_ as AddAmount_,0 as ReduceAmount_,");
        ds.add("concat('固定资产进库共',convert(count(*),char)) as Subject_,h.Remark_,0 as CashAmount_,h.SupCode_,");
        ds.add("h.Final_,h.BillNo_");
        ds.add("from %s h", "ware_afh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_afb");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.TB_,h.TOriAmount_ as Amount_,h.TOriAmount_ as AddAmount_,0 as ReduceAmount_,");
        cdsTmp.add("concat('固定资产进库共',convert(count(*),char)) as Subject_,h.Remark_,0 as CashAmount_,h.SupCode_");
        cdsTmp.add("from %s h", "ware_afh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_afb");
        // billDate always bounds the listing from above; fromDate and supplier code apply only
        // when non-empty, and toBill defaults to the ordinal of 待抛转.
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).lte("h.TBDate_", billDate).eq("h.TB_", TBType.AF.name());
        if (fromDate != null && !fromDate.isEmpty()) {
            where.gte("h.TBDate_", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.SupCode_", objCode);
        }
        where.eq("ToBill_", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        where.eq("h.Final_", 1);
        where.build();
        // Collapses the joined body rows to one row per document, so count(*) is a per-document
        // line count.
        cdsTmp.add("group by h.TBNo_");
    }


    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "ware_afh");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        // On 已生效 the header gets the bill number and 已抛转; otherwise the link is cleared only if a
        // bill number is present.
        if (status == TBStatusEnum.已生效) {
            ds.edit();
            ds.setValue("BillNo_", billNo);
            ds.setValue("ToBill_", ToBillTypeEnum.已抛转); //回写原始单据为已抛转
            ds.post();
        } else if (!Utils.isEmpty(ds.getString("BillNo_"))) {
            ds.edit();
            ds.setValue("BillNo_", "");
            ds.setValue("ToBill_", ToBillTypeEnum.待抛转);
            ds.post();
        }
    }

}
