/*
 * Tests of receivable (CR) and payable (CP) statements, driven through the services with
 * CpcrTestData.call and through the web forms with the FormClient held by each test instance. Each
 * test makes a fresh object code with FormClient.uniqueCode and inserts its cusinfo or supinfo
 * row, so runs do not collide. It then appends a statement and reads it back by the number that
 * append returns. The revoke test repeats one sequence for both types: signing on, take effect,
 * signing off, take effect again, then a refused revoke.
 */
package site.obvoro.finance.cr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.call;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.cp.CpcrTestData;

/** 应收对账单 / 应付对账单: a statement is added for a customer (supplier) and shown. */
class FrmTranCRBillTest {
    private final FormClient web = FormClient.start();

    @Test
    void aReceivableStatementIsAddedAndShown() {
        CpcrTestData.assumeBuilt("site.obvoro.finance.cr.forms.FrmTranCRBill");
        String cus = FormClient.uniqueCode("C");
        insert("cusinfo", "Code_", cus, "Name_", "客户" + cus, "ShortName_", "客户" + cus, "Currency_", "CNY", "Disable_", 0);
        // Append returns the new statement number in the head of its dataOut. The download and the
        // page request below use that number as their key.
        var svr = call("SvrTranCRBill.append", DataRow.of("CusCode_", cus, "TBDate_", "2025-06-03", "CreateType_", 0));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        DataSet ds = call("SvrTranCRBill.download", DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(cus, ds.head().getString("CusCode_"));
        // The modify page only has to contain the number, which shows that it rendered this
        // statement.
        assertTrue(web.get("FrmTranCRBill.modify", "tbNo", tbNo).body().contains(tbNo));
        // An unknown customer code comes back as a message rather than an exception, so message()
        // is compared directly.
        assertEquals("客户代码 X 不存在！", call("SvrTranCRBill.append", DataRow.of("CusCode_", "X")).message());
    }

    @Test
    void anEmptyStatementCannotTakeEffectButCanBeVoided() {
        CpcrTestData.assumeBuilt("site.obvoro.finance.cr.forms.FrmTranCRBill");
        String cus = FormClient.uniqueCode("C");
        insert("cusinfo", "Code_", cus, "Name_", "客户" + cus, "ShortName_", "客户" + cus, "Currency_", "CNY", "Disable_", 0);
        String tbNo = call("SvrTranCRBill.append", DataRow.of("CusCode_", cus, "CreateType_", 0)).dataOut().head().getString("TBNo_");
        // Status_ 1 is refused for a statement that has no lines. Status_ 2 is then accepted, and
        // download confirms that 2 was stored.
        assertEquals("单身数据为空，不允许生效！", call("SvrTranCRBill.updateStatus", DataRow.of("TBNo_", tbNo, "Status_", 1)).message());
        var svr = call("SvrTranCRBill.updateStatus", DataRow.of("TBNo_", tbNo, "Status_", 2));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(2, call("SvrTranCRBill.download", DataRow.of("TBNo_", tbNo)).dataOut().head().getInt("Status_"));
    }

    @Test
    void aPayableStatementIsAddedAndShown() {
        CpcrTestData.assumeBuilt("site.obvoro.finance.cp.forms.FrmTranCPBill");
        String sup = FormClient.uniqueCode("S");
        insert("supinfo", "Code_", sup, "Name_", "供应商" + sup, "ShortName_", "供应商" + sup, "Currency_", "CNY", "Disable_", 0);
        var svr = call("SvrTranCPBill.append", DataRow.of("SupCode_", sup, "TBDate_", "2025-06-03", "CreateType_", 0));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        DataSet ds = call("SvrTranCPBill.download", DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(sup, ds.head().getString("SupCode_"));
        assertTrue(web.get("FrmTranCPBill.modify", "tbNo", tbNo).body().contains(tbNo));
    }

    /** 撤销 of a statement that took effect while it waited for signing is refused and leaves its signing as it was. */
    @Test
    void aRefusedRevokeLeavesTheSigning() {
        CpcrTestData.assumeBuilt("site.obvoro.finance.cr.forms.FrmTranCRBill");
        String obj = FormClient.uniqueCode("C");
        insert("cusinfo", "Code_", obj, "Name_", "客户" + obj, "ShortName_", "客户" + obj, "Currency_", "CNY", "Disable_", 0);
        // The same code is inserted as both customer and supplier, so one object code serves both
        // the CP and the CR pass of the loop.
        insert("supinfo", "Code_", obj, "Name_", "供应商" + obj, "ShortName_", "供" + obj, "Currency_", "CNY", "Disable_", 0);
        for (String tb : new String[] { "CP", "CR" }) {
            // A CP statement is built from a purchase and a CR statement from a shipment, each for
            // 300.
            String src = "CP".equals(tb) ? CpcrTestData.purchase(obj, 300) : CpcrTestData.shipment(obj, 300);
            // This is a one-element array because the lambda given to withSigning can only capture
            // effectively final locals, yet it must hand the number back.
            String[] tbNo = new String[1];
            // 生效 while signing is on for the type: it waits for signing; 生效 again once signing is off
            FormClient.withSigning(tb, "boss", () -> tbNo[0] = CpcrTestData.statement(web, tb, obj, src));
            // The second take-effect post runs after withSigning has returned.
            web.post("FrmTran" + tb + "Bill.modify", "tbNo", tbNo[0], "status", "1");
            String service = "SvrTran" + tb + "Bill";
            // The statement is now in effect (Status_ 1); tb names the failing pass.
            assertEquals(1, call(service + ".download", DataRow.of("TBNo_", tbNo[0])).dataOut().head().getInt("Status_"), tb);
            assertEquals(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo[0]),
                    call(service + ".updateFlowH_B", DataRow.of("TBNo_", tbNo[0])).message());
            // The workflow_h row for the number still has Status_ 0, so the refusal left the
            // signing untouched.
            assertEquals(0, CpcrTestData.rows("workflow_h", "TBNo_='" + tbNo[0] + "'").getInt("Status_"), tb);
        }
    }
}
