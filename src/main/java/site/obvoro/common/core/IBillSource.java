package site.obvoro.common.core;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.finance.FinanceTools;

/**
 * A kind of business document that payable (CP) or receivable (CR) bills are made from; the bean of
 * type XX is named BillSourceXX.
 */
public interface IBillSource {

    /** Whether a source document was already taken into a bill (its ToBill_). */
    enum ToBillTypeEnum {
        待抛转, 已抛转
    }

    /** The side a source feeds: payables or receivables. */
    enum BillType {
        AP, AR
    }

    /**
     * Chooses which pair of apSource/arSource methods returns data; the other pair always returns
     * null.
     */
    BillType billType();

    /** Appends to cdsTmp the query of the source documents still to be billed. */
    void buildSql(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate, FastDate billDate,
            String currency, ToBillTypeEnum toBill);

    /** Appends to cdsTmp the line-level query; sources without lines add nothing. */
    default void buildSqlDetail(IHandle handle, MysqlQuery cdsTmp, String objCode, FastDate fromDate,
            FastDate billDate, String currency, ToBillTypeEnum toBill) {
    }

    /** The one source document srcNo, as a bill line. */
    DataSet getOneSource(IHandle handle, String srcNo);

    /** Links the source document to the bill (effective) or removes the link. */
    void writeBillNo(IHandle handle, String billNo, String srcNo, TBStatusEnum status);

    /** Checks a selected source row before it goes into a bill; the row must name its document. */
    default void verifyData(IHandle handle, DataRow current) throws DataValidateException {
        if (current.getString("TBNo_").isEmpty())
            throw new DataValidateException("来源单号不允许为空！");
    }

    /** The payable source documents of the supplier, or null when this source feeds receivables. */
    default DataSet apSource(IHandle handle, String objCode, FastDate fromDate, FastDate billDate, String currency,
            ToBillTypeEnum toBill) {
        return billType() == BillType.AP ? open(handle, objCode, fromDate, billDate, currency, toBill, false) : null;
    }

    /** The payable source lines of the supplier, or null when this source has none. */
    default DataSet apSource(IHandle handle, String objCode, String currency, ToBillTypeEnum toBill) {
        // The line query gets null for both dates, so buildSqlDetail must accept null dates.
        return billType() == BillType.AP ? open(handle, objCode, null, null, currency, toBill, true) : null;
    }

    /** The receivable source documents of the customer, or null when this source feeds payables. */
    default DataSet arSource(IHandle handle, String objCode, FastDate fromDate, FastDate billDate, String currency,
            ToBillTypeEnum toBill) {
        return billType() == BillType.AR ? open(handle, objCode, fromDate, billDate, currency, toBill, false) : null;
    }

    /** The receivable source lines of the customer, or null when this source has none. */
    default DataSet arSource(IHandle handle, String objCode, String currency, ToBillTypeEnum toBill) {
        return billType() == BillType.AR ? open(handle, objCode, null, null, currency, toBill, true) : null;
    }

    /**
     * Builds the document or the line query on a fresh query and opens it read-only; null when the
     * builder added no SQL, as the default buildSqlDetail does.
     */
    private DataSet open(IHandle handle, String objCode, FastDate fromDate, FastDate billDate, String currency,
            ToBillTypeEnum toBill, boolean detail) {
        MysqlQuery query = new MysqlQuery(handle);
        if (detail)
            buildSqlDetail(handle, query, objCode, fromDate, billDate, currency, toBill);
        else
            buildSql(handle, query, objCode, fromDate, billDate, currency, toBill);
        // Checked before opening, so a source without that query gives null instead of running an
        // empty statement.
        if (query.sqlText().isBlank())
            return null;
        query.openReadonly();
        return query;
    }

    /** The source bean of the document type; null when the type feeds no bills. */
    static IBillSource getBean(String tb) {
        // Example: type AA looks up the bean BillSourceAA; a bean of another type gives null as
        // well.
        Object bean = Application.getBean("BillSource" + tb);
        return bean instanceof IBillSource source ? source : null;
    }

    /** How the payable bill billNo was made; one made by hand must not be effective unless the call is a background one. */
    static FinanceTools.CreateType verifyCP(IHandle handle, String billNo, String tbNo, boolean isAsync,
            String supCode) throws DataException {
        return verify(handle, "cpbillh", billNo, tbNo, isAsync);
    }

    /** How the receivable bill billNo was made; one made by hand must not be effective unless the call is a background one. */
    static FinanceTools.CreateType verifyCR(IHandle handle, String billNo, String tbNo, boolean isAsync,
            String cusCode) throws DataException {
        return verify(handle, "crbillh", billNo, tbNo, isAsync);
    }

    private static FinanceTools.CreateType verify(IHandle handle, String table, String billNo, String tbNo,
            boolean isAsync) throws DataException {
        // No bill number, or no bill row in the corporation, counts as 手动建立 and passes without
        // checks.
        if (billNo == null || billNo.isEmpty())
            return FinanceTools.CreateType.手动建立;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Status_,CreateType_ from %s", table);
        // Bill numbers are looked up within the current corporation only.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", billNo).build();
        query.openReadonly();
        if (query.eof())
            return FinanceTools.CreateType.手动建立;
        // CreateType_ holds the enum ordinal: reordering FinanceTools.CreateType misreads stored
        // bills, and a value outside its range throws ArrayIndexOutOfBoundsException.
        FinanceTools.CreateType createType = FinanceTools.CreateType.values()[query.getInt("CreateType_")];
        // a bill made with the document goes with it (the caller queues its voiding); one made by hand is undone first
        if (!isAsync && createType == FinanceTools.CreateType.手动建立 && query.getInt("Status_") == TBStatusEnum.已生效.ordinal())
            throw new DataException(String.format("单据 %s 已在对账单 %s 中生效，请先撤销对账单！", tbNo, billNo));
        return createType;
    }
}
