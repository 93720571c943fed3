/*
 * Maps one t_actual_cost row, identified by corp_no_ and ym_ with corpNo = true, holding four cost
 * parts and a total. The setters return this so calls can be chained. They take primitive doubles,
 * while the getters return Double, which is null until a value is set or loaded. Only ym_ and the
 * cost fields have setters; UID_ and corp_no_ have none.
 */
package site.obvoro.common.finance.cost;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 实际成本 (table t_actual_cost). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "ym_" }, corpNo = true)
@Table(name = "t_actual_cost")
@SqlServer(type = SqlServerType.Mysql)
public class ActualCostEntity extends CustomEntity {

    // Generated row id; the EntityKey finds rows by corp_no_ and ym_ instead.
    @Id
    @GeneratedValue
    private Long UID_;
    private String ym_;
    private Double part_cost_;
    private Double work_cost_;
    private Double charge_cost_;
    private Double other_cost_;
    private Double cost_amount_;
    private String corp_no_;

    public ActualCostEntity setYm_(String ym_) {
        this.ym_ = ym_;
        return this;
    }

    public Double getPart_cost_() {
        return part_cost_;
    }

    // A primitive parameter means a null Double argument throws NullPointerException on unboxing
    // before the call, so null can't be stored through any of these setters.
    public ActualCostEntity setPart_cost_(double part_cost_) {
        this.part_cost_ = part_cost_;
        return this;
    }

    public Double getWork_cost_() {
        return work_cost_;
    }

    public ActualCostEntity setWork_cost_(double work_cost_) {
        this.work_cost_ = work_cost_;
        return this;
    }

    public Double getCharge_cost_() {
        return charge_cost_;
    }

    public ActualCostEntity setCharge_cost_(double charge_cost_) {
        this.charge_cost_ = charge_cost_;
        return this;
    }

    public Double getOther_cost_() {
        return other_cost_;
    }

    public ActualCostEntity setOther_cost_(double other_cost_) {
        this.other_cost_ = other_cost_;
        return this;
    }

    // cost_amount_ is stored as given; nothing in this class adds part, work, charge and other
    // cost to derive it, so callers must keep it consistent.
    public ActualCostEntity setCost_amount_(double cost_amount_) {
        this.cost_amount_ = cost_amount_;
        return this;
    }
}
