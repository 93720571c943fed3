/*
 * Tests the voucher-source flow for 收款单 under the source class AccSourceAR. A receipt made through
 * the TFrmPaidAR pages leaves a row in ac_source_data, gets a draft in ac_tran_draft built from
 * the template, becomes a voucher in ac_tranh through FrmSourceRecords, and can be taken back. The
 * @BeforeAll `template` sets that template once for every case: two fresh accounts, debiting the
 * first and crediting the second with {OriAmount_}. `receipt` creates a new customer and receipt
 * for each case, so source rows and drafts are keyed by a unique number. The cases mix local
 * service calls, page requests through FormClient and plain SQL through `rows` and ApData.sql.
 */
package site.obvoro.finance.accounting.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.ap.ApData.CORP;
import static site.obvoro.finance.ap.ApData.sql;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/**
 * 待抛转业务凭证: a confirmed 收款单 waits as a voucher source, gets its draft from the template of
 * 凭证类别维护, becomes a voucher by 批次抛转 (and cannot be undone then), and 撤销抛转 takes it back.
 */
class VoucherSourceTest {
    /**
     * The class used by every source row, template line and transfer input in these tests.
     */
    private static final String SOURCE = "AccSourceAR";
    /** In the opening month of the book (January of the current year), so the vouchers are allowed. */
    private static final String DATE = java.time.Year.now() + "-01-05";
    private final FormClient web = FormClient.start();

