/*
 * Carries a customer change through to payment bills (apcashh headers, apcashb lines). groupTBNo
 * picks the payment bills whose lines point both at a statement number recorded as an old value by
 * the 应付对账单 step and at a requested business number. For each such bill, changeAll chooses between
 * the whole-bill path, which does nothing here, and splitTBNo. splitTBNo moves the requested lines
 * to a newly numbered payment bill, rebalances both bills' amounts, repoints final payment-request
 * lines, and splits the linked payable statement through modifyCP. The original and new bill
 * numbers are recorded per business number in this step's mapping.
 */
package site.obvoro.finance.cr.queue.change;

import static cn.cerc.db.core.Utils.isEmpty;
import static cn.cerc.db.core.Utils.isNotEmpty;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Apcashb;
import site.obvoro.common.finance.entity.QFConversionDetailEntity.ExecuteType;
import site.obvoro.finance.cr.queue.data.OldChangeNew;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData.TcNoEntity;

/**
 * 付款客户变更
 */
@Component
@LastModified(main = "王小明", name = "赵一鸣", date = "2024-04-28")
public class ChangeCRCusAP extends ChangeCRCus {

    @Override
    public List<String> groupTBNo(IHandle ih, QueueChangeCRCusData entity) {
        // Without a 应付对账单 step in the chain there are no statement numbers to match, so no bills
        // are returned and the step ends as a success with nothing changed.
        ChangeCRCus changeCRCus = get(ExecuteType.应付对账单);
        if (changeCRCus == null) {
            return new ArrayList<>();
        }
        // 查询应付对账单字段CPNo_，找到对应的付款单
        List<String> cpNos = changeCRCus.getOldChangeNew().entrySet().stream()
                .map(t -> t.getValue().getOldValue())
                .distinct().toList();
        List<String> list = entity.getTcNos().stream().map(TcNoEntity::getTcNo).distinct().toList();
        // A line must match both lists; several matching lines on one bill yield that bill's
        // number only once.
        return EntityMany.open(ih, Apcashb.class, where -> where.in("CPNo_", cpNos).in("SrcNo_", list)).stream()
                .map(Apcashb::getTBNo_).distinct().toList();
    }

