/*
 * Exposes finalized PA supplier balance-increase adjustments from APDeptH as accounts-payable
 * sources. getOneSource reads one document, buildSql appends the filtered list query to a
 * caller-owned query without opening it, and writeBillNo stamps or clears the generated bill
 * number. Each document is a single header row, so there is no join or grouping. Every query is
 * limited to the handle's corporation.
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
@LastModified(name = "王明", date = "2023-12-21")
public class BillSourcePA implements IBillSource {

    public BillType billType() {
        return BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        // The amount goes unchanged into both Amount_ and AddAmount_, so OriAmount_ 50 gives 50,
        // 50 and 0. DeptCode_ is aliased to SupCode_ so that the rows share column names with the
        // other sources.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select TBNo_,TBDate_,TB_,OriAmount_ as Amount_,OriAmount_ as AddAmount_,0 as ReduceAmount_,");
        ds.add("'供应商余额调整-增加' as Subject_,Remark_,ManageNo_,DeptCode_ as SupCode_,Final_,BillNo_");
        ds.add("from %s", "APDeptH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        return ds.disableStorage();
    }

    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, IBillSource.ToBillTypeEnum toBill) {
        cdsTmp.add("select TBNo_,TBDate_,TB_,OriAmount_ as Amount_,OriAmount_ as AddAmount_,0 as ReduceAmount_,");
        cdsTmp.add("'供应商余额调整-增加' as Subject_,Remark_,ManageNo_,DeptCode_ as SupCode_ from %s", "APDeptH");
        SqlWhere where = cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.PA.name());
        // An empty objCode or currency leaves that filter out, which matches every supplier or
        // currency.
        if (!Utils.isEmpty(objCode)) {
            where.eq("DeptCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("Currency_", currency);
        }
        where.build();
        // The date window is inclusive: billDate always bounds it from above, and fromDate bounds
        // it from below only when set. A null toBill selects the 待抛转 ordinal.
        cdsTmp.add("and TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and TBDate_>='%s'", fromDate);
        }
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : IBillSource.ToBillTypeEnum.待抛转.ordinal());
        cdsTmp.add("and Final_=1");
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "APDeptH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        if (status == TBStatusEnum.已生效) {
            ds.edit();
            ds.setValue("BillNo_", billNo);
            ds.setValue("ToBill_", IBillSource.ToBillTypeEnum.已抛转);
            ds.post();
        } else {
            // 取消已写入的单号数据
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
