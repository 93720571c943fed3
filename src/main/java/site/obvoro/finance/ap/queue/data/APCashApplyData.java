/*
 * Queue message payload that carries one document number; it does not override validate, so only
 * the inherited checks apply.
 */
package site.obvoro.finance.ap.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

public class APCashApplyData extends CustomMessageData {

    private String tbNo;

    public APCashApplyData() {
    }

    public APCashApplyData(String tbNo) {
        this.tbNo = tbNo;
    }

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }
}
