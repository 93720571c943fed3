/*
 * Queue message payload that carries a document number and an integer action code. validate
 * accepts only a non-empty number whose code is one of the three listed values.
 */
package site.obvoro.finance.ap.queue.data;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.queue.CustomMessageData;

public class QueueAutoConfirmReimburseImplData extends CustomMessageData {
    //报销单号
    private String TBNo;

    //删除/恢复/新增(1：恢复、-1：删除、0:新增)
    private int status;


    public QueueAutoConfirmReimburseImplData() {
    }

    public QueueAutoConfirmReimburseImplData(String tBNo, int status) {
        TBNo = tBNo;
        this.status = status;
    }

    public String getTBNo() {
        return TBNo;
    }

    public void setTBNo(String tBNo) {
        TBNo = tBNo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean validate() {
        if (Utils.isEmpty(TBNo)) {
            return false;
        }
        // Any other code, e.g. 2 or -2, is rejected. The int default of 0 left by the no-arg
        // constructor counts as valid, so an unset status passes as the add case.
        if (status != 0 && status != 1 && status != -1) {
            return false;
        }
        return super.validate();
    }
}
