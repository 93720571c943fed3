package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.cache.UserList;

/** 用户资料 (userinfo): the users of the book, and the binding of a user to his employee (PersonCode_). */
@Component
@Scope("prototype")
public class TAppUserInfo extends CustomService {

    /** Binds the user Code_ to the employee HCode_. */
    public boolean modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from userinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", headIn.getString("Code_")).build();
        query.open();
        // Stops with an error when the code is not a user of this corporation.
        DataValidateException.stopRun(String.format("用户 %s 不存在！", headIn.getString("Code_")), query.eof());
        query.edit().setValue("PersonCode_", headIn.getString("HCode_")).post();
        // Drops the cached row, so UserList readers see the new PersonCode_ now instead of up to a
        // minute later.
        UserList.remove(headIn.getString("Code_"));
        return true;
    }

    /** The users of the book (Code_, Name_, DeptCode_, ...); only the enabled ones when Enabled_ is given. */
    public boolean userList() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from userinfo");
        var where = query.addWhere().eq("CorpNo_", getCorpNo());
        // Without Enabled_, both enabled and disabled users are returned.
        if (dataIn().head().hasValue("Enabled_"))
            where.eq("Enabled_", dataIn().head().getBoolean("Enabled_"));
        where.build();
        query.add("order by Code_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** All users of the book. */
    public boolean listUsers() {
        // Takes the same input, so an Enabled_ in the head filters this list too.
        return userList();
    }
}
