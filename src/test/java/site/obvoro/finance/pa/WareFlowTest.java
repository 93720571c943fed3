/*
 * Drives the fixed-asset documents in-process with ServiceSign under one AppSession per test, and
 * uses the web client for pages and PDF prints. The stocked helpers carry a request for 2 units at
 * 3000 through purchase and receipt. Along the way they check refusals, the update user and the
 * progress queries, then return the asset card the confirmed receipt made. Most tests start from
 * that card and hand it to withCard, raised or sold to build the next document. stock() and
 * useStatus() read the stored stock and the card's use status directly. Tests that switch an
 * option insert a vineoptions row and delete it in finally, so later tests run without it.
 */
package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.finance.FormClient;

/** The asset documents: 请购单 FB -> 采购单 DC -> 进库单 AF (asset cards) -> 领用 BD / 还库 AJ / 处置 BF. */
class WareFlowTest {
    /**
     * Pages and prints go through this client, while services run in-process with each test's
     * Handle.
     */
    private final FormClient web = FormClient.start();

    /**
     * run returns the ServiceSign so a test can read a refusal message; call asserts success and
     * returns dataOut.
     */
    static ServiceSign run(Handle h, String sign, DataSet in) {
        return new ServiceSign(sign).callLocal(h, in);
    }

    static DataSet call(Handle h, String sign, DataSet in) {
        ServiceSign svr = run(h, sign, in);
        assertTrue(svr.isOk(), sign + ": " + svr.message());
        return svr.dataOut();
    }

    /**
     * Name and value pairs become the head of an otherwise empty DataSet; with no pairs, the head
     * is empty.
     */
    static DataSet head(Object... values) {
        DataSet in = new DataSet();
        in.head().copyValues(DataRow.of(values));
        return in;
    }

    /**
     * A single DataSet argument selects the overload above. Loose name/value pairs land here and
     * become the head, and call(h, sign) with no pairs sends an empty head.
     */
    static DataSet call(Handle h, String sign, Object... head) {
        return call(h, sign, head(head));
    }

    /** A new asset (资产档案) of a new class (资产类别 with the accounts given, e.g. "FAAccCode_", code); its ClassCode_. */
    static String assetClass(Handle h, Object... accounts) {
        // The same account pairs go on both the class record and the asset, so each carries those
        // accounts.
        DataSet record = head(accounts);
        record.head().setValue("ClassName_", FormClient.uniqueCode("类"));
        // The class record's Code_ ties the asset added below to it.
        String code = call(h, "SvrWareClassRecord.append", record).getString("Code_");
        DataSet ware = head(accounts);
        // 36 months of service with 5% salvage: on a 6000 card that is 300 kept and 5700 to
        // spread.
        ware.head().copyValues(DataRow.of("Code_", code, "WareName_", FormClient.uniqueCode("电脑"), "Unit_", "台",
                "AssetType_", 1, "DeprecationMethod_", 1, "ServiceLife_", 36, "SalvageValuePercent_", 0.05));
        return call(h, "SvrWareClass.append", ware).head().getString("ClassCode_");
    }

    /** A new first-level account (会计科目维护) named name; its code. */
    static String account(Handle h, String name) {
        MysqlQuery ds = new MysqlQuery(h);
        ds.add("select Code_ from acctype2 where CorpNo_='%s'", h.getCorpNo()).openReadonly();
        // Starts from 7000 plus a time-based offset and steps past every code the company already
        // has, so the new account does not clash with one on file.
        int code = 7000 + (int) (System.nanoTime() % 900);
        while (ds.locate("Code_", String.valueOf(code)))
            code++;
        call(h, "TAppAccType2.Append", "Code_", String.valueOf(code), "Name_", name, "DrCr_", false);
        return String.valueOf(code);
    }

    /** A confirmed 资产变动单 PZ raising the card's original value from before to after; its number. */
    static String raised(Handle h, DataRow card, String before, String after) {
        // appendHead returns the new PZ number in tb_no_; modify then fills the document and
        // updateStatus 1 confirms it.
        String pz = call(h, "SvrWareTranPZ.appendHead").getString("tb_no_");
        DataSet in = head("tb_no_", pz, "change_method_", 0, "dept_code_", "D01");
        // One line for the card, holding its class, ware and asset numbers and the values before
        // and after. The raise is after minus before, so 6000 to 6600 adds 600.
        in.append().setValue("it_", 1).setValue("class_code_", card.getString("ClassCode_"))
                .setValue("ware_code_", card.getString("WareCode_")).setValue("asset_no_", card.getString("AssetNo_"))
                .setValue("before_value_", before).setValue("after_value_", after);
        call(h, "SvrWareTranPZ.modify", in);
        call(h, "SvrWareTranPZ.updateStatus", "tb_no_", pz, "status_", 1);
        return pz;
    }

