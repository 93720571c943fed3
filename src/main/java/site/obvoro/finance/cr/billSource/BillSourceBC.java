/*
 * Provides BC documents as receivable bill sources, reading the TranB1H headers joined to their
 * TranB1B lines, with amounts that keep a positive sign. getOneSource loads one document, and
 * buildSql and buildSqlDetail append a grouped or per-line selection to a query the caller opens.
 * writeBillNo links or unlinks a bill number through BillNo_ and ToBill_, the state the selections
 * filter on.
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
public class BillSourceBC implements IBillSource {

    public BillType billType() {
        return BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Amounts keep their sign: a BoxAmount_ of 150 yields Amount_ 150, AddAmount_ 150 and
        // ReduceAmount_ 0, and the payment amounts pass through unchanged.
        ds.add("select h.TBNo_,h.TBDate_,h.TB_,h.BoxAmount_ as Amount_,h.BoxAmount_ as AddAmount_,0 as ReduceAmount_,");
        ds.add("concat('商品销售共',convert(count(*),char),'件') as Subject_,h.Remark_,h.Tax_ as TaxAmount_,h.BankName_,");
        ds.add("h.BankAmount_,h.CashAmount_,h.FastAmount_,h.FastCorpNo_,h.ManageNo_,h.CusCode_,h.Final_,h.BillNo_");
        ds.add("from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        // Grouping by TBNo_ gives one row per document, so count(*) is that document's number of
        // TranB1B lines.
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    /**
     * Appends SQL to cdsTmp without opening it. Only finalised BC documents dated up to billDate
     * with a matching ToBill_ are chosen.
     */
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.TB_,h.BoxAmount_ as Amount_,h.BoxAmount_ as AddAmount_,0 as ReduceAmount_,");
        cdsTmp.add("concat('商品销售共',convert(count(*),char),'件') as Subject_,h.Remark_,h.Tax_ as TaxAmount_,");
        cdsTmp.add("h.BankName_,h.BankAmount_,h.CashAmount_,h.FastAmount_,h.FastCorpNo_,h.ManageNo_,h.CusCode_");
        cdsTmp.add("from %s h", "TranB1H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        SqlWhere where = cdsTmp.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.BC.name());
        // An empty objCode or currency adds no condition, so all values match.
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.CusCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency);
        }
        where.build();
        // Extends the WHERE clause, so it must come after where.build().
        cdsTmp.add("and h.TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and h.TBDate_>='%s'", fromDate);
        }
        // ToBill_ is matched to an ordinal, using 待抛转 when toBill is null.
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and h.Final_=1");
        cdsTmp.add("group by h.TBNo_");
    }

    /**
     * Lists one row per line, adds OrdNo_, and uses BoxOriAmount_ as both Amount_ and AddAmount_.
     * Unlike buildSql, an empty billDate drops the upper date bound.
     */
    public void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.TB_,h.ManageNo_,h.Currency_,b.It_,b.Desc_,b.Spec_,b.Unit_,b.PartCode_,");
        cdsTmp.add("b.OrdNo_,b.Remark_,b.CWCode_,b.Num_,b.OriUP_,b.BoxOriAmount_ as Amount_,");
        cdsTmp.add("0 as ReduceAmount_,BoxOriAmount_ as AddAmount_");
        cdsTmp.add("from %s h", "TranB1H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        SqlWhere where = cdsTmp.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.BC.name());
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.CusCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency); // 币别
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
     * 已生效 stamps billNo and sets ToBill_ to 已抛转. Other statuses return early when no row matched
     * or no bill number is set; otherwise they clear BillNo_ and reset ToBill_ to 待抛转.
     */
    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranB1H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        if (status == TBStatusEnum.已生效) {
            ds.edit();
            ds.setValue("BillNo_", billNo);
            ds.setValue("ToBill_", ToBillTypeEnum.已抛转);
            ds.post();
        } else {
            if (ds.eof() || Utils.isEmpty(ds.getString("BillNo_"))) {
                return;
            }
            ds.edit();
            ds.setValue("BillNo_", "");
            ds.setValue("ToBill_", ToBillTypeEnum.待抛转);
            ds.post();
        }
    }

}
