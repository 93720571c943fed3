package site.obvoro.task.vine.finance.services.ar;

import cn.cerc.mis.queue.CustomMessageData;

/** Message of QueueCreateCusARBill: build the customers' receivable statements of a book for a month. */
public class CusARBillData extends CustomMessageData {
    private final String corpNo;
    private final String ym;
    /**
     * True unless a caller sets it false for a user's own request. Only then is a completion
     * message sent.
     */
    private boolean autoTask = true;

    public CusARBillData(String corpNo, String ym) {
        this.corpNo = corpNo;
        this.ym = ym;
    }

    public String getCorpNo() {
        return corpNo;
    }

    public String getYm() {
        return ym;
    }

    /** False when a user asked for it (then the user is told when it is done). */
    public boolean isAutoTask() {
        return autoTask;
    }

    public void setAutoTask(boolean autoTask) {
        this.autoTask = autoTask;
    }

    @Override
    public boolean validate() {
        // Any six digits pass, e.g. 202401, but 202413 passes too because the month is not
        // range-checked.
        return corpNo != null && ym != null && ym.matches("\\d{6}");
    }
}
