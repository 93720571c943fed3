/*
 * For corporation 240001, checks before cash applications take effect that no purchase order would
 * be over-applied. The lines being saved are summed per ManageNo_, and confirmed applications
 * (Final_ true) for the same numbers are summed separately. For each number, the rounded total of
 * the two sums is compared with the order's Amount_ from Purh, matched on TBNo_. The first order
 * that would exceed its total stops the run with a DataValidateException.
 */
package site.obvoro.finance.custom.book240001;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.Purh;
import site.obvoro.common.finance.entity.APCashApplyBEntity;
import site.obvoro.common.finance.entity.APCashApplyHEntity;
import site.obvoro.finance.ap.services.SvrAPCashApply;

@Component
public class SvrAPCashApply_240001_new implements SvrAPCashApply.TSchPurPlan_updateStatus2Impl {
    public List<String> getSupportCorpList() {
        return List.of("240001");
    }

    @Override
    public void checkAmount(IHandle handle, EntityMany<APCashApplyBEntity> entityB, EntityOne<APCashApplyHEntity> entityH) throws DataValidateException {
        // 对本次生成的请款单进行请款金额检查
        // 1.按采购单号累计申请金额，包括本次生成的请款单
        Map<String, Double> map = entityB.stream()
                .filter(f -> f.getManageNo_().isPresent() && Utils.isNotEmpty(f.getManageNo_().get()))
                .collect(Collectors.groupingBy(g -> g.getManageNo_().get(), Collectors.summingDouble(s -> s.getAmount_())));
        if (map.size() == 0)
            return;

        // 2.获取所有本次牵涉到的请款采购单的总金额
        EntityMany<Purh> entityDA = EntityMany.open(handle, Purh.class, where -> where.in("TBNo_", map.keySet()));
        // If none of the referenced numbers matches a purchase order, nothing is checked.
        if (entityDA.isEmpty()) 
        	return;
        
        DataSet dataDA = entityDA.dataSet();

        // 3.获取所有正式的请款单的请款金额(包括 非本次生成的请款单)，并累计
        EntityMany<APCashApplyBEntity> entityApplyB = EntityMany.open(handle, APCashApplyBEntity.class, where -> where.eq("Final_", true)
                .in("ManageNo_", map.keySet()));
        Map<String, Double> applyMap = entityApplyB.stream()
                .collect(Collectors.groupingBy(g -> g.getManageNo_().get(), Collectors.summingDouble(s -> s.getAmount_())));

        // 4.进行请款金额检查
        for (String daNo : map.keySet()) {
            // 先按4位小数舍入后比较
            double applyAmount = Utils.roundTo(applyMap.getOrDefault(daNo, 0.00), -4);
            double amount = Utils.roundTo(map.getOrDefault(daNo, 0.00), -4);

            // 取出本次 一个关联 采购单的总金额
            double daAmount = dataDA.locate("TBNo_", daNo) ? dataDA.getDouble("Amount_") : 0.00;

            // Worked example: 700 already confirmed plus 500 now gives 1200, which is greater than
            // an order amount of 1000, so the run stops with the message naming that order.
            DataValidateException.stopRun(
                    String.format("生效后，采购订单 %s 的申请金额将大于采购金额", daNo),
                    Utils.roundTo(applyAmount + amount, -4) > daAmount);
        }
    }


}
