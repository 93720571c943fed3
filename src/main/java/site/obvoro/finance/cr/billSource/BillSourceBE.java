/*
 * Supplies retail sales documents of type BE as sources for accounts-receivable bills, reading
 * each TranB2H header joined to its TranB2B detail rows. getOneSource loads one document by
 * number. buildSql appends a filtered query for every document matching a transfer state. Both
 * queries return one row per document, with a count of its detail lines in Subject_. writeBillNo
 * then links or unlinks a document and a bill by updating BillNo_ and ToBill_ on the header row.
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
@LastModified(name = "张三", date = "2023-12-21")
public class BillSourceBE implements IBillSource {

    public BillType billType() {
        return BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        // Matches on company and document number only, with no TB_ or Final_ condition, and
        // selects Final_ and BillNo_, which buildSql does not select.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBNo_,h.TB_,h.Amount_,h.Amount_ as AddAmount_,0 as ReduceAmount_,h.CardNo_ as ObjCode_,");
        ds.add("concat('商品零售共',convert(count(*),char),'件') as Subject_,h.Remark_,h.TBDate_,h.ManageNo_,");
        ds.add("h.BankName_,h.CashAmount_,h.FastAmount_,h.BankAmount_,h.FastCorpNo_,h.CusCode_,h.Final_,h.BillNo_");
        ds.add("from %s h", "TranB2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        // Grouping by TBNo_ folds the inner-joined detail rows into one row, so count(*) is the
        // number of detail lines. Three TranB2B rows give a Subject_ counting 3, and a header with
        // no detail rows is not returned at all.
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    /**
     * Only appends SQL to cdsTmp; the caller opens it. Both date bounds are inclusive, fromDate is
     * dropped when null or empty, and the objCode and currency filters apply only when non-empty.
     */
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TB_,h.Amount_,h.Amount_ as AddAmount_,0 as ReduceAmount_,h.CardNo_ as ObjCode_,");
        cdsTmp.add("concat('商品零售共',convert(count(*),char),'件') as Subject_,h.Remark_,h.TBDate_,h.ManageNo_,");
        cdsTmp.add("h.BankName_,h.CashAmount_,h.FastAmount_,h.BankAmount_,h.FastCorpNo_,h.CusCode_");
        cdsTmp.add("from %s h", "TranB2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .lte("h.TBDate_", billDate)
                .eq("h.TB_", TBType.BE.name());
        if (fromDate != null && !fromDate.isEmpty()) {
            where.gte("h.TBDate_", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.CusCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("h.Currency_", currency);
        }
        where.eq("ToBill_", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        where.eq("h.Final_", 1).build();
        cdsTmp.add("group by h.TBNo_");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "TranB2H");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();

        // Status 已生效 stores the bill number and marks the row 已抛转; any other status clears the
        // link.
        if (status == TBStatusEnum.已生效) {
            ds.edit();
            ds.setValue("BillNo_", billNo);
            ds.setValue("ToBill_", ToBillTypeEnum.已抛转);
            ds.post();
        } else {
            // With no bill number stored there is nothing to clear, so the row is left unedited
            // and nothing is posted.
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
