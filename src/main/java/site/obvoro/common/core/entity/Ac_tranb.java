/*
 * Maps one line of an accounting voucher (table ac_tranb) as an entity bean. A line is keyed by
 * corporation, voucher number and line number, while UID_ is a separate generated id.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 会计凭证单身: the table ac_tranb.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "ac_tranb")
@SqlServer(type = SqlServerType.Mysql)
@Description("会计凭证单身")
public class Ac_tranb extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    // Numbers the line within its voucher; together with CorpNo_ and TBNo_ it forms the key.
    private Integer It_;

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }
}
