/*
 * Checks accounting vouchers of type AC from draft to posting, using local calls to TAppAccBook,
 * TAppAccType2 and related services, and pages fetched with the FormClient. Per test, accounts
 * creates two unused first-level accounts, and voucher builds a head with one debit and one credit
 * line of the same amount, dated the 5th of January. The tests append such a voucher, confirm it
 * with Status_ 1, and read it back through download, getVoucher, GetAccAmount or the AC_Amount2
 * table. A voucher is addressed by TBNo_ plus head It_ 1, which the pages take joined as tbNo-1. A
 * voucher shows in getVoucher and in the balances only after it is confirmed.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.finance.FormClient;

/** 录入会计凭证: a voucher is saved as a draft, confirmed, and then shows in the account balances. */
class TFrmAccBookTest {
    /** The book opens in January of the current year; vouchers before it are refused. */
    private static final int YEAR = java.time.Year.now().getValue();
    private final FormClient web = FormClient.start();

    /**
     * Sends head and lines together; the DataRow overload below sends a head alone. Both close
     * their session on return and hand back the ServiceSign.
     */
    private static ServiceSign call(String service, DataSet dataIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), dataIn);
        }
    }

    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    /** Two new first-level accounts (debit side, credit side). */
    private static String[] accounts() {
        // Loads every account code of the corporation once, then walks upward from a start point
        // until two free codes are found.
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select Code_ from acctype2 where CorpNo_='%s'", session.getCorpNo()).openReadonly();
            String[] codes = new String[2];
            // The start is 8000 plus the remainder of System.nanoTime divided by 800, so repeated
            // runs begin at different codes.
            int code = 8000 + (int) (System.nanoTime() % 800);
            // code rises on every pass, while i rises only on a free code: starting at 8123 with
            // 8123 taken, the codes become 8124 and 8125.
            for (int i = 0; i < 2; code++)
                if (!query.locate("Code_", String.valueOf(code)))
                    codes[i++] = String.valueOf(code);
            // DrCr_ false makes the first a debit account and true makes the second a credit
            // account; voucher uses them in that order.
            call("TAppAccType2.Append", DataRow.of("Code_", codes[0], "Name_", "借方科目", "DrCr_", false));
            call("TAppAccType2.Append", DataRow.of("Code_", codes[1], "Name_", "贷方科目", "DrCr_", true));
            return codes;
        }
    }

    /**
     * The head's totals equal amount on both sides; when dr is null, no lines are added and cr is
     * ignored, which gives the empty voucher one test needs.
     */
    private static DataSet voucher(String desc, String dr, String cr, double amount) {
        DataSet in = new DataSet();
        in.head().setValue("TB_", "AC").setValue("It_", 1).setValue("TBDate_", YEAR + "-01-05").setValue("AccType_", 0)
                .setValue("Desc_", desc).setValue("DrAmount_", amount).setValue("CrAmount_", amount);
        if (dr != null) {
            // Both lines carry Pit_ 1, the head's It_, and each puts the amount on its own side
            // with 0 on the other.
            in.append().setValue("Pit_", 1).setValue("AccCode_", dr).setValue("DrCr_", false).setValue("Desc_", desc)
                    .setValue("Amount_", amount).setValue("DrAmount_", amount).setValue("CrAmount_", 0);
            in.append().setValue("Pit_", 1).setValue("AccCode_", cr).setValue("DrCr_", true).setValue("Desc_", desc)
                    .setValue("Amount_", amount).setValue("DrAmount_", 0).setValue("CrAmount_", amount);
        }
        return in;
    }

    @Test
    void aConfirmedVoucherPostsToTheAccounts() {
        String[] acc = accounts();
        ServiceSign svr = call("TAppAccBook.append", voucher("收款", acc[0], acc[1], 250));
        assertTrue(svr.isOk(), svr.message());
        // The number the append assigned; every later call finds the voucher by it.
        String tbNo = svr.dataOut().head().getString("TBNo_");
        assertTrue(tbNo.startsWith("AC"), tbNo);
        // A draft keeps both lines, so two rows come back.
        assertEquals(2, call("TAppAccBook.download", DataRow.of("TBNo_", tbNo, "It_", 1)).dataOut().size());

        svr = call("TAppAccBook.update_status", DataRow.of("TBNo_", tbNo, "It_", 1, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        // YM_ is the year followed by 01, the month the vouchers are dated in.
        DataSet amounts = call("TAppAccType2.GetAccAmount", DataRow.of("YM_", YEAR + "01", "Level_", 0)).dataOut();
        assertTrue(amounts.locate("AccCode_", acc[0]));
        // Only after the confirm is the 250 posted: the debit account gets it in DrAmount_, the
        // credit account in CrAmount_.
        assertEquals(250, amounts.getDouble("DrAmount_"));
        assertTrue(amounts.locate("AccCode_", acc[1]));
        assertEquals(250, amounts.getDouble("CrAmount_"));
        // A second confirm of the same voucher is refused with a message.
        assertEquals("不可以重复确认单据！",
                call("TAppAccBook.update_status", DataRow.of("TBNo_", tbNo, "It_", 1, "Status_", 1)).message());
    }

    /** 红字冲销: the reversing voucher keeps its flag, so that a later save checks it against the reversed one. */
    @Test
    void aRedReversalKeepsItsFlag() {
        String[] acc = accounts();
        String tbNo = call("TAppAccBook.append", voucher("原凭证", acc[0], acc[1], 100)).dataOut().head().getString("TBNo_");
        call("TAppAccBook.update_status", DataRow.of("TBNo_", tbNo, "It_", 1, "Status_", 1));
        // The red voucher carries -30 on both lines and names the already confirmed original in
        // LeftTBNo_.
        DataSet red = voucher("红冲", acc[0], acc[1], -30);
        red.head().setValue("isRed_", true).setValue("LeftTBNo_", tbNo);
        String redNo = call("TAppAccBook.append", red).dataOut().head().getString("TBNo_");
        // isRed_ survives the append and comes back on the head.
        assertTrue(call("TAppAccBook.download", DataRow.of("TBNo_", redNo, "It_", 1)).dataOut().head().getBoolean("isRed_"));
    }

    /** 会计凭证维护 (FrmAccountingVoucher) lists the lines of confirmed vouchers. */
    @Test
    void theLinesOfAConfirmedVoucherAreListedForMaintenance() {
        String[] acc = accounts();
        String tbNo = call("TAppAccBook.append", voucher("付款", acc[0], acc[1], 40)).dataOut().head().getString("TBNo_");
        // date_to ends at 23:59:59 so that vouchers on the last day of January count; tb_no_
        // narrows the list to this voucher.
        DataRow range = DataRow.of("date_from", YEAR + "-01-01", "date_to", YEAR + "-01-31 23:59:59", "tb_no_", tbNo);
        // Still a draft, so nothing is listed.
        assertEquals(0, call("TAppAccBook.getVoucher", range).dataOut().size());
        call("TAppAccBook.update_status", DataRow.of("TBNo_", tbNo, "It_", 1, "Status_", 1));
        DataSet lines = call("TAppAccBook.getVoucher", range).dataOut();
        assertEquals(2, lines.size());
        assertTrue(lines.locate("acc_code_", acc[0]));
        // Each listed line is keyed by the voucher number plus -1-1 for this debit line.
        assertEquals(tbNo + "-1-1", lines.getString("tb_no_id_"));
        assertEquals(40, lines.getDouble("dr_amount_"));
    }

    /** 新增凭证 from the screen opens a new draft voucher of the month. */
    @Test
    void aNewVoucherIsOpenedFromTheScreen() {
        // appendHead answers with a redirect to the modify page of the new voucher; if the status
        // is not 302, the body is shown.
        var res = web.get("TFrmAccBook.appendHead", "YearMonth", YEAR + "-01-20");
        assertEquals(302, res.statusCode(), res.body());
        String location = res.headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith("TFrmAccBook.modify?tbNo=AC"), location);
        // Cuts the number out of the Location, between tbNo= and the last hyphen: …tbNo=AC123-1
        // gives AC123.
        String tbNo = location.substring(location.indexOf("tbNo=") + 5, location.lastIndexOf('-'));
        DataSet head = call("TAppAccBook.download", DataRow.of("TBNo_", tbNo, "It_", 1)).dataOut();
        // The new voucher is a draft.
        assertEquals(0, head.head().getInt("Status_"));
        assertEquals(200, web.get("TFrmAccBook.modify", "tbNo", tbNo + "-1").statusCode());
    }

    @Test
    void aVoucherWithoutLinesIsNotConfirmed() {
        // A voucher without lines is stored, but the confirm refuses it for lack of lines.
        ServiceSign svr = call("TAppAccBook.append", voucher("空凭证", null, null, 0));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        assertEquals("单身记录为空，不允许确认单据！",
                call("TAppAccBook.update_status", DataRow.of("TBNo_", tbNo, "It_", 1, "Status_", 1)).message());
    }

    /** The phone edit page shows the lines; a line's summary is saved; confirm, print and undo from the screen. */
    @Test
    void aVoucherIsEditedConfirmedPrintedAndUndoneFromTheScreen() {
        String[] acc = accounts();
        String tbNo = call("TAppAccBook.append", voucher("报销", acc[0], acc[1], 75)).dataOut().head().getString("TBNo_");
        var page = web.get("TFrmAccBook.modify_phone", "tbNo", tbNo + "-1");
        assertEquals(200, page.statusCode(), page.body());
        // (?s) lets the dot cross line breaks, so the total 75 may appear any distance after the
        // 借方汇总 label, as long as no digit comes between.
        assertTrue(page.body().contains(acc[0]) && page.body().matches("(?s).*借方汇总：\\D*75.*"), page.body());

        DataSet edit = new DataSet();
        edit.append().setValue("It_", 1).setValue("Amount_", 75).setValue("Desc_", "差旅报销");
        // The post names no voucher; the change lands on the voucher the modify_phone page opened
        // in this same client, so that page must be fetched first.
        var saved = web.post("TFrmAccBook.saveData", "data", edit.json());
        assertTrue(saved.body().contains("保存成功"), saved.body());
        assertEquals("差旅报销", call("TAppAccBook.download", DataRow.of("TBNo_", tbNo, "It_", 1)).dataOut().getString("Desc_"));

        // status 1 confirms the voucher through the screen; its answer carries true.
        assertTrue(web.get("TFrmAccBook.updatStatus", "tbNo", tbNo + "-1", "status", "1").body().contains("true"));
        assertEquals(1, call("TAppAccBook.download", DataRow.of("TBNo_", tbNo, "It_", 1)).dataOut().head().getInt("Status_"));
        // exportPdf takes the number and the head It_ as separate parameters; the body starts with
        // the PDF signature.
        var pdf = web.get("TFrmAccBook.exportPdf", "tbNo", tbNo, "it", "1");
        assertTrue(pdf.body().startsWith("%PDF"), pdf.body());
        // status 0 takes the confirm back, returning the voucher to a draft.
        web.get("TFrmAccBook.updatStatus", "tbNo", tbNo + "-1", "status", "0");
        assertEquals(0, call("TAppAccBook.download", DataRow.of("TBNo_", tbNo, "It_", 1)).dataOut().head().getInt("Status_"));
    }

    /** 会计凭证维护 lists the confirmed lines and saves a line's item; an empty save is refused. */
    @Test
    void aConfirmedLineGetsItsItemInVoucherMaintenance() {
        String[] acc = accounts();
        String tbNo = call("TAppAccBook.append", voucher("维护", acc[0], acc[1], 30)).dataOut().head().getString("TBNo_");
        call("TAppAccBook.update_status", DataRow.of("TBNo_", tbNo, "It_", 1, "Status_", 1));
        // The screen search takes date_to without a time, unlike the service call below.
        var page = web.get("FrmAccountingVoucher", "submit", "search", "date_from", YEAR + "-01-01", "date_to",
                YEAR + "-01-31", "tb_no_", tbNo);
        assertTrue(page.body().contains(tbNo + "-1-1"), page.body());

        DataSet rows = new DataSet();
        // A line is addressed by its tb_no_id_; only the item fields are sent.
        rows.append().setValue("tb_no_id_", tbNo + "-1-1").setValue("item_code_", "P001").setValue("item_name_", "项目甲");
        String saved = web.post("FrmAccountingVoucher.saveData", "data", rows.json()).body();
        assertTrue(saved.contains("保存成功"), saved);
        DataSet lines = call("TAppAccBook.getVoucher", DataRow.of("date_from", YEAR + "-01-01", "date_to",
                YEAR + "-01-31 23:59:59", "tb_no_", tbNo)).dataOut();
        assertTrue(lines.locate("acc_code_", acc[0]));
        assertEquals("项目甲", lines.getString("item_name_"));
        // An empty dataset is refused with a message rather than saved.
        assertTrue(web.post("FrmAccountingVoucher.saveData", "data", new DataSet().json()).body()
                .contains("未做任何改动，拒绝处理"));
    }

    /** The list's 批量生效/撤销 confirms and reverts the ticked vouchers; with none ticked it says so. */
    @Test
    void tickedVouchersAreConfirmedAndRevertedTogether() {
        String[] acc = accounts();
        String first = call("TAppAccBook.append", voucher("批量一", acc[0], acc[1], 10)).dataOut().head().getString("TBNo_");
        String second = call("TAppAccBook.append", voucher("批量二", acc[0], acc[1], 20)).dataOut().head().getString("TBNo_");
        // Each items value is the voucher number, the head It_ and the voucher's current status,
        // joined by backticks; opera 1 confirms both. The revert below passes status 1 to match
        // their new state.
        web.post("TFrmAccBook.updateStatusAll", "opera", "1", "items", first + "`1`0", "items", second + "`1`0");
        // The result message shows on the list page fetched after the post.
        assertEquals("生效成功", FormClient.message(web.get("TFrmAccBook").body()));
        assertEquals(1, call("TAppAccBook.download", DataRow.of("TBNo_", second, "It_", 1)).dataOut().head().getInt("Status_"));
        web.post("TFrmAccBook.updateStatusAll", "opera", "0", "items", first + "`1`1", "items", second + "`1`1");
        assertEquals("撤销成功", FormClient.message(web.get("TFrmAccBook").body()));
        assertEquals(0, call("TAppAccBook.download", DataRow.of("TBNo_", first, "It_", 1)).dataOut().head().getInt("Status_"));
        // With no items at all, the list reports that nothing was chosen.
        web.post("TFrmAccBook.updateStatusAll", "opera", "1");
        assertEquals("请选择记录，在执行此操作", FormClient.message(web.get("TFrmAccBook").body()));
    }

    /** 复制 puts a voucher on the clipboard; 粘贴 (ticket=1) copies its lines into a new draft voucher. */
    @Test
    void aVoucherIsCopiedIntoANewOne() {
        String[] acc = accounts();
        String source = call("TAppAccBook.append", voucher("模板", acc[0], acc[1], 66)).dataOut().head().getString("TBNo_");
        // FrmCredentialTicket keeps the voucher as the copy source and redirects to the url given,
        // here the list page.
        assertEquals("TFrmAccBook", web.get("FrmCredentialTicket", "tb", "AC", "tbNo", source + "-1", "url", "TFrmAccBook")
                .headers().firstValue("Location").orElse(""));
        // replaceAll keeps only the AC number before the trailing -1; a Location of any other
        // shape would come back whole.
        String target = web.get("TFrmAccBook.appendHead", "YearMonth", YEAR + "-01-21").headers().firstValue("Location")
                .orElse("").replaceAll(".*tbNo=(AC\\d+)-1$", "$1");
        // ticket=1 makes the page paste the copied lines into the target voucher.
        var page = web.get("TFrmAccBook.modify_phone", "tbNo", target + "-1", "ticket", "1");
        assertTrue(page.body().contains(acc[1]), page.body());
        DataSet lines = call("TAppAccBook.download", DataRow.of("TBNo_", target, "It_", 1)).dataOut();
        assertEquals(2, lines.size());
        assertTrue(lines.locate("AccCode_", acc[0]));
        assertEquals(66, lines.getDouble("DrAmount_"));
        // The pasted lines hang off the target's head It_ 1.
        assertEquals(1, lines.getInt("Pit_"));
    }

    /** The desktop page saves the whole voucher through its service: refused (flag) while unbalanced, then kept. */
    @Test
    void theDesktopPageSavesAWholeVoucherThroughItsService() {
        String[] acc = accounts();
        String tbNo = web.get("TFrmAccBook.appendHead", "YearMonth", YEAR + "-01-22").headers().firstValue("Location")
                .orElse("").replaceAll(".*tbNo=(AC\\d+)-1$", "$1");
        DataSet in = new DataSet();
        // Head of the voucher just opened on the screen, with AccType_ 2 and AnnexNum_ 3, saved
        // together with its lines in one service call.
        in.head().setValue("TBNo_", tbNo).setValue("It_", 1).setValue("TBDate_", YEAR + "-01-22").setValue("AccType_", 2)
                .setValue("Status_", 0).setValue("AnnexNum_", 3).setValue("Desc_", "桌面");
        // Amounts go as strings, with an empty string on the side a line does not use.
        in.append().setValue("Pit_", 1).setValue("It_", 1).setValue("AccCode_", acc[0]).setValue("DrAmount_", "50")
                .setValue("CrAmount_", "").setValue("ItemCode_", "P001");
        in.append().setValue("Pit_", 1).setValue("It_", 2).setValue("AccCode_", acc[1]).setValue("DrAmount_", "")
                .setValue("CrAmount_", "40").setValue("DrCr_", true);
        // 50 debit against 40 credit: the service's JSON answer carries flag true, and the voucher
        // is refused.
        assertTrue(web.post("services/TAppAccBook.modify", "dataIn", in.json()).body().contains("\"flag\":true"));
        // The cursor is still on the last appended row, the credit line, so this raises its
        // CrAmount_ to 50 and balances the voucher.
        in.setValue("CrAmount_", "50");
        String answer = web.post("services/TAppAccBook.modify", "dataIn", in.json()).body();
        // Once balanced, the answer has state 1 and no flag.
        assertTrue(answer.contains("\"state\":1") && !answer.contains("flag"), answer);
        DataSet saved = call("TAppAccBook.download", DataRow.of("TBNo_", tbNo, "It_", 1)).dataOut();
        assertEquals(3, saved.head().getInt("AnnexNum_"));
        assertEquals(2, saved.size());
        assertEquals("P001", saved.getString("ItemCode_"));
        // The subsidiary ledger page opens with its download control.
        assertTrue(web.get("FrmSubsidiaryLedger").body().contains("id='download'"));
    }

    /** The desktop page shows each line's item, object and cash flow name and posts it with the line, named before 保存. */
    @Test
    void theDesktopPagePostsTheNamesOfTheLines() {
        // Only the script text is checked: the line columns with their name fields, the copy of
        // each shown name into the posted line, and the post held back until the last pending
        // lookup ends.
        String script = web.get("js/aui/TFrmAccBookModify.js").body();
        assertTrue(script.contains("['ItemCode_', '项目代码', 6, 'ItemName_', 'item'], ['ObjCode_', '对象代码', 6, 'ObjName_', 'obj']")
                && script.contains("line[c[3]] = row.querySelector('.' + c[3]).textContent")
                && script.contains("if (--waiting === 0) post()"), script);
    }

    /** A voucher on a bank account with 辅助核算 银行, its object the bank taken over by 对象代码维护's 增加银行, is confirmed and undone. */
    @Test
    void aVoucherOnABankObjectIsConfirmedAndUndone() {
        String[] acc = accounts();
        // Parent account 1300; the child below turns on assistant control for object type 1 and
        // bank calculation, and Append returns the child's generated code.
        call("TAppAccType2.Append", DataRow.of("Code_", "1300", "Name_", "银行存款", "DrCr_", false));
        String bankAcc = call("TAppAccType2.Append", DataRow.of("PCode_", "1300", "Name_", "银行户", "DrCr_", false,
                "AssistControl_", true, "ObjType_", 1, "BankCalculate_", true)).dataOut().head().getString("Code_");
        String name = FormClient.uniqueCode("行");
        // The bank is added first; the object form's add then takes it over as an object of type 1
        // under the same code and name.
        String bank = call("TAppBankInfo.Append", DataRow.of("Name_", name)).dataOut().head().getString("Code_");
        web.post("FrmAccountingObj", "opera", "add", "code_", bank, "name_", name, "obj_type_", "1", "Remark_", "");
        // The object's own code is found by the unique bank name.
        String obj = call("SvrAccountingObj.search", DataRow.of("SearchText_", name)).dataOut().getString("code_");
        String tbNo = web.get("TFrmAccBook.appendHead", "YearMonth", YEAR + "-01-05").headers().firstValue("Location")
                .orElse("").replaceAll(".*tbNo=(AC\\d+)-1$", "$1");
        // Built with the bank account on the debit line, then saved into the head opened from the
        // screen.
        DataSet in = voucher("收款", bankAcc, acc[1], 60);
        in.head().setValue("TBNo_", tbNo);
        // first moves to the debit line, the one on the bank account, so that it receives the
        // object code.
        in.first();
        in.setValue("ObjCode_", obj);
        // modify stores the lines under the existing TBNo_ instead of creating a new voucher.
        assertTrue(call("TAppAccBook.modify", in).isOk());
        assertTrue(web.get("TFrmAccBook.updatStatus", "tbNo", tbNo + "-1", "status", "1").body().contains("成功生效单据"));
        assertTrue(web.get("TFrmAccBook.updatStatus", "tbNo", tbNo + "-1", "status", "0").body().contains("成功撤销单据"));
    }

    /** The balances of the accounts, month by month, as AC_Amount2 keeps them. */
    private static String balances(String... codes) {
        // Takes exactly three codes, one per placeholder; the rows, ordered by account and then
        // month, are turned into text for a whole-table comparison.
        try (AppSession session = new AppSession()) {
            return FinanceDb.query(new Handle(session), "select YM_,ParentCode_,AccCode_,InitAmount_,DrAmount_,CrAmount_,"
                    + "ProfitAmount_,EndAmount_ from AC_Amount2 where CorpNo_=? and AccCode_ in (?,?,?) order by AccCode_,YM_",
                    session.getCorpNo(), codes[0], codes[1], codes[2]).toString();
        }
    }

    /** Rebuilding the day's balances (ResetAccAmount, then AC for the date) gives what the confirm posted, parents too; a 损益结转 line adds no ProfitAmount_. */
    @Test
    void rebuildingADaysBalancesGivesWhatTheConfirmPosted() {
        String[] acc = accounts();
        // A child of the debit account, marked PLAcc_; the balance rows of its parent are part of
        // the comparison.
        String child = call("TAppAccType2.Append", DataRow.of("PCode_", acc[0], "Name_", "损益子目", "DrCr_", false,
                "PLAcc_", true)).dataOut().head().getString("Code_");
        DataSet in = voucher("结转", child, acc[1], 90);
        // AccType_ 3 on the head; the rebuild must give the same balances for this voucher type.
        in.head().setValue("AccType_", 3);
        String tbNo = call("TAppAccBook.append", in).dataOut().head().getString("TBNo_");
        assertTrue(call("TAppAccBook.update_status", DataRow.of("TBNo_", tbNo, "It_", 1, "Status_", 1)).isOk());
        // A snapshot of what the confirm posted, taken before any rebuild.
        String confirmed = balances(acc[0], child, acc[1]);
        assertTrue(call("TAppHistoryGetEveryday.Download", DataRow.of("ResetAccAmount", true)).isOk());
        assertTrue(call("TAppHistoryGetEveryday.Process", DataRow.of("TB_", "AC", "TBDate_", YEAR + "-01-05")).isOk());
        // The two texts must match row for row, the parent account's rows included.
        assertEquals(confirmed, balances(acc[0], child, acc[1]));
    }

    /** With 总账关帐 set for the month, 撤销 and 生效 of its vouchers are refused. */
    @Test
    void aClosedMonthRefusesUndoAndConfirm() {
        String[] acc = accounts();
        DataSet in = voucher("关帐", acc[0], acc[1], 20);
        // A month apart from the January the other tests use, and the one the lock below closes.
        in.head().setValue("TBDate_", "2098-06-05");
        String done = call("TAppAccBook.append", in).dataOut().head().getString("TBNo_");
        // The same dataset appended again makes a second voucher, which stays a draft.
        String draft = call("TAppAccBook.append", in).dataOut().head().getString("TBNo_");
        web.get("TFrmAccBook.updatStatus", "tbNo", done + "-1", "status", "1");
        // The month is locked only after the first voucher is confirmed, so one confirmed and one
        // draft voucher face the lock.
        web.get("TFrmACLockedSet.modify", "ym", "209806", "field", "GaccLocked_", "locked", "true");
        String undo = web.get("TFrmAccBook.updatStatus", "tbNo", done + "-1", "status", "0").body();
        String confirm = web.get("TFrmAccBook.updatStatus", "tbNo", draft + "-1", "status", "1").body();
        // Unlocks before the checks, so a failing assertion does not leave the month closed.
        web.get("TFrmACLockedSet.modify", "ym", "209806", "field", "GaccLocked_", "locked", "false");
        assertTrue(undo.contains("单据所在期间或期别已关闭，不允许此操作！"), undo);
        assertTrue(confirm.contains("单据所在期间或期别已关闭，不允许此操作！"), confirm);
    }
}
