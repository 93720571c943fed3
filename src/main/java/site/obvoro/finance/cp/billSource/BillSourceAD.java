/*
 * Supplies outsourced completion receipts as bill sources, using header TranC2H joined to body
 * TranC2B. It yields one summary row per document, appends a listing query for the caller to open,
 * and writes back the bill number and ToBill_ flag. The counterparty code comes from the header's
 * DeptCode_ and is exposed under the alias SupCode_, so its rows line up with the supplier-based
 * sources.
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
 * 委外完工入库
 */
@Component
@LastModified(name = "王明", date = "2023-12-21")
public class BillSourceAD implements IBillSource {

    public BillType billType() {
        return BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Amount_ and AddAmount_ both take TOriAmount_ and ReduceAmount_ is 0; grouping by TBNo_
        // makes count(*) the number of body lines. No TaxAmount_ column is returned.
        ds.add("select h.TBNo_,h.TBDate_,h.TB_,h.TOriAmount_ as Amount_,h.TOriAmount_ as AddAmount_,0 as ReduceAmount_,");
        ds.add("concat('委外商品完工入库共',convert(count(*),char),'件') as Subject_,h.Remark_,h.CashAmount_,h.DeptCode_ as SupCode_,");
        ds.add("h.Final_,h.BillNo_");
        ds.add("from %s h", "TranC2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }


    /**
     * objCode is matched against DeptCode_ only when it is not empty, so an empty code lists
     * all pending rows.
     */
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        // Final_ and BillNo_ are left out of the listing columns; the filter pins Final_ to 1, and
        // billDate is always an upper bound.
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.TB_,h.TOriAmount_ as Amount_,h.TOriAmount_ as AddAmount_,0 as ReduceAmount_,");
        cdsTmp.add("concat('委外商品完工入库共',convert(count(*),char),'件') as Subject_,h.Remark_,h.CashAmount_,h.DeptCode_ as SupCode_");
        cdsTmp.add("from %s h", "TranC2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).lte("h.TBDate_", billDate).eq("h.TB_", TBType.AD.name());
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.DeptCode_", objCode);
        }
        if (fromDate != null && !fromDate.isEmpty()) {
            where.gte("h.TBDate_", fromDate);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency);
        }
        where.eq("ToBill_", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        where.eq("h.Final_", 1);
        where.build();
        // Grouping per document keeps one row per receipt; without it the aggregate count(*) would
        // merge all matches into one row.
        cdsTmp.add("group by h.TBNo_");
    }


    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranC2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        // 已生效 sets the bill number and marks the receipt 已抛转; other statuses reset it to 待抛转 only
        // when a bill number is stored.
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