    /** The document as downloaded, with its buyer and supplier set, ready to save. */
    static DataSet supplied(DataSet doc) {
        // Changes and returns the same DataSet, so callers can pass a download straight on to
        // modify.
        doc.head().setValue("UserCode_", "P01").setValue("SupCode_", "S01");
        for (DataRow row : doc)
            row.setValue("AssetType_", 1).setValue("DeprecationMethod_", 1);
        return doc;
    }

    /** 2 computers at 3000 requested, bought and stocked; the asset card made by the 进库单. */
    static DataRow stocked(Handle h) {
        // An empty in-date and an empty confirm head, so the receipt is confirmed with only its
        // number and status.
        return stocked(h, "", head());
    }

    static DataRow stocked(Handle h, String inDate, DataSet confirm) {
        // A new class for each call, so each such card starts a new asset.
        return stocked(h, assetClass(h), inDate, confirm);
    }

    /**
     * Taking the class code lets two receipts share one class, as the second-card test needs.
     */
    static DataRow stocked(Handle h, String classCode, String inDate, DataSet confirm) {
        // The request's department, D01, is what the card later shows as its department.
        String fb = call(h, "SvrWareTranFB.append", "DeptCode_", "D01").head().getString("TBNo_");
        DataSet in = head("TBNo_", fb, "UserCode_", "P01");
        // OriAmount_ is 2 × 3000 = 6000, which the head total TOriAmount_ repeats.
        in.append().setValue("It_", 1).setValue("ClassCode_", classCode).setValue("WareSpec_", "X1").setValue("Unit_", "台")
                .setValue("Num_", 2).setValue("Price_", 3000).setValue("OriAmount_", 6000);
        assertEquals(6000, call(h, "SvrWareTranFB.modify", in).head().getDouble("TOriAmount_"));
        call(h, "SvrWareTranFB.update_status", "TBNo_", fb, "Status_", 1);
        // After confirming, the same save is refused, so the lines of a confirmed request stay as
        // they are.
        assertEquals("已确认的单据不可以进行修改保存！", run(h, "SvrWareTranFB.modify", in).message());
        assertEquals("管理员", call(h, "SvrWareTranFB.download", "TBNo_", fb).head().getString("UpdateName_")); // 更新人员

        String dc = call(h, "SvrWareTranDC.createFBToDC", "TBNo_", fb, "Its_", "1").head().getString("TBNo_");
        DataSet dcIn = call(h, "SvrWareTranDC.download", "TBNo_", dc);
        assertEquals("管理员", dcIn.head().getString("UpdateName_")); // the generated 采购单's 更新人员
        call(h, "SvrWareTranDC.modify", supplied(dcIn));
        call(h, "SvrWareTranDC.update_status", "TBNo_", dc, "Status_", 1);
        assertEquals(String.format("资产请购单： %s - 1 采购数量大于或等于请购数量！", fb),
                run(h, "SvrWareTranDC.createFBToDC", head("TBNo_", fb, "Its_", "1")).message());

        String af = call(h, "SvrWareTranAF.createDCToAF", "TBNo_", dc, "Its_", "1").head().getString("TBNo_");
        DataSet afIn = supplied(call(h, "SvrWareTranAF.download", "TBNo_", af));
        assertEquals(6000, afIn.head().getDouble("TOriAmount_"));
        assertEquals("管理员", afIn.head().getString("UpdateName_")); // the generated 进库单's 更新人员
        // first() moves to the single line so that InDate_ is set on it.
        afIn.first();
        afIn.setValue("InDate_", inDate);
        call(h, "SvrWareTranAF.modify", afIn);
        // confirm may already carry fields such as IsInit_ or CheckDate_; the number and status 1
        // are added to them.
        confirm.head().setValue("TBNo_", af).setValue("Status_", 1);
        call(h, "SvrWareTranAF.update_status", confirm);
        // 请购进度 / 采购进度: the request is bought and stocked in full
        DataSet fbPlan = call(h, "SvrPlanTranFB.search", "TBNo_", fb);
        assertTrue(fbPlan.locate("TBNo_", fb));
        // Both units are bought and both received, so Finish_ is 1.
        assertEquals(2, fbPlan.getDouble("BuyNum_"));
        assertEquals(2, fbPlan.getDouble("InNum_"));
        assertEquals(1, fbPlan.getInt("Finish_")); // 已完成
        DataSet dcPlan = call(h, "SvrPlanTranDC.search", "TBNo_", dc);
        assertTrue(dcPlan.locate("TBNo_", dc));
        assertEquals(2, dcPlan.getDouble("AFNum_"));

        DataSet cards = call(h, "SvrWareInfo.search", "SearchText_", classCode); // 资产使用查询
        // The search matches by this class's unique code, and exactly one card must come from this
        // receipt.
        assertEquals(1, cards.records().stream().filter(row -> af.equals(row.getString("InTBNo_"))).count());
        assertTrue(cards.locate("InTBNo_", af));
        // After locate, the current row is this receipt's card.
        return cards.current();
    }

