package site.obvoro.finance.accounting.reports;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;

/** The data of the report tests, entered through the program's services: accounts (会计科目维护) and vouchers (录入会计凭证). */
final class ReportBook {
    /** The book opens in January of the current year. */
    static final int YEAR = java.time.Year.now().getValue();

    private ReportBook() {
    }

    static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    static ServiceSign call(String service, DataSet dataIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), dataIn);
        }
    }

    /** A new first-level account (credit = a credit-side account), named name. */
    static String account(String name, boolean credit) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select Code_ from acctype2 where CorpNo_='%s'", session.getCorpNo()).openReadonly();
            int code = 8000 + (int) (System.nanoTime() % 1900);
            while (query.locate("Code_", String.valueOf(code)))
                code++;
            ServiceSign svr = call("TAppAccType2.Append", DataRow.of("Code_", String.valueOf(code), "Name_", name, "DrCr_", credit));
            assertTrue(svr.isOk(), svr.message());
            return String.valueOf(code);
        }
    }

    /** A new sub-account of parent. */
    static String child(String parent, String name) {
        ServiceSign svr = call("TAppAccType2.Append", DataRow.of("PCode_", parent, "Name_", name));
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut().head().getString("Code_");
    }

    /** Saves a new voucher as 录入会计凭证 does (modify with isAppend) of one line pair (debit dr, credit cr) dated date; confirmed unless told; gives its number. */
    static String voucher(String date, String desc, String dr, String cr, double amount, String cashCode, boolean confirm) {
        return voucher(date, desc, dr, cr, amount, cashCode, confirm, 0);
    }

    /** As above, of the voucher kind accType (ac_tranh.AccType_: 3 = 损益结转凭证). */
    static String voucher(String date, String desc, String dr, String cr, double amount, String cashCode, boolean confirm, int accType) {
        DataSet in = new DataSet();
        in.head().setValue("TB_", "AC").setValue("It_", 1).setValue("TBDate_", date).setValue("AccType_", accType)
                .setValue("Desc_", desc).setValue("DrAmount_", amount).setValue("CrAmount_", amount).setValue("isAppend", true)
                .setValue("TBNo_", "");
        in.append().setValue("Pit_", 1).setValue("It_", 1).setValue("AccCode_", dr).setValue("DrCr_", false).setValue("Desc_", desc)
                .setValue("Amount_", amount).setValue("DrAmount_", amount).setValue("CrAmount_", 0).setValue("CashCode_", cashCode);
        in.append().setValue("Pit_", 1).setValue("It_", 2).setValue("AccCode_", cr).setValue("DrCr_", true).setValue("Desc_", desc)
                .setValue("Amount_", amount).setValue("DrAmount_", 0).setValue("CrAmount_", amount).setValue("CashCode_", cashCode);
        ServiceSign svr = call("TAppAccBook.modify", in);
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        if (confirm) {
            svr = call("TAppAccBook.update_status", DataRow.of("TBNo_", tbNo, "It_", 1, "Status_", 1));
            assertTrue(svr.isOk(), svr.message());
        }
        return tbNo;
    }

    static String voucher(String date, String desc, String dr, String cr, double amount) {
        return voucher(date, desc, dr, cr, amount, "", true);
    }
}
