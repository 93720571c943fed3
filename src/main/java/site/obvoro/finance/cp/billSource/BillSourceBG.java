/*
 * Exposes finalized BG purchase-return documents, read from the TranA2H header joined to its
 * TranA2B lines, as accounts-payable sources. getOneSource fetches one document, while buildSql
 * and buildSqlDetail only append summary or per-line query text to a query the caller owns and
 * opens. writeBillNo stamps or clears the generated bill number on the header. Every query is
 * limited to the handle's corporation, and the ToBill_ filter together with the value writeBillNo
 * sets decides which documents each list returns.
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

@Component
@LastModified(name="王明", date = "2023-12-21")
public class BillSourceBG implements IBillSource {

    /**
     * Reports AP, the same bill type as the PA and PB sources.
     */
    public BillType billType() {
        return BillType.AP;
    }

    // 获取单张单据
    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        // Amounts are negated so a return lowers the payable: a BoxAmount_ of 100 gives Amount_
        // -100, AddAmount_ 0 and ReduceAmount_ 100. Subject_ embeds count(*), the number of joined
        // detail lines, so a header with 3 lines reports 3.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBNo_,h.TBDate_,h.TB_,-h.BoxAmount_ as Amount_,0 as AddAmount_,h.BoxAmount_ as ReduceAmount_,");
        ds.add("concat('商品进货退回共',convert(count(*),char),'件') as Subject_,h.Remark_,-h.Tax_ as TaxAmount_,");
        ds.add("-h.CashAmount_ as CashAmount_,h.SupCode_,h.Final_,h.BillNo_");
        ds.add("from %s h", "TranA2H");
        // With an inner join, a header that has no detail lines returns no row.
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        // Grouping collapses the joined lines back to one row per document; it has to follow
        // build() so that it lands after the where clause.
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, IBillSource.ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.TB_,-h.BoxAmount_ as Amount_,0 as AddAmount_,h.BoxAmount_ as ReduceAmount_,");
        cdsTmp.add("concat('商品进货退回共',convert(count(*),char),'件') as Subject_,h.Remark_,-h.Tax_ as TaxAmount_,");
        cdsTmp.add("-h.CashAmount_ as CashAmount_,h.SupCode_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        SqlWhere where = cdsTmp.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.BG.name());
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.SupCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency);
        }
        where.build();
        // billDate is an inclusive upper bound on every call, while fromDate only adds a lower
        // bound when it is set.
        cdsTmp.add("and h.TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        // A null toBill falls back to the 待抛转 ordinal.
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
        // 按来源单据号分组
        cdsTmp.add("group by h.TBNo_");
    }

    /**
     * Uses the same filters as buildSql but has no grouping, so each detail line is its own row
     * with a negated BoxOriAmount_; here the billDate bound is skipped when empty.
     */
    public void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, IBillSource.ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.SupCode_,h.TB_,h.ManageNo_,h.Currency_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.PartCode_,");
        cdsTmp.add("b.Remark_,b.CWCode_,b.Num_,b.OriUP_,-b.BoxOriAmount_ as Amount_,");
        cdsTmp.add("b.BoxOriAmount_ as ReduceAmount_,0 as AddAmount_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        SqlWhere where = cdsTmp.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.BG.name());
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.SupCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency);
        }
        where.build();
        if (billDate != null && !billDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_<='%s'", billDate);
        }
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranA2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        // 写入
        if (status == TBStatusEnum.已生效) {
            ds.edit();
            ds.setValue("BillNo_", billNo);
            ds.setValue("ToBill_", ToBillTypeEnum.已抛转);
            ds.post();
        } else {
            // 取消已写入的单号数据
            if (Utils.isEmpty(ds.getString("BillNo_")))
                return;
            ds.edit();
            ds.setValue("BillNo_", "");
            ds.setValue("ToBill_", ToBillTypeEnum.待抛转);
            ds.post();
        }
    }
}
