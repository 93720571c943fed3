package site.obvoro.finance.ap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlDatabase;
import site.obvoro.finance.FormClient;

/**
 * Bills of the trade modules (purchases, sales), which are not part of this program: the tests write them as those
 * modules do, for the stand-in book.
 */
public final class ApData {
    /**
     * Every row the helpers below write or read carries this CorpNo_.
     */
    public static final String CORP = "100001";

    private ApData() {
    }

    /**
     * Binds args to the ? marks in order. Text starting with lowercase "select" returns the first
     * column of the first row, or null when no row matches. Any other text returns the update
     * count. Every failure, SQL errors included, is rethrown as IllegalStateException.
     */
    public static Object sql(String text, Object... args) {
        try (Connection conn = MysqlDatabase.open(); // the program's database (mysql.url), not a fixed one
                PreparedStatement ps = conn.prepareStatement(text)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            if (!text.startsWith("select"))
                return ps.executeUpdate();
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An effective purchase receipt AB of the supplier today with one line of 10 x 5 of a new part. */
    public static String purchase(String supCode) {
        String tbNo = FormClient.uniqueCode("AB");
        // The part is new on each call, so no two purchases share a part code.
        String part = FormClient.uniqueCode("P");
        sql("insert into partinfo (CorpNo_,Code_,Desc_) values (?,?,'测试商品')", CORP, part);
        // The head total of 50 is the line's 10 x 5.
        sql("insert into trana2h (CorpNo_,TBNo_,TB_,TBDate_,SupCode_,Final_,TOriAmount_,BoxAmount_) values (?,?,'AB',?,?,1,50,50)",
                CORP, tbNo, new FastDate().toString(), supCode);
        sql("insert into trana2b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_,OriUP_,OriAmount_,Num1_,IsBill_,Remark_) values (?,?,1,?,'测试商品',10,5,50,2,0,'')",
                CORP, tbNo, part);
        return tbNo;
    }

    /** An effective sales bill of type tb (BC sale, AG return) to the customer today with one line of the amount. */
    public static String sale(String tb, String cusCode, double amount) {
        String tbNo = FormClient.uniqueCode(tb);
        sql("insert into tranb1h (CorpNo_,TBNo_,TB_,TBDate_,CusCode_,TOriAmount_,Tax_,Final_) values (?,?,?,?,?,?,0,1)", CORP,
                tbNo, tb, new FastDate().toString(), cusCode, amount);
        sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_,OriUP_,OriAmount_,BillStatus_) values (?,?,1,'P1','品',1,?,?,0)",
                CORP, tbNo, amount, amount);
        return tbNo;
    }

    /** A field of line 1 of a bill. */
    public static Object line(String table, String field, String tbNo) {
        // The field and table are joined into the text, not bound, so they must be plain column
        // and table names. Only line It_=1 is read.
        return sql("select " + field + " from " + table + " where CorpNo_=? and TBNo_=? and It_=1", CORP, tbNo);
    }
}
