/*
 * Supplies RA rows of the APDeptH table as sources for accounts-receivable bills, counting
 * OriAmount_ on the add side with a fixed Subject_ text. getOneSource reads one row by number, and
 * buildSql appends a filtered query with one row per document and no join. writeBillNo sets or
 * clears BillNo_ and ToBill_ on the row.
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
public class BillSourceRA implements IBillSource {

    public BillType billType() {
        return BillType.AR;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);

        // Amount_ and AddAmount_ both take OriAmount_ and ReduceAmount_ is 0, so an OriAmount_ of
        // 250 gives 250, 250 and 0.
        ds.add("select TBNo_,TBDate_,TB_,OriAmount_ as Amount_,OriAmount_ as AddAmount_,0 as ReduceAmount_,");
        ds.add("CardNo_ as ObjCode_,DeptCode_ as CusCode_,Final_,BillNo_,'客户余额调整-增加' as Subject_,Remark_,ManageNo_");
        ds.add("from %s", "APDeptH");
        // Matches on company and number only; TB_ is returned but not filtered.
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();

        ds.open();
        return ds.disableStorage();
    }

    /**
     * DeptCode_ holds the customer code here, so objCode is matched against it. TB_ must be RA,
     * both date bounds are inclusive, and fromDate, objCode and currency apply only when given.
     */
    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select TBNo_,TBDate_,TB_,OriAmount_ as Amount_,OriAmount_ as AddAmount_,");
        cdsTmp.add("0 as ReduceAmount_,CardNo_ as ObjCode_,DeptCode_ as CusCode_,");
        cdsTmp.add("'客户余额调整-增加' as Subject_,Remark_,ManageNo_ from %s", "APDeptH");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo())
                .lte("TBDate_", billDate)
                .eq("TB_", TBType.RA.name());
        if (fromDate != null && !fromDate.isEmpty()) {
            where.gte("TBDate_", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            where.eq("DeptCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("Currency_", currency);
        }
        where.eq("ToBill_", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        where.eq("Final_", 1).build();
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "APDeptH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();

        // Status 已生效 stores the bill number and marks the row 已抛转.
        if (status == TBStatusEnum.已生效) {
            ds.edit();
            ds.setValue("BillNo_", billNo);
            ds.setValue("ToBill_", ToBillTypeEnum.已抛转);
            ds.post();
        } else {
            // With no bill number stored there is nothing to unlink, so nothing is edited or
            // posted.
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
