package site.obvoro.finance.cost.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import org.springframework.stereotype.Component;

import site.obvoro.mis.other.HistoryLevel;

/** Takes the management number of a voided AR adjustment (RB) and records that its service order goes back to be handled. */
@Component
public class QueueTFrmPaidRBToService extends AbstractDataRowQueue implements QueueTFrmPaidRBToServiceImpl {

    @Override
    public void append(IHandle handle, String UID) {
        // The UID passed in is queued as ManageNo_, together with the caller's company.
        pushToLocal(handle, DataRow.of("ManageNo_", UID, "CorpNo_", handle.getCorpNo()));
    }

    @Override
    public boolean execute(IHandle handle, DataRow data) {
        HistoryLevel.Year1.append(handle, String.format("收款调整单已作废，管理编号 %s 退回服务单处理", data.getString("ManageNo_")));
        // execute only appends a history line and always returns true.
        return true;
    }
}
