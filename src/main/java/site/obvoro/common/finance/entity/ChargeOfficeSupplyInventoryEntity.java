/*
 * Maps one row of t_office_supply_inventory. Each row combines ware description fields (class,
 * name, spec, unit, supplier) with quantity fields and two parallel field groups prefixed AU and
 * BU. Unlike the other office-supply entities, its declared key is CorpNo_ plus the generated
 * UID_, so rows are told apart only by identity and several may share the same ware name or class
 * code. There are no hooks: every value comes from the setters or a loaded row, and the setters
 * return this for chaining.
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

/** 办公用品盘点 (table t_office_supply_inventory). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "UID_" }, corpNo = true)
@Table(name = "t_office_supply_inventory")
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeSupplyInventoryEntity extends CustomEntity {

    // UID_ is both generated and part of the declared key, so an instance that has never been
    // inserted carries no full key value until the insert assigns one.
    @Id
    @GeneratedValue
    private Long UID_;
    private String ClassName_;
    private String WareName_;
    private String WareSpec_;
    private String Unit_;
    private String Remark_;
    private String CWCode_;
    // Num_, Price_, BUNum_, Stock_ and UseNum_ are boxed Doubles, which read as null from NULL
    // columns. Their setters take a primitive double, so none of them can be cleared through a
    // setter.
    private Double Num_;
    private Double Price_;
    // IsSerialNumber_ and IsVisible_ take a boxed Boolean and accept null.
    private Boolean IsSerialNumber_;
    private Boolean IsVisible_;
    private String SupCode_;
    private String SupName_;
    // The AU group holds AUHCode_, AUDate_ and AUNo_. The BU group has the same three plus BUNum_,
    // which has no AU counterpart.
    private String AUHCode_;
    private Datetime AUDate_;
    private String BUHCode_;
    private Datetime BUDate_;
    private Double BUNum_;
    private String AUNo_;
    private String BUNo_;
    private String ClassCode_;
    // Stock_ and UseNum_ have the same names as fields of ChargeOfficeSupplyClassEntity. Here they
    // are separate columns of this table, and this class does not copy values between the two.
    private Double Stock_;
    private Double UseNum_;
    private String CorpNo_;

    public String getClassName_() {
        return ClassName_;
    }

    public ChargeOfficeSupplyInventoryEntity setClassName_(String ClassName_) {
        this.ClassName_ = ClassName_;
        return this;
    }

    public String getWareName_() {
        return WareName_;
    }

    public ChargeOfficeSupplyInventoryEntity setWareName_(String WareName_) {
        this.WareName_ = WareName_;
        return this;
    }

    public String getWareSpec_() {
        return WareSpec_;
    }

    public ChargeOfficeSupplyInventoryEntity setWareSpec_(String WareSpec_) {
        this.WareSpec_ = WareSpec_;
        return this;
    }

    public String getUnit_() {
        return Unit_;
    }

    public ChargeOfficeSupplyInventoryEntity setUnit_(String Unit_) {
        this.Unit_ = Unit_;
        return this;
    }

    public String getRemark_() {
        return Remark_;
    }

    public ChargeOfficeSupplyInventoryEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public ChargeOfficeSupplyInventoryEntity setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
        return this;
    }

    public Double getNum_() {
        return Num_;
    }

    // A null Double passed here throws during unboxing, so Num_ can be null only when it is loaded
    // that way or has never been set.
    public ChargeOfficeSupplyInventoryEntity setNum_(double Num_) {
        this.Num_ = Num_;
        return this;
    }

    public Double getPrice_() {
        return Price_;
    }

    public ChargeOfficeSupplyInventoryEntity setPrice_(double Price_) {
        this.Price_ = Price_;
        return this;
    }

    public Boolean getIsSerialNumber_() {
        return IsSerialNumber_;
    }

    public ChargeOfficeSupplyInventoryEntity setIsSerialNumber_(Boolean IsSerialNumber_) {
        this.IsSerialNumber_ = IsSerialNumber_;
        return this;
    }

    public Boolean getIsVisible_() {
        return IsVisible_;
    }

    public ChargeOfficeSupplyInventoryEntity setIsVisible_(Boolean IsVisible_) {
        this.IsVisible_ = IsVisible_;
        return this;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public ChargeOfficeSupplyInventoryEntity setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
        return this;
    }

    public String getSupName_() {
        return SupName_;
    }

    public ChargeOfficeSupplyInventoryEntity setSupName_(String SupName_) {
        this.SupName_ = SupName_;
        return this;
    }

    public String getAUHCode_() {
        return AUHCode_;
    }

    public ChargeOfficeSupplyInventoryEntity setAUHCode_(String AUHCode_) {
        this.AUHCode_ = AUHCode_;
        return this;
    }

    public Datetime getAUDate_() {
        return AUDate_;
    }

    // Both AUDate_ and BUDate_ take a Datetime reference, so they accept null.
    public ChargeOfficeSupplyInventoryEntity setAUDate_(Datetime AUDate_) {
        this.AUDate_ = AUDate_;
        return this;
    }

    public String getBUHCode_() {
        return BUHCode_;
    }

    public ChargeOfficeSupplyInventoryEntity setBUHCode_(String BUHCode_) {
        this.BUHCode_ = BUHCode_;
        return this;
    }

    public Datetime getBUDate_() {
        return BUDate_;
    }

    public ChargeOfficeSupplyInventoryEntity setBUDate_(Datetime BUDate_) {
        this.BUDate_ = BUDate_;
        return this;
    }

    public Double getBUNum_() {
        return BUNum_;
    }

    // BUNum_ follows the same primitive-setter rule as the other quantities.
    public ChargeOfficeSupplyInventoryEntity setBUNum_(double BUNum_) {
        this.BUNum_ = BUNum_;
        return this;
    }

    public String getAUNo_() {
        return AUNo_;
    }

    public ChargeOfficeSupplyInventoryEntity setAUNo_(String AUNo_) {
        this.AUNo_ = AUNo_;
        return this;
    }

    public String getBUNo_() {
        return BUNo_;
    }

    public ChargeOfficeSupplyInventoryEntity setBUNo_(String BUNo_) {
        this.BUNo_ = BUNo_;
        return this;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public ChargeOfficeSupplyInventoryEntity setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
        return this;
    }

    public Double getStock_() {
        return Stock_;
    }

    public ChargeOfficeSupplyInventoryEntity setStock_(double Stock_) {
        this.Stock_ = Stock_;
        return this;
    }

    public Double getUseNum_() {
        return UseNum_;
    }

    public ChargeOfficeSupplyInventoryEntity setUseNum_(double UseNum_) {
        this.UseNum_ = UseNum_;
        return this;
    }
}
