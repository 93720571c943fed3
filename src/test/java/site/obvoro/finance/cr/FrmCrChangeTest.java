/*
 * Covers the receivable change document and the output-invoice summary. A head change posted on
 * the statement page opens a change document, lines are added on that document's page, and
 * confirming it writes the new remark into the statement. Cancelling it twice is refused. Lines
 * added in a row get numbers 1, 2, 3, and month rows of the summary are folded per customer.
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

/** 应收变更单 and 销项发票汇总表. */
class FrmCrChangeTest {
    private final FormClient web = FormClient.start();

    @Test
    void aHeadChangeMadeOnTheStatementPageTakesEffect() {
        String tbNo = FormClient.uniqueCode("CR");
        insert("crbillh", "TBNo_", tbNo, "TBDate_", "2025-05-06", "Status_", 1, "Remark_", "旧");
        // 变更 on 应收对账单 posts the head's date as the page shows it and the new remark
        String location = web.post("FrmTranCRBill.changeDataHead", "opera", "更正备注", "TBNo_", tbNo, "TBDate_", "2025-05-06",
                "Remark_", "新").headers().firstValue("Location").orElse("");
        assertTrue(location.contains("FrmCrChange.modify?tbNo="), location);
        String changeNo = location.substring(location.indexOf("tbNo=") + 5);
        // appendBody carries no document number, so the change document's page is opened first and
        // the line is added to it.
        web.get("FrmCrChange.modify", "tbNo", changeNo);
        var added = web.post("FrmCrChange.appendBody", "subject", "补充说明", "amount", "0");
        assertEquals(302, added.statusCode(), added.body());
        DataSet doc = call("SvrCrChange.download", DataRow.of("tb_no_", changeNo)).dataOut();
        // There are two rows: the remark change made on the head, and the line just added.
        assertEquals(2, doc.size(), doc.toString());
        assertEquals("Remark_", doc.getString("change_field_"));
        // 制单人员 filters the list, 建档人员 names the maker
        String list = web.get("FrmCrChange", "submit", "1", "searchText_", changeNo, "dateFrom", "2000-01-01", "dateTo", "2099-12-31",
                "created_user_", "10000101").body();
        assertTrue(list.contains(changeNo) && list.contains("'create_user_'>管理员<"), list);
        // Confirming the change writes 新 into the statement's Remark_.
        var effect = call("SvrCrChange.updateStatus", DataRow.of("tb_no_", changeNo, "status_", 1));
        assertTrue(effect.isOk(), effect.message());
        assertEquals("新", rows("crbillh", "TBNo_='" + tbNo + "'").getString("Remark_"));
        // The first cancel succeeds; a second cancel with status_ 0 is refused.
        assertTrue(call("SvrCrChange.updateStatus", DataRow.of("tb_no_", changeNo, "status_", 0)).isOk());
        assertEquals("不可重复撤销单据！", call("SvrCrChange.updateStatus", DataRow.of("tb_no_", changeNo, "status_", 0)).message());
    }

    @Test
    void linesAddedOneAfterAnotherGetTheirOwnNumbers() {
        String tbNo = FormClient.uniqueCode("CR");
        insert("crbillh", "TBNo_", tbNo, "TBDate_", "2025-05-06", "Status_", 1, "Remark_", "旧");
        String location = web.post("FrmTranCRBill.changeDataHead", "opera", "更正备注", "TBNo_", tbNo, "TBDate_", "2025-05-06",
                "Remark_", "新").headers().firstValue("Location").orElse("");
        String changeNo = location.substring(location.indexOf("tbNo=") + 5);
        web.get("FrmCrChange.modify", "tbNo", changeNo);
        web.post("FrmCrChange.appendBody", "subject", "补充一", "amount", "0");
        web.post("FrmCrChange.appendBody", "subject", "补充二", "amount", "0");
        DataSet doc = call("SvrCrChange.download", DataRow.of("tb_no_", changeNo)).dataOut();
        // it_ 1 comes from the head change, and 2 and 3 from the two appends. Sorting makes the
        // check independent of the order the rows come back in.
        assertEquals("[1, 2, 3]", doc.records().stream().map(r -> r.getInt("it_")).sorted().toList().toString(), doc.toString());
    }

    @Test
    void theOutputInvoiceMonthsOfACustomerAreSummed() {
        String cus = FormClient.uniqueCode("C");
        // Over the two months, add sums to 100 + 10 = 110, and end is the last month's 70.
        insert("t_invoice_month_amount", "tb_", "CR", "ym_", "202501", "obj_code_", cus, "add_amount_", 100, "finish_amount_", 40,
                "end_amount_", 60);
        insert("t_invoice_month_amount", "tb_", "CR", "ym_", "202502", "obj_code_", cus, "add_amount_", 10, "finish_amount_", 0,
                "end_amount_", 70);
        DataSet ds = call("SvrCheckCRInvoiceSearch.execute", DataRow.of("ym_from_", "202501", "ym_to_", "202502", "cus_code_", cus))
                .dataOut();
        assertEquals(110, ds.getDouble("add_amount_"));
        assertEquals(70, ds.getDouble("end_amount_"));
        // With ym_from_ missing, the summary is refused.
        assertEquals("起始年月不允许为空！", call("SvrCheckCRInvoiceSearch.execute", DataRow.of("ym_to_", "202502")).message());
    }
}
