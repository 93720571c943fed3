/*
 * Queue message payload that carries a list of document numbers and a boolean flag. validate
 * requires a non-empty list before it defers to the inherited checks.
 */
package site.obvoro.finance.ap.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

import java.util.List;

public class QueueAPCashWritebackData extends CustomMessageData {
    private List<Object> tbNoList;
    /**
     * Stays false unless it is given through the two-argument constructor or setStatus.
     */
    private boolean status;

    @Override
    public boolean validate() {
        // An empty list fails at once. The entries are plain Objects, so their type and content
        // are not checked here.
        if (tbNoList.isEmpty()) {
            return false;
        }
        return super.validate();
    }

    public QueueAPCashWritebackData() {
    }

    public QueueAPCashWritebackData(List<Object> tbNoList) {
        this.tbNoList = tbNoList;
    }

    public List<Object> getTbNoList() {
        return tbNoList;
    }

    public void setTbNoList(List<Object> tbNoList) {
        this.tbNoList = tbNoList;
    }


    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public QueueAPCashWritebackData(List<Object> tbNoList, boolean status) {
        this.tbNoList = tbNoList;
        this.status = status;
    }
}
