package site.obvoro.finance.cp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;

/** Service calls and table rows of this book, for the payable and receivable tests (insert also for others). */
public final class CpcrTestData {

    /**
     * Skips the test while the statement services are off the build (SvrTranCPBill/SvrTranCRBill wait for ap's
     * TAppTranAP and ar's TFrmCheckAR); it runs once they are in.
     */
    public static void assumeBuilt(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Aborting marks the test as skipped rather than failed.
            org.junit.jupiter.api.Assumptions.abort(className + " is not in the build yet");
        }
    }

    /** Calls the service in the running program (started here when no test has started it yet). */
    public static ServiceSign call(String service, DataRow headIn) {
        // Starting the program first ensures the services exist when a test calls here before any
        // FormClient is made.
        site.obvoro.finance.FormClient.start();
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    /** Inserts a row of this book (corp field corp_no_ where the table has it, else CorpNo_). */
    public static void insert(String table, Object... values) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            // The empty select is used only to learn the table's columns, so a row can be appended
            // to it.
            query.add("select * from %s where 1=0", table).open();
            // The corp is always set from the session, whichever column name the table uses.
            query.append().setValue(query.fields().exists("corp_no_") ? "corp_no_" : "CorpNo_", session.getCorpNo());
            // Values come as name, value pairs. An odd count or a non-String name throws.
            for (int i = 0; i < values.length; i += 2)
                query.setValue((String) values[i], values[i + 1]);
            query.post();
        }
    }

    /** An effective purchase receipt (AB, kept by the purchase module) of the supplier today, of the amount. */
    public static String purchase(String sup, double amount) {
        String tbNo = site.obvoro.finance.FormClient.uniqueCode("AB");
        // The head and body both carry the same amount, and Final_ 1 makes the receipt effective.
        insert("trana2h", "TBNo_", tbNo, "TB_", "AB", "TBDate_", new cn.cerc.db.core.FastDate().toString(), "SupCode_", sup,
                "Currency_", "CNY", "TOriAmount_", amount, "BoxAmount_", amount, "Final_", 1);
        insert("trana2b", "TBNo_", tbNo, "It_", 1, "PartCode_", "P1", "Desc_", "品", "Num_", 1, "OriUP_", amount,
                "OriAmount_", amount, "BoxOriAmount_", amount);
        return tbNo;
    }

    /** An effective shipment (BC, kept by the sales module) to the customer today, of the amount. */
    public static String shipment(String cus, double amount) {
        String tbNo = site.obvoro.finance.FormClient.uniqueCode("BC");
        insert("tranb1h", "TBNo_", tbNo, "TB_", "BC", "TBDate_", new cn.cerc.db.core.FastDate().toString(), "CusCode_", cus,
                "Currency_", "CNY", "TOriAmount_", amount, "BoxAmount_", amount, "Final_", 1);
        insert("tranb1b", "TBNo_", tbNo, "It_", 1, "PartCode_", "P1", "Desc_", "品", "Num_", 1, "OriUP_", amount,
                "OriAmount_", amount, "BoxOriAmount_", amount);
        return tbNo;
    }

    /**
     * 应付对账单 (tb "CP") or 应收对账单 ("CR") of the object made on its screen: 增加 for the object, the source documents
     * picked on 选择明细 and 生效; returns its number.
     */
    public static String statement(site.obvoro.finance.FormClient web, String tb, String obj, String... srcNos) {
        String form = "CP".equals(tb) ? "FrmTranCPBill" : "FrmTranCRBill";
        String location = web.get(form + ".appendHead", "code", obj).headers().firstValue("Location").orElse("");
        // The new statement's number is taken from the redirect, after "tbNo=" (5 characters).
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        web.get(form + ".modify", "tbNo", tbNo);
        // The sources are searched from 2020-01-01 to today, so a document dated today is
        // included.
        String page = web.get(form + ".select" + tb, "submit", "1", "TBDate_From", "2020-01-01", "TBDate_To",
                new cn.cerc.db.core.FastDate().toString()).body();
        java.util.List<String> params = new java.util.ArrayList<>(java.util.List.of("tbNo", tbNo));
        // Only the payable screen posts the hidden selectSource field along with the chosen rows.
        if ("CP".equals(tb))
            params.addAll(java.util.List.of("selectSource", hidden(page, "selectSource")));
        for (String srcNo : srcNos)
            params.addAll(java.util.List.of("checkBoxName", srcNo));
        web.post(form + ".importTB", params.toArray(new String[0]));
        // Status 1 is 生效 and is posted last, after the sources are imported.
        web.post(form + ".modify", "tbNo", tbNo, "status", "1");
        return tbNo;
    }

    /** The value of the page's hidden input of that name. */
    public static String hidden(String page, String name) {
        var m = java.util.regex.Pattern.compile("type='hidden' name='" + name + "' value='([^']*)'").matcher(page);
        if (!m.find())
            throw new AssertionError(page);
        // The value attribute is HTML-escaped in the page and is unescaped here. With no match,
        // the page is thrown with the error.
        return org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(m.group(1));
    }

    /** The rows of a table of this book where the condition (SQL, after the corp) holds. */
    public static DataSet rows(String table, String condition) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            // Tables whose names start with t_ keep the corp in corp_no_, and all others in
            // CorpNo_. The condition is pasted in as SQL.
            String corp = table.startsWith("t_") ? "corp_no_" : "CorpNo_";
            query.add("select * from %s where %s='%s' and %s", table, corp, session.getCorpNo(), condition);
            return query.openReadonly();
        }
    }
}
