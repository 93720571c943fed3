/*
 * Holds the opening stock and unit price of an office supply item in table t_office_init_cost,
 * keyed within a corporation by WareName_ and WareSpec_. Setters take primitive doubles and return
 * the entity for chaining.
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

/** 办公用品期初成本 (table t_office_init_cost). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "WareName_", "WareSpec_" }, corpNo = true)
@Table(name = "t_office_init_cost")
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeInitCost extends CustomEntity {

    // Generated surrogate id, readable through getUID_.
    @Id
    @GeneratedValue
    private Long UID_;
    // Boxed Double, so getStock_ and getInup_ return null for a value never set, e.g. on a freshly
    // built entity.
    private Double Stock_;
    private Double Inup_;
    private String CorpNo_;
    private String WareName_;
    private String WareSpec_;

    public Long getUID_() {
        return UID_;
    }

    public Double getStock_() {
        return Stock_;
    }

    public ChargeOfficeInitCost setStock_(double Stock_) {
        this.Stock_ = Stock_;
        return this;
    }

    public Double getInup_() {
        return Inup_;
    }

    public ChargeOfficeInitCost setInup_(double Inup_) {
        this.Inup_ = Inup_;
        return this;
    }

    public String getWareName_() {
        return WareName_;
    }

    public String getWareSpec_() {
        return WareSpec_;
    }

    // WareSpec_ is part of the key together with WareName_ and CorpNo_.
    public ChargeOfficeInitCost setWareSpec_(String WareSpec_) {
        this.WareSpec_ = WareSpec_;
        return this;
    }
}
