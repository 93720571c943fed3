/*
 * Provides AG documents as sources for receivable bills, reading the TranB2H headers joined to
 * their TranB2B lines. getOneSource loads one document, buildSql and buildSqlDetail append a
 * selection to a query the caller opens, and writeBillNo links or unlinks a bill number. Amount_
 * comes out negated, with the positive value in ReduceAmount_. The ToBill_ state that the
 * selections filter on is the same one writeBillNo changes.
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

@Component
@LastModified(name = "王明", date = "2023-12-21")
public class BillSourceAG implements IBillSource {

    public BillType billType() {
        return BillType.AR;
    }

    /**
     * Loads the document numbered srcNo without the TB_ and Final_ filters of buildSql. It also
     * returns Final_ and BillNo_ so the caller can check the document's state, and gives an empty
     * set when nothing matches.
     */
    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // A BoxAmount_ of 120 yields Amount_ -120, AddAmount_ 0 and ReduceAmount_ 120; tax and the
        // payment amounts are negated the same way.
        ds.add("select h.TBNo_,h.TBDate_,-h.BoxAmount_ as Amount_,0 as AddAmount_,h.BoxAmount_ as ReduceAmount_,");
        ds.add("concat('商品销售退货共',convert(count(*),char),'件') as Subject_,h.Remark_,-h.Tax_ as TaxAmount_,");
        ds.add("-h.CashAmount_ as CashAmount_,-h.FastAmount_ as FastAmount_,-h.BankAmount_ as BankAmount_,");
        ds.add("h.FastCorpNo_,h.ManageNo_,h.BankName_,h.TB_,h.CusCode_,h.Final_,h.BillNo_");
        ds.add("from %s h", "TranB2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        // Grouping by TBNo_ folds the join back to one row per document, so count(*) in the
        // subject is that document's number of detail rows.
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    /**
     * Appends SQL to cdsTmp without running it. Only finalised AG documents dated up to billDate
     * whose ToBill_ matches are selected.
     */
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,-h.BoxAmount_ as Amount_,0 as AddAmount_,h.BoxAmount_ as ReduceAmount_,");
        cdsTmp.add("concat('商品销售退货共',convert(count(*),char),'件') as Subject_,h.Remark_,-h.Tax_ as TaxAmount_,");
        cdsTmp.add("-h.CashAmount_ as CashAmount_,-h.FastAmount_ as FastAmount_,-h.BankAmount_ as BankAmount_,");
        cdsTmp.add("h.FastCorpNo_,h.ManageNo_,h.BankName_,h.TB_,h.CusCode_ from %s h", "TranB2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        SqlWhere where = cdsTmp.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AG.name());
        // An empty objCode or currency adds no condition, so every customer or currency matches.
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.CusCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency);
        }
        where.build();
        // These raw fragments extend the WHERE clause, so where.build() must run before them.
        cdsTmp.add("and h.TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        // Compares ToBill_ to the enum ordinal; a null toBill falls back to 待抛转.
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
        cdsTmp.add("group by h.TBNo_");
    }

    /**
     * Lists one row per detail line, with BoxOriAmount_ negated into Amount_. Unlike buildSql, an
     * empty billDate leaves off the upper date bound.
     */
    public void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.TB_,h.ManageNo_,h.Currency_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.PartCode_,");
        cdsTmp.add("b.Remark_,b.CWCode_,b.Num_,b.OriUP_,-b.BoxOriAmount_ as Amount_,");
        cdsTmp.add("b.BoxOriAmount_ as ReduceAmount_,0 as AddAmount_");
        cdsTmp.add("from %s h", "TranB2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        SqlWhere where = cdsTmp.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AG.name());
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.CusCode_", objCode);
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

    /**
     * With status 已生效 the document gets billNo and ToBill_ becomes 已抛转. Any other status clears
     * BillNo_ and resets ToBill_ to 待抛转, but only if a bill number is set, so repeating the undo
     * changes nothing.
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
