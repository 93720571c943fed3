package site.obvoro.finance.ap.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.cp.CpcrTestData;

/** 付款单冲账作业: effective 冲抵账款 payments not yet offset are listed for offsetting; drafts and plain payments are not. */
class FrmAPOffsetWorkTest {
    private final FormClient web = FormClient.start();

    @Test
    void onlyEffectivePaymentsAreListed() {
        String[] sb = TFrmPaidAPTest.supplierAndBank();
        // The last argument true makes a 冲抵账款 payment; false makes a plain one. The draft differs
        // from effective only in never being confirmed.
        String draft = TFrmPaidAPTest.savePayment(sb[0], sb[1], 10, true);
        String effective = TFrmPaidAPTest.savePayment(sb[0], sb[1], 20, true);
        String plain = TFrmPaidAPTest.savePayment(sb[0], sb[1], 30, false);
        // Plain is confirmed too, so it is left out for its kind, not for its status.
        for (String tbNo : new String[]{effective, plain})
            assertTrue(TFrmPaidAPTest.call("TAppTranAP.update_status",
                    DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效.ordinal())).isOk());
        assertTrue(listed(effective));
        assertFalse(listed(draft));
        assertFalse(listed(plain));
    }

    /** 导入 of a statement line takes it off what is left to offset of the payment, 删除 of that line gives it back. */
    @Test
    void aDeletedOffsetLineIsLeftToOffsetAgain() {
        String[] sb = TFrmPaidAPTest.supplierAndBank();
        String cp = CpcrTestData.statement(web, "CP", sb[0], CpcrTestData.purchase(sb[0], 300));
        String tbNo = TFrmPaidAPTest.savePayment(sb[0], sb[1], 500, true);
        assertTrue(TFrmPaidAPTest.call("TAppTranAP.update_status",
                DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效.ordinal())).isOk());
        DataSet dataCP = new DataSet();
        dataCP.head().setValue("APNo_", tbNo);
        dataCP.append().setValue("TBNo_", cp).setValue("It_", 1);
        ServiceSign svr = TFrmPaidAPTest.call("TAppTranAP.offSetImportCP", dataCP);
        assertTrue(svr.isOk(), svr.message());
        // The statement line is the purchase of 300, so 500 - 300 leaves 200 to offset.
        assertEquals(200, CpcrTestData.rows("apcashh", "TBNo_='" + tbNo + "'").getDouble("RemainAmount_"));

        DataSet lines = CpcrTestData.rows("apcashb", "TBNo_='" + tbNo + "' and CPNo_='" + cp + "'");
        // The It_ of the offset line is read back from apcashb, not assumed.
        svr = TFrmPaidAPTest.call("TAppTranAP.offSetDelete", DataRow.of("APNo_", tbNo, "It_", lines.getString("It_")));
        assertTrue(svr.isOk(), svr.message());
        // Removing the only offset line gives back the full 500.
        assertEquals(500, CpcrTestData.rows("apcashh", "TBNo_='" + tbNo + "'").getDouble("RemainAmount_"));
    }

    /** Whether the search for the number lists it (the search field itself echoes it once). */
    private boolean listed(String tbNo) {
        String page = web.get("FrmAPOffsetWork", "submit", "search", "tbNo", tbNo).body();
        // With limit -1 a trailing empty piece is kept, so n hits give n + 1 pieces. More than 2
        // means the number appears beyond the echoed search field.
        return page.split(tbNo, -1).length > 2;
    }
}
