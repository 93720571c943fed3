/*
 * Queue message payload that pairs a source document number with an approval status enum. validate
 * rejects an empty number before it defers to the inherited checks.
 */
package site.obvoro.finance.ap.queue.data;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.queue.CustomMessageData;

import site.obvoro.common.TBStatusEnum;

public class APWriteBXData extends CustomMessageData {

    //来源单据号
    private String apNo;
    //审核状态
    private TBStatusEnum status;

    public APWriteBXData() {
    }

    /**
     * The erNo argument is stored in apNo, and setApNo does the same, so both paths fill one
     * field.
     */
    public APWriteBXData(String erNo, TBStatusEnum status) {
        this.apNo = erNo;
        this.status = status;
    }

    @Override
    public boolean validate() {
        // Only the number is checked here; status is never looked at, so any status value, null
        // included, goes on to super.validate.
        if (Utils.isEmpty(apNo)) {
            return false;
        }
        return super.validate();
    }

    public TBStatusEnum getStatus() {
        return status;
    }

    public void setStatus(TBStatusEnum status) {
        this.status = status;
    }

    public String getApNo() {
        return apNo;
    }

    public void setApNo(String erNo) {
        this.apNo = erNo;
    }
}
