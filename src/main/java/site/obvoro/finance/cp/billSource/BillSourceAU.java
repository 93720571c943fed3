/*
 * Supplies goods-purchase documents as bill sources, using header t_office_supply_h joined to body
 * t_office_supply_b. It yields one summary row per document, appends a listing to the caller's
 * query, and writes back the bill link. Only documents with PayType_ 1 are listed, on top of the
 * finalized and pending-transfer filters that the other sources use.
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

/**
 * 物品进货单
 */
@Component
@LastModified(name = "王明", date = "2023-12-21")
public class BillSourceAU implements IBillSource {

    public BillType billType() {
        return BillType.AP;
    }

    @Override
    public DataSet getOneSource(IHandle handle, String srcNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Subject_ counts quantities, not lines: floor(sum(b.Num_)) totals the body quantities and
        // drops the fraction, so lines of 2.5 and 3 give 5. Amount_ and AddAmount_ take
        // TOriAmount_, and no cash column is returned.
        ds.add("select h.TBNo_,h.TBDate_,h.TB_,h.TOriAmount_ as Amount_,0 as ReduceAmount_,h.TOriAmount_ as AddAmount_,");
        ds.add("concat('物品进货共',convert(floor(sum(b.Num_)),char),'件') as Subject_,h.Remark_,h.SupCode_,");
        ds.add("h.Final_,h.BillNo_");
        ds.add("from %s h", "t_office_supply_h");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_b");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", srcNo).build();
        ds.add("group by h.TBNo_");
        ds.open();
        return ds.disableStorage();
    }

    public void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate, String currency, ToBillTypeEnum toBill) {
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.TB_,h.TOriAmount_ as Amount_,0 as ReduceAmount_,h.TOriAmount_ as AddAmount_,");
        cdsTmp.add("concat('物品进货共',convert(floor(sum(b.Num_)),char),'件') as Subject_,h.Remark_,h.SupCode_");
        cdsTmp.add("from %s h", "t_office_supply_h");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_b");
        // billDate is always an upper bound; fromDate and supplier code narrow the list only when
        // non-empty.
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).lte("h.TBDate_", billDate).eq("h.TB_", TBType.AU.name());
        if (fromDate != null && !fromDate.isEmpty()) {
            where.gte("h.TBDate_", fromDate);
        }
        if (!Utils.isEmpty(objCode)) {
            where.eq("h.SupCode_", objCode);
        }
        where.eq("ToBill_", toBill != null ? toBill.ordinal() : ToBillTypeEnum.待抛转.ordinal());
        where.eq("h.PayType_", 1).eq("h.Final_", 1);
        where.build();
        // The sum in Subject_ needs this grouping; without it all matching documents would
        // collapse into one row.
        cdsTmp.add("group by h.TBNo_");
    }


    @Override
    public void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "t_office_supply_h");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", srcNo).build();
        ds.open();
        // 已生效 stores the bill number and sets 已抛转; other statuses reset to 待抛转 only when a bill
        // number is stored.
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
