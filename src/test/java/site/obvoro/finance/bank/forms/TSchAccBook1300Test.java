/*
 * Checks the bank balance book and its detail page. The first test posts an opening balance
 * through SvrAcBankInit, reads its year-month back from that service, finds the balance on the
 * monthly list, and follows the printDetailPDF link in the detail HTML to get a PDF. The second
 * test posts a receipt, a payment and a transfer for one new bank in the current month, then finds
 * each slip's row with its amount in the detail; the transfer also appears in the other bank's
 * detail. The third test does the same for an expense slip, with row picking out table rows and
 * code turning bank names into codes.
 */
package site.obvoro.finance.bank.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.bank.BankTestData.call;
import static site.obvoro.finance.bank.BankTestData.newBank;
import static site.obvoro.finance.bank.BankTestData.value;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 银行存款余额: the opening balance entered in 资金期初录入 listed by month, exported to Excel, with its detail printed as PDF. */
class TSchAccBook1300Test {
    private final FormClient web = FormClient.start();

    @Test
    void aBankBalanceIsListedAndItsDetailPrinted() {
        String bank = newBank();
        assertTrue(call("SvrAcBankInit.append", DataRow.of("bank_name_", bank, "amount_", 777)).isOk());
        // The balance is appended and then made effective. Its year-month ym_ is read back from
        // search, so the list below asks for the month the service stored.
        assertTrue(call("SvrAcBankInit.takeEffect", new DataRow()).isOk());
        String ym = call("SvrAcBankInit.search", DataRow.of("bank_name_", bank)).dataOut().getString("ym_");

        // YM_, YMFrom and YMTo all get the same month, so the list covers one month, and 777 must
        // show with two decimals.
        String list = web.get("TSchAccBook1300", "submit", "search", "YM_", ym, "YMFrom", ym, "YMTo", ym).body();
        assertTrue(list.contains(bank) && list.contains("777.00"), list);

        var excel = web.get("TSchAccBook1300.export");
        assertTrue(excel.headers().firstValue("Content-Type").orElse("").contains("excel"), excel.headers().toString());

        String detail = web.get("TSchAccBook1300.detail", "YM", ym, "bankCode", bank).body();
        assertTrue(detail.contains("（期初数据）"), detail);
        // The print link's query string is taken as written in the page, from after the ? up to
        // the next quote.
        Matcher link = Pattern.compile("TSchAccBook1300\\.printDetailPDF\\?([^'\"]+)").matcher(detail);
        assertTrue(link.find(), detail);
        // The HTML writes & as &amp;, so it is turned back before the string is split into
        // name=value pairs.
        String[] params = link.group(1).replace("&amp;", "&").split("&");
        // get takes one flat array of name, value, name, value, so each pair fills two slots. For
        // example, a=1&b=x%20y gives [a, 1, b, x y].
        String[] pairs = new String[params.length * 2];
        for (int i = 0; i < params.length; i++) {
            // Splitting at the first = keeps any later = inside the value, and a name without =
            // gets an empty value.
            String[] kv = params[i].split("=", 2);
            pairs[i * 2] = kv[0];
            pairs[i * 2 + 1] = java.net.URLDecoder.decode(kv.length > 1 ? kv[1] : "", java.nio.charset.StandardCharsets.UTF_8);
        }
        String pdf = web.get("TSchAccBook1300.printDetailPDF", pairs).body();
        assertTrue(pdf.startsWith("%PDF"), pdf.substring(0, Math.min(300, pdf.length())));
    }

