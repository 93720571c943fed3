/*
 * Queue consumer that writes a receipt document's number and a receipt state back onto final rows
 * of receivable-application bodies when the receipt's status changes. On 未生效 it also marks the
 * linked customer bill rows as requested. The caller queues a DataRow with ARNo_, Status_ and
 * optionally RFNo_/RFIt_, and execute resolves which application rows to touch and updates each
 * inside one transaction.
 */
package site.obvoro.finance.ap.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.entity.Arcashb;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.finance.entity.ARCashApplyBEntity;

/**
 * 按收款单状态回写请款申请明细的收款单号与收款状态
 */
@Component
public class QueueARCashApply extends AbstractDataRowQueue {
    private static final Logger log = LoggerFactory.getLogger(QueueARCashApply.class);

    /**
     * Queues the row through pushToLocal and returns its result; the row must carry the fields
     * execute reads.
     */
    public String append(IHandle handle, DataRow data) {
        return this.pushToLocal(handle, data);
    }

    @Override
    public boolean execute(IHandle handle, DataRow data) {
        // 当前操作的收款单号
        final String arNo = data.getString("ARNo_");
        TBStatusEnum status = data.getEnum("Status_", TBStatusEnum.class);
        try (Transaction tx = new Transaction(handle)) {
            DataSet dsAR = new DataSet();
            // 参数中带有 RFNo_ 时只处理指定的申请明细，否则取收款单的全部明细
            if (data.hasValue("RFNo_")) {
                // Only RFNo_ and RFIt_ are copied, so the loop reads the same two fields whichever
                // branch built dsAR.
                dsAR.append().copyRecord(data, "RFNo_", "RFIt_");
            } else {
                // Without RFNo_, the receipt's own body rows for arNo supply every RFNo_/RFIt_
                // pair.
                dsAR = EntityMany.open(handle, Arcashb.class, arNo).dataSet().disableStorage();
            }

            // For example, 已送签 and 未生效 both map to 待收款 like 已作废, and only 已生效 yields 已收款.
            final ARCashApplyBEntity.ARApplyStatusEnum arStatus = switch (status) {
                case 未生效, 已送签, 已作废:// 作废或撤回时，标记为待收款
                    yield ARCashApplyBEntity.ARApplyStatusEnum.待收款;
                case 已生效: // 标记为已收款
                    yield ARCashApplyBEntity.ARApplyStatusEnum.已收款;
            };

            // 逐条更新收款单关联的请款申请明细
            for (; dsAR.fetch(); ) {
                SqlWhere where = SqlWhere.create(handle, ARCashApplyBEntity.class);
                where.eq("TBNo_", dsAR.getString("RFNo_"))
                        .eq("It_", dsAR.getInt("RFIt_"))
                        .eq("Final_", true);
                // Each dsAR row selects its application row by TBNo_ from RFNo_, It_ from RFIt_
                // and Final_ true.
                EntityOne.open(handle, ARCashApplyBEntity.class, where.build())
                        .update(item -> {
                            // 如果是作废、则清除对收款单的引用
                            item.setARNo_(status == TBStatusEnum.已作废 ? "" : arNo);
                            item.setARStatus_(arStatus);

                            // Only on 未生效 is the crbillb row matched by corp, CRNo_ and CRIt_ set
                            // to 已请款 with the application's TBNo_. On 已送签 arNo is still stored,
                            // but the bill row is left untouched.
                            if (status == TBStatusEnum.未生效) {
                                // 向货款中标识已被请款单引用
                                MysqlQuery ds = new MysqlQuery(handle);
                                ds.add("select * from %s", "crbillb");
                                ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                                        .eq("TBNo_", item.getCRNo_())
                                        .eq("It_", item.getCRIt_())
                                        .build();
                                ds.open();
                                if (!ds.eof()) {
                                    ds.edit()
                                            .setValue("ARStatus_", CRBillBEntity.ARStatusEnum.已请款)
                                            .setValue("ARNo_", item.getTBNo_())
                                            .post();
                                }
                            }
                        });
            }
            // A single commit covers every row updated in the loop.
            tx.commit();
        } catch (Exception e) {
            // Any exception logs the topic and row and returns false without committing.
            log.error("队列 {} 执行消息失败 {}，参数：{}", getTopic(), e.getMessage(), data);
            return false;
        }
        return true;
    }
}