    /**
     * Reads the ware's stock as stored, without going through a service.
     */
    static double stock(Handle h, String wareCode) {
        MysqlQuery ds = new MysqlQuery(h);
        ds.add("select Stock_ from ware_basic where CorpNo_='%s' and WareCode_='%s'", h.getCorpNo(), wareCode).open();
        return ds.getDouble("Stock_");
    }

    /**
     * The card's UseStatus_ as stored: the tests read 1 as issued, 0 as available and 2 as
     * scrapped.
     */
    static int useStatus(Handle h, String assetNo) {
        MysqlQuery ds = new MysqlQuery(h);
        ds.add("select UseStatus_ from ware_info where CorpNo_='%s' and AssetNo_='%s'", h.getCorpNo(), assetNo).open();
        return ds.getInt("UseStatus_");
    }

    /** A document of the type with the card's line, saved; its number. */
    static String withCard(Handle h, String tb, DataRow card, String bdNo, Object... headValues) {
        // The type code tb is spliced into the service names, so "BD" calls SvrWareTranBD.append,
        // .modify and .download.
        String tbNo = call(h, "SvrWareTran" + tb + ".append", "DeptCode_", "D01").head().getString("TBNo_");
        DataSet in = head(headValues);
        in.head().setValue("TBNo_", tbNo);
        in.append().setValue("It_", 1).setValue("ClassCode_", card.getString("ClassCode_"))
                .setValue("WareCode_", card.getString("WareCode_")).setValue("AssetNo_", card.getString("AssetNo_"))
                .setValue("AssetType_", 1).setValue("DeprecationMethod_", 1).setValue("Num_", card.getDouble("Num_"))
                .setValue("Price_", 3000).setValue("OriAmount_", card.getDouble("OriginalValue_"))
                .setValue("BDNo_", bdNo).setValue("BDIt_", 1);
        call(h, "SvrWareTran" + tb + ".modify", in);
        // Checks that the save recorded the session user as the updater.
        assertEquals("管理员", call(h, "SvrWareTran" + tb + ".download", "TBNo_", tbNo).head().getString("UpdateName_")); // 更新人员
        return tbNo;
    }

