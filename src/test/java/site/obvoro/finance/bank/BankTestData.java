package site.obvoro.finance.bank;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** Data of the bank tests: service calls as the stand-in user, a bank entered through 银行资料设置, one SQL value. */
public final class BankTestData {
    private BankTestData() {
    }

    public static ServiceSign call(String service, DataRow headIn) {
        // Each call opens and closes its own session and runs the service in process.
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    public static ServiceSign call(String service, cn.cerc.db.core.DataSet dataIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), dataIn);
        }
    }

    /** A new bank account of the book (银行资料设置), by its name. */
    public static String newBank() {
        String name = FormClient.uniqueCode("银行");
        // The name is unique, so banks made on other runs do not collide with it.
        ServiceSign svr = call("TAppBankInfo.Append", DataRow.of("Name_", name, "Type_", 0, "AccountNo_", "6222001",
                "AccountName_", "测试公司", "InitAmount_", 0));
        if (svr.isFail())
            throw new IllegalStateException(svr.message());
        return name;
    }

    /** The first column of the first row of a query (parameters inlined by the caller), as text. */
    public static String value(String sql) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            // Only %corp is replaced; any other value has to be written into the SQL by the
            // caller, since nothing is bound.
            query.add(sql.replace("%corp", session.getCorpNo()));
            query.openReadonly();
            // Null when no row comes back; the first field is read by its name.
            return query.eof() ? null : query.current().getString(query.fields().names().get(0));
        }
    }
}
