/*
 * Queue consumer that turns one expense reimbursement into a payment application. It downloads the
 * reimbursement by TBNo_ through a local service. It copies each body row into a new application
 * row tagged with SrcNo_ and SrcTB_ ER, which is the link QueueAPCashApply follows back. It fills
 * the header from the reimbursement header, then saves the application in one transaction and
 * moves it to 已生效 when the PF document type has a workflow.
 */
package site.obvoro.finance.ap.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AbstractObjectQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.APCashApplyHEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.finance.ap.queue.data.APCashApplyData;

@Component
@LastModified(name = "王华", date = "2024-01-17")
public class QueueAPCashApplyERToPF extends AbstractObjectQueue<APCashApplyData> {
    private Logger log = LoggerFactory.getLogger(APCashApplyData.class);

    /**
     * Tells the queue base which class incoming messages are read into.
     */
    public Class<APCashApplyData> getClazz() {
        return APCashApplyData.class;
    }

    @Override
    public boolean execute(IHandle handle, APCashApplyData entity) {
        String tbNo = entity.getTbNo();
        ServiceSign svr = FinanceServices.SvrChargeReimbursed.download.callLocal(handle, DataRow.of("TBNo_", tbNo));
        // A failed download ends the message with false before anything is written.
        if (svr.isFail()) {
            log.error("查询费用报销单信息失败，报错信息：{}", svr.dataOut().message());
            return false;
        }
        DataSet items = svr.dataOut();
        APCashApplyHEntity.PayTypeEnum payType = items.head().getEnum("PayType_", APCashApplyHEntity.PayTypeEnum.class);

        DataSet dsAP = new DataSet();
        DataRow head = dsAP.head();
        // Fixed for every generated application: head Subject_ 费用报销 (each row sets its own
        // subject), currency CNY at rate 1, and PayType_ copied from the reimbursement.
        head.setValue("Final_", 0);
        head.setValue("Subject_", "费用报销");
        head.setValue("Currency_", "CNY");
        head.setValue("ExRate_", 1);
        head.setValue("PayType_", payType);
        // Every bank lookup below uses the reimbursement header's HCode_, so all rows get the same
        // bank, account number and name.
        BatchCache<PhrEntity> phrInfo = EntityQuery.findBatch(handle, PhrEntity.class);
        String hCode = items.head().getString("HCode_");
        boolean autoGenerate = items.head().getBoolean("AutoGenerate_");
        // 费用报销单存在多个子单的情况
        for (items.first(); items.fetch(); ) {
            dsAP.append();
            dsAP.setValue("Amount_", items.getDouble("Amount_"));
            // AutoGenerate_ on the reimbursement header picks the row subject: Subject_ when true,
            // ExpenseName_ otherwise.
            if (autoGenerate) {
                dsAP.setValue("Subject_", items.getString("Subject_"));
            } else {
                dsAP.setValue("Subject_", items.getString("ExpenseName_"));
            }
            dsAP.setValue("APNo_", items.getString("APNo_"));
            dsAP.setValue("BankAccount_", phrInfo.getOrDefault(PhrEntity::getAccountBank_, hCode));
            dsAP.setValue("BankNo_", phrInfo.getOrDefault(PhrEntity::getAccountNo_, hCode));
            dsAP.setValue("BankName_", phrInfo.getOrDefault(PhrEntity::getName_, hCode));
            dsAP.setValue("SrcNo_", items.getString("TBNo_"));
            dsAP.setValue("SrcTB_", TBType.ER.name());
        }
        // Header amounts are copied from the reimbursement header rather than summed from the
        // rows.
        head.setValue("Amount_", items.head().getString("Amount_"));
        head.setValue("OriAmount_", items.head().getString("Amount_"));

        // 个人 pays the employee (HCode_, HrName_); any other pay type pays the supplier (SupCode_,
        // SupName_).
        if (payType == APCashApplyHEntity.PayTypeEnum.个人) {
            head.setValue("ObjCode_", hCode);
            head.setValue("ObjName_", items.head().getString("HrName_"));
        } else {
            head.setValue("ObjCode_", items.head().getString("SupCode_"));
            head.setValue("ObjName_", items.head().getString("SupName_"));
        }
        // The user running the queue becomes SalesCode_.
        dsAP.head().setValue("SalesCode_", handle.getUserCode());
        String PFTBNo = null;
        try (Transaction tx = new Transaction(handle)) {
            // 保存付款申请单
            PFTBNo = FinanceServices.SvrAPCashApply.save.callLocal(handle, dsAP)
                    .getHeadOutElseThrow()
                    .getString("TBNo_");

            // 判断该单据类型是否启用审核流程
            final boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                            DataRow.of("tb", TBType.PF.name()))
                    .dataOut().head().getBoolean("WorkFlowEnabled_");

            // 启用审核流程时，将单据状态更新为已生效
            if (workFlowEnabled) {
                // The status is sent as the enum's ordinal, together with the number returned by
                // the save.
                FinanceServices.SvrAPCashApply.updateStatus.callLocal(handle,
                                DataRow.of("Status_", TBStatusEnum.已生效.ordinal(),
                                        "TBNo_", PFTBNo,
                                        "isQueue", true))
                        .isOkElseThrow();
            }
            // Commit follows only after the save and the optional status change both succeed. A
            // ServiceExecuteException returns false uncommitted, and any other exception
            // propagates.
            tx.commit();
        } catch (ServiceExecuteException e) {
            log.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

}
