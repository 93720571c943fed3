/*
 * Maps one line of a payable change document in t_cp_change_b. A line is keyed by company,
 * document number and line number, and records which field changes from which old value to which
 * new value. Setters return the entity so calls can be chained.
 */
package site.obvoro.finance.cp.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 应付变更单身 (table t_cp_change_b). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = "t_cp_change_b")
@SqlServer(type = SqlServerType.Mysql)
public class CpChangeBEntity extends CustomEntity {

    // UID_ is generated by the database and is separate from the company, number and line key used
    // by EntityKey.
    @Id
    @GeneratedValue
    private Long UID_;
    private String subject_;
    private String new_value_;
    private String old_value_;
    // Whether this change line is in effect.
    private Boolean final_;
    private String tb_no_;
    private Integer it_;
    private String corp_no_;
    // The name of the field this line changes; old_value_ and new_value_ hold its values as text.
    private String change_field_;
    private Integer src_it_;

    public CpChangeBEntity setSubject_(String subject_) {
        this.subject_ = subject_;
        return this;
    }

    public CpChangeBEntity setNew_value_(String new_value_) {
        this.new_value_ = new_value_;
        return this;
    }

    public CpChangeBEntity setOld_value_(String old_value_) {
        this.old_value_ = old_value_;
        return this;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public CpChangeBEntity setFinal_(Boolean final_) {
        this.final_ = final_;
        return this;
    }

    public CpChangeBEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public Integer getIt_() {
        return it_;
    }

    // Takes a primitive int, so the line number cannot be set to null through this setter.
    public CpChangeBEntity setIt_(int it_) {
        this.it_ = it_;
        return this;
    }
}
