/*
 * Returns one employee of the caller's corporation from p_hr, found by the Code_ in the input
 * head. It copies every column of the row into the output head.
 */
package site.obvoro.common.hr.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** 员工资料 (p_hr). */
@Component
@Scope("prototype")
public class SvrStaffMan extends CustomService {

    /** The employee Code_ in the head (Name_, DeptCode_, AccountBank_, AccountNo_, ...); an unknown code fails. */
    public boolean download() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from p_hr");
        // Filtering on CorpNo_ as well as Code_ matches uk_key, so at most one row returns.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        // An empty or unknown code leaves the query at eof and stops with 员工 %s 不存在！ before
        // anything is copied.
        DataValidateException.stopRun(String.format("员工 %s 不存在！", code), query.eof());
        dataOut().head().copyValues(query.current());
        return true;
    }
}
