package site.obvoro.finance.ar.queue.data;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.queue.CustomMessageData;

/** A receipt (收款单) whose amount enters (effective) or leaves (not effective) the customer's wallet. */
public class ARWriteCusWalletData extends CustomMessageData {
    private String tbNo;
    private boolean effective;

    public ARWriteCusWalletData() {
    }

    /**
     * Effective true adds the receipt to the wallet, and false removes it.
     */
    public ARWriteCusWalletData(String tbNo, boolean effective) {
        this.tbNo = tbNo;
        this.effective = effective;
    }

    @Override
    public boolean validate() {
        // An empty receipt number fails before the base check runs.
        return !Utils.isEmpty(tbNo) && super.validate();
    }

    public String getTbNo() {
        return tbNo;
    }

    public boolean isEffective() {
        return effective;
    }
}
