/*
 * Tests opening-balance entry for payables, personal payables and receivables, through both the
 * web forms and direct service calls. Each test makes fresh codes with FormClient.uniqueCode so
 * that rows from other runs do not match its searches. After a form action, the stored result is
 * read back through the service search or a raw table read.
 */
package site.obvoro.finance.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.cp.CpcrTestData.call;
import static site.obvoro.finance.cp.CpcrTestData.insert;
import static site.obvoro.finance.cp.CpcrTestData.rows;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.ExcelUpload;
import site.obvoro.finance.FormClient;

/** 应付期初录入 / 个人应付期初录入 / 应收期初录入: opening balances, put into effect into the month balances. */
class FrmAcCpInitTest {
    private final FormClient web = FormClient.start();

    @Test
    void anOpeningPayableTakesEffectIntoTheMonthBalance() {
        String sup = FormClient.uniqueCode("S");
        // 302 is the redirect the form returns after a successful append. The row stays with
        // final_ false until takeEffect is run.
        assertEquals(302, web.post("FrmAcCpInit.append", "sup_code_", sup, "amount_", "1500", "remark_", "开账", "opera", "append").statusCode());
        DataSet ds = call("SvrAcCpInit.search", DataRow.of("sup_code_", sup)).dataOut();
        assertEquals(1500, ds.getDouble("amount_"));
        assertFalse(ds.getBoolean("final_"));
        assertTrue(web.get("FrmAcCpInit").body().contains(sup));

        // takeEffect is called without any supplier code. The test then checks only its own row.
        assertEquals(302, web.get("FrmAcCpInit.takeEffect").statusCode());
        assertTrue(call("SvrAcCpInit.search", DataRow.of("sup_code_", sup)).dataOut().getBoolean("final_"));
        // With no movement yet, the AP balance row has the same 1500 as both its opening and its
        // end amount.
        DataSet amount = rows("arapamount", "TB_='AP' and ObjCode_='" + sup + "'");
        assertEquals(1500, amount.getDouble("InitAmount_"));
        assertEquals(1500, amount.getDouble("EndAmount_"));
        // Once a row is in effect, both deleting it and appending over it are refused.
        assertEquals("已生效的期初不允许删除！", call("SvrAcCpInit.delete", DataRow.of("sup_code_", sup)).message());
        assertEquals(sup + " 的期初已生效，不允许修改！",
                call("SvrAcCpInit.appendAcSupInit", DataRow.of("sup_code_", sup, "amount_", 1)).message());
    }

    @Test
    void importedOpeningRowsAreListedWithTheirSupplierAndDeleted() throws Exception {
        String sup = FormClient.uniqueCode("S");
        insert("supinfo", "Code_", sup, "Name_", "期初" + sup, "ShortName_", "期初" + sup, "Disable_", 0);
        // The upload sends a sheet with these four headers and one data row. The page reports 1
        // row read and 1 row succeeded.
        String page = ExcelUpload.upload(web, "FrmAcCpInit.importExcel", new String[] { "供应商代码", "供应商名称", "期初金额", "备注" },
                new Object[][] { { sup, "期初" + sup, 700, "导入" } });
        assertTrue(page.contains("共 1 行，成功 1 行"), page);
        String list = web.get("FrmAcCpInit", "submit", "1", "sup_code_", sup).body();
        // The list must show the code and name cells, plus a delete link that carries the same
        // code as supCode.
        assertTrue(list.contains("'sup_code_'>" + sup + "<") && list.contains("'sup_name_'>期初" + sup + "<")
                && list.contains("FrmAcCpInit.delete?supCode=" + sup), list);
        // The response of the delete is not checked; the empty search after it is what proves the
        // delete.
        web.get("FrmAcCpInit.delete", "supCode", sup);
        assertTrue(call("SvrAcCpInit.search", DataRow.of("sup_code_", sup)).dataOut().eof());
    }

    @Test
    void theOpeningAndTheStatementsShowOnTheCardsOfPayables() {
        String sup = FormClient.uniqueCode("S");
        insert("supinfo", "Code_", sup, "Name_", "卡片" + sup, "ShortName_", "卡片" + sup, "Currency_", "CNY", "Disable_", 0);
        // A large, distinct amount is used so that the card check cannot match some other figure
        // on the page.
        web.post("FrmAcCpInit.append", "sup_code_", sup, "amount_", "9876543", "opera", "append");
        web.get("FrmAcCpInit.takeEffect");
        CpcrTestData.statement(web, "CP", sup, CpcrTestData.purchase(sup, 800));
        // 应付账款前五的供应商: the opening balance is carried into this month's balance of the statement's currency
        String page = web.get("FrmAPManage").body();
        // The page is cut from the card's marker to its closing section, so the checks look only
        // inside that card. If the marker is missing, indexOf gives -1 and substring throws.
        String card = page.substring(page.indexOf("data-card='SvrCardAPAmountTop'"));
        card = card.substring(0, card.indexOf("</section>"));
        assertTrue(card.contains(">卡片" + sup + "<") && card.contains(">9876543<"), card);
    }

    @Test
    void anOpeningRowNeedsItsObjectAndAnAmount() {
        // Each service refuses a missing object code or a zero amount with its own message.
        assertEquals("供应商代码不允许为空！", call("SvrAcCpInit.appendAcSupInit", DataRow.of("amount_", 10)).message());
        assertEquals("客户代码不允许为空！", call("SvrAcCrInit.appendAcCusInit", DataRow.of("amount_", 10)).message());
        assertEquals("期初金额不允许为零！", call("SvrAcCpPerInit.append", DataRow.of("per_code_", "P1", "amount_", 0)).message());
    }

    @Test
    void aRowNotInEffectIsReplacedAndDeleted() {
        String cus = FormClient.uniqueCode("C");
        call("SvrAcCrInit.appendAcCusInit", DataRow.of("cus_code_", cus, "amount_", 100));
        // A second append on a row not yet in effect replaces the amount rather than adding to it,
        // giving 250 and not 350.
        assertTrue(call("SvrAcCrInit.appendAcCusInit", DataRow.of("cus_code_", cus, "amount_", 250)).isOk());
        assertEquals(250, call("SvrAcCrInit.search", DataRow.of("cus_code_", cus)).dataOut().getDouble("amount_"));
        assertEquals(302, web.get("FrmAcCrInit.delete", "cusCode", cus).statusCode());
        assertTrue(call("SvrAcCrInit.search", DataRow.of("cus_code_", cus)).dataOut().eof());
    }

    @Test
    void aPersonsOpeningPayableIsImportedUnderItsSupplier() {
        String per = FormClient.uniqueCode("P"), sup = FormClient.uniqueCode("S");
        // importInit files the person's row under obj_code_, which reads back as sup_code_. A UID_
        // above 0 shows that a row was written.
        var svr = call("SvrAcCpPerInit.importInit", DataRow.of("per_code_", per, "obj_code_", sup, "amount_", 60));
        assertTrue(svr.dataOut().getInt("UID_") > 0, svr.message());
        DataSet ds = call("SvrAcCpPerInit.search", DataRow.of("per_code_", per)).dataOut();
        assertEquals(sup, ds.getString("sup_code_"));
        assertEquals(60, ds.getDouble("amount_"));
    }
}
