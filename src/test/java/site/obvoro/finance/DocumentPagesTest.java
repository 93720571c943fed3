package site.obvoro.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.ap.ApData.CORP;
import static site.obvoro.finance.ap.ApData.sql;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.ap.ApData;
import site.obvoro.finance.cp.CpcrTestData;

/**
 * What the document pages serve and what the server does with what their script (js/page.js) posts: 保存 after a
 * refused 生效, the 备注 row of a line, a statement line of 付款申请单, the code pickers of 会计凭证维护.
 */
class DocumentPagesTest {
    private final FormClient web = FormClient.start();

    private String location(java.net.http.HttpResponse<String> response) {
        String location = response.headers().firstValue("Location").orElse("");
        // Everything after the first "tbNo=" of the redirect is taken as the number, e.g.
        // "modify?tbNo=AB1" gives "AB1".
        return location.substring(location.indexOf("tbNo=") + 5);
    }

    /** 费用报销单: 生效 refused, the 报销人 picked, only 保存: saveTran shows the page again by a GET, which does not post 生效 again. */
    @Test
    void aRefusedDocumentThatIsThenOnlySavedStaysUnconfirmed() {
        String hr = FormClient.uniqueCode("H");
        sql("insert into p_hr (CorpNo_,Code_,Name_,WorkStatus_) values (?,?,'报销人',1)", CORP, hr);
        String tbNo = location(web.get("FrmChargeReimbursed.appendHead"));
        // Status 1 asks for 生效, which is refused because no 报销人 has been saved yet.
        String page = web.post("FrmChargeReimbursed.modify?tbNo=" + tbNo, "TBNo_", tbNo, "status", "1").body();
        assertEquals("单据生效失败，原因：报销人不允许为空！", FormClient.message(page));
        DataSet data = new DataSet();
        data.head().setValue("TBNo_", tbNo).setValue("HCode_", hr).setValue("ReceiveHCode_", hr);
        assertTrue(web.post("FrmChargeReimbursed.saveData", "data", data.json()).body().contains("保存成功"));
        // A reload would post 生效 again, so the script must not contain one.
        assertFalse(web.get("js/page.js").body().contains("location.reload()"), "a reload posts 生效 again");
        web.get("FrmChargeReimbursed.modify", "tbNo", tbNo);
        // After only saving, the document is still unconfirmed (status 0).
        assertEquals(0, sql("select Status_ from t_charge_reimbursed_h where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

    /** 应付对账单 with two imported lines: each line's 备注 row is written (hidden while empty) under its line's data-row. */
    @Test
    void theRemarkRowOfAStatementLineIsSavedWithItsLine() {
        String sup = CpcrTestData.call("TAppSupInfo.Append", DataRow.of("ShortName_", FormClient.uniqueCode("供"))).dataOut().head().getString("Code_");
        String tbNo = CpcrTestData.statement(web, "CP", sup, ApData.purchase(sup), ApData.purchase(sup));
        web.post("FrmTranCPBill.modify", "tbNo", tbNo, "status", "0");
        String page = web.get("FrmTranCPBill.modify", "tbNo", tbNo).body();
        assertTrue(page.contains("<tr id='tr2_1' data-row='2' style='display: none'>"), page);
        String type = FormClient.uniqueCode("T");
        web.post("FrmCpBillType.append", "type_name_", type, "opera", "append");
        DataSet data = new DataSet();
        data.head().setValue("TBNo_", tbNo).setValue("CpBillType_",
                CpcrTestData.call("SvrCpBillType.search", DataRow.of("searchText_", type)).dataOut().getString("type_code_"));
        data.append().setValue("It_", 1).setValue("Remark_", "");
        data.append().setValue("It_", 2).setValue("Remark_", "第二行备注");
        String answer = web.post("FrmTranCPBill.saveData", "data", data.json()).body();
        assertTrue(answer.contains("保存成功"), answer);
        assertEquals("第二行备注", sql("select Remark_ from cpbillb where CorpNo_=? and TBNo_=? and It_=2", CORP, tbNo));
    }

    /** 付款申请单 with a statement line: its cell links the statement's line, which the script posts as "number-line". */
    @Test
    void anApplicationWithAStatementLineIsSavedAndPaid() {
        String sup = CpcrTestData.call("TAppSupInfo.Append", DataRow.of("ShortName_", FormClient.uniqueCode("供"),
                "SupAccountBank_", "工商银行", "SupAccountNo_", "6222000011112222")).dataOut().head().getString("Code_");
        String bank = FormClient.uniqueCode("银");
        CpcrTestData.call("TAppBankInfo.Append", DataRow.of("Name_", bank, "Currency_", "CNY"));
        String cp = CpcrTestData.statement(web, "CP", sup, ApData.purchase(sup));
        String pf = location(web.post("FrmAPCashApply.appendSave", "objCode", sup, "subject", "货款"));
        web.get("FrmAPCashApply.selectCP", "tbNo", pf, "supCode", sup);
        web.post("FrmAPCashApply.appendFromCP", "checkBoxName", cp + "`1`50");
        String page = web.get("FrmAPCashApply.modify", "tbNo", pf).body();
        assertTrue(page.contains("<a href='FrmTranCPBill.modify?tbNo=" + cp + "&amp;it=1'>" + cp + "</a>"), page);
        assertTrue(web.get("js/page.js").body().contains("query.get('tbNo') === text && query.get('it')"));
        DataSet data = new DataSet();
        data.head().setValue("TBNo_", pf);
        // The statement line is posted as "number-line", the form the script sends.
        data.append().setValue("It_", 2).setValue("Amount_", 50).setValue("CPNo_", cp + "-1");
        assertTrue(web.post("FrmAPCashApply.saveData", "data", data.json()).body().contains("保存成功"));
        web.post("FrmAPCashApply.modify?tbNo=" + pf, "status", "1");
        // Paying redirects to the new AP document, whose number is recorded on the application
        // line.
        String ap = location(web.post("FrmAPCashApply.sourceToAP", "bankName", bank));
        assertTrue(ap.startsWith("AP"), ap);
        assertEquals(ap, sql("select APNo_ from apcash_applyb where CorpNo_=? and TBNo_=? and CPNo_=?", CORP, pf, cp));
    }

    /** 会计凭证维护: the cash flow and item pickers write the name that their service gives into the name box. */
    @Test
    void theLinePickersOfVoucherMaintenanceGiveNames() {
        String script = web.get("js/accounting/FrmAccountingVoucher.js").body();
        assertTrue(script.contains("codeNames.cashFlow") && script.contains("codeNames.item"), script);
        web.get("FrmCashFlow");
        // Code A003 must come back with its name, which the picker writes into the name box.
        String answer = web.post("services/SvrCashFlow.search", "dataIn", "{\"head\":{\"Code_\":\"A003\"}}").body();
        assertTrue(answer.contains("\"Name_\":\"收到其他与经营活动有关的现金\""), answer);
    }

    /** 转账单建立's 转入 picker, the 付款对象 of the 付款申请单 searches and the statements' 应付/应收类型 write names. */
    @Test
    void theOffsetObjectAndStatementTypePickersGiveNames() {
        assertTrue(web.get("js/arap/FrmArApOffset.js").body().contains("function clickShowOffsetDialog"));
        assertTrue(web.get("js/page.js").body().contains("function showAPObjDialog"));
        assertTrue(web.get("js/arap/ap/FrmTranCPBill_modify.js").body().contains("['SvrCpBillType.search', 'type_code_', 'type_name_']"));
        assertTrue(web.get("js/arap/ar/FrmTranCRBill_modify.js").body().contains("['SvrCrBillType.search', 'type_code_', 'type_name_']"));
    }
}
