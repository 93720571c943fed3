/*
 * Provides AI documents as sources for receivable bills, reading the TranB2H headers joined to
 * their TranB2B lines and returning a negated Amount_. getOneSource loads one document and
 * buildSql appends a grouped selection for the caller to run. writeBillNo stamps or clears the
 * bill number together with the ToBill_ state that buildSql filters on.
 */
package site.obvoro.finance.cr.billSource;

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
 * 零售退货单
 */
@Component
@LastModified(name = "王明", date = "2023-12-21")
public class BillSourceAI implements IBillSource {

    public BillType billType() {
        return BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Uses the header Amount_ rather than BoxAmount_ and returns no tax. An Amount_ of 80
        // yields Amount_ -80 and ReduceAmount_ 80, and CardNo_ is exposed as ObjCode_.
        ds.add("select h.TBNo_,h.TB_,-h.Amount_ as Amount_,0 as AddAmount_,h.Amount_ as ReduceAmount_,");
        ds.add("concat('商品零售退货共',convert(count(*),char),'件') as Subject_,h.Remark_,h.TBDate_,h.ManageNo_,");
        ds.add("h.BankName_,-h.CashAmount_ as CashAmount_,-h.FastAmount_ as FastAmount_,-h.BankAmount_ as BankAmount_,");
        ds.add("h.FastCorpNo_,h.CardNo_ as ObjCode_,h.CusCode_,h.Final_,h.BillNo_");
        ds.add("from %s h", "TranB2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        // Grouping by TBNo_ yields one row per document, with count(*) giving its number of detail
        // lines.
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    /**
     * Appends SQL to cdsTmp without opening it. objCode filters on CusCode_, not on the CardNo_
     * that is returned as ObjCode_.
     */
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TB_,-h.Amount_ as Amount_,0 as AddAmount_,h.Amount_ as ReduceAmount_,");
        cdsTmp.add("concat('商品零售退货共',convert(count(*),char),'件') as Subject_,h.Remark_,h.TBDate_,h.ManageNo_,");
        cdsTmp.add("h.BankName_,-h.CashAmount_ as CashAmount_,-h.FastAmount_ as FastAmount_,-h.BankAmount_ as BankAmount_,");
        cdsTmp.add("h.FastCorpNo_,h.CardNo_ as ObjCode_,h.CusCode_ from %s h", "TranB2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        SqlWhere where = cdsTmp.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AI.name());
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.CusCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency);
        }
        where.build();
        // Extends the WHERE clause, so it must follow where.build().
        cdsTmp.add("and h.TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        // Matches ToBill_ against the enum ordinal, using 待抛转 when toBill is null.
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
        cdsTmp.add("group by h.TBNo_");
    }

    /**
     * 已生效 stamps billNo and sets ToBill_ to 已抛转. Other statuses clear the bill number and reset
     * ToBill_ to 待抛转, but only when a bill number is present.
     */
    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranB2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        if (status == TBStatusEnum.已生效) {
            ds.edit();
            ds.setValue("BillNo_", billNo);
            ds.setValue("ToBill_", ToBillTypeEnum.已抛转);
            ds.post();
        } else {
            if (Utils.isEmpty(ds.getString("BillNo_"))) {
                return;
            }
            ds.edit();
            ds.setValue("BillNo_", "");
            ds.setValue("ToBill_", ToBillTypeEnum.待抛转);
            ds.post();
        }
    }

}
