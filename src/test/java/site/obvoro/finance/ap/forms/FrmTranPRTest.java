/*
 * Posts a 应付转账作业 from one new supplier to another and checks its head and modify page. It saves
 * two lines and checks their total, then makes the sheet effective. It checks the two sheets that
 * issues, the refusal of a second confirmation, and the link from 待抛转业务凭证. A second test checks
 * that a bad date sends the user back to the append page with a message, and that a head marked
 * Final_ cannot be saved.
 */
package site.obvoro.finance.ap.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.finance.FormClient;

/** 应付转账作业: a supplier-to-supplier transfer is entered on the page and its lines total the sheet; made effective it
 * issues the two expense sheets; refusals. */
class FrmTranPRTest {
    private final FormClient web = FormClient.start();

    /**
     * Each call adds a supplier with a new short name and returns the code the service gives it.
     */
    private static String supplier() {
        ServiceSign sup = TFrmPaidAPTest.call("TAppSupInfo.Append", DataRow.of("ShortName_", FormClient.uniqueCode("供")));
        assertTrue(sup.isOk(), sup.message());
        return sup.dataOut().head().getString("Code_");
    }

    @Test
    void aTransferBetweenSuppliersIsEnteredAndTotalled() {
        String from = supplier();
        String to = supplier();
        // offset_type_ 2 with offset_code_ names the second supplier as the one taking over; the
        // download must give back 2 and that code.
        var res = web.post("FrmTranPR.appendSave", "obj_code_", from, "offset_type_", "2", "offset_code_", to,
                "tb_date_", new FastDate().toString(), "remark", "转账备注");
        String location = res.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("FrmTranPR.modify?tbNo=PR"), location + res.body());
        // The number is the text after tbNo= in the redirect and starts with PR.
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);

        DataSet head = TFrmPaidAPTest.call("SvrArApOffset.download", DataRow.of("tb_no_", tbNo)).dataOut();
        assertEquals("PR", head.head().getString("tb_"));
        assertEquals(from, head.head().getString("obj_code_"));
        assertEquals(to, head.head().getString("offset_code_"));
        assertEquals(2, head.head().getInt("offset_type_"));
        assertEquals("转账备注", head.head().getString("remark_"));
        assertEquals("管理员", head.head().getString("create_name_"));
        assertEquals("管理员", head.head().getString("update_name_"));
        assertTrue(web.get("FrmTranPR.modify", "tbNo", tbNo).body().contains("转入供应商"));

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("tb_no_", tbNo).setValue("tb_", "PR");
        dataIn.append().setValue("subject_", "货款").setValue("amount_", 30);
        dataIn.append().setValue("subject_", "货款").setValue("amount_", 20);
        ServiceSign svr = TFrmPaidAPTest.call("SvrArApOffset.save", dataIn);
        assertTrue(svr.isOk(), svr.message());
        // The head amount is the sum of the lines: 30 + 20 = 50.
        assertEquals(50.0, svr.dataOut().head().getDouble("amount_"));
        assertEquals(2, TFrmPaidAPTest.call("SvrArApOffset.download", DataRow.of("tb_no_", tbNo)).dataOut().size());

        // made effective: an expense sheet PB for the supplier paying out, PA for the one taking over
        svr = TFrmPaidAPTest.call("SvrArApOffset.updateStatus", DataRow.of("tb_no_", tbNo, "status_", 1));
        assertTrue(svr.isOk(), svr.message());
        DataSet ds = TFrmPaidAPTest.call("SvrArApOffset.download", DataRow.of("tb_no_", tbNo)).dataOut();
        assertEquals(1, ds.head().getInt("status_"));
        // out_no_ and in_no_ hold the PB and PA sheets issued on confirmation.
        assertTrue(ds.getString("out_no_").startsWith("PB"), ds.getString("out_no_"));
        assertTrue(ds.getString("in_no_").startsWith("PA"), ds.getString("in_no_"));
        assertEquals("不可以重复确认单据！",
                TFrmPaidAPTest.call("SvrArApOffset.updateStatus", DataRow.of("tb_no_", tbNo, "status_", 1)).message());
        // its number in 待抛转业务凭证 opens its page here
        String today = new FastDate().toString();
        // A search of today's effective PR sheets by this number must give a link to the sheet's
        // modify page.
        assertTrue(web.post("FrmSourceRecords", "submit", "1", "tbType", "PR", "tb_no_", tbNo, "tb_state_", "1", "state_", "0",
                "tb_date_from", today, "tb_date_to", today).body().contains("<a href='FrmTranPR.modify?tbNo=" + tbNo + "'>"));
    }

    @Test
    void aBadDateAndAnEffectiveSheetAreRefused() {
        var res = web.post("FrmTranPR.appendSave", "obj_code_", supplier(), "offset_type_", "2", "offset_code_", supplier(),
                "tb_date_", "2024/01/01");
        // The date with slashes is refused with a redirect back to append. The message, with the
        // date as typed, shows on the next GET of that page.
        assertTrue(res.headers().firstValue("Location").orElse("").endsWith("FrmTranPR.append"));
        assertTrue(web.get("FrmTranPR.append").body().contains("您的单据日期 2024/01/01 格式输入有误"));

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("tb_", "PR").setValue("Final_", true);
        // A head with Final_ true and no number is refused with this message.
        assertEquals("调用错误，不能保存已生效的数据！", TFrmPaidAPTest.call("SvrArApOffset.save", dataIn).message());
    }
}
