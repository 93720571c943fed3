package site.obvoro.finance.cp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;

/** Service calls and table rows of this book, for the payable and receivable tests. */
public final class CpcrTestData {

    /**
     * Skips the test while the statement services are off the build (SvrTranCPBill/SvrTranCRBill wait for ap's
     * TAppTranAP and ar's TFrmCheckAR); it runs once they are in.
     */
    public static void assumeBuilt(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            org.junit.jupiter.api.Assumptions.abort(className + " is not in the build yet");
        }
    }

    /** Calls the service in the running program (started here when no test has started it yet). */
    public static ServiceSign call(String service, DataRow headIn) {
        site.obvoro.finance.FormClient.start();
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    /** Inserts a row of this book (corp field CorpNo_ or, with a lower-case first field, corp_no_). */
    public static void insert(String table, Object... values) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from %s where 1=0", table).open();
            query.append().setValue(Character.isLowerCase(((String) values[0]).charAt(0)) ? "corp_no_" : "CorpNo_",
                    session.getCorpNo());
            for (int i = 0; i < values.length; i += 2)
                query.setValue((String) values[i], values[i + 1]);
            query.post();
        }
    }

    /** The rows of a table of this book where the condition (SQL, after the corp) holds. */
    public static DataSet rows(String table, String condition) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            String corp = table.startsWith("t_") ? "corp_no_" : "CorpNo_";
            query.add("select * from %s where %s='%s' and %s", table, corp, session.getCorpNo(), condition);
            return query.openReadonly();
        }
    }
}
