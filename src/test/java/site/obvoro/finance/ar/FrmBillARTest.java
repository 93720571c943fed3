/*
 * Registers 应收票据 through FrmBillAR.modify and checks t_ar_bill together with the receipts in
 * arcashh that the saves make. A bill points at its receipt by ar_no_, and the receipt points back
 * by BillNumber_. Settling a bill needs the CASH module enabled in FrmAcBusiness and the accounts
 * it posts to, and the settlement test switches the module off again as its last step. Each bill
 * number comes from FormClient.uniqueCode, so a number repeats only where a test posts it twice on
 * purpose.
 */
package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.obvoro.finance.FormClient;

/** 应收票据登记: a bill received from a customer is registered with its receipt; a number is taken once. */
class FrmBillARTest {
    private final FormClient web = FormClient.start();

    /**
     * Posts a new bill (opera true) of 500 from the given drawer, received 2026-03-08 and due
     * 2026-09-01, and returns the response so callers can read either the redirect or the error
     * page.
     */
    private HttpResponse<String> register(String number, String drawer) {
        return web.post("FrmBillAR.modify", "opera", "true", "tb_number_", number, "bill_type_", "0",
                "receive_date_", "2026-03-08", "drawer_", drawer, "begin_date_", "2026-03-01", "expire_date_",
                "2026-09-01", "settle_", "银行承兑汇票", "exchange_rate_", "1", "amount_", "500", "subject_", "票据", "drawee_", "工商银行");
    }

    @Test
    void aBillIsRegisteredWithItsReceipt() {
        String cus = ArTestData.customer();
        String number = FormClient.uniqueCode("P");
        HttpResponse<String> r = register(number, cus);
        // A saved bill redirects to its own modify page, keyed by tb_number_.
        assertEquals("FrmBillAR.modify?tb_number_=" + number, r.headers().firstValue("Location").orElse(""), r.body());
        DataSet bill = ArTestData.rows("t_ar_bill", "tb_number_", number);
        assertEquals(cus, bill.getString("drawer_"));
        assertEquals(500, bill.getDouble("amount_"));
        // The receipt made by the save is found through ar_no_, and exactly one row belongs to the
        // customer.
        DataSet receipt = ArTestData.rows("arcashh", "TBNo_", bill.getString("ar_no_"));
        assertEquals(1, receipt.size());
        assertEquals(cus, receipt.getString("ObjCode_"));
        assertTrue(web.get("FrmBillAR", "tb_number_", number, "submit", "search").body().contains(number));
    }

    @Test
    void anImportedBillKeepsTheReceiptThatItsSaveMakes() {
        String cus = ArTestData.customer();
        String number = FormClient.uniqueCode("P");
        // 导入 registers the bill without a receipt; each later 保存 saves the one receipt the bill then keeps
        assertTrue(ArTestData.call("SvrArBill.exportAppend", DataRow.of("tb_number_", number, "bill_type_", "银行承兑汇票",
                "receive_date_", "2026-03-08", "drawer_name_", "客户" + cus, "begin_date_", "2026-03-01", "expire_date_",
                "2026-09-01", "settle_", "银行承兑汇票", "exchange_rate_", "1", "amount_", "500", "drawee_", "工商银行")).isOk());
        // Two saves with different amounts tell an updated receipt from an added one: one row
        // holding 600 passes, while two rows or a row of 500 fail.
        for (String amount : new String[] { "500", "600" })
            web.post("FrmBillAR.modify", "opera", "modify", "tb_number_", number, "bill_type_", "0", "receive_date_",
                    "2026-03-08", "drawer_", cus, "begin_date_", "2026-03-01", "expire_date_", "2026-09-01", "settle_",
                    "银行承兑汇票", "exchange_rate_", "1", "amount_", amount, "subject_", "票据", "drawee_", "工商银行");
        DataSet receipt = ArTestData.rows("arcashh", "BillNumber_", number);
        assertEquals(1, receipt.size());
        assertEquals(600, receipt.getDouble("OriAmount_"));
        // The bill's ar_no_ must equal the receipt's TBNo_, which ties the bill to that same
        // receipt.
        assertEquals(receipt.getString("TBNo_"), ArTestData.rows("t_ar_bill", "tb_number_", number).getString("ar_no_"));
    }

