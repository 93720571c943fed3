package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/** 用户权限: the menu permissions granted to users (user_access: UserCode_, ProcCode_; "*" = every permission). */
@Component
@Scope("prototype")
public class TAppUserAccesss extends CustomService {

    /** The enabled users of CorpNo_ that hold the permission ProcCode_ (Code_, Name_), one row each. */
    public boolean getUserByAccess() {
        MysqlQuery query = new MysqlQuery(this);
        // A user granted both ProcCode_ and "*" joins two access rows. distinct lists that user
        // once.
        query.add("select distinct u.Code_,u.Name_ from userinfo u");
        query.add("inner join user_access a on a.CorpNo_=u.CorpNo_ and a.UserCode_=u.Code_");
        // The corporation comes from the input head, not from the session's corporation.
        query.addWhere().eq("u.CorpNo_", dataIn().head().getString("CorpNo_")).eq("u.Enabled_", true)
                .in("a.ProcCode_", java.util.List.of(dataIn().head().getString("ProcCode_"), "*")).build();
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }
}
