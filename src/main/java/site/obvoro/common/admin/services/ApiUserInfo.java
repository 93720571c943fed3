package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/** Users looked up for other corporations' documents. */
@Component
@Scope("prototype")
public class ApiUserInfo extends CustomService {

    /** The enabled users of corporation CorpNo_ with the mobile number Mobile_ (Code_, Name_, ...); none when empty. */
    public boolean getUserInfoByCorpCodeAndPhone() {
        // Without a mobile number nothing is queried. The answer is empty but still reports
        // success.
        if (!dataIn().head().hasValue("Mobile_"))
            return true;
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from userinfo");
        query.addWhere().eq("CorpNo_", dataIn().head().getString("CorpNo_")).eq("Mobile_", dataIn().head().getString("Mobile_"))
                .eq("Enabled_", true).build();
        dataOut().appendDataSet(query.openReadonly());
        // Puts the output on its first user, so callers can read a match without moving the
        // cursor.
        dataOut().first();
        return true;
    }
}
