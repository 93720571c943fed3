/*
 * Maps one row of the ware_bdb table, identified by CorpNo_, TBNo_ and It_, so one TBNo_ can own
 * many rows told apart by It_. It holds only key fields and the AJNo_ and AJIt_ pair. The class
 * has no hooks or computed values, and its fields are written by plain setters.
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
 * 资产领用单单身: the table ware_bdb.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "ware_bdb")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产领用单单身")
public class WareBdbEntity extends CustomEntity {

    // UID_ is the generated JPA @Id with no accessor; the @EntityKey triple is the business key.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    // It_ is the third key field and tells apart the rows under one TBNo_.
    private Integer It_;

    private String AJNo_;

    private Integer AJIt_;

    public String getCorpNo_() {
        return CorpNo_;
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

    public void setAJNo_(String aJNo_) {
        this.AJNo_ = aJNo_;
    }

    public void setAJIt_(Integer aJIt_) {
        this.AJIt_ = aJIt_;
    }
}
