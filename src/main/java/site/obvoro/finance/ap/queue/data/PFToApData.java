/*
 * Queue message payload that holds one document number, set fluently, and is valid only when that
 * number is non-empty and the inherited checks pass.
 */
package site.obvoro.finance.ap.queue.data;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.CustomMessageData;

@LastModified(main = "王明", name = "赵亮", date = "2024-04-29")
public class PFToApData extends CustomMessageData {

    private String tbNo;

    public String getTbNo() {
        return tbNo;
    }

    /**
     * Returns this so calls can chain, e.g. new PFToApData().setTbNo(no).
     */
    public PFToApData setTbNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    @Override
    public boolean validate() {
        // The && short-circuits, so super.validate runs only when tbNo is non-empty.
        return Utils.isNotEmpty(tbNo) && super.validate();
    }
}
