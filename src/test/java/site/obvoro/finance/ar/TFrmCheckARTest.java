/*
 * Checks the 应收账款汇总表 of TFrmCheckAR: its monthly list, its exports and PDFs, its balance totals
 * and its remarks. Sales are either written straight into tranb1h and tranb1b or made with
 * CpcrTestData.shipment. Receipts come from TFrmPaidARTest.receipt, and opening balances are
 * entered through FrmAcCrInit. Several tests search the month given by new Datetime(), so they
 * follow the clock, while others fix 202603. Exports and prints such as exportExcel and
 * printDetailPDF carry no customer, so each one comes right after the search or detail page it
 * prints.
 */
package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.cp.CpcrTestData;

/** 应收账款汇总表: a customer's sale and receipt listed, its statements printed, remarks kept. */
class TFrmCheckARTest {
    private final FormClient web = FormClient.start();

    /** A customer with an effective sale of 400 (entered by the sales module) and an effective receipt of 250. */
    private String[] customerWithSaleAndReceipt() {
        // The sale line is 40 × 10 = 400, which matches the head's TOriAmount_ of 400, and both
        // rows are posted with Final_ 1.
        String cus = ArTestData.customer();
        String sale = FormClient.uniqueCode("BC");
        ArTestData.insert("tranb1h", "TB_", "BC", "TBNo_", sale, "TBDate_", "2026-03-02", "CusCode_", cus,
                "Currency_", "CNY", "TOriAmount_", 400, "Status_", 1, "Final_", 1);
        ArTestData.insert("tranb1b", "TBNo_", sale, "It_", 1, "PartCode_", "P1", "Desc_", "螺丝", "Spec_", "M6",
                "Unit_", "PCS", "Num_", 40, "OriUP_", 10, "OriAmount_", 400, "Final_", 1);
        String receipt = TFrmPaidARTest.receipt(web, cus, "250", "1");
        web.get("TFrmPaidAR.modify", "tbNo", receipt, "status", "1");
        // Returned as the customer, the sale number and the receipt number, which tests index as
        // 0, 1 and 2.
        return new String[] { cus, sale, receipt };
    }

    @Test
    void theCustomerIsListedAndItsStatementsPrint() {
        String[] data = customerWithSaleAndReceipt();
        // Only March 2026 is searched, the month of the sale dated 2026-03-02.
        String list = web.get("TFrmCheckAR", "YMFrom", "202603", "YMTo", "202603", "submit", "search").body();
        assertTrue(list.contains(data[0]), list);
        HttpResponse<String> xls = web.get("TFrmCheckAR.exportExcel");
        assertTrue(xls.headers().firstValue("Content-Type").orElse("").contains("excel"), xls.body());

        // The detail of the customer's month must show the receipt number.
        String detail = web.get("TFrmCheckAR.showDetail", "cusCode", data[0], "ym", "202603").body();
        assertTrue(detail.contains(data[2]), detail);
        assertPdf(web.get("TFrmCheckAR.printDetailPDF"));

        String lines = web.get("TFrmCheckAR.showTBDetail", "cusCode", data[0], "TBDate_From", "2026-03-01",
                "TBDate_To", "2026-03-31", "submit", "search").body();
        // The print link is taken from the lines page, its &amp; turned back into &, split at &
        // and =, and each piece URL-decoded, giving the names and values in turn for web.get.
        Matcher m = Pattern.compile("href='(TFrmCheckAR\\.printTBDetailPDF\\?[^']+)'").matcher(lines);
        assertTrue(m.find(), lines);
        String url = m.group(1).replace("&amp;", "&");
        String[] parts = url.substring(url.indexOf('?') + 1).split("[&=]");
        for (int i = 0; i < parts.length; i++)
            parts[i] = java.net.URLDecoder.decode(parts[i], java.nio.charset.StandardCharsets.UTF_8);
        assertPdf(web.get("TFrmCheckAR.printTBDetailPDF", parts));
    }

    @Test
    void aRowLinksTheDetailsOfItsCustomer() {
        String cus = ArTestData.customer();
        String bc = CpcrTestData.shipment(cus, 300);
        CpcrTestData.statement(web, "CR", cus, bc);
        web.get("TFrmPaidAR.modify", "tbNo", TFrmPaidARTest.receipt(web, cus, "100", "1"), "status", "1");
        // The search uses the current year and month as Datetime gives them.
        String ym = new Datetime().getYearMonth();
        String list = web.get("TFrmCheckAR", "YMFrom", ym, "YMTo", ym, "submit", "search").body();
        // The row links to showBCDetail with the customer code followed by &, which matches the
        // whole code rather than a prefix of it.
        assertTrue(list.contains("FrmTranCRBill.showBCDetail?cusCode=" + cus + "&"), list);
        // 本期销售: the shipments of the statements (their columns of tranb1h)
        String sales = web.get("FrmTranCRBill.showBCDetail", "cusCode", cus, "ymFrom", ym, "ymTo", ym).body();
        assertTrue(sales.contains(bc), sales);
    }

    /** 年初余额: a customer's opening receivable (应收期初录入, January) is its balance at the start of the year, in a later month too. */
    @Test
    void theYearOpeningBalanceOfACustomerIsShown() {
        String cus = ArTestData.customer();
        // 800 is entered as the customer's opening balance and made effective with takeEffect
        // before the list is searched.
        web.post("FrmAcCrInit.append", "cus_code_", cus, "amount_", "800", "opera", "append");
        web.get("FrmAcCrInit.takeEffect");
        String ym = new Datetime().getYearMonth();
        String list = web.get("TFrmCheckAR", "YMFrom", ym, "YMTo", ym, "CusCode_", cus, "submit", "search").body();
        // The opening balance appears in the JanuaryAmount_ cell even though the current month is
        // searched.
        assertTrue(list.contains("<td data-field='JanuaryAmount_'>800</td>"), list);
    }

