/*
 * Adds an input invoice and an invoice application for a newly inserted supplier, and checks that
 * each reads back with that supplier's data. It also provides supplier(), which
 * FrmAPSourceToCPTest uses to get its supplier.
 */
package site.obvoro.finance.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.call;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;

/** 进项发票管理 / 进项发票申请: an input invoice and an invoice application are added for a supplier. */
class FrmTranCPInvoiceTest {
    private final FormClient web = FormClient.start();

    /**
     * Inserts an enabled CNY supplier with a unique code and TaxRate_ 0.13, then returns the code.
     * Each call gives a new supplier, so callers never share rows.
     */
    static String supplier() {
        String sup = FormClient.uniqueCode("S");
        insert("supinfo", "Code_", sup, "Name_", "供应商" + sup, "ShortName_", "供" + sup, "Currency_", "CNY", "Disable_", 0,
                "TaxRate_", 0.13);
        return sup;
    }

    @Test
    void anInputInvoiceIsAddedForTheSupplier() {
        String sup = supplier();
        var svr = call("SvrTranCPInvoice.append", DataRow.of("ObjCode_", sup));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        DataSet ds = call("SvrTranCPInvoice.download", DataRow.of("TBNo_", tbNo)).dataOut();
        // ObjName_ is filled from the supplier's Name_ ("供应商" + code), not from its ShortName_.
        assertEquals("供应商" + sup, ds.head().getString("ObjName_"));
        assertEquals("VP", ds.head().getString("TB_"));
        assertTrue(web.get("FrmTranCPInvoice.modify", "tbNo", tbNo).body().contains(tbNo));
        // An unknown supplier code is refused, and the message embeds the code.
        assertEquals("供应商代码 X 不存在！", call("SvrTranCPInvoice.append", DataRow.of("ObjCode_", "X")).message());
    }

    @Test
    void anInvoiceApplicationIsAddedForTheSupplier() {
        String sup = supplier();
        var svr = call("SvrCPInvoiceApply.append", DataRow.of("ObjCode_", sup));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        assertEquals(sup, call("SvrCPInvoiceApply.download", DataRow.of("TBNo_", tbNo)).dataOut().head().getString("ObjCode_"));
        // An empty request, with no ObjCode_, is refused with this message.
        assertEquals("供应商代码不允许为空", call("SvrCPInvoiceApply.append", DataRow.of()).message());
    }
}
