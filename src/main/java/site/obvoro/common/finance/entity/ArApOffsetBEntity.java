/*
 * Maps one line of t_arap_offsetb, identified by corp_no_, tb_no_ and it_ with corpNo = true,
 * holding an amount. tb_no_ is a key field it shares with ArApOffsetHEntity, and setters return
 * this for chaining.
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

/** 应收应付对冲单身 (table t_arap_offsetb). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = "t_arap_offsetb")
@SqlServer(type = SqlServerType.Mysql)
public class ArApOffsetBEntity extends CustomEntity {

    // Generated row id; lookups go by corp_no_ + tb_no_ + it_, so it_ must differ between lines of
    // one tb_no_.
    @Id
    @GeneratedValue
    private Long UID_;
    private Integer it_;
    private Double amount_;
    private String corp_no_;
    private String tb_no_;

    public Integer getIt_() {
        return it_;
    }

    public ArApOffsetBEntity setIt_(int it_) {
        this.it_ = it_;
        return this;
    }

    public Double getAmount_() {
        return amount_;
    }

    // A primitive double means a null argument throws on unboxing; amount_ is null only until set
    // or loaded.
    public ArApOffsetBEntity setAmount_(double amount_) {
        this.amount_ = amount_;
        return this;
    }

    // tb_no_ has a setter but no getter here, and corp_no_ has neither.
    public ArApOffsetBEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }
}