    /** 查看原始 of a bank: a receipt (收款单), a payment (付款单) and a transfer (转帐单) of the month, with their amounts. */
    @Test
    void theDetailListsTheReceiptThePaymentAndTheTransfer() throws Exception {
        String bank = newBank(), other = newBank(), today = new FastDate().toString();
        String cus = FormClient.uniqueCode("C"); // customers are kept by the CRM
        try (AppSession session = new AppSession()) {
            // The customer row is written directly into cusinfo with this session's corp number.
            // An empty select (where 1=0) is opened only to append to it.
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from cusinfo where 1=0").open();
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("Code_", cus).setValue("Name_", cus)
                    .setValue("ShortName_", cus).setValue("Currency_", "CNY").post();
        }
        // The receipt number is the text after tbNo= in the redirect; when there is no Location
        // header, the result is empty.
        String receipt = web.post("TFrmPaidAR.appendSave", "objCode", cus, "oriAmount", "500", "tbDate", today, "subject", "货款",
                "salesMode", "0", "offset", "0", "bankName", bank).headers().firstValue("Location").orElse("").replaceAll(".*tbNo=", "");
        // modify is called with status 1 for the new receipt before the detail is read, in the
        // same way as for the transfer below.
        web.get("TFrmPaidAR.modify", "tbNo", receipt, "status", "1");

        // A new supplier is made through TAppSupInfo.Append, and its Code_ becomes the payment's
        // ObjCode_.
        String sup = call("TAppSupInfo.Append", DataRow.of("ShortName_", FormClient.uniqueCode("供"))).dataOut().head().getString("Code_");
        DataSet payment = new DataSet();
        // The payment head and its single line both carry 200, in CNY at rate 1. save returns the
        // slip number in TBNo_, and update_status with 1 must succeed.
        payment.head().setValue("ObjCode_", sup).setValue("BankName_", bank).setValue("TBDate_", today).setValue("Currency_", "CNY")
                .setValue("ExRate_", 1).setValue("OriAmount_", 200).setValue("Subject_", "货款");
        payment.append().setValue("It_", 1).setValue("Amount_", 200).setValue("Subject_", "货款");
        String paid = call("TAppTranAP.save", payment).dataOut().head().getString("TBNo_");
        assertTrue(call("TAppTranAP.update_status", DataRow.of("TBNo_", paid, "Status_", 1)).isOk());

        // The transfer goes from bank to other, and its number is cut with substring after tbNo=.
        String made = web.get("TFrmPaidBM.appendHead", "code", code(bank), "deptCode", code(other)).headers().firstValue("Location")
                .orElse("");
        String transfer = made.substring(made.indexOf("tbNo=") + 5);
        web.get("TFrmPaidBM.modify", "tbNo", transfer);
        web.post("TFrmPaidBM.appendBody", "amount", "150");
        web.post("TFrmPaidBM.modify", "tbNo", transfer, "status", "1");

        // Text in the form yyyy-MM-dd becomes yyyyMM, the first seven characters with the hyphen
        // removed, which is the YM form the detail page takes.
        String ym = today.substring(0, 7).replace("-", "");
        String detail = web.get("TSchAccBook1300.detail", "YM", ym, "bankCode", bank).body();
        assertTrue(row(detail, receipt).contains("500.00"), detail);
        assertTrue(row(detail, paid).contains("200.00"), detail);
        assertTrue(row(detail, transfer).contains("150.00"), detail);
        // The transfer shows 150.00 in the detail of both banks, the paying one and the receiving
        // one.
        assertTrue(row(web.get("TSchAccBook1300.detail", "YM", ym, "bankCode", other).body(), transfer).contains("150.00"));
        // the transfer's print names the receiving bank
        String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(web.getBytes("TFrmPaidBM.exportPdf", "tbNo", transfer).body()), 1);
        assertTrue(pdf.contains("收款对象：" + other), pdf);
    }

    /** 查看原始 of a bank lists a 费用单 paid from it, as 本期支出 counts it. */
    @Test
    void theDetailListsAnExpenseSlip() {
        String bank = newBank(), today = new FastDate().toString();
        DataSet slip = new DataSet();
        // TBNo_ is left empty, and the number used afterwards is the one that append returns.
        slip.head().setValue("TB_", "FY").setValue("TBNo_", "").setValue("TBDate_", today).setValue("DueDate_", today)
                .setValue("BankName_", bank).setValue("Currency_", "CNY").setValue("ExRate_", 1).setValue("DeptCode_", "");
        // The amount 80.5 must appear on the detail as 80.50.
        slip.append().setValue("Subject_", "快递费").setValue("OriAmount_", 80.5).setValue("Remark_", "");
        String fy = call("TAppTranFY.append", slip).dataOut().head().getString("TBNo_");
        assertTrue(call("TAppTranFY.update_status", DataRow.of("TBNo_", fy, "Status_", 1)).isOk());

        String detail = web.get("TSchAccBook1300.detail", "YM", today.substring(0, 7).replace("-", ""), "bankCode", bank).body();
        assertTrue(row(detail, fy).contains("80.50"), detail);
    }

    private static String code(String bank) {
        return value("select Code_ from scmbank where CorpNo_='%corp' and Name_='" + bank + "'");
    }

    /** The table row of the page that shows the document number ("" when none does). */
    private static String row(String page, String tbNo) {
        // Matches a whole <tr> whose content contains tbNo. The (?!</tr>) steps stop the match
        // from running into the next row, and DOTALL lets . cross line breaks. Group 1 is the
        // row's inner HTML, and tbNo goes into the pattern as written.
        Matcher m = Pattern.compile("<tr[^>]*>((?:(?!</tr>).)*" + tbNo + "(?:(?!</tr>).)*)</tr>", Pattern.DOTALL).matcher(page);
        return m.find() ? m.group(1) : "";
    }
}
