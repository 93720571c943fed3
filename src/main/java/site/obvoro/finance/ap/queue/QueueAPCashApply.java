/*
 * Queue consumer that writes a payment document's number and payment state back onto the final
 * rows of matching payment-application bodies when the payment document's status changes, and
 * through those rows onto purchase bill rows and expense reimbursements. A caller queues a DataRow
 * carrying APNo_, Status_, PayDate_ and optionally PFNo_/PFIt_, and execute later applies every
 * update inside one transaction.
 */
package site.obvoro.finance.ap.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.charge.ChargeReimbursedBEntity;
import site.obvoro.common.finance.charge.ChargeReimbursedHEntity;
import site.obvoro.common.finance.entity.APCashApplyBEntity;
import site.obvoro.common.finance.entity.CPBillBEntity;

/**
 * 按付款单状态回写付款申请单明细的付款单号与付款状态，并同步关联的费用报销单
 */
@Component
@LastModified(name = "张明", date = "2023-11-30")
public class QueueAPCashApply extends AbstractDataRowQueue {
    private static final Logger log = LoggerFactory.getLogger(QueueAPCashApply.class);

    /**
     * Queues the row through pushToLocal and returns its result; the row must carry the fields
     * execute reads.
     */
    public String append(IHandle handle, DataRow data) {
        return this.pushToLocal(handle, data);
    }

    @Override
    public boolean execute(IHandle handle, DataRow data) {
        final String apNo = data.getString("APNo_");
        FastDate payDate = data.getFastDate("PayDate_");
        TBStatusEnum status = data.getEnum("Status_", TBStatusEnum.class);
        try (Transaction tx = new Transaction(handle)) {
            SqlWhere where = SqlWhere.create(handle, APCashApplyBEntity.class);
            // With PFNo_ present only that application row (TBNo_ plus It_ from PFIt_) is
            // targeted; otherwise every final row already holding this APNo_.
            if (data.hasValue("PFNo_"))
                where.eq("TBNo_", data.getString("PFNo_"))
                        .eq("It_", data.getInt("PFIt_"));
            where.eq("APNo_", apNo)
                    .eq("Final_", true);
            EntityMany<APCashApplyBEntity> entityB = EntityMany.open(handle, APCashApplyBEntity.class, where.build());
            // Nothing to update still counts as handled, so it returns true without committing.
            if (entityB.isEmpty())
                return true;

            // Collects reimbursement numbers whose rows were updated, so each header is opened
            // once below even when several application rows share it.
            HashSet<String> set = new HashSet<>();
            entityB.updateAll(item -> {
                // 已作废 clears the link and reverts to 待付款; any other status, including 未生效, stores
                // apNo and 已付款.
                item.setAPNo_(status == TBStatusEnum.已作废 ? "" : apNo);
                item.setAPStatus_(status == TBStatusEnum.已作废 ? APCashApplyBEntity.APApplyStatusEnum.待付款
                        : APCashApplyBEntity.APApplyStatusEnum.已付款);
                // Only on 未生效 is the cpbillb row matched by corp, CPNo_ and CPIt_ set to 已请付 with
                // the application's TBNo_, not the payment number; a missing row is skipped.
                if (status == TBStatusEnum.未生效) {
                    // 向货款中标识已被请款单引用
                    MysqlQuery ds = new MysqlQuery(handle);
                    ds.add("select * from %s", "cpbillb");
                    ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                            .eq("TBNo_", item.getCPNo_())
                            .eq("It_", item.getCPIt_())
                            .build();
                    ds.open();
                    if (!ds.eof()) {
                        ds.edit()
                                .setValue("APStatus_", CPBillBEntity.APStatusEnum.已请付)
                                .setValue("APNo_", item.getTBNo_())
                                .post();
                    }
                }

                // 标记报销单已被付款凭证引用
                if (!Utils.isEmpty(item.getSrcNo_())
                        && TBType.ER.name().equals(item.getSrcTB_().orElse(""))) {
                    // Runs only for rows whose SrcTB_ is ER and that have a SrcNo_, as written by
                    // QueueAPCashApplyERToPF.
                    EntityMany<ChargeReimbursedBEntity> charge = EntityMany.open(handle, ChargeReimbursedBEntity.class, item.getSrcNo_());
                    if (charge.isPresent()) {
                        charge.updateAll(c -> c.setAPNo_(status == TBStatusEnum.已作废 ? "" : apNo));
                        set.add(item.getSrcNo_());
                    }
                }
            });
            // Headers are not touched on 已作废. For example, 已生效 with PayDate_ d sets PayDate_ to d
            // on each collected header, while 未生效 sets it to null.
            if (!set.isEmpty() && status != TBStatusEnum.已作废) {
                EntityMany<ChargeReimbursedHEntity> crH = EntityMany.open(handle, ChargeReimbursedHEntity.class,
                        (Consumer<SqlWhere>) w -> w.in("TBNo_", new ArrayList<>(set)));
                if (crH.isPresent()) {
                    crH.updateAll(item -> item.setPayDate_(status == TBStatusEnum.已生效 ? payDate : null));
                }
            }
            tx.commit();
            return true;
        } catch (Exception e) {
            // Any exception logs the topic and the whole row, then returns false with the
            // transaction uncommitted.
            log.error("队列 {} 执行消息失败 {}，参数：{}", getTopic(), e.getMessage(), data);
            return false;
        }
    }
}
