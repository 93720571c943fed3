/*
 * Maps table project_cost: one row per corporation and month, with the unique uk_key index on
 * CorpNo_ and ym_ matching the @EntityKey fields. A row holds four cost amounts, their total and
 * each one's share of that total. In the shown services, SvrInitCost.modifyProjectCost computes
 * and writes the total and shares, and SvrStockInitCost.importProcess reads the work, charge and
 * other costs of a month to share them out. The class declares getters only for the four cost
 * amounts.
 */
package site.obvoro.common.trade.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 项目成本: the actual cost components of a month.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "ym_" }, corpNo = true)
@Table(name = "project_cost", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,ym_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("项目成本")
public class ProjectCostEntity extends CustomEntity {

    // Generated surrogate key behind the unique PRIMARY index; rows are found by CorpNo_ and ym_
    // instead.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // Six characters; modifyProjectCost refuses any ym_ that is not six digits before it reads or
    // writes a row.
    @Column(name = "年月", length = 6)
    private String ym_;

    // Amounts keep four decimals and default to 0; modifyProjectCost stops on any negative cost.
    @Column(name = "材料成本", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double part_cost_;

    @Column(name = "人工成本", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double work_cost_;

    @Column(name = "制造费用", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double charge_cost_;

    @Column(name = "其它成本", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double other_cost_;

    // Sum of the four costs, for example 6 + 3 + 1 + 0 = 10.
    @Column(name = "成本合计", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double cost_amount_;

    // Each share is its cost over the total, rounded to four decimals, and the other share is what
    // the first three leave of 1: a total of 10 gives 0.6, 0.3, 0.1 and 0, and a total of 0 sets
    // every share to 0.
    @Column(name = "材料占比", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double part_ratio_;

    @Column(name = "人工占比", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double work_ratio_;

    @Column(name = "费用占比", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double charge_ratio_;

    @Column(name = "其它占比", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double other_ratio_;

    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }

    public Double getPart_cost_() {
        return part_cost_;
    }

    public void setPart_cost_(Double part_cost_) {
        this.part_cost_ = part_cost_;
    }

    public Double getWork_cost_() {
        return work_cost_;
    }

    public void setWork_cost_(Double work_cost_) {
        this.work_cost_ = work_cost_;
    }

    public Double getCharge_cost_() {
        return charge_cost_;
    }

    public void setCharge_cost_(Double charge_cost_) {
        this.charge_cost_ = charge_cost_;
    }

    public Double getOther_cost_() {
        return other_cost_;
    }

    public void setOther_cost_(Double other_cost_) {
        this.other_cost_ = other_cost_;
    }

    // Setting the total does not update the shares, so a caller changing costs must write both.
    public void setCost_amount_(Double cost_amount_) {
        this.cost_amount_ = cost_amount_;
    }

    public void setPart_ratio_(Double part_ratio_) {
        this.part_ratio_ = part_ratio_;
    }

    public void setWork_ratio_(Double work_ratio_) {
        this.work_ratio_ = work_ratio_;
    }

    public void setCharge_ratio_(Double charge_ratio_) {
        this.charge_ratio_ = charge_ratio_;
    }

    public void setOther_ratio_(Double other_ratio_) {
        this.other_ratio_ = other_ratio_;
    }
}
