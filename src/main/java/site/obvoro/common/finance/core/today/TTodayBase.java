package site.obvoro.common.finance.core.today;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Handle;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity.ObjTypeEnum;

/**
 * The documents behind one amount of the day totals: the effective documents (Status_ = 1) of
 * the types in the date range, from their head table, with the date, the value (sign applied) and
 * the object they are for (its kind, code and short name).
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

    /** The kind of the object: 客户 (cusinfo), 供应商 (supinfo) or 部门 (dept). */
    protected ObjTypeEnum objType() {
        return ObjTypeEnum.客户;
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
        // Only the first type names the list. A code for which TBType.of returns null is shown as
        // it stands.
        TBType type = TBType.of(tbs()[0]);
        return type != null ? type.title() : tbs()[0];
    }

    /** Adds the documents (of objCode only, when given) to the record. */
    public void getDetail(TTodayDetailRecord item, int objType, String objCode) {
        // the object's short name (a department's name)
        String names = switch (objType()) {
        case 供应商 -> "coalesce(o.ShortName_,h.%2$s,'') as ObjName_ from %3$s h left join supinfo o";
        case 部门 -> "coalesce(o.Name_,h.%2$s,'') as ObjName_ from %3$s h left join dept o";
        default -> "coalesce(o.ShortName_,h.%2$s,'') as ObjName_ from %3$s h left join cusinfo o";
        };
        // names is joined into the text before String.format, so its %2$s and %3$s are filled by
        // the same call: %1$s is the value column, %2$s the object column and %3$s the head table.
        // The left join keeps documents whose object row is missing; ObjName_ then falls back to
        // the stored code, then to ''.
        StringBuilder sql = new StringBuilder(String.format("select h.TB_,h.TBNo_,cast(h.TBDate_ as date) as TBDate_,h.%1$s as Value_,"
                + "h.Remark_,ifnull(h.%2$s,'') as ObjCode_," + names + " on o.CorpNo_=h.CorpNo_ and o.Code_=h.%2$s"
                + " where h.CorpNo_=? and h.Status_=1 and h.TBDate_ between ? and ? and h.TB_ in (", valueField(), objField(), table()));
        // The order must match the placeholders: company, date from, date to, one per type, then
        // the object code. BETWEEN includes both dates.
        List<Object> params = new ArrayList<>(List.of(getCorpNo(), tbDateFrom, tbDateTo));
        // tbs() must give the same array on every call. For { "FY" } this writes "in (?)".
        for (int i = 0; i < tbs().length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(tbs()[i]);
        }
        sql.append(")");
        // A null or empty objCode lists every object.
        if (objCode != null && !objCode.isEmpty()) {
            sql.append(" and h.").append(objField()).append("=?");
            params.add(objCode);
        }
        sql.append(" order by h.TBDate_,h.TBNo_");
        for (var row : FinanceDb.query(this, sql.toString(), params.toArray())) {
            // A null or non-numeric value counts as 0. With sign -1, a value of 120.5 is added as
            // -120.5.
            Object value = row.get("Value_");
            // ObjType_ is the ordinal of objType() and PayRemark_ is always empty. The query never
            // returns null for ObjCode_ or ObjName_, so String.valueOf cannot turn them into
            // "null".
            item.add(String.valueOf(row.get("TB_")), String.valueOf(row.get("TBNo_")), String.valueOf(row.get("TBDate_")),
                    sign() * (value instanceof Number n ? n.doubleValue() : 0),
                    row.get("Remark_") == null ? "" : row.get("Remark_").toString(), "", objType().ordinal(),
                    String.valueOf(row.get("ObjCode_")), String.valueOf(row.get("ObjName_")));
        }
    }
}
