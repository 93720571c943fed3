/*
 * Moves the apcash_applyb rows tied to the CR's changed source documents onto a new apcash_applyh
 * document, as the bean for ExecuteType.付款申请单. It depends on the 应付对账单 bean's old/new map, which
 * is keyed by source number. groupTBNo uses that map's old CP numbers to find the affected
 * documents. splitTBNo moves each matching row to the new document and its new CP item, splits the
 * header amounts between the two documents, then repoints cpbillb rows from the old document to
 * the new one. Each moved row is recorded through putOldValue, putArApValue and putNewValue.
 */
package site.obvoro.finance.cr.queue.change;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.entity.APCashApplyBEntity;
import site.obvoro.common.finance.entity.QFConversionDetailEntity.ExecuteType;
import site.obvoro.finance.cr.queue.data.OldChangeNew;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData.TcNoEntity;

@Component
@LastModified(main = "王小明", name = "赵一凡", date = "2024-04-28")
public class ChangeCRCusPF extends ChangeCRCus {
    @Override
    public List<String> groupTBNo(IHandle handle, QueueChangeCRCusData entity) {
        // Without the 应付对账单 bean there is nothing to split, so no document numbers are returned.
        ChangeCRCus changeCRCus = this.get(ExecuteType.应付对账单);
        if(changeCRCus == null) {
            return new ArrayList<>();
        }
        // These are the old CP numbers from that bean's map. A document is affected only if it
        // references one of these and also one of the CR's source numbers.
        List<String> cpNos = changeCRCus.getOldChangeNew()
                .entrySet()
                .stream()
                .map(t->t.getValue().getOldValue())
                .distinct()
                .toList();
        List<String> list = entity.getTcNos().stream().map(TcNoEntity::getTcNo).distinct().toList();
        // Each matching document number is returned once, however many of its rows match.
        return EntityMany.open(handle, APCashApplyBEntity.class, (Consumer<SqlWhere>) where -> where.in("CPNo_", cpNos).in("SrcNo_", list))
                .stream()
                .map(APCashApplyBEntity::getTBNo_)
                .distinct()
                .toList();
    }

