/*
 * Exposes finalized PB supplier balance-decrease adjustments from APDeptH as accounts-payable
 * sources, mirroring the PA source on the same table but with the amount sign reversed.
 * getOneSource reads one document, buildSql appends filters to a caller-owned query, and
 * writeBillNo links or unlinks the generated bill number. Each query is limited to the handle's
 * corporation.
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

@Component
public class BillSourcePB implements IBillSource {

    public BillType billType() {
        return BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // OriAmount_ is negated into Amount_ and kept positive in ReduceAmount_, so 30 gives -30,
        // 0 and 30.
        ds.add("select TBNo_,TBDate_,TB_,-OriAmount_ as Amount_,0 as AddAmount_,OriAmount_ as ReduceAmount_,");
        ds.add("'供应商余额调整-减少' as Subject_,Remark_,DeptCode_ as SupCode_,Final_,BillNo_");
        ds.add("from %s", "APDeptH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        return ds.disableStorage();
    }

    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, IBillSource.ToBillTypeEnum toBill) {
        cdsTmp.add("select TBNo_,TBDate_,TB_,-OriAmount_ as Amount_,0 as AddAmount_,OriAmount_ as ReduceAmount_,");
        cdsTmp.add("'供应商余额调整-减少' as Subject_,Remark_,DeptCode_ as SupCode_ from %s", "APDeptH");
        // Only rows with TB_ equal to PB are listed, which keeps them apart from the PA
        // adjustments stored in the same table.
        SqlWhere where = cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.PB.name());
        if (!Utils.isEmpty(objCode)) {
            where.eq("DeptCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("Currency_", currency);
        }
        where.build();
        cdsTmp.add("and TBDate_<='%s'", billDate);
        if (fromDate != null && !fromDate.isEmpty()) {
            cdsTmp.add("and TBDate_>='%s'", fromDate);
        }
        // Without a toBill, the filter falls back to the 待抛转 ordinal.
        cdsTmp.add("and ToBill_=%s", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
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
            ds.setValue("ToBill_", ToBillTypeEnum.已抛转);
            ds.post();
        } else {
            // 取消已写入的单号数据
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