    /** 期初/期末 应收 and 预收: a customer opening 800 in debit that pays 1,000 this month ends 200 in credit. */
    @Test
    void theTotalsSplitTheBalancesIntoReceivableAndPrepaid() {
        String cus = ArTestData.customer();
        web.post("FrmAcCrInit.append", "cus_code_", cus, "amount_", "800", "opera", "append");
        web.get("FrmAcCrInit.takeEffect");
        // A receipt of 1000 dated today with offset 1, then made effective through modify with
        // status 1.
        String location = web.post("TFrmPaidAR.appendSave", "objCode", cus, "oriAmount", "1000", "tbDate", new FastDate().toString(),
                "subject", "货款", "salesMode", "0", "offset", "1").headers().firstValue("Location").orElse("");
        web.get("TFrmPaidAR.modify", "tbNo", location.substring(location.indexOf("tbNo=") + 5), "status", "1");
        String ym = new Datetime().getYearMonth();
        String list = web.get("TFrmCheckAR", "YMFrom", ym, "YMTo", ym, "CusCode_", cus, "submit", "search").body();
        // The opening is 800 receivable and 0 prepaid; after 1000 is received, 800 - 1000 = -200,
        // which shows as 200 prepaid and 0 receivable.
        for (String total : new String[] { "期初预收合计：<strong>0<", "期初应收合计：<strong>800<", "期末预收合计：<strong>200<", "期末应收合计：<strong>0<" })
            assertTrue(list.contains(total), total + " " + list);
    }

    /** 本期无交易额不显示: a customer whose only receipt was undone has nothing in the month and is left out (期末余额为0不显示 off). */
    @Test
    void aCustomerWithoutTradeIsLeftOutWhenAsked() {
        String cus = ArTestData.customer();
        String receipt = TFrmPaidARTest.receipt(web, cus, "300", "1");
        // Status 1 followed by status 0 confirms the receipt and then undoes it.
        web.get("TFrmPaidAR.modify", "tbNo", receipt, "status", "1");
        web.get("TFrmPaidAR.modify", "tbNo", receipt, "status", "0");
        // row is the link text cusCode=<code>& that marks the customer's line, and the & rules out
        // a longer code that starts the same way.
        String ym = new Datetime().getYearMonth(), row = "cusCode=" + cus + "&";
        // With IsNoTrade_ empty the customer is still listed, and with it set to true the row is
        // gone; IsEndAmount_ stays empty in both searches.
        assertTrue(web.get("TFrmCheckAR", "YMFrom", ym, "YMTo", ym, "CusCode_", cus, "IsEndAmount_", "", "IsNoTrade_", "",
                "submit", "search").body().contains(row));
        String list = web.get("TFrmCheckAR", "YMFrom", ym, "YMTo", ym, "CusCode_", cus, "IsEndAmount_", "", "IsNoTrade_", "true",
                "submit", "search").body();
        assertTrue(!list.contains(row), list);
    }

    @Test
    void theArrearsVouchersOfTheChosenCustomersPrint() {
        String[] data = customerWithSaleAndReceipt();
        // The customer download service gives an export key, and the batch print reads the chosen
        // customers through that service and key.
        String key = ArTestData.call("TAppCusInfo.Download", DataRow.of("Code_", data[0])).getExportKey();
        assertPdf(web.get("TFrmCheckAR.batchPrintCusArrearsVoucher", "service", "TAppCusInfo.Download", "exportKey", key,
                "ymFrom", "202603", "ymTo", "202603"));
    }

    @Test
    void theRemarksOfADocumentAreSavedAndAnUnknownOneIsRefused() {
        String[] data = customerWithSaleAndReceipt();
        // Remarks are sent as a DataSet in JSON, and the receipt's PayRemark_ in arcashh is set.
        assertTrue(web.post("TFrmCheckAR.saveTBDetailRemark", "data", remarks(data[2], "已收")).body().contains("备注保存成功"));
        assertEquals("已收", ArTestData.rows("arcashh", "TBNo_", data[2]).getString("PayRemark_"));

        // The same call also finds a sale number in tranb1h and sets its PayRemark_.
        web.post("TFrmCheckAR.saveTBDetailRemark", "data", remarks(data[1], "已开票"));
        assertEquals("已开票", ArTestData.rows("tranb1h", "TBNo_", data[1]).getString("PayRemark_"));

        // An unknown number is refused with that number in the message.
        String answer = web.post("TFrmCheckAR.saveTBDetailRemark", "data", remarks("ARNONE", "x")).body();
        assertTrue(answer.contains("备注保存失败：单号不存在：ARNONE"), answer);
    }

    /**
     * Builds one row of TBNo_, Remark_ 三月 and PayRemark_ and returns its JSON, the form the data
     * field takes.
     */
    private static String remarks(String tbNo, String payRemark) {
        DataSet ds = new DataSet();
        ds.append().setValue("TBNo_", tbNo).setValue("Remark_", "三月").setValue("PayRemark_", payRemark);
        return ds.json();
    }

    /**
     * A PDF answer must be status 200 with an application/pdf type and a body that begins with
     * %PDF; the body is read as a String, so only those first characters are checked.
     */
    private static void assertPdf(HttpResponse<String> r) {
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("application/pdf"), r.body());
        assertTrue(r.body().startsWith("%PDF"));
    }
}
