/*
 * Maps one row of t_office_supply_class to a mutable bean that the cerc entity layer reads and
 * writes by field name. Rows are keyed per corp by ClassCode_. Every setter returns the same
 * instance, so several values can be set in one chained expression before the entity is saved.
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

/** 办公用品类别 (table t_office_supply_class). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "ClassCode_" }, corpNo = true)
@Table(name = "t_office_supply_class")
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeSupplyClassEntity extends CustomEntity {

    // UID_ is the identity the database generates, but it is not in the declared key. Lookups by
    // key use CorpNo_ and ClassCode_, while UID_ names the same row through a different column.
    @Id
    @GeneratedValue
    private Long UID_;
    private String WareName_;
    private String ClassCode_;
    // Stock_, UseNum_ and It_ are boxed, so a row read with a NULL column leaves them null.
    // Unboxing a getter's result into a primitive would then throw NullPointerException.
    private Double Stock_;
    private Double UseNum_;
    private Integer It_;
    private String ClassName_;
    private String Unit_;
    private Boolean Disable_;
    private Boolean IsSerialNumber_;
    private Boolean IsVisible_;
    private String Remark_;
    private String CWCode_;
    private String CorpNo_;

    public Long getUID_() {
        return UID_;
    }

    public ChargeOfficeSupplyClassEntity setUID_(Long UID_) {
        this.UID_ = UID_;
        return this;
    }

    public String getWareName_() {
        return WareName_;
    }

    public ChargeOfficeSupplyClassEntity setWareName_(String WareName_) {
        this.WareName_ = WareName_;
        return this;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public ChargeOfficeSupplyClassEntity setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
        return this;
    }

    public Double getStock_() {
        return Stock_;
    }

    // This setter takes a primitive double, so it can never put null back into Stock_. A caller
    // that passes a null Double fails with NullPointerException during unboxing, before this
    // method runs.
    public ChargeOfficeSupplyClassEntity setStock_(double Stock_) {
        this.Stock_ = Stock_;
        return this;
    }

    public Double getUseNum_() {
        return UseNum_;
    }

    public ChargeOfficeSupplyClassEntity setUseNum_(double UseNum_) {
        this.UseNum_ = UseNum_;
        return this;
    }

    public Integer getIt_() {
        return It_;
    }

    // Like the numeric setters, this one takes a primitive, so It_ can be set to any int but not
    // cleared to null through here.
    public ChargeOfficeSupplyClassEntity setIt_(int It_) {
        this.It_ = It_;
        return this;
    }

    public String getClassName_() {
        return ClassName_;
    }

    public ChargeOfficeSupplyClassEntity setClassName_(String ClassName_) {
        this.ClassName_ = ClassName_;
        return this;
    }

    public String getUnit_() {
        return Unit_;
    }

    public ChargeOfficeSupplyClassEntity setUnit_(String Unit_) {
        this.Unit_ = Unit_;
        return this;
    }

    // Disable_, IsSerialNumber_ and IsVisible_ take a boxed Boolean. Unlike the numeric setters,
    // they accept null and so can be cleared.
    public ChargeOfficeSupplyClassEntity setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
        return this;
    }

    public Boolean getIsSerialNumber_() {
        return IsSerialNumber_;
    }

    public ChargeOfficeSupplyClassEntity setIsSerialNumber_(Boolean IsSerialNumber_) {
        this.IsSerialNumber_ = IsSerialNumber_;
        return this;
    }

    public Boolean getIsVisible_() {
        return IsVisible_;
    }

    public ChargeOfficeSupplyClassEntity setIsVisible_(Boolean IsVisible_) {
        this.IsVisible_ = IsVisible_;
        return this;
    }

    public String getRemark_() {
        return Remark_;
    }

    public ChargeOfficeSupplyClassEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    // CWCode_ is also a declared key column of ChargeOfficeSupplyInfoEntity and a field of the
    // inventory entity. Here it is only stored as given.
    public ChargeOfficeSupplyClassEntity setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
        return this;
    }
}