    @Override
    public void splitTBNo(IHandle ih, String tbNo, QueueChangeCRCusData entity) throws Exception {
        // 查找付款单头档
        MysqlQuery queryH = new MysqlQuery(ih);
        queryH.add("select * from %s", "apcashh");
        queryH.addWhere().eq("CorpNo_", ih.getCorpNo()).eq("TBNo_", tbNo).build();
        queryH.open();
        // 创建新的付款单
        String newTBNo = BuildTBNo.CreateOfTB(ih, TBType.AP);
        // 查询新单号是否存在
        MysqlQuery newQueryH = new MysqlQuery(ih);
        newQueryH.add("select * from %s", "apcashh");
        newQueryH.addWhere().eq("CorpNo_", ih.getCorpNo()).eq("TBNo_", newTBNo).build();
        newQueryH.open();
        // The freshly built number is checked against existing headers, so the insert below cannot
        // reuse a bill number that is already stored.
        if (!newQueryH.eof()) {
            throw new DataValidateException(String.format("付款单 %s 已存在，请重新新增！", newTBNo));
        }
        // 查找付款单身档
        MysqlQuery queryB = new MysqlQuery(ih);
        queryB.add("select * from %s", "apcashb");
        queryB.addWhere().eq("CorpNo_", ih.getCorpNo()).eq("TBNo_", tbNo).build();
        queryB.open();
        // 查找应付对账单
        Map<String, OldChangeNew> oldChangeNew = this.get(ExecuteType.应付对账单).getOldChangeNew();
        List<String> srcNos = new ArrayList<>();
        // 将需变更的付款单身迁移至新的付款单
        int it = 2;
        while (queryB.fetch()) {
            String srcNo = queryB.getString("SrcNo_");
            // Only lines whose source is a requested business number are moved; the statement
            // step's map is keyed by the same numbers.
            if (oldChangeNew.containsKey(srcNo)) {
                OldChangeNew changeNew = oldChangeNew.get(srcNo);
                putOldValue(srcNo, queryH.getString("TBNo_"));
                // 更新原单据
                queryB.edit();
                queryB.setValue("TBNo_", newTBNo);
                queryB.setValue("It_", it);
                // The moved line is relinked to the new statement number and line that the
                // statement step recorded for this source.
                queryB.setValue("CPNo_", changeNew.getNewValue());
                queryB.setValue("CPIt_", changeNew.getNewValueIt());
                queryB.post();
                // 记录新单号进行回调
                putNewValue(srcNo, newTBNo, it);
                srcNos.add(srcNo);
                it++;
            }
        }
        // Sums BillAmount_ over the moved lines, which records() still holds after their TBNo_ was
        // rewritten; moving lines of 300 and 200 gives 500.
        double amount = queryB.records().stream()
                .filter(t -> t.getString("TBNo_").equals(newTBNo))
                .mapToDouble(value -> value.getDouble("BillAmount_"))
                .sum();
        // 原单第一笔付款金额等于总付款 - 迁移的付款金额
        if (queryB.locate("It_", 1)) {
            queryB.edit();
            queryB.setValue("Amount_", Utils.roundTo(queryH.getDouble("Amount_") - amount, ChangeCRCus.scale));
            queryB.post();
        }
        // 创建新单据的第一笔付款单身
        queryB.append();
        queryB.setValue("CorpNo_", ih.getCorpNo());
        queryB.setValue("TBNo_", newTBNo);
        queryB.setValue("It_", 1);
        queryB.setValue("Subject_", queryH.getString("Subject_"));
        queryB.setValue("Amount_", Utils.roundTo(amount, ChangeCRCus.scale));
        queryB.setValue("UpdateKey_", Utils.getGuid());
        queryB.post();
        DataRow current = queryH.current();
        // 创建新的付款单头档
        newQueryH.append();
        // The copy is taken before the original header is reduced below, so the new header starts
        // from the original values and is then given the moved amount.
        newQueryH.current().copyValues(current);
        // UID_ is dropped so the copied values do not carry the original row's identifier.
        newQueryH.current().remove("UID_");
        newQueryH.setValue("TBNo_", newTBNo);
        newQueryH.setValue("Amount_", Utils.roundTo(amount, ChangeCRCus.scale));
        newQueryH.setValue("OriAmount_", Utils.roundTo(amount, ChangeCRCus.scale));
        newQueryH.setValue("UpdateUser_", ih.getUserCode());
        newQueryH.setValue("UpdateDate_", new Datetime());
        newQueryH.setValue("AppUser_", ih.getUserCode());
        newQueryH.setValue("AppDate_", new Datetime());
        newQueryH.post();
        // 更新原付款单头档
        queryH.edit();
        // Both totals drop by the moved amount, e.g. 1000 becomes 500.
        queryH.setValue("Amount_", Utils.roundTo(queryH.getDouble("Amount_") - amount, ChangeCRCus.scale));
        queryH.setValue("OriAmount_", Utils.roundTo(queryH.getDouble("OriAmount_") - amount, ChangeCRCus.scale));
        queryH.setValue("UpdateUser_", ih.getUserCode());
        queryH.setValue("UpdateDate_", new Datetime());
        queryH.setValue("UpdateKey_", Utils.newGuid());
        queryH.post();
        // 回调付款申请单
        callBackPF(ih, tbNo, newTBNo, srcNos);
        // 修改关联的应付对账单
        String newCPNo = modifyCP(ih, queryH.getString("BillNo_"), tbNo, newTBNo, amount);
        // 更新新单号关联的应付对账单
        if (isNotEmpty(newCPNo)) {
            newQueryH.edit();
            newQueryH.setValue("BillNo_", newCPNo);
            newQueryH.post();
        }
    }

    /**
     * Repoints final payment-request lines for the moved sources from the original bill to the new
     * one. With no moved sources there is nothing to repoint, so no query runs.
     */
    private void callBackPF(IHandle ih, String tbNo, String newTBNo, List<String> srcNos) {
        if (isEmpty(srcNos)) {
            return;
        }
        // 查找付款申请单
        MysqlQuery apCashApplyB = new MysqlQuery(ih);
        apCashApplyB.add("select * from %s", "apcash_applyb");
        apCashApplyB.addWhere().eq("CorpNo_", ih.getCorpNo()).eq("APNo_", tbNo)
                .in("SrcNo_", srcNos)
                .eq("Final_", true).build();
        apCashApplyB.open();
        while (apCashApplyB.fetch()) {
            apCashApplyB.edit();
            apCashApplyB.setValue("APNo_", newTBNo);
            apCashApplyB.post();
        }
    }

