/*
 * Checks head changes on a confirmed receivable statement. A remark changed through the statement
 * page is written to the head and recorded as a change with its old value and reason. The change
 * service refuses a blank reason, a missing statement, and a change with no difference.
 */
package site.obvoro.finance.cr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.call;
import static site.obvoro.finance.cp.CpcrTestData.insert;
import static site.obvoro.finance.cp.CpcrTestData.rows;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;

/** 变更记录查询 (and the change action of 应付/应收对账单): head changes of an effective statement. */
class FrmChangeAllTest {
    private final FormClient web = FormClient.start();

    /**
     * Builds a DataSet whose head holds the given name/value pairs, and returns it as JSON. An odd
     * count of arguments reads past the end of the array, and every name must be a String.
     */
    private static String json(Object... values) {
        DataSet ds = new DataSet();
        for (int i = 0; i < values.length; i += 2)
            ds.head().setValue((String) values[i], values[i + 1]);
        return ds.json();
    }

    @Test
    void aRemarkChangeMadeOnTheStatementPageIsWrittenAndRecorded() {
        String tbNo = FormClient.uniqueCode("CR");
        // Status_ 1 makes the statement a confirmed one, which is what the change action works on.
        insert("crbillh", "TBNo_", tbNo, "TBDate_", "2025-03-05", "Status_", 1, "Remark_", "旧备注");
        // The modify page is opened before posting, in the order the screen uses; its response is
        // not checked.
        web.get("FrmTranCRBill.modify", "tbNo", tbNo);
        // 变更's page posts its head, with the new values, as the old data too
        var page = web.post("FrmTranCRBill.change", "opera", "add", "TBNo_", tbNo, "TBDate_", "2025-03-05", "Remark_", "新备注",
                "ChangeReason_", "写错了");
        assertEquals(302, page.statusCode(), page.body());
        assertEquals("新备注", rows("crbillh", "TBNo_='" + tbNo + "'").getString("Remark_"));

        DataSet list = call("SvrChangeAll.search", DataRow.of("tb_no_", tbNo)).dataOut();
        assertEquals(1, list.size());
        // The detail is addressed by the statement number plus "-1", the number of its first
        // change record.
        DataSet detail = call("SvrChangeAll.download", DataRow.of("tb_no_", tbNo + "-1")).dataOut();
        assertEquals(1, detail.size());
        // change_name_ holds the field's display name, 备注, for Remark_.
        assertEquals("备注", detail.getString("change_name_"));
        assertEquals("旧备注", detail.getString("old_value_"));
        assertEquals("写错了", detail.getString("reason_"));
        assertTrue(web.get("FrmChangeAll.modify", "tb_no_", tbNo + "-1").body().contains("新备注"));
        assertTrue(web.get("FrmChangeAll", "tb_no_", tbNo).body().contains(tbNo + "-1"));
    }

    @Test
    void aChangeNeedsAReasonAndADifference() {
        String tbNo = FormClient.uniqueCode("CR");
        insert("crbillh", "TBNo_", tbNo, "TBDate_", "2025-03-05", "Status_", 1, "Remark_", "r");
        String same = json("Remark_", "r");
        // A reason of a single space counts as empty.
        assertEquals("变更原因不允许为空！", call("SvrChangeAll.change",
                DataRow.of("TBNo_", tbNo, "ChangeReason_", " ", "oldData", same, "newData", same)).message());
        assertEquals("没有需要变更的内容！", call("SvrChangeAll.change",
                DataRow.of("TBNo_", tbNo, "ChangeReason_", "x", "oldData", same, "newData", same)).message());
        // The missing document is reported even though old and new data are the same. This shows
        // the lookup comes before the difference check.
        assertEquals("找不到单据：CRNONE", call("SvrChangeAll.change",
                DataRow.of("TBNo_", "CRNONE", "ChangeReason_", "x", "oldData", same, "newData", same)).message());
    }
}