    @Override
    public void splitTBNo(IHandle handle, String tbNo, QueueChangeCRCusData entity) throws Exception {
        MysqlQuery queryH = new MysqlQuery(handle);
        queryH.add("select * from %s", "apcash_applyh");
        queryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryH.open();

        // If the freshly built number already has a header, the split is aborted with an exception
        // rather than merging into that document.
        String newTBNo = BuildTBNo.CreateOfTB(handle, TBType.PF);
        MysqlQuery newQueryH = new MysqlQuery(handle);
        newQueryH.add("select * from %s", "apcash_applyh");
        newQueryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", newTBNo).build();
        newQueryH.open();
        if(!newQueryH.eof()) {
            throw new DataValidateException(String.format("付款申请单 %s 已存在，请重新新增！", newTBNo));
        }

        MysqlQuery queryB = new MysqlQuery(handle);
        queryB.add("select * from %s", "apcash_applyb");
        queryB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        queryB.open();

        ChangeCRCus changeCRCus = this.get(ExecuteType.应付对账单);
        Map<String, OldChangeNew> oldChangeNew = changeCRCus.getOldChangeNew();
        Map<String, List<Integer>> groupCP = new HashMap<>();
        int it = 1;
        queryB.first();
        while(queryB.fetch()) {
            String srcNo = queryB.getString("SrcNo_");
            // Only rows whose source number the 应付对账单 bean changed are moved; all other rows stay
            // on the old document.
            if(oldChangeNew.containsKey(srcNo)) {
                OldChangeNew changeNew = oldChangeNew.get(srcNo);
                String newCPNo = changeNew.getNewValue();
                Integer newCPIt = changeNew.getNewValueIt();
                queryB.edit();
                queryB.setValue("TBNo_", newTBNo);
                // Moved rows are renumbered from 1 in fetch order on the new document.
                queryB.setValue("It_", it);
                queryB.setValue("CPNo_", newCPNo);
                queryB.setValue("CPIt_", newCPIt);
                queryB.post();
                // Collects the new CP items for each new CP number, for use by callBackCP. For
                // example, two rows moving to items 1 and 3 of one CP give that number the list
                // [1, 3].
                List<Integer> cpIts = groupCP.get(newCPNo);
                if(Utils.isEmpty(cpIts)) {
                    List<Integer> list = new ArrayList<>();
                    list.add(newCPIt);
                    groupCP.put(newCPNo, list);
                } else {
                    cpIts.add(newCPIt);
                }
                // Keyed by source number: the old document, the row's AP number, and the new
                // document with the row's new item.
                putOldValue(srcNo, tbNo);
                putArApValue(srcNo, queryB.getString("APNo_"));
                putNewValue(srcNo, newTBNo, it);
                it++;
            }
        }
        // The moved amount is the sum over rows now carrying the new number. For example, rows of
        // 300 and 200 give 500, so a header of 1000 drops to 500 and the new header gets 500.
        double amount = queryB.records()
                .stream()
                .filter(t -> newTBNo.equals(t.getString("TBNo_")))
                .mapToDouble(value -> value.getDouble("Amount_"))
                .sum();

        DataRow current = queryH.current();
        newQueryH.append();
        // The new header copies every field of the old one except UID_, then overrides the number,
        // the amounts and the user and date stamps.
        newQueryH.current().copyValues(current);
        newQueryH.current().remove("UID_");
        newQueryH.setValue("TBNo_", newTBNo);
        newQueryH.setValue("OriAmount_", Utils.roundTo(amount, -2));
        newQueryH.setValue("Amount_", Utils.roundTo(amount, -2));
        newQueryH.setValue("UpdateUser_", handle.getUserCode());
        newQueryH.setValue("UpdateDate_", new Datetime());
        newQueryH.setValue("AppUser_", handle.getUserCode());
        newQueryH.setValue("AppDate_", new Datetime());
        newQueryH.post();

        queryH.edit();
        queryH.setValue("OriAmount_", Utils.roundTo(queryH.getDouble("OriAmount_") - amount, -2));
        queryH.setValue("Amount_", Utils.roundTo(queryH.getDouble("Amount_") - amount, -2));
        queryH.setValue("UpdateUser_", handle.getUserCode());
        queryH.setValue("UpdateDate_", new Datetime());
        queryH.post();

        this.callBackCP(handle, tbNo, newTBNo, groupCP);
    }

    /**
     * For each new CP number, its final cpbillb items that still point to the old document are
     * changed to point to the new one. Entries with an empty item list are skipped.
     */
    private void callBackCP(IHandle handle, String tbNo, String newTBNo, Map<String, List<Integer>> groupCP) {
        for(Map.Entry<String, List<Integer>> item : groupCP.entrySet()) {
            if(Utils.isEmpty(item.getValue())) {
                continue;
            }
            MysqlQuery cpBillB = new MysqlQuery(handle);
            cpBillB.add("select * from %s", "cpbillb");
            cpBillB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", item.getKey()).in("It_", item.getValue()).eq("APNo_", tbNo).eq("Final_", true).build();
            cpBillB.open();
            while (cpBillB.fetch()) {
                cpBillB.edit();
                cpBillB.setValue("APNo_", newTBNo);
                cpBillB.post();
            }
        }
    }

    @Override
    public void wholeOrderChange(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
    }

    @Override
    public ExecuteType getType() {
        return ExecuteType.付款申请单;
    }

    /**
     * True when every body row of the document comes from one of the CR's source numbers, meaning
     * the whole document would change. A document with no rows also gives true.
     */
    @Override
    public boolean changeAll(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
        List<String> list = entity.getTcNos().stream().map(TcNoEntity::getTcNo).distinct().toList();
        return EntityQuery.findMany(handle, APCashApplyBEntity.class, new String[]{tbNo})
                .stream()
                .allMatch(t -> list.contains(t.getSrcNo_()));
    }

}
