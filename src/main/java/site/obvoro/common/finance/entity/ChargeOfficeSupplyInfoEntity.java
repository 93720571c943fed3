/*
 * Maps one stock line of t_office_supply_info. Rows are keyed per corp by the pair WareCode_ and
 * CWCode_, so one ware code can have a separate row for each CWCode_. The class has no hooks:
 * every value, including the in, out and scrap dates, comes only from its setters or from a loaded
 * row. The setters return this for chaining.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 办公用品库存 (table t_office_supply_info). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "WareCode_", "CWCode_" }, corpNo = true)
@Table(name = "t_office_supply_info")
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeSupplyInfoEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    // Stock_ and Price_ are boxed and read as null from NULL columns, but their setters take a
    // primitive double and cannot clear them.
    private Double Stock_;
    private String WareCode_;
    private String CWCode_;
    // OutDate_, ScrapDate_ and InDate_ are written only through their setters. Nothing in this
    // class fills them when the entity is saved.
    private Datetime OutDate_;
    private String HCode_;
    private String DeptCode_;
    private String CorpNo_;
    private String WareSpec_;
    private Double Price_;
    private String Remark_;
    private Datetime ScrapDate_;
    // ClassCode_ has the same name and type as the key column of ChargeOfficeSupplyClassEntity.
    private String ClassCode_;
    private String Unit_;
    private Datetime InDate_;

    public Long getUID_() {
        return UID_;
    }

    public ChargeOfficeSupplyInfoEntity setUID_(Long UID_) {
        this.UID_ = UID_;
        return this;
    }

    public Double getStock_() {
        return Stock_;
    }

    // A null Double passed here throws during unboxing, before the assignment.
    public ChargeOfficeSupplyInfoEntity setStock_(double Stock_) {
        this.Stock_ = Stock_;
        return this;
    }

    public String getWareCode_() {
        return WareCode_;
    }

    public ChargeOfficeSupplyInfoEntity setWareCode_(String WareCode_) {
        this.WareCode_ = WareCode_;
        return this;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    // CWCode_ is part of the declared key, so setting it changes the key values this instance
    // carries.
    public ChargeOfficeSupplyInfoEntity setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
        return this;
    }

    public ChargeOfficeSupplyInfoEntity setOutDate_(Datetime OutDate_) {
        this.OutDate_ = OutDate_;
        return this;
    }

    public String getHCode_() {
        return HCode_;
    }

    public ChargeOfficeSupplyInfoEntity setHCode_(String HCode_) {
        this.HCode_ = HCode_;
        return this;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public ChargeOfficeSupplyInfoEntity setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
        return this;
    }

    public String getWareSpec_() {
        return WareSpec_;
    }

    public ChargeOfficeSupplyInfoEntity setWareSpec_(String WareSpec_) {
        this.WareSpec_ = WareSpec_;
        return this;
    }

    public Double getPrice_() {
        return Price_;
    }

    // Price_ is set from a primitive. It is null only when the row loads with a NULL column or has
    // never been set.
    public ChargeOfficeSupplyInfoEntity setPrice_(double Price_) {
        this.Price_ = Price_;
        return this;
    }

    public String getRemark_() {
        return Remark_;
    }

    public ChargeOfficeSupplyInfoEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    public ChargeOfficeSupplyInfoEntity setScrapDate_(Datetime ScrapDate_) {
        this.ScrapDate_ = ScrapDate_;
        return this;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public ChargeOfficeSupplyInfoEntity setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
        return this;
    }

    public String getUnit_() {
        return Unit_;
    }

    public ChargeOfficeSupplyInfoEntity setUnit_(String Unit_) {
        this.Unit_ = Unit_;
        return this;
    }

    public ChargeOfficeSupplyInfoEntity setInDate_(Datetime InDate_) {
        this.InDate_ = InDate_;
        return this;
    }
}
