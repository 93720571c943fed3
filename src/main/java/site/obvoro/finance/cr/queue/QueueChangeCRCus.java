/*
 * Consumes a queued customer-change request for a receivable statement: it validates the request,
 * then hands it to ChangeCRCusExecute, calling createChange before execute. Validation requires a
 * statement number, a customer code and at least one business number. It then loads the statement,
 * requires it to be in effective status, runs the month-close check on the statement's year-month,
 * and finally lets every IChangeCRCusExecute bean in the Spring context reject the request. Every
 * path through execute returns true, so a rejected or failed request is only logged and is never
 * reported back to the queue as unhandled.
 */
package site.obvoro.finance.cr.queue;

import static cn.cerc.db.core.Utils.isEmpty;
import static cn.cerc.mis.core.DataValidateException.stopRun;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AbstractObjectQueue;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.finance.entity.CRBillHEntity;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.finance.cr.queue.change.ChangeCRCusExecute;
import site.obvoro.finance.cr.queue.change.impl.IChangeCRCusExecute;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData.TcNoEntity;

/**
 * 客户变更
 */
@Component
@LastModified(main = "王小明", name = "王小明", date = "2024-04-16")
public class QueueChangeCRCus extends AbstractObjectQueue<QueueChangeCRCusData> {

    private static final Logger log = LoggerFactory.getLogger(QueueChangeCRCus.class);

    /**
     * Payload type of this queue's messages.
     */
    @Override
    public Class<QueueChangeCRCusData> getClazz() {
        return QueueChangeCRCusData.class;
    }

    @Override
    public boolean execute(IHandle ih, QueueChangeCRCusData data) {
        // 数据有效性校验
        try {
            // A rejection from a checker bean returns false here and ends the message without
            // running any change.
            if (!checkData(ih, data)) {
                return true;
            }
        } catch (DataException e) {
            // Validation errors are logged at warn level, and the message is still acknowledged.
            log.warn(e.getMessage(), e);
            return true;
        }
        try {
            ChangeCRCusExecute execute = new ChangeCRCusExecute(ih, data);
            // createChange runs first, then execute; an exception from either call is only logged.
            execute.createChange();
            execute.execute();
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
        return true;
    }

    // 数据有效性校验
    private boolean checkData(IHandle ih, QueueChangeCRCusData data) throws DataException {
        String crNo = data.getCrNo();
        String cusCode = data.getCusCode();
        List<TcNoEntity> tcNos = data.getTcNos();
        stopRun("应收单号不允许为空！", isEmpty(crNo));
        stopRun("变更客户不允许为空！", isEmpty(cusCode));
        stopRun("变更业务单号不允许为空！", isEmpty(tcNos) || tcNos.size() == 0);
        EntityOne<CRBillHEntity> crBill = EntityOne.open(ih, CRBillHEntity.class, crNo);
        stopRun(String.format("找不到应收对账单 %s！", crNo), crBill.isEmpty());
        CRBillHEntity entity = crBill.get();
        // Only a statement in effective status may have its customer changed.
        stopRun(String.format("应收对账单 %s 不是生效状态不允许执行客户变更！", crNo), entity.getStatus_() != TBStatusEnum.已生效);
        // 判断财务月结
        TAppACLockedSet.checkFinancialColse(ih, entity.getTBDate_().getYearMonth());
        ApplicationContext context = Application.getContext();
        // Without an application context the bean checks are skipped, and validation rests on the
        // earlier rules alone.
        if (context != null) {
            Collection<IChangeCRCusExecute> beans = context.getBeansOfType(IChangeCRCusExecute.class).values();
            for (IChangeCRCusExecute bean : beans) {
                try {
                    // The first bean that throws DataException stops the loop and makes checkData
                    // return false; other exception types are not caught here.
                    bean.check(ih, data);
                } catch (DataException e) {
                    log.error(e.getMessage(), e);
                    return false;
                }
            }
        }
        return true;
    }
}
