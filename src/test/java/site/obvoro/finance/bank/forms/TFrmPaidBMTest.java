/*
 * Drives a transfer slip through its web form. A head is made from two bank codes, the redirect
 * gives the slip number, a line is added, and the stored slip is read back through
 * TAppTranFY.download with TB_ BM. The same slip is then listed, exported and printed. A head
 * change posted through changeDataHead becomes a change slip whose number is the slip number plus
 * -1, and the new remark reaches the slip once that change slip gets status 1. A second test puts
 * one bank on both sides and reads the refusal from the SelectBankInfo page.
 */
package site.obvoro.finance.bank.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.bank.BankTestData.call;
import static site.obvoro.finance.bank.BankTestData.newBank;
import static site.obvoro.finance.bank.BankTestData.value;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import site.obvoro.finance.FormClient;

/** 转帐单登记: a transfer between two banks of the book with a line, listed, exported to Excel, printed as PDF and changed through 转账变更单. */
class TFrmPaidBMTest {
    private final FormClient web = FormClient.start();

    /**
     * The form takes bank codes, while the tests hold bank names, so the Code_ is looked up by
     * Name_ in scmbank.
     */
    private static String code(String bank) {
        return value("select Code_ from scmbank where CorpNo_='%corp' and Name_='" + bank + "'");
    }

    @Test
    void aTransferIsMadeAndPrinted() {
        String from = newBank(), to = newBank();
        HttpResponse<String> made = web.get("TFrmPaidBM.appendHead", "code", code(from), "deptCode", code(to));
        // The slip number is everything after tbNo= in the redirect's Location header, or in the
        // body when no header comes back.
        String location = made.headers().firstValue("Location").orElse(made.body());
        assertTrue(location.contains("TFrmPaidBM.modify?tbNo="), location);
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        // appendBody is posted without a slip number, so this slip's modify page is opened first.
        web.get("TFrmPaidBM.modify", "tbNo", tbNo);
        web.post("TFrmPaidBM.appendBody", "amount", "250");
        var doc = call("TAppTranFY.download", DataRow.of("TBNo_", tbNo, "TB_", "BM"));
        assertTrue(doc.isOk(), doc.message());
        assertEquals(from, doc.dataOut().head().getString("BankName_"));
        assertEquals(to, doc.dataOut().head().getString("DeptName"));
        // The slip has exactly one line, and its amount is the 250 posted above.
        assertEquals(1, doc.dataOut().size());
        assertEquals(250, doc.dataOut().getDouble("OriAmount_"));
        assertTrue(web.get("TFrmPaidBM.modify", "tbNo", tbNo).body().contains(tbNo));

        assertTrue(web.get("TFrmPaidBM").body().contains(tbNo));
        var excel = web.get("TFrmPaidBM.export");
        // For the export only the Content-Type header is checked, not the workbook's content.
        assertTrue(excel.headers().firstValue("Content-Type").orElse("").contains("excel"), excel.headers().toString());
        HttpResponse<String> pdf = web.get("TFrmPaidBM.exportPdf", "tbNo", tbNo);
        assertTrue(pdf.body().startsWith("%PDF"), pdf.body().substring(0, Math.min(300, pdf.body().length())));

        // The change posts a reason in opera and a new remark. It must redirect to FrmBmChange
        // with the slip number plus -1 instead of editing the slip in place.
        HttpResponse<String> change = web.post("TFrmPaidBM.changeDataHead", "opera", "备注写错", "TBNo_", tbNo, "TBDate_",
                new cn.cerc.db.core.FastDate().toString(), "Remark_", "调拨备用金");
        String target = change.headers().firstValue("Location").orElse(change.body());
        assertTrue(target.contains("FrmBmChange.modify?tbNo=" + tbNo + "-1"), target);
        assertTrue(web.get("FrmBmChange.modify", "tbNo", tbNo + "-1").body().contains("调拨备用金"));
        assertTrue(call("SvrBmChange.updateStatus", DataRow.of("tb_no_", tbNo + "-1", "status_", 1)).isOk());
        // After the change slip's status is set to 1, the new remark is read from the slip's own
        // APDeptH head.
        assertEquals("调拨备用金", value("select Remark_ from APDeptH where CorpNo_='%corp' and TBNo_='" + tbNo + "'"));
    }

    @Test
    void theSameBankOnBothSidesIsRefused() {
        String bank = newBank();
        web.get("TFrmPaidBM.appendHead", "code", code(bank), "deptCode", code(bank));
        // The refusal is not taken from the appendHead response but from the SelectBankInfo page
        // fetched afterwards, and that text names the bank.
        String page = web.get("SelectBankInfo").body();
        assertTrue(page.contains("与收款账户 " + bank + " 一致，不允许执行！"), page);
    }
}