    /*
        修改关联的应付对账单
     */
    private String modifyCP(IHandle ih, String cpNo, String apNo, String newAPNo, double newAmount) throws DataValidateException {
        if (isEmpty(cpNo))
            return "";
        MysqlQuery query = new MysqlQuery(ih);
        query.add("select * from %s", "cpbillh");
        query.addWhere().eq("CorpNo_", ih.getCorpNo())
                .eq("TBNo_", cpNo)
                .build();
        query.open();
        // A new statement number is built and checked against existing headers, in the same way as
        // the new payment bill.
        String newCPNo = BuildTBNo.CreateOfTB(ih, TBType.CP);
        MysqlQuery newQuery = new MysqlQuery(ih);
        newQuery.add("select * from %s", "cpbillh");
        newQuery.addWhere().eq("CorpNo_", ih.getCorpNo())
                .eq("TBNo_", newCPNo)
                .build();
        newQuery.open();
        if (!newQuery.eof()) {
            throw new DataValidateException(String.format("付款单的应付对账单 %s 已存在，请重新新增！", newCPNo));
        }
        MysqlQuery queryB = new MysqlQuery(ih);
        queryB.add("select * from %s", "cpbillb");
        queryB.addWhere().eq("CorpNo_", ih.getCorpNo())
                .eq("TBNo_", cpNo)
                .build();
        queryB.open();
        queryB.first();
        while (queryB.fetch()) {
            // 找到对应的应付对账单修改减少金额
            if (apNo.equals(queryB.getString("SrcNo_"))) {
                queryB.edit();
                queryB.setValue("ReduceAmount_", Utils.roundTo(queryB.getDouble("ReduceAmount_") - newAmount, ChangeCRCus.scale));
                queryB.setValue("NotAmount_", Utils.roundTo(queryB.getDouble("NotAmount_") + newAmount, ChangeCRCus.scale));
                queryB.setValue("Amount_", Utils.roundTo(queryB.getDouble("Amount_") + newAmount, ChangeCRCus.scale));
                queryB.setValue("BillAmount_", Utils.roundTo(queryB.getDouble("BillAmount_") + newAmount, ChangeCRCus.scale));
                queryB.post();
            }
        }
        // 汇总身档金额，回写至头档
        double[] cpSum = queryB.records().stream()
                .reduce(new double[3],
                        (array, row) -> {
                            array[0] += row.getDouble("Amount_");
                            array[1] += row.getDouble("NotAmount_");
                            array[2] += row.getDouble("BillAmount_");
                            return array;
                        },
                        (t, u) -> {
                            t[0] += u[0];
                            t[1] += u[1];
                            t[2] += u[2];
                            return t;
                        });
        // The header gets the recomputed totals before it is copied, so the copy below starts from
        // them and then overrides them with newAmount.
        query.edit();
        query.setValue("Amount_", Utils.roundTo(cpSum[0], ChangeCRCus.scale));
        query.setValue("NotAmount_", Utils.roundTo(cpSum[1], ChangeCRCus.scale));
        query.setValue("BillAmount_", Utils.roundTo(cpSum[2], ChangeCRCus.scale));
        query.setValue("UpdateUser_", ih.getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        DataRow current = query.current();
        // 新增应付对账单
        newQuery.append();
        newQuery.current().copyValues(current);
        newQuery.current().remove("UID_");
        newQuery.setValue("TBNo_", newCPNo);
        newQuery.setValue("Amount_", Utils.roundTo(newAmount, ChangeCRCus.scale));
        newQuery.setValue("NotAmount_", Utils.roundTo(newAmount, ChangeCRCus.scale));
        newQuery.setValue("BillAmount_", Utils.roundTo(newAmount, ChangeCRCus.scale));
        newQuery.setValue("UpdateUser_", ih.getUserCode());
        newQuery.setValue("UpdateDate_", new Datetime());
        newQuery.setValue("AppUser_", ih.getUserCode());
        newQuery.setValue("AppDate_", new Datetime());
        newQuery.post();
        // 新增应付对账单身
        if (queryB.locate("SrcNo_", apNo)) {
            MysqlQuery newQueryB = new MysqlQuery(ih);
            newQueryB.add("select * from %s", "cpbillb");
            newQueryB.addWhere().eq("CorpNo_", ih.getCorpNo())
                    .eq("TBNo_", newCPNo)
                    .build();
            newQueryB.open();
            newQueryB.append();
            newQueryB.current().copyValues(queryB.current());
            newQueryB.current().remove("UID_");
            newQueryB.setValue("TBNo_", newCPNo);
            // size() counts the row just appended, so on a new statement with no lines It_ becomes
            // 1.
            newQueryB.setValue("It_", newQueryB.size());
            newQueryB.setValue("SrcNo_", newAPNo);
            newQueryB.setValue("Amount_", Utils.roundTo(newAmount, ChangeCRCus.scale));
            newQueryB.setValue("NotAmount_", Utils.roundTo(newAmount, ChangeCRCus.scale));
            newQueryB.setValue("BillAmount_", Utils.roundTo(newAmount, ChangeCRCus.scale));
            newQueryB.post();
        }
        return newCPNo;
    }

    /**
     * A bill whose every line is requested needs no split, so this step leaves it as it is and
     * records no numbers for it.
     */
    @Override
    public void wholeOrderChange(IHandle ih, String tbNo, QueueChangeCRCusData entity) {

    }

    @Override
    public ExecuteType getType() {
        return ExecuteType.付款单;
    }

    /**
     * True when every line of the bill has a requested source number. A bill with no lines also
     * yields true, because allMatch on an empty stream is true, and so it takes the whole-bill
     * path.
     */
    @Override
    public boolean changeAll(IHandle ih, String tbNo, QueueChangeCRCusData entity) {
        List<String> list = entity.getTcNos().stream()
                .map(TcNoEntity::getTcNo)
                .distinct().toList();
        return EntityQuery.findMany(ih, Apcashb.class, tbNo).stream()
                .allMatch(t -> list.contains(t.getSrcNo_()));
    }
}
