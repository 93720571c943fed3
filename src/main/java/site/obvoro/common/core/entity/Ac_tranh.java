/*
 * Maps the header of an accounting voucher (table ac_tranh), one row per corporation and voucher
 * number. Only the voucher date and BusNo_ can be read from outside, and only the corporation can
 * be set.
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

/**
 * 会计凭证单头: the table ac_tranh.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "ac_tranh")
@SqlServer(type = SqlServerType.Mysql)
@Description("会计凭证单头")
public class Ac_tranh extends CustomEntity {

    // A generated id, apart from the CorpNo_ and TBNo_ key that EntityKey names.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    private Datetime TBDate_;

    private String BusNo_;

    private String LeftTBNo_;

    // Sets the first key field, since rows differ by corporation as well as by voucher number.
    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public String getBusNo_() {
        return BusNo_;
    }
}
