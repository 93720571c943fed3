/*
 * Checks the profit and loss carry. Each test makes a bank account and profit and loss accounts at
 * free codes, plus 本年利润 at 4103 to receive the carry. It posts a balanced voucher and sets it to
 * status 1, then runs carryForward for the month. The first test checks that the income leaves the
 * month's carry list and that a carry voucher exists. The second checks that each carry voucher's
 * head totals equal the sums of its lines.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 损益结转: the month's balances of the profit and loss accounts are carried by one voucher. */
class FrmProfitLossCarryTest {
    private final FormClient web = FormClient.start();

    /**
     * This overload sends a whole DataSet, a head plus lines, which is how a voucher is appended.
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

    /**
     * Starts at from plus a time-based offset of up to 899 and steps up past every code the book
     * already has. For example, from 5000 with offset 37 gives 5037 if that code is free.
     */
    private static String freeCode(int from) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select Code_ from acctype2 where CorpNo_='%s'", session.getCorpNo()).openReadonly();
            for (int code = from + (int) (System.nanoTime() % 900); ; code++)
                if (!query.locate("Code_", String.valueOf(code)))
                    return String.valueOf(code);
        }
    }

    @Test
    void theIncomeOfAMonthIsCarriedForward() {
        // 本年利润 (the account the carry goes to), made once per book as a user does in 会计科目维护
        call("TAppAccType2.Append", DataRow.of("Code_", "4103", "Name_", "本年利润", "DrCr_", true, "Type_", 2));
        String bank = freeCode(1000);
        call("TAppAccType2.Append", DataRow.of("Code_", bank, "Name_", "结转银行", "DrCr_", false));
        String income = freeCode(5000);
        // PLAcc_ marks the income as a profit and loss account, which is what puts it on the carry
        // list.
        call("TAppAccType2.Append", DataRow.of("Code_", income, "Name_", "结转收入", "DrCr_", true, "PLAcc_", true, "Type_", 4));
        // a month of this year (the book opens in January of the current year) up to the current one
        java.time.LocalDate today = java.time.LocalDate.now();
        // Picks a month from 01 up to the current month, for example 1 + 3 = "04" when nanoTime %
        // 5 gives 3 in May. This keeps it inside the year the book opens.
        String month = String.format("%02d", 1 + (int) (System.nanoTime() % today.getMonthValue()));
        String ym = today.getYear() + month;
        DataSet in = new DataSet();
        // The head totals of 100 and 100 must equal the lines. Pit_ 1 ties each line to head It_
        // 1.
        in.head().setValue("TB_", "AC").setValue("It_", 1).setValue("TBDate_", today.getYear() + "-" + month + "-01").setValue("AccType_", 0)
                .setValue("Desc_", "收入").setValue("DrAmount_", 100).setValue("CrAmount_", 100);
        // The bank is debited 100 and the income credited 100, so the income has a credit balance
        // of 100 to carry.
        in.append().setValue("Pit_", 1).setValue("AccCode_", bank).setValue("DrCr_", false).setValue("Desc_", "收入")
                .setValue("Amount_", 100).setValue("DrAmount_", 100).setValue("CrAmount_", 0);
        in.append().setValue("Pit_", 1).setValue("AccCode_", income).setValue("DrCr_", true).setValue("Desc_", "收入")
                .setValue("Amount_", 100).setValue("DrAmount_", 0).setValue("CrAmount_", 100);
        // The voucher number comes from the append reply. Status 1 is set before the month is
        // searched and carried.
        String tbNo = call("TAppAccBook.append", in).dataOut().head().getString("TBNo_");
        assertTrue(call("TAppAccBook.update_status", DataRow.of("TBNo_", tbNo, "It_", 1, "Status_", 1)).isOk());

        DataSet list = call("SvrProfitLossCarry.search", DataRow.of("YM_", ym)).dataOut();
        assertTrue(list.locate("Code_", income), list.toString());
        assertEquals(100, list.getDouble("Amount_"));
        // Once carried, the income must leave the month's list.
        ServiceSign svr = call("TAppAccBook.carryForward", DataRow.of("YM_", ym));
        assertTrue(svr.isOk(), svr.message());
        assertFalse(call("SvrProfitLossCarry.search", DataRow.of("YM_", ym)).dataOut().locate("Code_", income));
        assertTrue(call("SvrProfitLossCarry.profitLossVoucher", DataRow.of("YM_", ym)).dataOut().size() > 0);
        // An empty DataRow has no YM_, so the call is refused.
        assertEquals("年月不允许为空！", call("SvrProfitLossCarry.profitLossVoucher", new DataRow()).message());
    }

    /** An income and an expense carried together: the voucher's head totals are those of its lines on each side. */
    @Test
    void theCarryVoucherTotalsBothSides() {
        // 4103 is appended again without a check, in the same way as the first test.
        call("TAppAccType2.Append", DataRow.of("Code_", "4103", "Name_", "本年利润", "DrCr_", true, "Type_", 2));
        String bank = freeCode(1000);
        call("TAppAccType2.Append", DataRow.of("Code_", bank, "Name_", "结转银行", "DrCr_", false));
        String income = freeCode(5000);
        call("TAppAccType2.Append", DataRow.of("Code_", income, "Name_", "结转收入", "DrCr_", true, "PLAcc_", true, "Type_", 4));
        String expense = freeCode(5000);
        call("TAppAccType2.Append", DataRow.of("Code_", expense, "Name_", "结转费用", "DrCr_", false, "PLAcc_", true, "Type_", 4));
        java.time.LocalDate today = java.time.LocalDate.now();
        // The current month as yyyyMM, for example 2025 and 3 giving "202503".
        String ym = today.getYear() + String.format("%02d", today.getMonthValue());
        DataSet in = new DataSet();
        // The head totals 130 on each side: 100 of income plus 30 of expense.
        in.head().setValue("TB_", "AC").setValue("It_", 1).setValue("TBDate_", today.toString()).setValue("AccType_", 0)
                .setValue("Desc_", "收支").setValue("DrAmount_", 130).setValue("CrAmount_", 130);
        in.append().setValue("Pit_", 1).setValue("AccCode_", bank).setValue("DrCr_", false).setValue("Desc_", "收入")
                .setValue("Amount_", 100).setValue("DrAmount_", 100).setValue("CrAmount_", 0);
        in.append().setValue("Pit_", 1).setValue("AccCode_", income).setValue("DrCr_", true).setValue("Desc_", "收入")
                .setValue("Amount_", 100).setValue("DrAmount_", 0).setValue("CrAmount_", 100);
        // The expense is debited 30 and paid from the bank with a credit of 30, so both profit and
        // loss accounts carry at once.
        in.append().setValue("Pit_", 1).setValue("AccCode_", expense).setValue("DrCr_", false).setValue("Desc_", "费用")
                .setValue("Amount_", 30).setValue("DrAmount_", 30).setValue("CrAmount_", 0);
        in.append().setValue("Pit_", 1).setValue("AccCode_", bank).setValue("DrCr_", true).setValue("Desc_", "费用")
                .setValue("Amount_", 30).setValue("DrAmount_", 0).setValue("CrAmount_", 30);
        String tbNo = call("TAppAccBook.append", in).dataOut().head().getString("TBNo_");
        assertTrue(call("TAppAccBook.update_status", DataRow.of("TBNo_", tbNo, "It_", 1, "Status_", 1)).isOk());
        ServiceSign svr = call("TAppAccBook.carryForward", DataRow.of("YM_", ym));
        assertTrue(svr.isOk(), svr.message());

        DataSet vouchers = call("SvrProfitLossCarry.profitLossVoucher", DataRow.of("YM_", ym)).dataOut();
        assertTrue(vouchers.size() > 0);
        // For every carry voucher of the month, the lines are summed in ac_tranb and compared with
        // that voucher head's debit and credit totals.
        for (DataRow head : vouchers) {
            try (AppSession session = new AppSession()) {
                MysqlQuery lines = new MysqlQuery(new Handle(session));
                lines.add("select sum(DrAmount_) as Dr_,sum(CrAmount_) as Cr_ from ac_tranb where CorpNo_='%s' and TBNo_='%s'",
                        session.getCorpNo(), head.getString("TBNo_")).openReadonly();
                assertEquals(lines.getDouble("Dr_"), head.getDouble("DrAmount_"), head.getString("TBNo_"));
                assertEquals(lines.getDouble("Cr_"), head.getDouble("CrAmount_"), head.getString("TBNo_"));
            }
        }
    }
}
