/*
 * Moves payable statement lines (body rows in cpbillb, headers in cpbillh) when the source
 * documents named in a QueueChangeCRCusData request change. groupTBNo turns the request's distinct
 * source numbers into the final bills that hold them. changeAll tells whether one bill is made up
 * only of those sources. splitTBNo moves the matching body rows to a freshly numbered bill whose
 * header is copied from the old one. Each moved source is recorded through the inherited
 * putOldValue, putArApValue and putNewValue.
 */
package site.obvoro.finance.cr.queue.change;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.entity.QFConversionDetailEntity;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;

@Component
@LastModified(main = "张三", name = "王五", date = "2024-04-28")
public class ChangeCRCusCP extends ChangeCRCus {

    @Override
    public List<String> groupTBNo(IHandle handle, QueueChangeCRCusData entity) {
        // Duplicate source numbers in the request are dropped, so each is matched once; an empty
        // request returns an empty list without querying.
        List<String> list = entity.getTcNos().stream().map(QueueChangeCRCusData.TcNoEntity::getTcNo).distinct().toList();
        if (Utils.isEmpty(list)) {
            return new ArrayList<>();
        }
        // Only body rows flagged Final_ count, and several rows of one bill collapse to a single
        // bill number through distinct.
        Set<CPBillBEntity> set = EntityQuery.findMany(handle, CPBillBEntity.class, where -> where
                .in("SrcNo_", list)
                .eq("Final_", true));
        return set.stream().map(CPBillBEntity::getTBNo_).distinct().toList();
    }

    @Override
    public void splitTBNo(IHandle handle, String tbNo, QueueChangeCRCusData entity) throws DataValidateException, WorkingException {
        MysqlQuery queryH = new MysqlQuery(handle);
        queryH.add("select * from %s", "cpbillh");
        queryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryH.open();

        // The new number is made before anything is written. The lookup below checks that no
        // header uses it yet; if one does, a DataValidateException is thrown before any row is
        // touched.
        String newTBNo = BuildTBNo.CreateOfTB(handle, TBType.CP);

        MysqlQuery newQueryH = new MysqlQuery(handle);
        newQueryH.add("select * from %s", "cpbillh");
        newQueryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", newTBNo).build();
        newQueryH.open();
        if (newQueryH.eof()) {
            // 若查询不到，则执行分单功能
        } else {
            throw new DataValidateException(String.format("结账单 %s 已存在，请重新新增！", newTBNo));
        }

        MysqlQuery queryB = new MysqlQuery(handle);
        queryB.add("select * from %s", "cpbillb");
        queryB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryB.open();

        List<String> list = entity.getTcNos().stream().map(QueueChangeCRCusData.TcNoEntity::getTcNo).distinct().toList();
        // It_ is renumbered from 1 in fetch order, so three moved rows get 1, 2 and 3 on the new
        // bill whatever their old positions. Rows left on the old bill keep their old It_ values.
        int i = 1;
        while (queryB.fetch()) {
            String srcNo = queryB.getString("SrcNo_");
            if (list.contains(srcNo)) {
                // The old bill number comes from the header, which still holds tbNo, and is stored
                // before the row is edited.
                putOldValue(srcNo, queryH.getString("TBNo_"));
                putArApValue(srcNo, queryB.getString("APNo_"));

                queryB.edit();
                queryB.setValue("TBNo_", newTBNo);
                queryB.setValue("It_", i);
                queryB.post();

                // The source document type named by SrcTB_ is given the new bill number and the
                // 已生效 status for this source.
                IBillSource obj = IBillSource.getBean(queryB.getString("SrcTB_"));
                obj.writeBillNo(handle, newTBNo, srcNo, TBStatusEnum.已生效);
                putNewValue(srcNo, newTBNo, i);
                i++;
            }
        }

        // Totals only the rows whose TBNo_ now equals the new number, which are the rows moved
        // above; if none matched, all three sums are 0 and the new header is still appended.
        double[] sum = queryB.records().stream()
                .filter(t -> newTBNo.equals(t.getString("TBNo_")))
                .reduce(new double[3], (array, row) -> {
                    array[0] += row.getDouble("Amount_");
                    array[1] += row.getDouble("BillAmount_");
                    array[2] += row.getDouble("NotAmount_");
                    return array;
                }, (t, u) -> {
                    t[0] += u[0];
                    t[1] += u[1];
                    t[2] += u[2];
                    return t;
                });
        // The new header starts as a copy of the old header without UID_, so every field not set
        // below carries over unchanged.
        DataRow current = queryH.current();
        newQueryH.append();
        newQueryH.current().copyValues(current);
        newQueryH.current().remove("UID_");
        newQueryH.setValue("TBNo_", newTBNo);
        // Example: an old header with Amount_ 300 and moved rows of 100 and 50 gives 150 here, and
        // the old header is left with 150 below.
        newQueryH.setValue("Amount_", Utils.roundTo(sum[0], -2));
        newQueryH.setValue("BillAmount_", Utils.roundTo(sum[1], -2));
        newQueryH.setValue("NotAmount_", Utils.roundTo(sum[2], -2));
        newQueryH.setValue("UpdateUser_", handle.getUserCode());
        newQueryH.setValue("UpdateDate_", new Datetime());
        newQueryH.setValue("AppUser_", handle.getUserCode());
        newQueryH.setValue("AppDate_", new Datetime());
        newQueryH.post();

        // The old header keeps its number and loses the moved totals, so up to rounding the two
        // headers still add up to the original amounts.
        queryH.edit();
        queryH.setValue("Amount_", Utils.roundTo(queryH.getDouble("Amount_") - sum[0], -2));
        queryH.setValue("BillAmount_", Utils.roundTo(queryH.getDouble("BillAmount_") - sum[1], -2));
        queryH.setValue("NotAmount_", Utils.roundTo(queryH.getDouble("NotAmount_") - sum[2], -2));
        queryH.setValue("UpdateUser_", handle.getUserCode());
        queryH.setValue("UpdateDate_", new Datetime());
        queryH.post();
    }

    @Override
    public void wholeOrderChange(IHandle handle, String tbNo, QueueChangeCRCusData entity) {

    }

    @Override
    public QFConversionDetailEntity.ExecuteType getType() {
        return QFConversionDetailEntity.ExecuteType.应付对账单;
    }

    @Override
    public boolean changeAll(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
        // True when every body row of tbNo has its SrcNo_ among the requested source numbers; a
        // bill with no rows also gives true.
        List<String> list = entity.getTcNos().stream().map(QueueChangeCRCusData.TcNoEntity::getTcNo).distinct().toList();
        return EntityQuery.findMany(handle, CPBillBEntity.class, tbNo).stream()
            .allMatch(t -> list.contains(t.getSrcNo_()));
    }
}
