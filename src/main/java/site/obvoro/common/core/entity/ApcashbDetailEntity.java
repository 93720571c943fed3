/*
 * Maps a detail row under a payment document line (table apcashb_detail), keyed by corporation,
 * document number, It_ and DetailIt_. It_ ties it to the apcashb line with the same TBNo_ and It_.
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
 * 付款单单身明细: the table apcashb_detail.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_", "DetailIt_" }, corpNo = true)
@Table(name = "apcashb_detail")
@SqlServer(type = SqlServerType.Mysql)
@Description("付款单单身明细")
public class ApcashbDetailEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    private Integer It_;

    // Numbers the detail within its line; it is the fourth key field.
    private Integer DetailIt_;

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    // Changing It_ moves the detail under another line of the same document.
    public void setIt_(Integer it_) {
        this.It_ = it_;
    }
}
