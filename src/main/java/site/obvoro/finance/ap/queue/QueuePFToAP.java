/*
 * Queue consumer that asks the finance service to generate a payment document from a payment
 * application, passing the default bank's name. A ServiceExecuteException is reported to the
 * application's AppUser_ as a message linking to the application. Every failure is logged, and
 * execute returns true on every path, so the queue is never told that a message failed.
 */
package site.obvoro.finance.ap.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.local.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AbstractObjectQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.APCashApplyHEntity;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.finance.ap.queue.data.PFToApData;

@Component
@LastModified(main = "陈刚", name = "周强", date = "2024-04-29")
public class QueuePFToAP extends AbstractObjectQueue<PFToApData> {
    private static final Logger log = LoggerFactory.getLogger(QueuePFToAP.class);

    /**
     * Tells the queue base which class incoming messages are read into.
     */
    public Class<PFToApData> getClazz() {
        return PFToApData.class;
    }

    @Override
    public boolean execute(IHandle handle, PFToApData entity) {
        String tbNo = entity.getTbNo();
        // Stays empty if the application lookup throws, because it is only read from the loaded
        // header.
        String appUser = "";
        try {
            APCashApplyHEntity apcHead = EntityQuery.findOne(handle, APCashApplyHEntity.class, tbNo)
                    .orElseThrow(() -> new DataQueryException("找不到付款申请单 %s", tbNo));
            appUser = apcHead.getAppUser_();
            // The default bank's Name_ becomes BankName_; if this lookup fails, generation is
            // never attempted.
            final DataRow headOut = PdmServices.TAppBankInfo.getDefBank.callLocal(handle).getHeadOutElseThrow();
            FinanceServices.SvrAPCashApply.sourcePFToAP.callLocal(handle,
                            DataRow.of("TBNo_", entity.getTbNo(),
                                    "BankName_", headOut.getString("Name_")))
                    .isOkElseThrow();
        } catch (Exception e) {
            // Only service execution failures notify the applicant; every failure reaches the
            // error log below.
            if (e instanceof ServiceExecuteException) {
                try {
                    new MVDefaultSender(appUser, "付款申请单自动生成付款单失败", "付款申请单自动生成付款单失败")
                            .append(String.format("<br/>付款申请单号：<a href=\"FrmAPCashApply.modify?tbNo=%s\">%s</a>", tbNo, tbNo))
                            .append(String.format("<br/>失败原因：%s", e.getMessage()))
                            .send(handle);
                } catch (UserNotFindException ue) {
                    // If the recipient cannot be found, the notice is dropped with a warning and
                    // the error is still logged.
                    log.warn("帐套 {}，付款申请单自动生成付款单发送消息失败，错误信息：{}", handle.getCorpNo(), e.getMessage(), e);
                }
            }
            log.error("帐套 {}，付款申请单自动生成付款单失败，入参信息：{}，错误信息：{}", handle.getCorpNo(), JsonTool.toJson(entity), e.getMessage(), e);
        }
        return true;
    }

}
