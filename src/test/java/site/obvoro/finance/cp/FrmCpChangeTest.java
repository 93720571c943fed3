/*
 * Inserts a payable statement, and in one test its line, straight into cpbillh and cpbillb, then
 * drives SvrCpChange. The change call records old and new values as a change document numbered
 * after the statement. updateStatus with status_ 1 writes the new values into the statement, and
 * status_ 2 voids the change. A type 0 change targets the statement head; a type 1 change with it
 * targets the line of that number.
 */
package site.obvoro.finance.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.call;
import static site.obvoro.finance.cp.CpcrTestData.insert;
import static site.obvoro.finance.cp.CpcrTestData.rows;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import site.obvoro.finance.FormClient;

/** 应付变更单: a change document of a payable statement, written to the statement when it takes effect. */
class FrmCpChangeTest {
    private final FormClient web = FormClient.start();

    @Test
    void aHeadChangeTakesEffectOnThePayableStatement() {
        String tbNo = FormClient.uniqueCode("CP");
        insert("cpbillh", "TBNo_", tbNo, "TBDate_", "2025-05-06", "Status_", 1, "Remark_", "旧");
        var svr = call("SvrCpChange.change", DataRow.of("tbNo", tbNo, "tb", "CP", "tbDate", "2025-05-07", "type", 0,
                "changeReason", "更正备注", "oldData", "{\"Remark_\":\"旧\"}", "newData", "{\"Remark_\":\"新\"}"));
        assertTrue(svr.isOk(), svr.message());
        String changeNo = svr.dataOut().head().getString("tbNo");
        // The first change of a statement is numbered with "-1" after the statement number.
        assertEquals(tbNo + "-1", changeNo);
        // download returns the changed fields as rows, read here for the new value of the first.
        assertEquals("新", call("SvrCpChange.download", DataRow.of("tb_no_", changeNo)).dataOut().records().get(0).getString("new_value_"));
        assertTrue(web.get("FrmCpChange.modify", "tbNo", changeNo).body().contains(changeNo));

        // Taking effect writes 新 into the statement's Remark_.
        assertTrue(call("SvrCpChange.updateStatus", DataRow.of("tb_no_", changeNo, "status_", 1)).isOk());
        assertEquals("新", rows("cpbillh", "TBNo_='" + tbNo + "'").getString("Remark_"));
        // Once confirmed, the change refuses both a second confirm and a direct void.
        assertEquals("不可以重复确认单据！", call("SvrCpChange.updateStatus", DataRow.of("tb_no_", changeNo, "status_", 1)).message());
        assertEquals("您不可以直接作废已生效的单据！", call("SvrCpChange.updateStatus", DataRow.of("tb_no_", changeNo, "status_", 2)).message());
    }

    @Test
    void aBodyChangeTakesEffectOnItsLine() {
        String tbNo = FormClient.uniqueCode("CP");
        insert("cpbillh", "TBNo_", tbNo, "TBDate_", "2025-05-06", "Status_", 1);
        insert("cpbillb", "TBNo_", tbNo, "It_", 1, "Subject_", "旧");
        // The body change names line it 1, so only that line's Subject_ is rewritten.
        String changeNo = call("SvrCpChange.change", DataRow.of("tbNo", tbNo, "tb", "CP", "tbDate", "2025-05-07", "type", 1, "it", 1,
                "changeReason", "更正摘要", "oldData", "{\"Subject_\":\"旧\"}", "newData", "{\"Subject_\":\"新\"}"))
                .dataOut().head().getString("tbNo");
        assertTrue(call("SvrCpChange.updateStatus", DataRow.of("tb_no_", changeNo, "status_", 1)).isOk());
        assertEquals("新", rows("cpbillb", "TBNo_='" + tbNo + "'").getString("Subject_"));
    }

    @Test
    void aVoidedChangeDoesNotTakeEffect() {
        String tbNo = FormClient.uniqueCode("CP");
        insert("cpbillh", "TBNo_", tbNo, "TBDate_", "2025-05-06", "Status_", 1, "Remark_", "旧");
        String changeNo = call("SvrCpChange.change", DataRow.of("tbNo", tbNo, "tb", "CP", "tbDate", "2025-05-07", "type", 0,
                "changeReason", "更正备注", "oldData", "{\"Remark_\":\"旧\"}", "newData", "{\"Remark_\":\"新\"}"))
                .dataOut().head().getString("tbNo");
        // Voided first, the change cannot be confirmed, and the statement keeps 旧.
        assertTrue(call("SvrCpChange.updateStatus", DataRow.of("tb_no_", changeNo, "status_", 2)).isOk());
        assertEquals("已作废的单据不允许确认！", call("SvrCpChange.updateStatus", DataRow.of("tb_no_", changeNo, "status_", 1)).message());
        assertEquals("旧", rows("cpbillh", "TBNo_='" + tbNo + "'").getString("Remark_"));
    }

    @Test
    void aChangeNeedsAReason() {
        // Only the statement number is given, so the missing reason is refused.
        assertEquals("变更原因不允许为空！", call("SvrCpChange.change", DataRow.of("tbNo", "CP1")).message());
    }
}
