/*
 * Serves supplier data of the caller's corporation. Download answers one supplier by code. Append
 * creates a supplier with the next S code. getSupAPAmount reads the supplier's payable balance
 * from ARAPamount. The three services are independent, and each query filters on getCorpNo().
 */
package site.obvoro.common.scm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * 供应商资料 (table supinfo): read one supplier, add one, and its payable balance.
 */
@Component
@Scope("prototype")
public class TAppSupInfo extends CustomService {

    /** The supplier Code_; an unknown code fails. */
    public boolean Download() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from supinfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        ds.openReadonly();
        // An unknown code raises an error instead of answering an empty data set.
        if (ds.eof())
            throw new DataValidateException(String.format("供应商 %s 不存在", code));
        dataOut().appendDataSet(ds);
        dataOut().first();
        return true;
    }

    /** Adds a supplier named ShortName_/Name_ (required); its code (head Code_ of dataOut) is S00001, S00002, ... */
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String shortName = headIn.getString("ShortName_").trim();
        if (shortName.isEmpty())
            throw new DataValidateException("供应商简称不允许为空");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from supinfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).build();
        ds.add("order by Code_");
        // Opened writable, not read-only, because the new supplier is appended to this same query.
        ds.open();
        int max = 0;
        // Only codes of S and exactly five digits count. With S00001, S00009 and SX1 the maximum
        // is 9, so the new code is S00010.
        for (DataRow row : ds)
            if (row.getString("Code_").matches("S\\d{5}"))
                max = Math.max(max, Integer.parseInt(row.getString("Code_").substring(1)));
        String code = String.format("S%05d", max + 1);
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Code_", code);
        ds.setValue("ShortName_", shortName);
        // Name_ falls back to the short name when it is not supplied.
        ds.setValue("Name_", headIn.hasValue("Name_") ? headIn.getString("Name_") : shortName);
        // Optional fields are copied only when non-empty and are left unset otherwise.
        for (String field : new String[]{"Currency_", "SupAccountBank_", "SupAccountNo_", "AccCode_"})
            if (headIn.hasValue(field))
                ds.setValue(field, headIn.getString(field));
        ds.post();
        dataOut().head().setValue("Code_", code);
        return true;
    }

    /** APAmount_ = the supplier SupCode_'s payable balance (latest ARAPamount month up to now) with the sign reversed. */
    public boolean getSupAPAmount() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select EndAmount_ from ARAPamount");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", "AP").eq("ObjCode_", dataIn().head().getString("SupCode_"))
                .lte("YM_", new Datetime().getYearMonth()).build();
        ds.add("order by YM_ desc");
        // With descending YM_ and a limit of one, this picks the latest month up to the current
        // one.
        ds.setMaximum(1);
        ds.openReadonly();
        // Reverses the sign, so an EndAmount_ of -1500 answers 1500. With no row the balance is 0.
        dataOut().head().setValue("APAmount_", ds.eof() ? 0 : -ds.getDouble("EndAmount_"));
        return true;
    }
}
