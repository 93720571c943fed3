/*
 * Maps rows of the objecttype table, one per CorpNo_ and Code_. Callers set the company, code and
 * name when building a row and read back UID_ and Name_; CorpNo_ and Code_ have no getters here.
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
 * 核算对象类别: the table objecttype.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "objecttype")
@SqlServer(type = SqlServerType.Mysql)
@Description("核算对象类别")
public class ObjectTypeEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    // Forms the key together with CorpNo_, so a duplicate code within one company would make that
    // key ambiguous.
    private String Code_;

    private String Name_;

    public Integer getUID_() {
        return UID_;
    }

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public void setCode_(String code_) {
        this.Code_ = code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        this.Name_ = name_;
    }
}
