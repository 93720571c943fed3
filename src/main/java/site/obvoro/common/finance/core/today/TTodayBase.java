package site.obvoro.common.finance.core.today;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Handle;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceDb;

/**
 * The documents behind one amount of the day totals: the effective documents (Status_ = 1) of
 * the types in the date range, from their head table, with the value (sign applied) and the
 * object they are for.
 */
public abstract class TTodayBase extends Handle {
    private String tbDateFrom;
    private String tbDateTo;

    public void setTBDateFrom(String tbDateFrom) {
        this.tbDateFrom = tbDateFrom;
    }

    public void setTBDateTo(String tbDateTo) {
        this.tbDateTo = tbDateTo;
    }

    /** The document types shown. */
    protected abstract String[] tbs();

    /** The head table of the documents. */
    protected abstract String table();

    /** The column of the object (customer, supplier ...). */
    protected String objField() {
        return "ObjCode_";
    }

    /** The column of the amount. */
    protected String valueField() {
        return "TOriAmount_";
    }

    /** -1 for amounts that reduce the total (returns, spending). */
    protected int sign() {
        return 1;
    }

    public String getTBName() {
        TBType type = TBType.of(tbs()[0]);
        return type != null ? type.title() : tbs()[0];
    }

    /** Adds the documents (of objCode only, when given) to the record. */
    public void getDetail(TTodayDetailRecord item, int objType, String objCode) {
        StringBuilder sql = new StringBuilder(String.format("select TB_,TBNo_,%s as Value_,Remark_,%s as ObjCode_ from %s"
                + " where CorpNo_=? and Status_=1 and TBDate_ between ? and ? and TB_ in (", valueField(), objField(), table()));
        List<Object> params = new ArrayList<>(List.of(getCorpNo(), tbDateFrom, tbDateTo));
        for (int i = 0; i < tbs().length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(tbs()[i]);
        }
        sql.append(")");
        if (objCode != null && !objCode.isEmpty()) {
            sql.append(" and ").append(objField()).append("=?");
            params.add(objCode);
        }
        sql.append(" order by TBDate_,TBNo_");
        for (var row : FinanceDb.query(this, sql.toString(), params.toArray())) {
            Object value = row.get("Value_");
            item.add(String.valueOf(row.get("TB_")), String.valueOf(row.get("TBNo_")),
                    sign() * (value instanceof Number n ? n.doubleValue() : 0), row.get("Remark_") == null ? "" : row.get("Remark_").toString(),
                    "", String.valueOf(row.get("ObjCode_")), "");
        }
    }
}