    /**
     * Overload for services that read a single head row; the DataSet overload below serves
     * services that read body rows, such as createAcc.
     */
    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    private static ServiceSign call(String service, DataSet dataIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), dataIn);
        }
    }

    private static DataSet rows(String sql) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            // Only the {corp} placeholder is filled in; every other value reaches the SQL by
            // concatenation in the callers.
            query.add(sql.replace("{corp}", session.getCorpNo()));
            return query.openReadonly();
        }
    }

    private static DataSet source(String tbNo) {
        // The receipt's voucher-source row; in these tests state_ is 0 while waiting and 1 once
        // transferred, and tb_state_ follows the receipt's status.
        return rows("select * from ac_source_data where corp_no_='{corp}' and source_class_='" + SOURCE + "' and tb_no_='" + tbNo + "'");
    }

    /** The 收款单 tbNo (head row). */
    private static DataSet document(String tbNo) {
        return rows("select * from arcashh where CorpNo_='{corp}' and TBNo_='" + tbNo + "'");
    }

    /** The rows SvrTBToACC takes: the 收款单 tbNo as a voucher source. */
    private static DataSet transfer(String tbNo) {
        DataSet dataIn = new DataSet();
        // tb_date_ is DATE, the same date every receipt is made on.
        dataIn.append().setValue("source_class_", SOURCE).setValue("tb_no_", tbNo).setValue("tb_date_", DATE);
        return dataIn;
    }

    /** Two new accounts, and the template of 收款单 set to debit the first and credit the second with the amount. */
    @BeforeAll
    static void template() {
        FormClient web = FormClient.start();
        String[] acc = new String[2];
        DataSet used = rows("select Code_ from acctype2 where CorpNo_='{corp}'");
        // Starts at a random code from 8000 to 8799 (floorMod keeps the start non-negative even
        // when nanoTime is negative) and steps up one code per pass, keeping each one absent from
        // acctype2 until two are found; for example, a start of 8123 with 8123 taken yields 8124
        // and 8125.
        for (int i = 0, code = 8000 + Math.floorMod(System.nanoTime(), 800); i < 2; code++)
            if (!used.locate("Code_", String.valueOf(code)))
                acc[i++] = String.valueOf(code);
        call("TAppAccType2.Append", DataRow.of("Code_", acc[0], "Name_", "银行存款", "DrCr_", false));
        call("TAppAccType2.Append", DataRow.of("Code_", acc[1], "Name_", "应收账款", "DrCr_", true));
        // Every existing template line of the class is deleted, and each delete must succeed, so
        // that a draft holds exactly the two lines added below.
        DataSet lines = call("SvrSourceTemplate.templateSearch", DataRow.of("source_class_", SOURCE)).dataOut();
        for (DataRow line : lines.records())
            assertTrue(call("SvrSourceTemplate.templateDelete", DataRow.of("source_class_", SOURCE, "it_", line.getString("it_"))).isOk());
        for (int i = 0; i < 2; i++) {
            HttpResponse<String> r = web.post("FrmSourceTemplate.appendModify", "source_class_", SOURCE, "opera", "save",
                    "acc_code_", acc[i], "subject_", "收款{TBNo_}", i == 0 ? "dr_amount_" : "cr_amount_", "{OriAmount_}",
                    "temp_group_", "默认");
            assertTrue(r.headers().firstValue("Location").orElse("").contains("FrmSourceTemplate.templateExecute"), r.body());
        }
    }

    /** A new customer and its 收款单 of the amount, set to the status (1 confirmed, 2 voided). */
    private String receipt(String amount, String status) {
        String cus = FormClient.uniqueCode("C");
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from cusinfo where 1=0").open();
            // The customer must exist before the receipt form is posted, because the form names it
            // as objCode.
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("Code_", cus).setValue("Name_", "客户" + cus)
                    .setValue("ShortName_", "客户" + cus).setValue("Currency_", "CNY").setValue("Disable_", 0).post();
        }
        HttpResponse<String> r = web.post("TFrmPaidAR.appendSave", "objCode", cus, "oriAmount", amount, "tbDate", DATE,
                "subject", "货款", "salesMode", "0", "offset", "0");
        String location = r.headers().firstValue("Location").orElse("");
        // Takes everything after "tbNo=" in the redirect target, so it relies on tbNo being the
        // last parameter there.
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        // The status is set on the modify page, and 单据状态已更新 confirms that the change was made.
        assertTrue(web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", status).body().contains("单据状态已更新"));
        return tbNo;
    }

    @Test
    void aConfirmedReceiptIsTransferredToAVoucherAndBack() {
        String tbNo = receipt("250", "1");
        DataSet src = source(tbNo);
        // A confirmed receipt waits with state_ 0 and tb_state_ 1, and both amount_ and the JSON
        // in data_ carry 250.
        assertEquals(0, src.getInt("state_"));
        assertEquals(1, src.getInt("tb_state_"));
        assertEquals(250, src.getDouble("amount_"));
        assertEquals(250, new DataRow().setJson(src.getString("data_")).getDouble("OriAmount_"));

        // The key joins class, number and date with backquotes, the form FrmSourceRecords lists
        // and takes back in tbNos.
        String item = SOURCE + "`" + tbNo + "`" + DATE;
        String page = web.post("FrmSourceRecords", "submit", "1", "tbType", "AR", "tb_no_", tbNo, "tb_date_from", DATE,
                "tb_date_to", DATE, "tb_state_", "1", "state_", "0", "rule_", "1").body();
        assertTrue(page.contains(item) && page.contains("收款单"), page);

        // Builds the draft: two lines, the first (lowest it_) being the 250 debit with the
        // template's subject.
        web.post("FrmSourceRecords.refreshBatchVoucher", "tbNos", item, "source_page_", "FrmSourceRecords");
        DataSet draft = rows("select * from ac_tran_draft where corp_no_='{corp}' and tb_no_='" + tbNo + "' order by it_");
        assertEquals(2, draft.size());
        assertEquals(250, draft.getDouble("dr_amount_"));
        assertEquals("收款" + tbNo, draft.getString("subject_"));
        String obj = FormClient.uniqueCode("对象");
        call("SvrAccountingObj.appendFill", DataRow.of("obj_type_", 0, "name_", obj));
        String objCode = call("SvrAccountingObj.search", DataRow.of("SearchText_", obj)).dataOut().getString("code_");
        // Gives the credit line an accounting object, so the voucher's DrCr_=1 body line must
        // later carry that object's name.
        sql("update ac_tran_draft set obj_code_=? where corp_no_=? and tb_no_=? and cr_amount_<>0", objCode, CORP, tbNo);

        String voucherDate = java.time.Year.now() + "-01-20"; // 批次抛转's date, asked by its prompt
        // opera 0 transfers the item; voucherDate, not the receipt's DATE, becomes the voucher's
        // TBDate_.
        web.post("FrmSourceRecords", "opera", "0", "tbNos", item, "YearMonth", voucherDate);
        assertEquals("操作成功！", FormClient.message(web.get("FrmSourceRecords").body()));
        // acc_no_ links the source row to its voucher, and the voucher's BusNo_ points back at the
        // receipt.
        String accNo = source(tbNo).getString("acc_no_");
        assertEquals(1, source(tbNo).getInt("state_"));
        DataSet voucher = rows("select * from ac_tranh where CorpNo_='{corp}' and TBNo_='" + accNo + "'");
        assertEquals(tbNo, voucher.getString("BusNo_"));
        assertEquals(250, voucher.getDouble("DrAmount_"));
        assertEquals(voucherDate, voucher.getFastDate("TBDate_").toString());
        // The voucher's first body line, accNo-1, must open with no message, and its phone page
        // must show the credit account.
        assertEquals("", FormClient.message(web.get("TFrmAccBook.modify", "tbNo", accNo + "-1").body()));
        assertTrue(web.get("TFrmAccBook.modify_phone", "tbNo", accNo + "-1").body().contains("应收账款"));
        assertEquals(obj, rows("select ObjName_ from ac_tranb where CorpNo_='{corp}' and TBNo_='" + accNo + "' and DrCr_=1")
                .getString("ObjName_"));
        DataSet head = document(tbNo);
        // The receipt head records the transfer in ToAcc_ and ToAccNo_; after that, a second
        // createAcc and a reset to status 0 are both refused.
        assertEquals(1, head.getInt("ToAcc_"));
        assertEquals(accNo, head.getString("ToAccNo_"));
        assertEquals(tbNo + "此单号已抛转会计凭证，请核查！", call("SvrTBToACC.createAcc", transfer(tbNo)).dataOut().head().getString("Result_"));
        assertTrue(web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "0").body().contains("此单已抛转至财务不允许撤销！"));

        // opera 1 undoes the transfer: the source returns to state_ 0, the voucher is deleted, and
        // ToAccNo_ is cleared, so the receipt can go back to status 0 and tb_state_ follows it.
        web.post("FrmSourceRecords", "opera", "1", "tbNos", item);
        assertEquals(0, source(tbNo).getInt("state_"));
        assertEquals(0, rows("select * from ac_tranh where CorpNo_='{corp}' and TBNo_='" + accNo + "'").size());
        assertEquals("", document(tbNo).getString("ToAccNo_"));
        assertTrue(web.get("TFrmPaidAR.modify", "tbNo", tbNo, "status", "0").body().contains("单据状态已更新"));
        assertEquals(0, source(tbNo).getInt("tb_state_"));
    }

    /** The details of a waiting 收款单 name the item and the object of its draft lines (codes "P…" and "O…"). */
    @Test
    void theDetailsNameTheItemAndObjectOfTheDraft() {
        String tbNo = receipt("70", "1"), item = FormClient.uniqueCode("项目"), obj = FormClient.uniqueCode("对象");
        // Builds the draft for this one receipt only.
        assertTrue(call("SvrSourceRecords.refreshVoucher", DataRow.of("source_class_", SOURCE, "tb_no_", tbNo)).isOk());
        call("SvrAccountingItem.append", DataRow.of("name_", item));
        call("SvrAccountingObj.appendFill", DataRow.of("obj_type_", 0, "name_", obj));
        String itemCode = call("SvrAccountingItem.search", DataRow.of("SearchText_", item)).dataOut().getString("code_");
        String objCode = call("SvrAccountingObj.search", DataRow.of("SearchText_", obj)).dataOut().getString("code_");
        String acc = rows("select acc_code_ from ac_tran_draft where corp_no_='{corp}' and tb_no_='" + tbNo + "'").getString("acc_code_");
        // The same row is passed twice: the second call clears item_code_ and adds obj_code_, so
        // one appended line names the item and the other names the object.
        DataRow line = DataRow.of("source_class_", SOURCE, "tb_no_", tbNo, "acc_code_", acc);
        assertTrue(call("SvrSourceRecords.appendBody", line.setValue("item_code_", itemCode)).isOk());
        assertTrue(call("SvrSourceRecords.appendBody", line.setValue("item_code_", "").setValue("obj_code_", objCode)).isOk());
        // The details page must show both names, plus the document's subject, its amount of 70 and
        // its date.
        String page = web.get("FrmSourceRecords.details", "source_class_", SOURCE, "tb_no_", tbNo).body();
        assertTrue(page.contains(item) && page.contains(obj), page);
        // 单据数据: the document's subject and amount
        assertTrue(page.contains("<td data-field='subject'>收款单转会计凭证<") && page.contains("<td data-field='amount'>70<")
                && page.contains("<td data-field='tbDate'>" + DATE + "<"), page);
    }

    /** Moving the last draft line down is refused, so a line added next gets a number of its own. */
    @Test
    void theLastDraftLineCannotMoveDown() {
        String tbNo = receipt("90", "1");
        assertTrue(call("SvrSourceRecords.refreshVoucher", DataRow.of("source_class_", SOURCE, "tb_no_", tbNo)).isOk());
        // it_ 2 is the last of the template's two lines, and moving it down (isUP_ false) must be
        // refused; appendDetail must then add a third distinct it_ rather than a duplicate.
        call("SvrSourceRecords.updateDetailIt", DataRow.of("source_class_", SOURCE, "tb_no_", tbNo, "it_", 2, "isUP_", false));
        assertTrue(call("SvrSourceRecords.appendDetail", DataRow.of("source_class_", SOURCE, "tb_no_", tbNo)).isOk());
        assertEquals(3, rows("select distinct it_ from ac_tran_draft where corp_no_='{corp}' and tb_no_='" + tbNo + "'").size());
    }

    /** A document's 凭证来源 link opens the list filtered and shown as 单据状态 生效 when no state is kept. */
    @Test
    void theSourceLinkShowsTheStateItLists() {
        // Submitting an empty tb_state_ clears any kept state filter, so the list opened next
        // falls back to showing 生效 as selected.
        web.post("FrmSourceRecords", "submit", "1", "tb_state_", "");
        String page = web.get("FrmSourceRecords", "tbType", "AR", "tb_date_from", DATE, "tb_date_to", DATE).body();
        assertTrue(page.contains("<option value='1' selected>生效</option>"), page);
    }

    @Test
    void anUnbalancedDraftOrAVoidedReceiptGetsNoVoucher() {
        String tbNo = receipt("80", "1");
        assertTrue(call("SvrSourceRecords.refreshVoucher", DataRow.of("source_class_", SOURCE, "tb_no_", tbNo)).isOk());
        String acc = rows("select acc_code_ from ac_tran_draft where corp_no_='{corp}' and tb_no_='" + tbNo + "'").getString("acc_code_");
        // An extra debit of 5 leaves the draft at 85 debit against 80 credit.
        assertTrue(call("SvrSourceRecords.appendBody", DataRow.of("source_class_", SOURCE, "tb_no_", tbNo, "acc_code_", acc,
                "dr_amount_", 5)).isOk());
        // The unbalanced draft is refused with 借贷不平, and the source row and ac_tranh are left as
        // they were.
        ServiceSign svr = call("SvrTBToACC.createAcc", transfer(tbNo));
        assertTrue(svr.message().contains("借贷不平"), svr.message());
        assertEquals(0, source(tbNo).getInt("state_"));
        assertEquals(0, rows("select * from ac_tranh where CorpNo_='{corp}' and BusNo_='" + tbNo + "'").size());

        // Status 2 voids the receipt: its tb_state_ becomes 2, and createAcc answers with a
        // Result_ naming it as not effective and writes no voucher.
        String voided = receipt("60", "2");
        assertEquals(2, source(voided).getInt("tb_state_"));
        assertEquals(String.format("业务单据：%s 未生效，抛转失败！", voided),
                call("SvrTBToACC.createAcc", transfer(voided)).dataOut().head().getString("Result_"));
        assertEquals(0, rows("select * from ac_tranh where CorpNo_='{corp}' and BusNo_='" + voided + "'").size());
    }
}
