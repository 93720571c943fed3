/*
 * Serves the dept table of the caller's corporation. Download lists departments in code order.
 * downloadSingle reuses Download to answer one department in the output head. Append adds a
 * department under the next free D code. Every query is limited to getCorpNo(), so codes and names
 * are checked only within one corporation.
 */
package site.obvoro.common.pdm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** 部门资料 (dept): the departments of a book; codes D001, D002, ... for the ones added here. */
@Component
@Scope("prototype")
public class TAppDept extends CustomService {

    /** The departments, filtered by Code_ and Disable_. */
    public boolean Download() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from dept");
        SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo());
        if (headIn.hasValue("Code_"))
            where.eq("Code_", headIn.getString("Code_"));
        // Unlike Code_, Disable_ filters whenever the field exists, so a false value lists only
        // departments in use.
        if (headIn.exists("Disable_"))
            where.eq("Disable_", headIn.getBoolean("Disable_"));
        where.build();
        query.add("order by Code_");
        dataOut().appendDataSet(query.openReadonly());
        dataOut().first();
        return true;
    }

    /** The department Code_ in the head; an unknown code fails. */
    public boolean downloadSingle() throws DataValidateException {
        Download();
        // Without Code_ the download returns every department, so an empty code also fails here
        // rather than answering the first row.
        DataValidateException.stopRun(String.format("部门 %s 不存在！", dataIn().head().getString("Code_")),
                !dataIn().head().hasValue("Code_") || dataOut().eof());
        dataOut().head().copyValues(dataOut().current());
        return true;
    }

    /** Adds the department Name_ (required, unique); answers its code in the head's Code_. */
    public boolean Append() throws DataValidateException {
        String name = dataIn().head().getString("Name_").trim();
        DataValidateException.stopRun("部门名称不允许为空！", name.isEmpty());
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from dept");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.open();
        // The trimmed name is checked against all departments of the corporation.
        DataValidateException.stopRun(String.format("部门 %s 已存在！", name), query.locate("Name_", name));
        int max = 0;
        // Only codes of D and digits count. With D001, D007 and X12 the maximum is 7, so the new
        // code is D008. Past D999 the code grows to D1000, because %03d only pads.
        for (DataRow row : query)
            if (row.getString("Code_").matches("D\\d+"))
                max = Math.max(max, Integer.parseInt(row.getString("Code_").substring(1)));
        String code = String.format("D%03d", max + 1);
        query.append().setValue("CorpNo_", getCorpNo()).setValue("Code_", code).setValue("Name_", name)
                .setValue("ShortName_", name).post();
        dataOut().head().setValue("Code_", code);
        return true;
    }
}