    @Test
    void aSettlementWithInterestAndCostMakesABalancedVoucher() {
        String number = FormClient.uniqueCode("P");
        register(number, ArTestData.customer());
        // Makes sure the accounts the settlement uses exist: 1002 for settle_code_, 6603 for
        // interest_code_ and 6601 for cost_code_, plus 1121.
        for (String[] acc : new String[][] { { "1002", "银行存款" }, { "1121", "应收票据" }, { "6603", "财务费用" }, { "6601", "销售费用" } })
            ArTestData.call("TAppAccType2.Append", DataRow.of("Code_", acc[0], "Name_", acc[1])); // kept when it exists
        web.get("FrmAcBusiness");
        // CASH is enabled so that the settlement can go on to make a voucher.
        web.post("FrmAcBusiness.modify", "module_code_", "CASH", "module_name_", "现金管理", "enable_", "true", "opera", "modify");
        // 结算 505 with interest 10 and cost 5 comes to the bill's 500; 500 alone does not
        String[] settle = { "opera", "settle", "tb_number_", number, "receive_date_", "2026-09-01", "interest_", "10", "cost_", "5",
                "settle_code_", "1002", "interest_code_", "6603", "cost_code_", "6601", "exchange_rate_", "1", "amount_" };
        // amount_ is the last field and is added by append; 500 gives 500 - 10 + 5 = 495, which
        // misses the balance of 500 and is refused with the page's message.
        assertTrue(web.post("FrmBillAR.settleAccounts", append(settle, "500")).body().contains("结算金额-利息+费用应等于余额500"));
        // The accepted settlement answers with a redirect.
        assertEquals(302, web.post("FrmBillAR.settleAccounts", append(settle, "505")).statusCode());
        // createAccBook redirects to the voucher; the number is cut from after tbNo= up to the
        // last '-', which drops the suffix that follows it.
        String voucher = web.get("FrmBillAR.createAccBook", "tb_number_", number).headers().firstValue("Location").orElse("");
        String tbNo = voucher.substring(voucher.indexOf("tbNo=") + 5, voucher.lastIndexOf('-'));
        DataSet lines = ArTestData.rows("ac_tranb", "TBNo_", tbNo);
        assertEquals(4, lines.size(), voucher);
        // Debits and credits are summed over the four lines, and both must reach 510 = 505 + 5 =
        // 500 + 10, so the voucher balances.
        double dr = 0, cr = 0;
        for (var line : lines) {
            dr += line.getDouble("DrAmount_");
            cr += line.getDouble("CrAmount_");
        }
        assertEquals(510, dr);
        assertEquals(510, cr);
        // Runs only when every check above passes, since a failed assertion ends the test first.
        web.post("FrmAcBusiness.modify", "module_code_", "CASH", "module_name_", "现金管理", "enable_", "false", "opera", "modify");
    }

    /**
     * Returns a copy of values one element longer with last at the end, so the shared settle
     * fields stay unchanged between the two posts.
     */
    private static String[] append(String[] values, String last) {
        String[] all = java.util.Arrays.copyOf(values, values.length + 1);
        all[values.length] = last;
        return all;
    }

    @Test
    void aNumberIsTakenOnceAndTheDrawerMustExist() {
        String cus = ArTestData.customer();
        String number = FormClient.uniqueCode("P");
        register(number, cus);
        // A second register with the same number is refused with the duplicate message, and an
        // unknown drawer code is refused with its code named.
        assertTrue(register(number, cus).body().contains("保存信息失败，原因为：票据编号：" + number + " 已重复！"));
        assertTrue(register(FormClient.uniqueCode("P"), "NOCUS").body().contains("客户：NOCUS，不存在！"));
    }
}
