/*
 * Calls the TAppCusBook services in-process: marking, remarking and repricing purchase lines,
 * refusing lines that do not exist, building a customer's receivable history with a running
 * balance and a summary row, and switching the reconciliation status of sales lines. The static
 * block starts FormClient once before any test runs. The private call helpers run each service
 * under its own AppSession, as the helpers in TFrmPaidAPTest do. Bills come from the ApData
 * helpers, and receipts and date changes go straight to the tables through SQL.
 */
package site.obvoro.finance.ap.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.ap.ApData.CORP;
import static site.obvoro.finance.ap.ApData.line;
import static site.obvoro.finance.ap.ApData.purchase;
import static site.obvoro.finance.ap.ApData.sale;
import static site.obvoro.finance.ap.ApData.sql;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.core.constant.FinanceConstant.BillStatusEnum;
import site.obvoro.finance.FormClient;

/** Line reconciliation (对账明细 of 应付/应收账款汇总表) and the customer's receivable history. */
class TAppCusBookTest {
    static {
        FormClient.start();
    }

    private static ServiceSign call(String service, DataSet dataIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), dataIn);
        }
    }

    private static ServiceSign call(String service, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return call(service, dataIn);
    }

    @Test
    void purchaseLinesAreMarkedReconciledRemarkedAndRepriced() {
        String tbNo = purchase("S-TEST");
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("IsBill_", "1");
        // A line is named by bill number and It_, sent here as text.
        dataIn.append().setValue("TBNo_", tbNo).setValue("It_", "1");
        assertTrue(call("TAppCusBook.updateIsBill", dataIn).isOk());
        // line reads one field of the bill's line in the given table.
        assertEquals(true, line("trana2b", "IsBill_", tbNo));

        assertTrue(call("TAppCusBook.updateRemarkB", DataRow.of("Remark_", "已核对", "TBNo_", tbNo, "TB_", "AB", "It_", "1")).isOk());
        assertEquals("已核对", line("trana2b", "Remark_", tbNo));

        DataSet prices = new DataSet();
        prices.append().setValue("TBNo_", tbNo).setValue("It_", 1).setValue("OriUP_", 6);
        assertTrue(call("TAppCusBook.saveOriUP", prices).isOk());
        // The new unit price reprices the 10-unit line: 10 × 6 = 60.
        assertEquals(60.0, ((Number) line("trana2b", "OriAmount_", tbNo)).doubleValue());
    }

    @Test
    void onlyExistingBillLinesCanBeReconciled() {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("IsBill_", "1");
        dataIn.append().setValue("TBNo_", "AP-NONE").setValue("It_", "1");
        // A line that does not exist is reported as not supported for reconciliation.
        assertEquals("所选明细不支持对账", call("TAppCusBook.updateIsBill", dataIn).message());
        // The message names the line as the bill number and It_ joined by a dash.
        assertEquals("单据 ABNONE-1 不存在",
                call("TAppCusBook.updateRemarkB", DataRow.of("Remark_", "x", "TBNo_", "ABNONE", "It_", "1")).message());
    }

    @Test
    void theCustomerHistoryRunsTheBalance() {
        String cus = FormClient.uniqueCode("C");
        sale("BC", cus, 100);
        sale("AG", cus, 30);
        // An effective receipt of 50 is written straight into arcashh for the customer, dated
        // today.
        sql("insert into arcashh (CorpNo_,TBNo_,TB_,TBDate_,ObjCode_,Amount_,Final_) values (?,?,'AR',?,?,50,1)", CORP,
                FormClient.uniqueCode("AR"), new FastDate().toString(), cus);
        DataRow head = DataRow.of("CusCode_", cus, "TBDate_From", new FastDate().toMonthBof(), "TBDate_To", new FastDate(),
                "TB_", "AR", "AdjAmountTag", true);
        DataSet ds = call("TAppCusBook.get_custrade_history", head).dataOut();
        assertEquals(5, ds.size()); // opening, sale, return, receipt, total
        ds.last();
        assertEquals("汇总", ds.getString("TBNo_"));
        assertEquals(100, ds.getDouble("Amount1"));
        assertEquals(30, ds.getDouble("Amount5"));
        assertEquals(50, ds.getDouble("Amount2"));
        // The receivable is sales minus returns minus receipts: 100 − 30 − 50 = 20.
        assertEquals(20, ds.getDouble("Amount3"));

        ds = call("TAppCusBook.GetARDetailedHistory", head).dataOut();
        // The detailed history has three rows for the same movements, and its last row carries the
        // closing balance.
        assertEquals(3, ds.size());
        ds.last();
        assertEquals(20, ds.getDouble("EndAmount_"));

        assertEquals("客户代码不允许为空!", call("TAppCusBook.get_custrade_history", DataRow.of("CusCode_", "")).message());
    }

    /** A range from mid-month opens with the month's earlier movements and runs the balance in date order. */
    @Test
    void aHistoryFromMidMonthOpensWithTheEarlierSaleAndRunsByDate() {
        String cus = FormClient.uniqueCode("C");
        // The first sale is moved to the 5th, before the range starts on the 10th, so it counts
        // only in the opening balance.
        sql("update tranb1h set TBDate_='2024-03-05' where CorpNo_=? and TBNo_=?", CORP, sale("BC", cus, 100));
        sql("insert into arcashh (CorpNo_,TBNo_,TB_,TBDate_,ObjCode_,Amount_,Final_) values (?,?,'AR','2024-03-12',?,50,1)",
                CORP, FormClient.uniqueCode("AR"), cus);
        sql("update tranb1h set TBDate_='2024-03-15' where CorpNo_=? and TBNo_=?", CORP, sale("BC", cus, 80));
        DataRow head = DataRow.of("CusCode_", cus, "TBDate_From", new FastDate("2024-03-10"), "TBDate_To",
                new FastDate("2024-03-31"));
        DataSet ds = call("TAppCusBook.get_custrade_history", head).dataOut();
        assertEquals(100, ds.getDouble("Amount3")); // opening: the sale of the 5th
        ds.next();
        assertEquals(50, ds.getDouble("Amount2")); // the receipt of the 12th comes before the sale of the 15th
        assertEquals(50, ds.getDouble("Amount3"));
        ds.last();
        // The closing balance is 100 − 50 + 80 = 130.
        assertEquals(130, ds.getDouble("Amount3"));

        ds = call("TAppCusBook.GetARDetailedHistory", head).dataOut();
        ds.last();
        assertEquals(130, ds.getDouble("EndAmount_"));
    }

    @Test
    void salesLinesChangeTheirReconciliationStatus() {
        String cus = FormClient.uniqueCode("C");
        String tbNo = sale("BC", cus, 80);
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("BillStatus_", BillStatusEnum.已对账);
        dataIn.append().setValue("TBNo_", tbNo).setValue("It_", "1");
        assertTrue(call("TAppCusBook.changeBillStatus", dataIn).isOk());
        assertEquals(BillStatusEnum.已对账.ordinal(), ((Number) line("tranb1b", "BillStatus_", tbNo)).intValue());
        DataRow head = DataRow.of("CusCode_", cus, "BillStatus_", BillStatusEnum.未对账.ordinal());
        // The only line is now 已对账, so filtering by 未对账 leaves no rows.
        assertEquals(0, call("TAppCusBook.GetARDetailedHistory", head).dataOut().size());
    }
}
