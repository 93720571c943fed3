package site.obvoro.finance.cr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.call;
import static site.obvoro.finance.cp.CpcrTestData.insert;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import site.obvoro.finance.FormClient;

/** 销项发票管理 / 销项发票申请审核 / 应收年报统计. */
class FrmTranCRInvoiceTest {
    private final FormClient web = FormClient.start();

    @Test
    void anOutputInvoiceIsAddedForTheCustomer() {
        String cus = FormClient.uniqueCode("C");
        insert("cusinfo", "Code_", cus, "Name_", "客户" + cus, "ShortName_", "客户" + cus, "Currency_", "CNY", "Disable_", 0);
        var svr = call("SvrTranCRInvoice.append", DataRow.of("ObjCode_", cus));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        DataSet ds = call("SvrTranCRInvoice.download", DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals(cus, ds.head().getString("ObjCode_"));
        assertTrue(web.get("FrmTranCRInvoice.modify", "tbNo", tbNo).body().contains(tbNo));
        assertEquals("客户代码 X 不存在！", call("SvrTranCRInvoice.append", DataRow.of("ObjCode_", "X")).message());
    }

    @Test
    void anInvoiceApplicationOfACustomerIsFound() {
        String tbNo = FormClient.uniqueCode("IF");
        insert("t_invoice_applyh", "TBNo_", tbNo, "TB_", "CR", "TBDate_", new FastDate(), "ObjCode_", "C9", "Amount_", 99, "Status_", 1);
        DataSet ds = call("SvrCRInvoiceApply.search", DataRow.of("TBDate_From", new FastDate(), "TBDate_To", new FastDate(),
                "TBNo_", tbNo)).dataOut();
        assertTrue(ds.locate("TBNo_", tbNo), ds.toString());
        assertEquals(99, ds.getDouble("Amount_"));
    }
}
