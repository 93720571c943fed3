package site.obvoro.finance.ap.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.finance.FormClient;

/** 付款单冲账作业: effective 冲抵账款 payments not yet offset are listed for offsetting; drafts and plain payments are not. */
class FrmAPOffsetWorkTest {
    private final FormClient web = FormClient.start();

    @Test
    void onlyEffectivePaymentsAreListed() {
        String[] sb = TFrmPaidAPTest.supplierAndBank();
        String draft = TFrmPaidAPTest.savePayment(sb[0], sb[1], 10, true);
        String effective = TFrmPaidAPTest.savePayment(sb[0], sb[1], 20, true);
        String plain = TFrmPaidAPTest.savePayment(sb[0], sb[1], 30, false);
        for (String tbNo : new String[]{effective, plain})
            assertTrue(TFrmPaidAPTest.call("TAppTranAP.update_status",
                    DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效.ordinal())).isOk());
        assertTrue(listed(effective));
        assertFalse(listed(draft));
        assertFalse(listed(plain));
    }

    /** Whether the search for the number lists it (the search field itself echoes it once). */
    private boolean listed(String tbNo) {
        String page = web.get("FrmAPOffsetWork", "submit", "search", "tbNo", tbNo).body();
        return page.split(tbNo, -1).length > 2;
    }
}
