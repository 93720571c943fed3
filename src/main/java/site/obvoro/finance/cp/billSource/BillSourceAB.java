/*
 * Supplies purchase-receipt documents as sources for a bill, using header table TranA2H joined to
 * body table TranA2B. getOneSource reads one document by number as a single summary row. buildSql
 * and buildSqlDetail only append SQL to a query that the caller owns and opens, and list finalized
 * documents per header or per body line. writeBillNo records the generated bill number on the
 * header and flips its ToBill_ flag. Both builders filter on ToBill_, so a document marked 已抛转
 * drops out of the default listings until it is cleared back to 待抛转.
 */
package site.obvoro.finance.cp.billSource;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;

/**
 * 采购入库单
 */
@Component
public class BillSourceAB implements IBillSource {

    public BillType billType() {
        return BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // The inner join plus group by h.TBNo_ collapses the body lines into one row, so count(*)
        // in Subject_ is the number of body lines: a header with three lines yields one row whose
        // subject embeds 3. Amount_ and AddAmount_ both take BoxAmount_ while ReduceAmount_ is 0,
        // so this source only adds to the balance.
        ds.add("select h.TBNo_,h.TBDate_,h.TB_,h.BoxAmount_ as Amount_,h.BoxAmount_ as AddAmount_,0 as ReduceAmount_,");
        ds.add("concat('商品进货共',convert(count(*),char),'件') as Subject_,h.Remark_,h.Tax_ as TaxAmount_,");
        ds.add("h.CashAmount_,h.SupCode_,h.Final_,h.BillNo_");
        ds.add("from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }


    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.TB_,h.BoxAmount_ as Amount_,h.BoxAmount_ as AddAmount_,0 as ReduceAmount_,");
        cdsTmp.add("concat('商品进货共',convert(count(*),char),'件') as Subject_,h.Remark_,h.Tax_ as TaxAmount_,");
        cdsTmp.add("h.CashAmount_,h.SupCode_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        // billDate is always an upper bound here, while fromDate, supplier code and currency
        // narrow the list only when they are non-empty.
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).lte("h.TBDate_", billDate).eq("h.TB_", TBType.AB.name());
        if (fromDate != null && !fromDate.isEmpty()) {
            where.gte("h.TBDate_", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.SupCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency);
        }
        where.eq("ToBill_", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        where.eq("h.Final_", 1);
        where.build();
        // Added after build() so the grouping follows the WHERE clause; without it the aggregate
        // count(*) would fold every matching document into a single row.
        cdsTmp.add("group by h.TBNo_");
    }

    /**
     * Unlike buildSql, this lists one row per body line with no grouping, takes Amount_ from the
     * line's BoxOriAmount_, and applies billDate only when it is given.
     */
    public void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate,
                               String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.SupCode_,h.TB_,h.ManageNo_,h.Currency_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.PartCode_,");
        cdsTmp.add("b.PurNo_,b.Remark_,b.CWCode_,b.Num_,b.OriUP_,b.BoxOriAmount_ as Amount_,");
        cdsTmp.add("0 as ReduceAmount_,BoxOriAmount_ as AddAmount_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AB.name());
        if (billDate != null && !billDate.isEmpty()) {
            where.lte("h.TBDate_", billDate);
        }
        if (fromDate != null && !fromDate.isEmpty()) {
            where.gte("h.TBDate_", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.SupCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency);
        }
        where.eq("ToBill_", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        where.eq("h.Final_", 1);
        where.build();
    }


    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranA2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        // Only 已生效 links the bill; any other status unlinks it, and that branch posts only when a
        // bill number is present, so repeated unlinking writes nothing.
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
