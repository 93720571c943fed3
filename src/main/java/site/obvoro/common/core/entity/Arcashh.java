/*
 * Maps rows of the arcashh table, one per CorpNo_ plus TBNo_, carrying a status held as
 * TBStatusEnum and a date held as the framework's Datetime. CorpNo_ and TBDate_ can be set but not
 * read back through this class, while TBNo_ and Status_ have both getter and setter.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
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
import site.obvoro.common.TBStatusEnum;

/**
 * 收款单单头: the table arcashh.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "arcashh")
@SqlServer(type = SqlServerType.Mysql)
@Description("收款单单头")
public class Arcashh extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    // Typed as TBStatusEnum, so only that enum's constants or null can be stored here.
    private TBStatusEnum Status_;

    // A cn.cerc.db.core Datetime, not a java.time type; only a setter exists.
    private Datetime TBDate_;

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

    public TBStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(TBStatusEnum status_) {
        this.Status_ = status_;
    }

    public void setTBDate_(Datetime tBDate_) {
        this.TBDate_ = tBDate_;
    }
}
