/*
 * Changes the customer on receivable statement bills (headers in crbillh, body rows in crbillb)
 * for a QueueChangeCRCusData request. groupTBNo takes the one bill named by the request's CR
 * number. changeAll tells whether all of that bill's rows come from the requested source numbers.
 * wholeOrderChange rewrites the customer on the whole header, while splitTBNo moves only the
 * matching rows to a new bill that carries the target customer. Moved sources are recorded through
 * the inherited putOldValue, putArApValue and putNewValue.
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

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.entity.QFConversionDetailEntity;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;

@Component
@LastModified(main = "张三", name = "王五", date = "2024-04-28")
public class ChangeCRCusCR extends ChangeCRCus {

    @Override
    public List<String> groupTBNo(IHandle handle, QueueChangeCRCusData entity) {
        // The list always has one element, the request's CR number as given, with no check that
        // such a bill exists.
        return Arrays.asList(entity.getCrNo());
    }

    @Override
    public void splitTBNo(IHandle handle, String tbNo, QueueChangeCRCusData entity) throws Exception {
        MysqlQuery queryH = new MysqlQuery(handle);
        queryH.add("select * from %s", "crbillh");
        queryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryH.open();

        // The lookup below ensures no header already uses the generated number; if one does, a
        // DataValidateException stops the split before any row changes.
        String newTBNo = BuildTBNo.CreateOfTB(handle, TBType.CR);

        MysqlQuery newQueryH = new MysqlQuery(handle);
        newQueryH.add("select * from %s", "crbillh");
        newQueryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", newTBNo).build();
        newQueryH.open();
        if (newQueryH.eof()) {
            // 若查询不到，则执行分单功能
        } else {
            throw new DataValidateException(String.format("结账单 %s 已存在，请重新新增！", newTBNo));
        }

        MysqlQuery queryB = new MysqlQuery(handle);
        queryB.add("select * from %s", "crbillb");
        queryB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryB.open();

        List<String> list = entity.getTcNos().stream().map(QueueChangeCRCusData.TcNoEntity::getTcNo).distinct().toList();
        // Moved rows are renumbered 1, 2, 3… in fetch order on the new bill; rows staying on the
        // old bill keep their It_.
        int it = 1;
        while (queryB.fetch()) {
            String srcNo = queryB.getString("SrcNo_");
            if (list.contains(srcNo)) {
                queryB.edit();
                queryB.setValue("TBNo_", newTBNo);
                queryB.setValue("It_", it);
                queryB.post();

                // These are recorded after the post, but the old number still comes from queryH,
                // which holds tbNo, and the edit does not change ARNo_.
                putOldValue(srcNo, queryH.getString("TBNo_"));
                putArApValue(srcNo, queryB.getString("ARNo_"));
                putNewValue(srcNo, newTBNo, it);

                IBillSource obj = IBillSource.getBean(queryB.getString("SrcTB_"));
                // SrcNo_ is read again from the row; the edit did not touch it, so it equals
                // srcNo.
                obj.writeBillNo(handle, newTBNo, queryB.getString("SrcNo_"), TBStatusEnum.已生效);
                it++;
            }
        }

        // Sums only the rows now carrying the new number, that is, the rows just moved; with no
        // match every total is 0.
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
        DataRow current = queryH.current();
        newQueryH.append();
        newQueryH.current().copyValues(current);
        newQueryH.current().remove("UID_");
        newQueryH.setValue("TBNo_", newTBNo);
        // Only the new header gets the target customer. The old header, which keeps the unmatched
        // rows, keeps its customer.
        newQueryH.setValue("CusCode_", entity.getTargetCusCode());
        // Example: moved rows of 100 and 50 give Amount_ 150 here, and an old header total of 300
        // drops to 150 below.
        newQueryH.setValue("Amount_", Utils.roundTo(sum[0], -2));
        newQueryH.setValue("BillAmount_", Utils.roundTo(sum[1], -2));
        newQueryH.setValue("NotAmount_", Utils.roundTo(sum[2], -2));
        newQueryH.setValue("UpdateUser_", handle.getUserCode());
        newQueryH.setValue("UpdateDate_", new Datetime());
        newQueryH.setValue("AppUser_", handle.getUserCode());
        newQueryH.setValue("AppDate_", new Datetime());
        newQueryH.post();

        // The old header loses exactly the moved totals, so the two headers together keep the
        // original amounts up to rounding.
        queryH.edit();
        queryH.setValue("Amount_", Utils.roundTo(queryH.getDouble("Amount_") - sum[0], -2));
        queryH.setValue("BillAmount_", Utils.roundTo(queryH.getDouble("BillAmount_") - sum[1], -2));
        queryH.setValue("NotAmount_", Utils.roundTo(queryH.getDouble("NotAmount_") - sum[2], -2));
        queryH.setValue("UpdateUser_", handle.getUserCode());
        queryH.setValue("UpdateDate_", new Datetime());
        queryH.post();
    }

    @Override
    public void wholeOrderChange(IHandle handle, String tcNo, QueueChangeCRCusData entity) {
        // tcNo is matched against TBNo_, so it is a bill number. Only CusCode_ on that header is
        // rewritten; body rows and totals stay as they are.
        MysqlQuery queryH = new MysqlQuery(handle);
        queryH.add("select * from %s", "crbillh");
        queryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tcNo).build();
        queryH.open();
        queryH.edit();
        queryH.setValue("CusCode_", entity.getTargetCusCode());
        queryH.post();
    }

    @Override
    public QFConversionDetailEntity.ExecuteType getType() {
        return QFConversionDetailEntity.ExecuteType.应收对账单;
    }

    @Override
    public boolean changeAll(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
        // True when every body row of tbNo has its SrcNo_ in the request; a bill with no rows also
        // gives true.
        List<String> list = entity.getTcNos().stream().map(QueueChangeCRCusData.TcNoEntity::getTcNo).distinct().toList();
        return EntityQuery.findMany(handle, CRBillBEntity.class, tbNo).stream()
                .allMatch(t -> list.contains(t.getSrcNo_()));
    }
}
