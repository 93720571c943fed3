/*
 * Payload that IChangeCRCusExecute beans receive in check and changeSrc: the statement by number
 * and date, the customer it leaves and the one it goes to, the change date, a reason, and the
 * statement lines to move. Extending CustomMessageData makes it the message data of the
 * framework's queue, and every field here starts as null until set.
 */
package site.obvoro.finance.cr.queue.data;

import java.util.List;

import cn.cerc.db.core.FastDate;
import cn.cerc.mis.queue.CustomMessageData;
import site.obvoro.common.core.TBType;

/** Message of QueueChangeCRCus: move business documents of a receivable statement to another customer. */
public class QueueChangeCRCusData extends CustomMessageData {
    private String crNo;
    private FastDate crDate;
    private String cusCode;
    private String targetCusCode;
    /**
     * Date the change takes effect, kept apart from crDate, the statement's own date.
     */
    private FastDate changeDate;
    private String reason;
    /**
     * setTcNos keeps the list it is given and getTcNos returns that same object, so a caller's
     * later edits to it show through; it is null, not empty, until set.
     */
    private List<TcNoEntity> tcNos;

    /** One statement line to change: its line number, source type and source number. */
    public static class TcNoEntity {
        /**
         * Boxed, so an unset line number is null.
         */
        private Integer it;
        private TBType tb;
        private String tcNo;

        public Integer getIt() {
            return it;
        }

        public void setIt(Integer it) {
            this.it = it;
        }

        public TBType getTb() {
            return tb;
        }

        public void setTb(TBType tb) {
            this.tb = tb;
        }

        public String getTcNo() {
            return tcNo;
        }

        public void setTcNo(String tcNo) {
            this.tcNo = tcNo;
        }
    }

    public String getCrNo() {
        return crNo;
    }

    public void setCrNo(String crNo) {
        this.crNo = crNo;
    }

    public FastDate getCrDate() {
        return crDate;
    }

    public void setCrDate(FastDate crDate) {
        this.crDate = crDate;
    }

    public String getCusCode() {
        return cusCode;
    }

    public void setCusCode(String cusCode) {
        this.cusCode = cusCode;
    }

    public String getTargetCusCode() {
        return targetCusCode;
    }

    public void setTargetCusCode(String targetCusCode) {
        this.targetCusCode = targetCusCode;
    }

    public FastDate getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(FastDate changeDate) {
        this.changeDate = changeDate;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public List<TcNoEntity> getTcNos() {
        return tcNos;
    }

    public void setTcNos(List<TcNoEntity> tcNos) {
        this.tcNos = tcNos;
    }
}