    @Test
    void aRequestIsBoughtAndStockedAsAnAssetCard() throws IOException {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            DataRow card = stocked(h);
            // the 请购单, the 采购单 and 进库单 made from it, and a new 报废单 record their maker and print it (制单)
            String af = card.getString("InTBNo_");
            // The receipt names its purchase in DCNo_, and the purchase names its request in
            // FBNo_, which leads back to all three numbers.
            String dc = call(h, "SvrWareTranAF.download", "TBNo_", af).getString("DCNo_");
            String fb = call(h, "SvrWareTranDC.download", "TBNo_", dc).getString("FBNo_");
            // tb.substring(0, 2) takes the type letters at the start of each number, so a number
            // starting "FB" prints through FrmWareTranFB.printPDF. The new BF slip has no lines
            // yet.
            for (String tb : new String[] { fb, dc, af, call(h, "SvrWareTranBF.append").head().getString("TBNo_") })
                assertTrue(pdfText("FrmWareTran" + tb.substring(0, 2) + ".printPDF", "tbNo", tb).contains("制单：管理员"), tb);
            assertEquals(6000, card.getDouble("OriginalValue_"));
            assertEquals(300, card.getDouble("NetSalvage_")); // 5% of the original value
            assertEquals(36, card.getInt("TotalDeprecationMonth_"));
            assertEquals("D01", card.getString("DeptCode_")); // the requesting department
            // Both received units are in stock.
            assertEquals(2, stock(h, card.getString("WareCode_")));
            assertPdf("FrmWareTranAF.printPDF", "tbNo", card.getString("InTBNo_"), "type", "A4");
            assertPdf("FrmWareClass.printPDF", "classCode", card.getString("ClassCode_")); // the barcode labels
            // 部门资产查询 finds the card
            String assetNo = card.getString("AssetNo_");
            assertTrue(web.post("FrmWareDept", "submit", "search", "SearchText_", assetNo, "DeptCode_", "", "AssetType_", "",
                    "UseStatus_", "").body().contains(assetNo));
        }
    }

    @Test
    void aRequestTakesEffectWhenItsSigningIsAgreedAndIsBought() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            // 请购单 signing on, its approver not the maker: this user signs
            FinanceDb.execute(h, "insert into vineoptions (CorpNo_,Code_,Value_) values (?,'TranFBWorkFlowUser','boss')", h.getCorpNo());
            try {
                FormClient.withSigning("FB", h.getUserCode(), () -> {
                    String fb = call(h, "SvrWareTranFB.append", "DeptCode_", "D01").head().getString("TBNo_");
                    DataSet in = head("TBNo_", fb, "UserCode_", "P01");
                    in.append().setValue("It_", 1).setValue("ClassCode_", assetClass(h)).setValue("WareSpec_", "X1").setValue("Unit_", "台")
                            .setValue("Num_", 2).setValue("Price_", 3000).setValue("OriAmount_", 6000);
                    call(h, "SvrWareTranFB.modify", in);
                    call(h, "SvrWareTranFB.update_status", "TBNo_", fb, "Status_", 1);
                    // Confirming only moves the request to 2 until the check below agrees.
                    assertEquals(2, call(h, "SvrWareTranFB.download", "TBNo_", fb).head().getInt("Status_")); // 待审批
                    assertTrue(web.get("FrmWareTranFB", "submit", "search").body().contains("<span class='tbStatus'>待审批</span>"));
                    DataSet agree = head("IsAgree_", true, "CheckRemark_", "", "TB_", "FB");
                    agree.append().setValue("TBNo_", fb).setValue("It_", 1);
                    // Agreeing to line It_ 1 of this FB ends the signing, leaving status 1 and
                    // Final_ true.
                    call(h, "SvrMyWorkFlow.check", agree);
                    DataRow doc = call(h, "SvrWareTranFB.download", "TBNo_", fb).head();
                    assertEquals(1, doc.getInt("Status_"));
                    assertTrue(doc.getBoolean("Final_"));
                    // A request that took effect through signing can then be bought like any
                    // other.
                    call(h, "SvrWareTranDC.createFBToDC", "TBNo_", fb, "Its_", "1"); // 生成资产采购单
                });
            } finally {
                // Removed whatever the outcome, so the option does not carry into other tests.
                FinanceDb.execute(h, "delete from vineoptions where CorpNo_=? and Code_='TranFBWorkFlowUser'", h.getCorpNo());
            }
        }
    }

    private void assertPdf(String action, String... params) {
        String body = web.get(action, params).body();
        assertTrue(body.startsWith("%PDF"), action + ": " + body);
    }

    /** The text of the PDF that the action prints. */
    private String pdfText(String action, String... params) throws IOException {
        // The body is read as bytes, since PDF content is binary. Each page's text is appended in
        // turn, with pages counted from 1.
        byte[] pdf = web.getBytes(action, params).body();
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(PdfTextExtractor.getTextFromPage(reader, page));
        return text.toString();
    }

    @Test
    void aSecondReceiptOfTheSameAssetMakesTheNextCard() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            String classCode = assetClass(h);
            String wareCode = stocked(h, classCode, "", head()).getString("WareCode_");
            // A second card of the same class and ware takes the next sequence, "00002" after the
            // ware code.
            assertEquals(wareCode + "00002", stocked(h, classCode, "", head()).getString("AssetNo_")); // same class and 型号
            // 2 + 2 received units.
            assertEquals(4, stock(h, wareCode));
        }
    }

    @Test
    void aReceiptUndoneVoidsThePayableMadeWithIt() throws InterruptedException {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            // the receipt undone, given a supplier on file and confirmed again under 进货即确认支出: that makes its
            // payable statement (随单生成)
            String af = stocked(h).getString("InTBNo_");
            // Status 0 undoes the receipt so its supplier can be changed before confirming again.
            call(h, "SvrWareTranAF.update_status", "TBNo_", af, "Status_", 0);
            String sup = FormClient.uniqueCode("供");
            DataSet doc = call(h, "SvrWareTranAF.download", "TBNo_", af);
            doc.head().setValue("SupCode_", call(h, "TAppSupInfo.Append", "ShortName_", sup, "Name_", sup).head().getString("Code_"));
            call(h, "SvrWareTranAF.modify", doc);
            // With RecognitionExpenditure set to 1, confirming the receipt also produces a payable
            // statement whose line names the receipt as its source.
            FinanceDb.execute(h, "insert into vineoptions (CorpNo_,Code_,Value_) values (?,'RecognitionExpenditure','1')", h.getCorpNo());
            try {
                call(h, "SvrWareTranAF.update_status", "TBNo_", af, "Status_", 1);
                MysqlQuery bill = new MysqlQuery(h);
                bill.add("select h.TBNo_,h.Status_ from cpbillh h inner join cpbillb b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                        + " where h.CorpNo_='%s' and b.SrcNo_='%s'", h.getCorpNo(), af);
                // The statement shows up later, so the query is reopened every 100 ms, up to 50
                // times, until a row appears.
                for (int i = 0; i < 50 && bill.open().eof(); i++)
                    Thread.sleep(100);
                assertEquals(1, bill.getInt("Status_"));
                // 撤销 of the receipt voids that statement too
                call(h, "SvrWareTranAF.update_status", "TBNo_", af, "Status_", 0);
                // After the undo, it waits the same way until the statement's Status_ is 2.
                for (int i = 0; i < 50 && bill.open().getInt("Status_") != 2; i++)
                    Thread.sleep(100);
                assertEquals(2, bill.getInt("Status_"));
            } finally {
                FinanceDb.execute(h, "delete from vineoptions where CorpNo_=? and Code_='RecognitionExpenditure'", h.getCorpNo());
            }
        }
    }

    @Test
    void anOpeningReceiptUndoneTakesOffNoPayable() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            // confirmed as opening data (IsInit_) it posted no payable, so its 撤销 from the page takes none off
            String af = stocked(h, "", head("IsInit_", true)).getString("InTBNo_");
            MysqlQuery ap = new MysqlQuery(h);
            // The sum of supplier S01's AP additions, read before the undo, must be unchanged
            // after it.
            ap.add("select sum(AddAmount_) as Amount_ from ARAPamount where CorpNo_='%s' and TB_='AP' and ObjCode_='S01'",
                    h.getCorpNo());
            double before = ap.open().getDouble("Amount_");
            call(h, "SvrWareTranAF.update_status", "TBNo_", af, "Status_", 0); // as the 进库单 page sends it
            assertEquals(before, ap.open().getDouble("Amount_"), 0.001);
        }
    }

    @Test
    void anAssetIsIssuedAndReturned() throws IOException {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            DataRow card = stocked(h);
            String assetNo = card.getString("AssetNo_");
            // Issued to department D02 and user P02, with no issue slip to link to.
            String bd = withCard(h, "BD", card, "", "DeptCode_", "D02", "UserCode_", "P02");
            call(h, "SvrWareTranBD.update_status", "TBNo_", bd, "Status_", 1);
            assertEquals(1, useStatus(h, assetNo)); // 被领用
            // 资产使用查询 prints the issued assets it found (资产领用清单)
            Matcher m = Pattern.compile("FrmWareInfo.printPDF\\?service=([^&']+)&amp;exportKey=(\\w+)")
                    .matcher(web.post("FrmWareInfo", "submit", "search", "SearchText_", assetNo, "MaxRecord_", "500").body());
            // The search page links its print with a service and an export key, separated by an
            // HTML-escaped &amp;. The two captured groups are sent back to the print action.
            assertTrue(m.find());
            assertPdf("FrmWareInfo.printPDF", "service", m.group(1), "exportKey", m.group(2));
            // Both units are out after the issue.
            assertEquals(0, stock(h, card.getString("WareCode_")));

            String aj = withCard(h, "AJ", card, bd, "GoalDeptCode_", "D01", "UserCode_", "P01");
            call(h, "SvrWareTranAJ.update_status", "TBNo_", aj, "Status_", 1);
            // each slip prints its own number, its line (the asset's name) and its maker (建档人员, the user's name)
            for (String tb : new String[] { bd, aj }) {
                String text = pdfText("FrmWareTran" + tb.substring(0, 2) + ".printPDF", "tbNo", tb);
                assertTrue(text.contains(tb) && text.contains(card.getString("WareName_")) && text.contains("制单：管理员"), text);
            }
            assertEquals(0, useStatus(h, assetNo)); // 可领用
            assertEquals(2, stock(h, card.getString("WareCode_")));

            // 资产进出查询: the effective 进库, 领用 and 还库 of the asset, in that order
            DataSet moves = call(h, "SvrWareInOut.search", "SearchText_", card.getString("WareCode_"));
            // Rows whose WareCode_ equals the card's ware are joined as type plus name, for
            // example AF进库, in the order returned.
            StringBuilder tbs = new StringBuilder();
            for (DataRow row : moves) // the search text also matches document numbers that hold the code
                if (card.getString("WareCode_").equals(row.getString("WareCode_")))
                    tbs.append(row.getString("TB_")).append(row.getString("TypeName_")).append(' ');
            assertEquals("AF进库 BD领用 AJ还库", tbs.toString().trim());
        }
    }

    @Test
    void anAssetIsScrappedOnce() throws IOException {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            DataRow card = stocked(h);
            String bfNo = call(h, "SvrWareTranBF.append").head().getString("TBNo_");
            // A BF saved with no disposal mode is refused.
            assertEquals("处置方式不允许为空！", run(h, "SvrWareTranBF.modify", head("TBNo_", bfNo)).message());

            String bf = withCard(h, "BF", card, "", "DisposalMode_", 0, "UserCode_", "P01", "DeptCode_", "D01");
            call(h, "SvrWareTranBF.update_status", "TBNo_", bf, "Status_", 1);
            assertEquals(2, useStatus(h, card.getString("AssetNo_"))); // 已报废
            String text = pdfText("FrmWareTranBF.printPDF", "tbNo", bf);
            assertTrue(text.contains(bf) && text.contains(card.getString("WareName_")), text);
            assertEquals(0, stock(h, card.getString("WareCode_")));
            // A second confirm of the same BF is refused.
            assertEquals("不可以重复确认单据！", run(h, "SvrWareTranBF.update_status", head("TBNo_", bf, "Status_", 1)).message());
        }
    }

    /** A confirmed 资产处置单 selling the card for income, at a cost; its number. */
    static String sold(Handle h, DataRow card, double income, double cost) {
        String bf = call(h, "SvrWareTranBF.append").head().getString("TBNo_");
        // The first modify sets only the head's disposal mode 1 (出售); the full document with
        // customer and line follows.
        call(h, "SvrWareTranBF.modify", head("TBNo_", bf, "DisposalMode_", 1)); // 出售
        DataSet in = head("TBNo_", bf, "DisposalMode_", 1, "UserCode_", "P01", "DeptCode_", "D01", "CusCode_", "C01");
        // CleanInc_ and CleanCost_ carry the sale's income and cost, 5000 and 200 in the test
        // below.
        in.append().setValue("It_", 1).setValue("ClassCode_", card.getString("ClassCode_"))
                .setValue("WareCode_", card.getString("WareCode_")).setValue("AssetNo_", card.getString("AssetNo_"))
                .setValue("AssetType_", 1).setValue("DeprecationMethod_", 1).setValue("Num_", card.getDouble("Num_"))
                .setValue("OriAmount_", card.getDouble("OriginalValue_")).setValue("CleanInc_", income).setValue("CleanCost_", cost);
        call(h, "SvrWareTranBF.modify", in);
        call(h, "SvrWareTranBF.update_status", "TBNo_", bf, "Status_", 1);
        return bf;
    }

    @Test
    void aSaleShowsInTheAssetReportsWithItsIncomeAndCost() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            // stocked last month: this month holds its first depreciation line (本月存在分摊明细)
            DataRow card = stocked(h, new Datetime().toMonthBof().inc(Datetime.DateType.Month, -1).getDate(), head());
            sold(h, card, 5000, 200);
            // The same search fields go to both report pages: this month, the asset number, with
            // details, up to 500 rows.
            String[] search = { "submit", "search", "YearMonth", new Datetime().getYearMonth(), "SearchText_",
                    card.getString("AssetNo_"), "OnDetai_", "true", "MaxRecord_", "500" };
            String page = web.post("FrmWareHandleSituationInfo", search).body(); // 处理情况表
            assertTrue(WareMonthTest.shows(page, "ActionNum_", "2") && WareMonthTest.shows(page, "SalvageIn_", "5000")
                    && WareMonthTest.shows(page, "HandleExpense_", "200"), page);
            page = web.post("FrmWareShareList", search).body(); // 固定资产清单: 变动方式
            assertTrue(WareMonthTest.shows(page, "Action_", "出售"), page);
        }
    }

    @Test
    void anAssetStockedEarlierIsDepreciatedUpToNow() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            Datetime first = new Datetime().toMonthBof();
            // Received two months before this one, and confirmed with today as CheckDate_.
            DataRow card = stocked(h, first.inc(Datetime.DateType.Month, -2).getDate(), head("CheckDate_", new Datetime().getDate()));
            String assetNo = card.getString("AssetNo_");
            // the month of entry is not depreciated; the next month takes (6000 - 300) / 36
            assertEquals(1, card.getInt("DeprecationMonth_"));
            // (6000 − 300) / 36 = 158.333…, shown rounded to 158.33, which leaves 6000 − 158.33 =
            // 5841.67.
            assertEquals(158.33, card.getDouble("DeprecationAmount_"), 0.001);
            assertEquals(5841.67, card.getDouble("SalvageValue_"), 0.001);
            DataSet totals = call(h, "SvrWareInfo.wareShareTotal", "searchText", assetNo);
            assertTrue(totals.locate("AssetNo_", assetNo));
            // 6000 − 300 = 5700 to spread, of which 158.33 is counted so far, dated last month.
            assertEquals(5700, totals.getDouble("Amount_"));
            assertEquals(158.33, totals.getDouble("CountAmount_"), 0.001);
            assertEquals(first.inc(Datetime.DateType.Month, -1).getYearMonth(), totals.getString("ShareDate_"));
            assertTrue(web.get("FrmWareShareTotal", "searchText", assetNo).body().contains(assetNo));
            String last = first.inc(Datetime.DateType.Month, -1).getYearMonth();
            DataSet report = call(h, "SvrWareInfo.downloadReport", "SearchText_", assetNo, "YearMonth", last, "OnDetai_", true);
            assertTrue(report.locate("AssetNo_", assetNo)); // 折旧明细: the month's depreciation, the end value and the months left
            assertEquals(158.33, report.getDouble("AmountMonth"), 0.001);
            assertEquals(5841.67, report.getDouble("EndBalance"), 0.001);
            // 36 months less the one taken leaves 35.
            assertEquals(35, report.getInt("LastMonth"));
            // the current month is depreciated and summed up only once it is over
            String now = new Datetime().getYearMonth();
            // Closing the current month is refused both for the depreciation detail and for the
            // monthly summary.
            assertEquals("分摊年月需要小于当前年月",
                    run(h, "SvrShareDetailFinish.updateShareDetail", head("YM_", now, "AssetNo_", assetNo)).message());
            assertEquals(" " + now + " 分摊汇总失败，原因：分摊汇总年月需要小于当前年月 ",
                    run(h, "SvrWareTotalTypeDept.yearMonthTotal", head("YearMonth", now)).message());
        }
    }

    @Test
    void anOriginalValueIncreaseRaisesTheCardAndItsDepreciation() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            DataRow card = stocked(h);
            String assetNo = card.getString("AssetNo_");
            String draft = call(h, "SvrWareTranPZ.appendHead").getString("tb_no_");
            DataSet in = head("tb_no_", draft, "change_method_", 0, "dept_code_", "D01");
            in.append().setValue("it_", 1).setValue("class_code_", card.getString("ClassCode_"))
                    .setValue("ware_code_", card.getString("WareCode_")).setValue("asset_no_", assetNo)
                    .setValue("before_value_", "7200").setValue("after_value_", "6000");
            // A drop from 7200 to 6000 is a negative change and is refused.
            assertEquals("变动金额不允许为小于0！", run(h, "SvrWareTranPZ.modify", in).message());
            // Two raises of 600 each: 6000 to 6600, then 6600 to 7200.
            raised(h, card, "6000", "6600");
            String pz = raised(h, card, "6600", "7200");
            DataRow pzHead = call(h, "SvrWareTranPZ.download", "tb_no_", pz).head();
            assertEquals("管理员", pzHead.getString("app_name_")); // 建档人员
            assertEquals("管理员", pzHead.getString("update_name_")); // 更新人员
            String changes = web.get("FrmWareCardManage.changeRecord", "assetNo", assetNo).body(); // 变动记录
            assertTrue(changes.contains(pz) && changes.contains(">原值增加<") && changes.contains(">7200<"), changes);
            MysqlQuery ds = new MysqlQuery(h);
            // Joins the card with its depreciation total on company and asset number.
            ds.add("select wi.OriginalValue_,wi.OriginalInc_,wi.NetSalvage_,wt.Amount_ from ware_info wi inner join ware_share_total wt"
                    + " on wt.CorpNo_=wi.CorpNo_ and wt.AssetNo_=wi.AssetNo_ where wi.CorpNo_='%s' and wi.AssetNo_='%s'",
                    h.getCorpNo(), assetNo).open();
            assertEquals(7200, ds.getDouble("OriginalValue_"));
            assertEquals(1200, ds.getDouble("OriginalInc_"), 0.001); // the two raises summed
            assertEquals(360, ds.getDouble("NetSalvage_"), 0.001); // the same 5% salvage rate
            assertEquals(6840, ds.getDouble("Amount_"), 0.001); // the value to depreciate
            // 分摊总表 and 固定资产清单 (from the first month of depreciation) count the raises once
            String page = web.get("FrmWareShareTotal", "searchText", assetNo).body();
            assertTrue(WareMonthTest.shows(page, "EndValue", "7200"), page);
            // The list is read for the month after this one.
            page = web.post("FrmWareShareList", "submit", "search", "YearMonth", new Datetime().inc(Datetime.DateType.Month, 1)
                    .getYearMonth(), "SearchText_", assetNo, "OnDetai_", "true", "MaxRecord_", "500").body();
            assertTrue(WareMonthTest.shows(page, "OriginalValue_", "7200") && WareMonthTest.shows(page, "EndBalance", "7200"), page);
        }
    }

    @Test
    void aRequestOpensFromItsScreenAndNeedsLinesToTakeEffect() {
        // appendHead redirects to the new request's modify page, and the number is taken after
        // "tbNo=".
        var added = web.get("FrmWareTranFB.appendHead", "deptCode", "D01");
        String location = added.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("FrmWareTranFB.modify?tbNo=FB"), added.body());
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        String page = web.get("FrmWareTranFB.modify", "tbNo", tbNo).body();
        // class='message'></ means the page's message area is empty.
        assertTrue(page.contains(tbNo) && page.contains("class='message'></"), page);
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            // A head saved with no lines cannot be confirmed.
            call(h, "SvrWareTranFB.modify", head("TBNo_", tbNo, "UserCode_", "P01"));
            assertEquals("单身记录为空，不允许确认单据！",
                    run(h, "SvrWareTranFB.update_status", head("TBNo_", tbNo, "Status_", 1)).message());
            // 修改 of a line (modifyBody) makes the document's total anew; once confirmed, its lines are kept
            DataSet in = head("TBNo_", tbNo, "UserCode_", "P01");
            in.append().setValue("It_", 1).setValue("ClassCode_", assetClass(h)).setValue("WareSpec_", "X1").setValue("Unit_", "台")
                    .setValue("Num_", 2).setValue("Price_", 3000).setValue("OriAmount_", 6000);
            call(h, "SvrWareTranFB.modify", in);
            // Num_ 3 at 3000 makes the head total 3 × 3000 = 9000.
            call(h, "SvrWareTranFB.modifyBody", "TBNo_", tbNo, "It_", 1, "WareSpec_", "X1", "Num_", 3, "Price_", 3000);
            assertEquals(9000, call(h, "SvrWareTranFB.download", "TBNo_", tbNo).head().getDouble("TOriAmount_"));
            call(h, "SvrWareTranFB.update_status", "TBNo_", tbNo, "Status_", 1);
            // Once confirmed, the line refuses modifyBody, and Num_ stays 3.
            assertEquals("已确认的单据不可以进行修改保存！", run(h, "SvrWareTranFB.modifyBody",
                    head("TBNo_", tbNo, "It_", 1, "WareSpec_", "X1", "Num_", 5, "Price_", 3000)).message());
            assertEquals(3, call(h, "SvrWareTranFB.download", "TBNo_", tbNo).getDouble("Num_"));
        }
    }
}
