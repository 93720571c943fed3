/*
 * Maps one line of t_psi_adjust_b, keyed by corp_no_, tb_no_ and it_. The key extends the one on
 * PsiAdjustHEntity (corp_no_, tb_no_) with it_, so a single tb_no_ holds many lines told apart by
 * it_. Source number, source line, part code and subject are read-only here, while it_, amount,
 * remark, the final flag and tb_no_ are set through chained setters.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 进销存调整单身 (table t_psi_adjust_b). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = "t_psi_adjust_b")
@SqlServer(type = SqlServerType.Mysql)
public class PsiAdjustBEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private Integer it_;
    private Double amount_;
    private String remark_;
    private Boolean final_;
    private String src_no_;
    private String part_code_;
    private String tb_no_;
    // src_it_ is a String while it_ is an Integer, so matching a line to a source line number
    // needs a conversion.
    private String src_it_;
    private String subject_;
    private String corp_no_;

    public Integer getIt_() {
        return it_;
    }

    // Primitive int parameter: it_ cannot be set to null here, though getIt_ still returns null
    // for an entity that was never set or loaded.
    public PsiAdjustBEntity setIt_(int it_) {
        this.it_ = it_;
        return this;
    }

    public Double getAmount_() {
        return amount_;
    }

    public PsiAdjustBEntity setAmount_(double amount_) {
        this.amount_ = amount_;
        return this;
    }

    public String getRemark_() {
        return remark_;
    }

    public PsiAdjustBEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public PsiAdjustBEntity setFinal_(Boolean final_) {
        this.final_ = final_;
        return this;
    }

    public String getSrc_no_() {
        return src_no_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public PsiAdjustBEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public String getSrc_it_() {
        return src_it_;
    }

    public String getSubject_() {
        return subject_;
    }
}
