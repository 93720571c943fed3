/*
 * Files a photo under a code through SvrChargeCamera.append and reads it back from
 * SvrChargeImageManage.search, both by code and by result_ with search text. Appending the same
 * code again changes its category and remark instead of adding a row. Once
 * SvrChargeReimbursed.createER builds a slip from the photo, its result_ becomes 1, it holds the
 * slip number, and further changes are refused. The call helper opens its own AppSession for each
 * service call, and a second test checks the messages for an empty category and an unknown code.
 */
package site.obvoro.finance.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 费用相机 and 费用图片处理: a filed photo is listed as unprocessed with its category and remark (shown with it), and can be changed. */
class FrmChargeCameraTest {
    private final FormClient web = FormClient.start();

    /**
     * Runs a service locally in a fresh AppSession that is closed when the call returns. A DataSet
     * is passed whole; anything else is cast to DataRow, so any other type throws
     * ClassCastException.
     */
    private static ServiceSign call(String service, Object headIn) {
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            return headIn instanceof DataSet ds ? new ServiceSign(service).callLocal(handle, ds)
                    : new ServiceSign(service).callLocal(handle, (DataRow) headIn);
        }
    }

    @Test
    void aPhotoIsFiledListedAndChanged() {
        // The code is a path under 100001/upload with a unique file name, so each run files a new
        // photo.
        String code = "100001/upload/" + FormClient.uniqueCode("P") + ".jpg";
        String remark = FormClient.uniqueCode("午餐");
        assertTrue(call("SvrChargeCamera.append", DataRow.of("code", code, "expenseCode", "F001", "remark", remark)).isOk());
        DataSet ds = call("SvrChargeImageManage.search", DataRow.of("code", code)).dataOut();
        assertEquals(1, ds.size());
        // result_ is 0 before any slip is made from the photo and 1 afterwards, as checked at the
        // end.
        assertEquals(0, ds.getInt("result_"));
        assertEquals("F001", ds.getString("ExpenseCode_"));
        assertEquals(remark, ds.getString("remark_"));
        // 费用图片处理 shows what is known of the photo beside it
        assertTrue(web.get("FrmChargeImageManage.imageManage", "code", code).body().contains("备注：" + remark));
        // The remark is unique, so searching by it finds exactly one photo under result_ 0 and
        // none under 1.
        assertEquals(1, call("SvrChargeImageManage.search", DataRow.of("result_", "0", "search_text_", remark)).dataOut().size());
        assertEquals(0, call("SvrChargeImageManage.search", DataRow.of("result_", "1", "search_text_", remark)).dataOut().size());

        // Appending again with the same code updates the photo: the search still returns one row,
        // now with the new category and remark.
        assertTrue(call("SvrChargeCamera.append", DataRow.of("code", code, "expenseCode", "F002", "remark", "改")).isOk());
        ds = call("SvrChargeImageManage.search", DataRow.of("code", code)).dataOut();
        assertEquals(1, ds.size());
        assertEquals("F002", ds.getString("ExpenseCode_"));
        assertEquals("改", ds.getString("remark_"));
        assertTrue(web.get("FrmChargeImageManage.imageManage", "code", code).body().contains(code));

        // The slip takes the photo code and the user_code_ read from the search, and its two lines
        // of 35.5 and 20 sum to 55.5 on the head.
        DataSet er = new DataSet();
        er.head().setValue("code", code).setValue("userCode", ds.getString("user_code_")).setValue("expenseCode", "F002");
        er.append().setValue("ExpenseCode_", "F002").setValue("Subject_", "午餐").setValue("Amount_", 35.5);
        er.append().setValue("ExpenseCode_", "F002").setValue("Subject_", "晚餐").setValue("Amount_", 20);
        ServiceSign svr = call("SvrChargeReimbursed.createER", er);
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        assertEquals(55.5, call("SvrChargeReimbursed.download", DataRow.of("TBNo_", tbNo)).dataOut().head().getDouble("Amount_"), 0.001);
        ds = call("SvrChargeImageManage.search", DataRow.of("code", code)).dataOut();
        assertEquals(1, ds.getInt("result_"));
        assertEquals(tbNo, ds.getString("ERNo_"));
        // Once the slip exists, the refusal names its number.
        assertEquals("该图片已生成报销单 " + tbNo + "，不允许修改",
                call("SvrChargeCamera.append", DataRow.of("code", code, "expenseCode", "F001")).message());
    }

    @Test
    void aPhotoWithoutCategoryOrUnknownIsRefused() {
        // An empty expenseCode is refused before the code x.jpg matters, and an unknown code names
        // itself in the message.
        assertEquals("费用类别不允许为空！", call("SvrChargeCamera.append", DataRow.of("code", "x.jpg", "expenseCode", "")).message());
        assertEquals("找不到该费用图片：none.jpg", call("SvrChargeImageManage.search", DataRow.of("code", "none.jpg")).message());
    }
}
