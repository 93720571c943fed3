package site.obvoro.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/**
 * Customer look-ups for other modules (cusinfo), as service and as static helpers.
 */
@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {
    /** The receivables account used when the customer names none. */
    private static final String DEFAULT_ACC_CODE = "1122";

    /** The customers: the one of Code_, else filtered by SalesMode_ and Disable_, at most MaxRecord_ rows. */
    public boolean Download() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from cusinfo");
        SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo());
        // hasValue skips empty values, while Disable_ uses exists, so an explicit false still
        // keeps only customers in use.
        if (headIn.hasValue("Code_"))
            where.eq("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("SalesMode_"))
            where.eq("SalesMode_", headIn.getInt("SalesMode_"));
        if (headIn.exists("Disable_"))
            where.eq("Disable_", headIn.getBoolean("Disable_"));
        where.build();
        // Ordered before the maximum, so MaxRecord_ keeps the lowest codes.
        query.add("order by Code_");
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        dataOut().appendDataSet(query.openReadonly());
        dataOut().first();
        return true;
    }

    /** ARAmount_ = the customer CusCode_'s receivable balance (latest ARAPamount month up to now) with the sign reversed. */
    public boolean GetCusARAmount() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select EndAmount_ from ARAPamount");
        // Takes the latest AR month up to the current one: EndAmount_ -500 gives ARAmount_ 500,
        // and no row gives 0.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", "AR").eq("ObjCode_", dataIn().head().getString("CusCode_"))
                .lte("YM_", new Datetime().getYearMonth()).build();
        query.add("order by YM_ desc");
        query.setMaximum(1);
        query.openReadonly();
        dataOut().head().setValue("ARAmount_", query.eof() ? 0 : -query.getDouble("EndAmount_"));
        return true;
    }

    /** The customer's receivables account (cusinfo.AccCode_), 1122 应收账款 when it has none. */
    public static String GetAccCode(IHandle handle, String cusCode) {
        // An unknown customer and an empty AccCode_ both give 1122.
        String accCode = field(handle, cusCode, "AccCode_");
        return accCode.isEmpty() ? DEFAULT_ACC_CODE : accCode;
    }

    /** The customer's tax rate (0.13 for 13%; a rate kept as 1 or more is a percentage), 0 for an unknown customer. */
    public static double getTaxRate(IHandle handle, String cusCode) {
        String value = field(handle, cusCode, "TaxRate_");
        double rate = value.isEmpty() ? 0 : Double.parseDouble(value);
        // A stored 13 becomes 0.13 and a stored 1 becomes 0.01; values below 1 are returned as
        // they stand.
        return rate >= 1 ? Utils.roundTo(rate / 100, -4) : rate;
    }

    /**
     * field goes into the SQL text as given, so pass only a column name; "" means no such customer
     * in this corporation.
     */
    private static String field(IHandle handle, String cusCode, String field) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s", field, "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        return query.eof() ? "" : query.getString(field);
    }
}
