/*
 * Maps rows of the arcashb table, keyed by CorpNo_, TBNo_ and It_, so one TBNo_ can hold several
 * rows told apart by It_. Callers can set the key fields and read them back, except CorpNo_, which
 * is write-only here, and SrcNo_, which is read-only.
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
 * 收款单单身: the table arcashb.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "arcashb")
@SqlServer(type = SqlServerType.Mysql)
@Description("收款单单身")
public class Arcashb extends CustomEntity {

    // Filled by generation rather than by callers; only getUID_ exposes it.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    private Integer It_;

    private String SrcNo_;

    public Integer getUID_() {
        return UID_;
    }

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        this.TBNo_ = tBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        this.It_ = it_;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }
}
