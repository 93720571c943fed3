/*
 * Provides AR documents as receivable bill sources, reading the ARCashH table with no detail join
 * and returning a negated Amount_. getOneSource loads one document by number, and buildSql appends
 * a selection of finalised, offset documents for the caller to run. writeBillNo links or unlinks a
 * bill number through BillNo_ and ToBill_.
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
@LastModified(name = "赵强", date = "2024-03-29")
public class BillSourceAR implements IBillSource {

    public BillType billType() {
        return BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // An Amount_ of 200 with RemainAmount_ 500 yields Amount_ -200, ReduceAmount_ 200 and
        // BillAmount_ 300. The table's ObjCode_ is returned as CusCode_, while CardNo_ takes the
        // name ObjCode_.
        ds.add("select TBNo_,TBDate_,TB_,0 as AddAmount_,Amount_ as ReduceAmount_,Amount_*-1 as Amount_,");
        ds.add("RemainAmount_-Amount_ as BillAmount_,'客户月结收款' as Subject_,Remark_,ManageNo_,");
        ds.add("CardNo_ as ObjCode_,ObjCode_ as CusCode_,Final_,BillNo_");
        ds.add("from %s", "ARCashH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        return ds.disableStorage();
    }

    /**
     * Appends SQL to cdsTmp without running it. Here objCode filters the table's own ObjCode_
     * column, which is the one returned as CusCode_.
     */
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select TBNo_,TBDate_,TB_,0 as AddAmount_,Amount_ as ReduceAmount_,Amount_*-1 as Amount_,");
        cdsTmp.add("RemainAmount_-Amount_ as BillAmount_,");
        cdsTmp.add("'客户月结收款' as Subject_,Remark_,ManageNo_,CardNo_ as ObjCode_,ObjCode_ as CusCode_");
        cdsTmp.add("from %s", "ARCashH");
        SqlWhere where = cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.AR.name());
        if (!Utils.isEmpty(objCode)) {
            where.eq("ObjCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("Currency_", currency);
        }
        where.build();
        // Extends the built WHERE clause, so it comes after where.build().
        cdsTmp.add("and TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and TBDate_>='%s'", fromDate);
        }
        // A null toBill selects the 待抛转 ordinal.
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        // Requires Offset_=1 in addition to the finalised flag.
        cdsTmp.add("and Final_=1 and Offset_=1");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "ARCashH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        // Does nothing when srcNo matches no row. Otherwise 已生效 links billNo, and other statuses
        // clear an existing bill number.
        if (!ds.eof()) {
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

}
