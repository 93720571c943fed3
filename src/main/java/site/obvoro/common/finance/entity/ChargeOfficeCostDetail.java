/*
 * Holds one line of office supply cost detail in table t_office_cost_detail, keyed within a
 * corporation by tbno_ and it_. Its fields use lower-case names, and the key lists them in that
 * same spelling. A line records the date, the item description and spec, the incoming unit price,
 * the quantity and the amount, plus several cost values. Setters return the entity and take
 * primitives for numbers.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 办公用品成本明细 (table t_office_cost_detail). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tbno_", "it_" }, corpNo = true)
@Table(name = "t_office_cost_detail")
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeCostDetail extends CustomEntity {

    // Generated surrogate id, readable through getUID_.
    @Id
    @GeneratedValue
    private Long UID_;
    // Document time as a Datetime; it is not part of the key.
    private Datetime tb_date_;
    private String tbno_;
    private Integer it_;
    private String desc_;
    private String spec_;
    // Boxed Double, so getInup_, getAmount_, getNum_ and getCost_up_ return null for a value never
    // set.
    private Double inup_;
    private Double amount_;
    private Double num_;
    private Double lastup_;
    // costup_ and cost_up_ are separate fields; setCostup_ and setCost_up_ each write only their
    // own field.
    private Double costup_;
    private Double cost_amount_;
    private Double cost_stock_;
    // Named corp_no_ here, and the key names it the same way.
    private String corp_no_;
    private Double cost_up_;

    public Long getUID_() {
        return UID_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public ChargeOfficeCostDetail setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
        return this;
    }

    // Together with setIt_, this sets the line key, e.g. setTbno_(n).setIt_(1) and
    // setTbno_(n).setIt_(2) are two lines of one document.
    public ChargeOfficeCostDetail setTbno_(String tbno_) {
        this.tbno_ = tbno_;
        return this;
    }

    public Integer getIt_() {
        return it_;
    }

    // Takes an int, so a null Integer argument throws NullPointerException on unboxing, while
    // getIt_ may return null.
    public ChargeOfficeCostDetail setIt_(int it_) {
        this.it_ = it_;
        return this;
    }

    public String getDesc_() {
        return desc_;
    }

    public ChargeOfficeCostDetail setDesc_(String desc_) {
        this.desc_ = desc_;
        return this;
    }

    public String getSpec_() {
        return spec_;
    }

    public ChargeOfficeCostDetail setSpec_(String spec_) {
        this.spec_ = spec_;
        return this;
    }

    public Double getInup_() {
        return inup_;
    }

    public ChargeOfficeCostDetail setInup_(double inup_) {
        this.inup_ = inup_;
        return this;
    }

    public Double getAmount_() {
        return amount_;
    }

    // Takes a primitive, so setAmount_(10) stores 10.0 and a null Double argument fails on
    // unboxing.
    public ChargeOfficeCostDetail setAmount_(double amount_) {
        this.amount_ = amount_;
        return this;
    }

    public Double getNum_() {
        return num_;
    }

    public ChargeOfficeCostDetail setNum_(double num_) {
        this.num_ = num_;
        return this;
    }

    public ChargeOfficeCostDetail setLastup_(double lastup_) {
        this.lastup_ = lastup_;
        return this;
    }

    public ChargeOfficeCostDetail setCostup_(double costup_) {
        this.costup_ = costup_;
        return this;
    }

    public ChargeOfficeCostDetail setCost_amount_(double cost_amount_) {
        this.cost_amount_ = cost_amount_;
        return this;
    }

    public ChargeOfficeCostDetail setCost_stock_(double cost_stock_) {
        this.cost_stock_ = cost_stock_;
        return this;
    }

    public Double getCost_up_() {
        return cost_up_;
    }

    public ChargeOfficeCostDetail setCost_up_(double cost_up_) {
        this.cost_up_ = cost_up_;
        return this;
    }
}
