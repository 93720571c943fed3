/*
 * Maps ac_preset_factor, with one row per preset code within a corporation, each carrying a name,
 * a set of Boolean factor_ flags and two Integer values. PresetTargetEntity rows share
 * preset_code_ and carry a _value_ field for each flag name here, with class1_ to class3_ beside
 * factor_class_. Setters return the entity, so a row is filled in one chained call.
 */
package site.obvoro.common.finance.accounting.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 预设因子 (table ac_preset_factor). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "preset_code_" }, corpNo = true)
@Table(name = "ac_preset_factor")
@SqlServer(type = SqlServerType.Mysql)
public class PresetFactorEntity extends CustomEntity {

    // Four cost kinds: material, labour, manufacturing overhead and other. Ordinals follow this
    // declaration order, and no field of this entity has this type.
    public enum CostEnum {
        材料费, 人工费, 制造费用, 其他费用;
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private String preset_name_;
    private String corp_no_;
    private String preset_code_;
    // Each flag is a Boolean, so besides true and false it can be null; unboxing a null flag into
    // boolean throws NullPointerException.
    private Boolean factor_tb_;
    private Boolean factor_class_;
    private Boolean factor_cus_;
    private Boolean factor_bank_;
    private Boolean factor_sup_;
    private Boolean factor_receive_;
    private Boolean factor_dept_;
    private Boolean factor_car_;
    private Boolean factor_payee_;
    private Boolean factor_cost_;
    private Boolean factor_sup_group_;
    private Boolean factor_charge_type_;
    // cost_value_ and car_value_ are Integers, but their setters take int. They can't be set to
    // null through the setters, and passing a null Integer throws NullPointerException on
    // unboxing.
    private Integer cost_value_;
    private Integer car_value_;

    // UID_ is generated on insert (@GeneratedValue) and has no setter here.
    public Long getUID_() {
        return UID_;
    }

    public String getPreset_name_() {
        return preset_name_;
    }

    public PresetFactorEntity setPreset_name_(String preset_name_) {
        this.preset_name_ = preset_name_;
        return this;
    }

    public PresetFactorEntity setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
        return this;
    }

    public PresetFactorEntity setPreset_code_(String preset_code_) {
        this.preset_code_ = preset_code_;
        return this;
    }

    public PresetFactorEntity setFactor_tb_(Boolean factor_tb_) {
        this.factor_tb_ = factor_tb_;
        return this;
    }

    public PresetFactorEntity setFactor_class_(Boolean factor_class_) {
        this.factor_class_ = factor_class_;
        return this;
    }

    public PresetFactorEntity setFactor_cus_(Boolean factor_cus_) {
        this.factor_cus_ = factor_cus_;
        return this;
    }

    public PresetFactorEntity setFactor_bank_(Boolean factor_bank_) {
        this.factor_bank_ = factor_bank_;
        return this;
    }

    public PresetFactorEntity setFactor_sup_(Boolean factor_sup_) {
        this.factor_sup_ = factor_sup_;
        return this;
    }

    public PresetFactorEntity setFactor_receive_(Boolean factor_receive_) {
        this.factor_receive_ = factor_receive_;
        return this;
    }

    public PresetFactorEntity setFactor_dept_(Boolean factor_dept_) {
        this.factor_dept_ = factor_dept_;
        return this;
    }

    public PresetFactorEntity setFactor_car_(Boolean factor_car_) {
        this.factor_car_ = factor_car_;
        return this;
    }

    public PresetFactorEntity setFactor_payee_(Boolean factor_payee_) {
        this.factor_payee_ = factor_payee_;
        return this;
    }

    public PresetFactorEntity setFactor_cost_(Boolean factor_cost_) {
        this.factor_cost_ = factor_cost_;
        return this;
    }

    public PresetFactorEntity setFactor_sup_group_(Boolean factor_sup_group_) {
        this.factor_sup_group_ = factor_sup_group_;
        return this;
    }

    public PresetFactorEntity setFactor_charge_type_(Boolean factor_charge_type_) {
        this.factor_charge_type_ = factor_charge_type_;
        return this;
    }

    public PresetFactorEntity setCost_value_(int cost_value_) {
        this.cost_value_ = cost_value_;
        return this;
    }

    public PresetFactorEntity setCar_value_(int car_value_) {
        this.car_value_ = car_value_;
        return this;
    }
}
