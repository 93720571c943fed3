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

    /**
     * Only static helpers; the class is never instantiated.
     */
    private ReportBook() {
    }

    static ServiceSign call(String service, DataRow headIn) {
        // Each call opens its own session and closes it when the call returns.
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
        return account(name, credit, false);
    }

    /** As above; pl = a 损益 account (损益类科目). */
    static String account(String name, boolean credit, boolean pl) {
        return account(freeCodes(1), name, credit, pl);
    }

    /** A new first-level account of the code. */
    static String account(int code, String name, boolean credit, boolean pl) {
        ServiceSign svr = call("TAppAccType2.Append", DataRow.of("Code_", String.valueOf(code), "Name_", name, "DrCr_", credit,
                "PLAcc_", pl));
        assertTrue(svr.isOk(), svr.message());
        // The code passed in is returned as is, not read back.
        return String.valueOf(code);
    }

    /** The first of size first-level codes in a row that no account has (from a random one of 8000-9899). */
    static int freeCodes(int size) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            // All account codes of the session's corp are read once and then searched in memory.
            query.add("select Code_ from acctype2 where CorpNo_='%s'", session.getCorpNo()).openReadonly();
            // Starts from 8000 plus a value taken from the clock, so that runs do not begin at the
            // same code.
            int code = 8000 + (int) (System.nanoTime() % 1900);
            for (int i = 0; i < size; i++)
                if (query.locate("Code_", String.valueOf(code + i))) {
                    // On a taken code the search restarts just past it, because i = -1 becomes 0
                    // at the loop's next step. For example, size 3 from 8500 with 8501 taken
                    // restarts at 8502 and checks 8502 to 8504.
                    code += i + 1;
                    i = -1;
                }
            return code;
        }
    }

    /** A new sub-account of parent, of its side and 损益 kind (as 会计科目维护's 建立子科目 fills them in). */
    static String child(String parent, String name) {
        // The child takes the parent's DrCr_ and PLAcc_.
        DataRow acc = call("TAppAccType2.Download", DataRow.of("Code_", parent)).dataOut().current();
        ServiceSign svr = call("TAppAccType2.Append", DataRow.of("PCode_", parent, "Name_", name, "DrCr_", acc.getBoolean("DrCr_"),
                "PLAcc_", acc.getBoolean("PLAcc_")));
        assertTrue(svr.isOk(), svr.message());
        // The child's code is given by the service.
        return svr.dataOut().head().getString("Code_");
    }

    /** Saves a new voucher as 录入会计凭证 does (modify with isAppend) of one line pair (debit dr, credit cr) dated date; confirmed unless told; gives its number. */
    static String voucher(String date, String desc, String dr, String cr, double amount, String cashCode, boolean confirm) {
        return voucher(date, desc, dr, cr, amount, cashCode, confirm, 0);
    }

    /** As above, of the voucher kind accType (ac_tranh.AccType_: 3 = 损益结转凭证). */
    static String voucher(String date, String desc, String dr, String cr, double amount, String cashCode, boolean confirm, int accType) {
        return voucher(date, desc, confirm, accType, line(dr, false, amount, "", "", cashCode), line(cr, true, amount, "", "", cashCode));
    }

    /** A voucher line: account, side (true = credit), amount, and its item, object and cash flow item. */
    static DataRow line(String acc, boolean credit, double amount, String item, String obj, String cashCode) {
        // The amount goes to DrAmount_ or CrAmount_, by side; the other one is 0.
        return DataRow.of("AccCode_", acc, "DrCr_", credit, "Amount_", amount, "DrAmount_", credit ? 0 : amount,
                "CrAmount_", credit ? amount : 0, "ItemCode_", item, "ObjCode_", obj, "CashCode_", cashCode);
    }

    /** Saves a new voucher of the lines as 录入会计凭证 does (modify with isAppend), confirmed unless told; gives its number. */
    static String voucher(String date, String desc, boolean confirm, int accType, DataRow... lines) {
        DataSet in = new DataSet();
        double amount = 0;
        for (DataRow line : lines) {
            // Lines are numbered It_ 1, 2, … in the order given, since size() is read after
            // append.
            in.append().copyRecord(line).setValue("Pit_", 1).setValue("It_", in.size()).setValue("Desc_", desc);
            // The head takes the debit sum as both its Dr and Cr amount, so the lines given should
            // balance.
            amount += line.getDouble("DrAmount_");
        }
        // An empty TBNo_ with isAppend makes a new voucher; its number comes back in dataOut.
        in.head().setValue("TB_", "AC").setValue("It_", 1).setValue("TBDate_", date).setValue("AccType_", accType)
                .setValue("Desc_", desc).setValue("DrAmount_", amount).setValue("CrAmount_", amount).setValue("isAppend", true)
                .setValue("TBNo_", "");
        ServiceSign svr = call("TAppAccBook.modify", in);
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        if (confirm) {
            // Status 1 confirms the voucher; status 0 takes it back to a draft.
            svr = call("TAppAccBook.update_status", DataRow.of("TBNo_", tbNo, "It_", 1, "Status_", 1));
            assertTrue(svr.isOk(), svr.message());
        }
        return tbNo;
    }

    /** The cells of the table row of the page that has the cell text, each between blanks ("" when no row has it). */
    static String row(String page, String text) {
        for (String row : page.split("<tr")) {
            // Tags become blanks and whitespace is collapsed, so "<td>1001</td><td>300</td>" gives
            // " 1001 300 ". Matching needs blanks on both sides, so "300" does not match "1,300".
            String cells = " " + row.replaceAll("(?s)</tr>.*", "").replaceFirst("^[^>]*>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim() + " ";
            if (cells.contains(" " + text + " "))
                return cells;
        }
        return "";
    }

    /**
     * Confirmed, with no cash flow item.
     */
    static String voucher(String date, String desc, String dr, String cr, double amount) {
        return voucher(date, desc, dr, cr, amount, "", true);
    }
}
