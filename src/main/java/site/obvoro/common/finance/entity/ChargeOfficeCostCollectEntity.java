/*
 * Holds one summary row of office supply cost in table t_office_cost_collect, keyed within a
 * corporation by Desc_ and Spec_. Besides the quantity, the amount and two unit cost fields, each
 * row carries WareName_, WareSpec_ and a stock cost value. Setters return the entity for chaining
 * and take primitive doubles, while the getters return Double values that can be null.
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

/** 办公用品成本汇总 (table t_office_cost_collect). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Desc_", "Spec_" }, corpNo = true)
@Table(name = "t_office_cost_collect")
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeCostCollectEntity extends CustomEntity {

    // Generated surrogate id, readable through getUID_.
    @Id
    @GeneratedValue
    private Long UID_;
    // Cost_up_ and Costup_ are separate fields despite the similar names; setCostup_ writes only
    // Costup_ and leaves Cost_up_ untouched.
    private Double Cost_up_;
    private Double Num_;
    private Double Amount_;
    // Desc_ and Spec_ identify a row together with CorpNo_, so two rows of one corporation with
    // equal values for both map to the same key.
    private String Desc_;
    private String Spec_;
    private String CorpNo_;
    // WareName_ and WareSpec_ are not part of the key, so changing them does not change which row
    // is meant.
    private String WareName_;
    private String WareSpec_;
    private Double Costup_;
    private Double Cost_stock_;

    public Long getUID_() {
        return UID_;
    }

    public Double getCost_up_() {
        return Cost_up_;
    }

    public ChargeOfficeCostCollectEntity setCost_up_(double Cost_up_) {
        this.Cost_up_ = Cost_up_;
        return this;
    }

    public Double getNum_() {
        return Num_;
    }

    // Takes a primitive, so setNum_(2) stores 2.0 and a null Double argument throws
    // NullPointerException.
    public ChargeOfficeCostCollectEntity setNum_(double Num_) {
        this.Num_ = Num_;
        return this;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public ChargeOfficeCostCollectEntity setAmount_(double Amount_) {
        this.Amount_ = Amount_;
        return this;
    }

    public String getDesc_() {
        return Desc_;
    }

    public ChargeOfficeCostCollectEntity setDesc_(String Desc_) {
        this.Desc_ = Desc_;
        return this;
    }

    public String getSpec_() {
        return Spec_;
    }

    public ChargeOfficeCostCollectEntity setSpec_(String Spec_) {
        this.Spec_ = Spec_;
        return this;
    }

    public String getWareName_() {
        return WareName_;
    }

    public String getWareSpec_() {
        return WareSpec_;
    }

    public ChargeOfficeCostCollectEntity setWareSpec_(String WareSpec_) {
        this.WareSpec_ = WareSpec_;
        return this;
    }

    public ChargeOfficeCostCollectEntity setCostup_(double Costup_) {
        this.Costup_ = Costup_;
        return this;
    }

    public ChargeOfficeCostCollectEntity setCost_stock_(double Cost_stock_) {
        this.Cost_stock_ = Cost_stock_;
        return this;
    }
}
