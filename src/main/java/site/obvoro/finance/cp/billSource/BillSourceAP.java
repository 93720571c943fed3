/*
 * Supplies supplier payment documents from the single table APCashH as bill sources that reduce
 * the payable balance. getOneSource and buildSql select the same columns. buildSql appends a
 * filter for finalized, offset, pending rows to a query that the caller opens. writeBillNo links
 * or unlinks the generated bill and keeps the ToBill_ flag in step.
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
 * 应付付款单
 */
@Component
public class BillSourceAP implements IBillSource {

    public BillType billType() {
        return BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // There is no join or grouping, so each payment is one row. The amount is reported as a
        // reduction and negated, and BillAmount_ is what remains after it: for Amount_ 500 and
        // RemainAmount_ 2000 the row gives ReduceAmount_ 500, Amount_ -500 and BillAmount_ 1500.
        ds.add("select TBNo_,TBDate_,TB_,0 as AddAmount_,Amount_ as ReduceAmount_,Amount_*-1 as Amount_,");
        ds.add("RemainAmount_-Amount_ as BillAmount_,'供应商月结付款' as Subject_,Remark_,ObjCode_ as SupCode_,");
        ds.add("Final_,BillNo_");
        ds.add("from %s", "APCashH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        return ds.disableStorage();
    }


    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode,
                         FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select TBNo_,TBDate_,TB_,0 as AddAmount_,Amount_ as ReduceAmount_,Amount_*-1 as Amount_,");
        cdsTmp.add("RemainAmount_-Amount_ as BillAmount_,'供应商月结付款' as Subject_,Remark_,ObjCode_ as SupCode_");
        cdsTmp.add("from %s", "APCashH");
        // billDate is always an upper bound, toBill defaults to the ordinal of 待抛转, and both
        // Final_ and Offset_ must be 1.
        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).lte("TBDate_", billDate).eq("TB_", TBType.AP.name());
        if (fromDate != null && !fromDate.isEmpty()) {
            where.gte("TBDate_", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            where.eq("ObjCode_", objCode);
        }
        if (!Utils.isEmpty(currency)) {
            where.eq("Currency_", currency);
        }
        where.eq("ToBill_", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        where.eq("Final_", 1).eq("Offset_", 1);
        where.build();
    }

    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "APCashH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        // The eof check skips the write-back entirely when no header matches srcNo.
        if (!ds.eof()) {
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
}
