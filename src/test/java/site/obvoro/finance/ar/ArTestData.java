package site.obvoro.finance.ar;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** Data and calls shared by the receivables tests: a customer (kept by the CRM, not by a finance screen), queries. */
final class ArTestData {

    /**
     * Runs the service in-process under a fresh session, which is closed when the call returns.
     */
    static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    /**
     * Values alternate field name and field value. An odd count fails on values[i + 1]. CorpNo_ is
     * always set to the session's book.
     */
    static void insert(String table, Object... values) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            // "where 1=0" opens no rows but does bring the table's fields, so the append below
            // makes the only row posted.
            query.add("select * from %s where 1=0", table).open();
            query.append().setValue("CorpNo_", session.getCorpNo());
            for (int i = 0; i < values.length; i += 2)
                query.setValue((String) values[i], values[i + 1]);
            query.post();
        }
    }

    /** Sets field = value on the row of this book whose key field has that key. */
    static void update(String table, String keyField, String key, String field, Object value) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from %s", table);
            query.addWhere().eq("CorpNo_", session.getCorpNo()).eq(keyField, key).build();
            query.open();
            query.edit();
            query.setValue(field, value);
            query.post();
        }
    }

    /** The rows of a table of this book where field = value (t_ar_bill keeps the book in corp_no_). */
    static DataSet rows(String table, String field, String value) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from %s", table);
            // Tables named t_ keep the book in corp_no_. t_fast_register is the exception and
            // keeps it in CorpNo_, like the others.
            query.addWhere().eq(table.startsWith("t_") && !table.equals("t_fast_register") ? "corp_no_" : "CorpNo_", session.getCorpNo()).eq(field, value).build();
            return query.openReadonly();
        }
    }

    /** A new customer (cusinfo) with its code as name. */
    static String customer() {
        // A unique code gives each test its own customer. The name "客户" + code is what
        // FrmBillARTest's import looks the drawer up by.
        String code = FormClient.uniqueCode("C");
        insert("cusinfo", "Code_", code, "Name_", "客户" + code, "ShortName_", "客户" + code, "Currency_", "CNY",
                "SalesCode_", "", "ObjType_", "", "Disable_", 0);
        return code;
    }
}
