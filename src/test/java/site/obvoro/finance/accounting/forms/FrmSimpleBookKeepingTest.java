/*
 * Exercises the simple book-keeping service through both its page and its services called
 * in-process. A draft number is requested, the entry under that number is modified and then
 * downloaded. The refusals for a missing number, a missing phone and an unknown number are checked
 * by their messages. The book number returned by getDraftNo is the only value carried from one
 * call to the next, since each call runs in its own session.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 简易记账: a new book entry is drafted, filled in and read back. */
class FrmSimpleBookKeepingTest {
    private final FormClient web = FormClient.start();

    /**
     * Runs one named service locally with headIn as its input head. The session is closed by
     * try-with-resources once the call returns. The returned ServiceSign is still read afterwards
     * for its status, message and dataOut.
     */
    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    @Test
    void aDraftEntryIsFilledInAndReadBack() {
        assertEquals(200, web.get("FrmSimpleBookKeeping").statusCode());
        // With CreateNew set to true, getDraftNo hands back a new number in the head of dataOut,
        // not in a row. Every later step in this test is keyed by that number.
        String bookNo = call("SvrSimpleBookKeeping.getDraftNo", DataRow.of("CreateNew", true)).dataOut().head().getString("BookNo_");
        assertFalse(bookNo.isEmpty());
        ServiceSign svr = call("SvrSimpleBookKeeping.modify", DataRow.of("BookNo_", bookNo, "Name_", "张三", "Content_", "理发",
                "Amount_", 35, "PayType_", 1));
        // The service message is passed as the failure text, so a refused modify shows its reason.
        assertTrue(svr.isOk(), svr.message());
        DataSet ds = call("SvrSimpleBookKeeping.download", DataRow.of("BookNo_", bookNo)).dataOut();
        assertEquals("理发", ds.getString("Content_"));
        // Amount_ went in as the int 35 and is read back as a double, so this compares 35.0 with
        // the stored value.
        assertEquals(35, ds.getDouble("Amount_"));
        assertEquals(1, ds.getInt("PayType_"));
    }

    @Test
    void aMissingNumberOrPhoneIsRefused() {
        assertEquals("记账编号不允许为空！", call("SvrSimpleBookKeeping.download", new DataRow()).message());
        String bookNo = call("SvrSimpleBookKeeping.getDraftNo", DataRow.of("CreateNew", true)).dataOut().head().getString("BookNo_");
        // With Confirm set and no phone given, modify is expected to refuse with the phone message
        // rather than save.
        assertEquals("手机号不允许为空！", call("SvrSimpleBookKeeping.modify", DataRow.of("BookNo_", bookNo, "Confirm", true)).message());
        // A number that getDraftNo never handed out is expected to be refused as nonexistent.
        assertEquals("记账编号不存在", call("SvrSimpleBookKeeping.modify", DataRow.of("BookNo_", "NONE")).message());
    }
}
