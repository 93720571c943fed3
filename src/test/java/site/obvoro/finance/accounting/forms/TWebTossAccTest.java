/*
 * Tests how the TAppTBToACC services (and TAppHistoryGetEveryday for one case) turn confirmed
 * business documents into accounting vouchers. Each case inserts its own document row straight
 * into the business table, under a fresh number from FormClient.uniqueCode, so it only counts rows
 * of that number. The helpers call each service in-process under a new AppSession. `waiting` lists
 * June 2025 documents not yet passed, and `toAcc` builds the one-row input that createAcc takes.
 * The assertions read the service's Result_ text or count rows in ac_tranh for the document.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.finance.FormClient;

/** 生成会计凭证: a confirmed sales document waits for its voucher, gets it once, and is then marked as passed. */
class TWebTossAccTest {
    private final FormClient web = FormClient.start();

    /**
     * Runs the service locally through a Handle over a session that is closed on return, and
     * callers read the result from the returned ServiceSign.
     */
    private static ServiceSign call(String service, DataSet dataIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), dataIn);
        }
    }

    private static DataSet waiting(String tbNo) {
        DataSet in = new DataSet();
        // The range covers the 2025-06-10 dates the cases use, and ToAcc_ 0 asks for documents not
        // yet passed; an empty TBNo_ gives the whole list, while a number narrows it to that
        // document.
        in.head().setValue("TBDate_From", "2025-06-01").setValue("TBDate_To", "2025-06-30").setValue("ToAcc_", 0)
                .setValue("TBNo_", tbNo).setValue("chkBC", true);
        return call("TAppTBToACC.getAllStockAmountTB", in).dataOut();
    }

    private static DataSet toAcc(String tbNo) {
        DataSet in = new DataSet();
        // createAcc takes one body row per document, with its number and its type.
        in.append().setValue("TBNo_", tbNo).setValue("TBType_", "BC");
        return in;
    }

    @Test
    void aSalesDocumentIsPassedToTheLedgerOnce() {
        // A unique number keeps reruns on the same database from colliding with documents left by
        // earlier runs.
        String tbNo = FormClient.uniqueCode("BC");
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            // The `1=0` condition opens an empty result only to get the table's columns for
            // append.
            query.add("select * from TranB1H where 1=0").open();
            // Final_ true and ToAcc_ 0 are the two values that make the document show up in
            // `waiting`.
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("TB_", "BC").setValue("TBNo_", tbNo)
                    .setValue("TBDate_", "2025-06-10").setValue("CusCode_", "C001").setValue("TOriAmount_", 300)
                    .setValue("Final_", true).setValue("ToAcc_", 0).post();
        }
        // The unfiltered list must contain the number, and the filtered list must hold exactly
        // that one row.
        DataSet list = waiting("");
        assertTrue(list.locate("TBNo_", tbNo), list.toString());
        assertEquals(1, waiting(tbNo).size());

        DataSet result = call("TAppTBToACC.createAcc", toAcc(tbNo)).dataOut();
        result.first();
        assertEquals("执行成功！", result.getString("Result_"), result.toString());
        // Once passed, the document leaves the waiting list, and a second createAcc is refused
        // with a message that starts with the document number.
        assertEquals(0, waiting(tbNo).size());
        result = call("TAppTBToACC.createAcc", toAcc(tbNo)).dataOut();
        result.first();
        assertEquals(tbNo + "此单号已抛转会计凭证，请核查！", result.getString("Result_"));
    }

    /** Posts a document paid 200 in cash and 100 by fast payment with no fast-payment corporation; its unbalanced vouchers. */
    private static double fastPaidUnbalanced(String table, String tb) {
        String tbNo = FormClient.uniqueCode(tb);
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from %s where 1=0", table).open();
            // Cash 200 plus fast payment 100 make up the 300 TOriAmount_, and the empty
            // FastCorpNo_ is the case under test.
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("TB_", tb).setValue("TBNo_", tbNo)
                    .setValue("TBDate_", "2025-06-10").setValue("CusCode_", "C001").setValue("TOriAmount_", 300)
                    .setValue("PayType_", 1).setValue("CashAmount_", 200).setValue("FastAmount_", 100)
                    .setValue("FastCorpNo_", "").setValue("Final_", true).setValue("ToAcc_", 0).post();
            DataSet in = new DataSet();
            in.append().setValue("TBNo_", tbNo).setValue("TBType_", tb);
            DataSet result = call("TAppTBToACC.createAcc", in).dataOut();
            result.first();
            assertEquals("执行成功！", result.getString("Result_"), result.toString());
            // Counts this document's vouchers whose debit total differs from the credit total;
            // each caller expects 0.
            return FinanceDb.number(new Handle(session), "select count(*) from ac_tranh where CorpNo_=? and BusNo_=?"
                    + " and DrAmount_<>CrAmount_", session.getCorpNo(), tbNo);
        }
    }

    @Test
    void aSaleWithFastPaymentAndNoFastCorpBalances() {
        assertEquals(0, fastPaidUnbalanced("TranB1H", "BC"));
    }

    @Test
    void aRetailReturnWithFastPaymentAndNoFastCorpBalances() {
        assertEquals(0, fastPaidUnbalanced("TranB2H", "AI"));
    }

    @Test
    void aRetailSaleWithFastPaymentAndNoFastCorpBalances() {
        assertEquals(0, fastPaidUnbalanced("TranB2H", "BE"));
    }

    @Test
    void aCustomerReturnWithFastPaymentAndNoFastCorpBalances() {
        assertEquals(0, fastPaidUnbalanced("TranB2H", "AG"));
    }

    @Test
    void aPendingPaymentKeepsTheMonthFromLocking() {
        String ym = new Datetime().getYearMonth();
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            // Clears this corp's lock settings, so the month's lock state comes only from what
            // this case sets.
            FinanceDb.execute(handle, "delete from aclockedset where CorpNo_=?", session.getCorpNo());
            // A confirmed payment that is not yet passed, dated today so that it falls in the
            // month `ym`.
            FinanceDb.execute(handle, "insert into APCashH (CorpNo_,TBNo_,TB_,TBDate_,Final_,ToAcc_) values (?,?,'AP',?,1,0)",
                    session.getCorpNo(), FormClient.uniqueCode("AP"), new Datetime().getDate());
            TAppACLockedSet.UpdateLockStatus(handle, ym, true); // as the payment's 生效 does
            // createAcc runs with an empty input, and afterwards the month must still report the
            // cost warning, because the payment is still pending.
            call("TAppTBToACC.createAcc", new DataSet());
            assertTrue(TAppACLockedSet.GetCostWarningk(handle, ym));
        }
    }

    @Test
    void aDocumentCannotBeMarkedPostedByHand() {
        String tbNo = FormClient.uniqueCode("BC");
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from TranB1H where 1=0").open();
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("TB_", "BC").setValue("TBNo_", tbNo)
                    .setValue("TBDate_", "2025-06-10").setValue("TOriAmount_", 300).setValue("Final_", true).post();
        }
        DataSet in = toAcc(tbNo);
        // Asking updateAllToAcc to set ToAcc_ 1 must fail, and the document must still be waiting
        // afterwards.
        in.head().setValue("ToAcc_", 1);
        assertTrue(call("TAppTBToACC.updateAllToAcc", in).isFail());
        assertEquals(1, waiting(tbNo).size());
    }

    @Test
    void aDaysPurchaseReturnGetsItsVoucher() {
        String tbNo = FormClient.uniqueCode("BG");
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from TranA2H where 1=0").open();
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("TB_", "BG").setValue("TBNo_", tbNo)
                    .setValue("TBDate_", "2025-06-11").setValue("SupCode_", "S001").setValue("TOriAmount_", 300)
                    .setValue("Final_", true).setValue("ToAcc_", 0).post();
            DataSet in = new DataSet();
            // Processing type BG for the document's date must produce exactly one voucher whose
            // BusNo_ is this document.
            in.head().setValue("TB_", "BG").setValue("TBDate_", "2025-06-11");
            ServiceSign svr = call("TAppHistoryGetEveryday.Process", in);
            assertTrue(svr.isOk(), svr.message());
            assertEquals(1, FinanceDb.number(new Handle(session), "select count(*) from ac_tranh where CorpNo_=? and BusNo_=?",
                    session.getCorpNo(), tbNo));
        }
    }
}
