/*
 * Maps ac_preset_target, the targets of a preset: for a preset_code_ and a combination of factor
 * values, it gives the account, object and item codes. The entity key spans corp_no_, preset_code_
 * and every _value_ field except sup_group_value_. Two rows that differ only in sup_group_value_,
 * name or codes therefore share one key. Setters return the entity, so a row is filled in one
 * chained call.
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

/** 预设目标 (table ac_preset_target). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "preset_code_", "tb_value_", "class1_value_", "class2_value_", "class3_value_", "cus_value_",
        "dept_value_", "bank_value_", "sup_value_", "receive_value_", "cost_value_", "car_value_", "payee_value_", "charge_type_value_" }, corpNo = true)
@Table(name = "ac_preset_target")
@SqlServer(type = SqlServerType.Mysql)
public class PresetTargetEntity extends CustomEntity {

    // Own or hired vehicles. Ordinals follow this declaration order, and no field of this entity
    // has this type.
    public enum CarTypeEnum {
        自有车辆, 外请车辆;
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private String preset_code_;
    private String preset_name_;
    // Each _value_ field matches a factor_ flag of PresetFactorEntity by name. All of them are
    // Strings except cost_value_ and car_value_.
    private String tb_value_;
    private String class1_value_;
    private String class2_value_;
    private String class3_value_;
    private String cus_value_;
    private String dept_value_;
    private String bank_value_;
    private String sup_value_;
    // sup_group_value_ is the only _value_ field outside the entity key.
    private String sup_group_value_;
    private String receive_value_;
    // These Integers have setters that take int, so they can't be set to null through them, and a
    // null Integer argument throws NullPointerException.
    private Integer cost_value_;
    private Integer car_value_;
    private String payee_value_;
    private String charge_type_value_;
    // acc_code_, obj_code_ and item_code_ are what the target yields. None is part of the key, so
    // changing them keeps the row's identity.
    private String acc_code_;
    private String obj_code_;
    private String item_code_;
    private String corp_no_;

    // UID_ is generated on insert and has no setter.
    public Long getUID_() {
        return UID_;
    }

    public PresetTargetEntity setPreset_code_(String preset_code_) {
        this.preset_code_ = preset_code_;
        return this;
    }

    public String getPreset_name_() {
        return preset_name_;
    }

    public PresetTargetEntity setPreset_name_(String preset_name_) {
        this.preset_name_ = preset_name_;
        return this;
    }

    public PresetTargetEntity setTb_value_(String tb_value_) {
        this.tb_value_ = tb_value_;
        return this;
    }

    public PresetTargetEntity setClass1_value_(String class1_value_) {
        this.class1_value_ = class1_value_;
        return this;
    }

    public PresetTargetEntity setClass2_value_(String class2_value_) {
        this.class2_value_ = class2_value_;
        return this;
    }

    public PresetTargetEntity setClass3_value_(String class3_value_) {
        this.class3_value_ = class3_value_;
        return this;
    }

    public PresetTargetEntity setCus_value_(String cus_value_) {
        this.cus_value_ = cus_value_;
        return this;
    }

    public PresetTargetEntity setDept_value_(String dept_value_) {
        this.dept_value_ = dept_value_;
        return this;
    }

    public PresetTargetEntity setBank_value_(String bank_value_) {
        this.bank_value_ = bank_value_;
        return this;
    }

    public PresetTargetEntity setSup_value_(String sup_value_) {
        this.sup_value_ = sup_value_;
        return this;
    }

    public PresetTargetEntity setSup_group_value_(String sup_group_value_) {
        this.sup_group_value_ = sup_group_value_;
        return this;
    }

    public PresetTargetEntity setReceive_value_(String receive_value_) {
        this.receive_value_ = receive_value_;
        return this;
    }

    public PresetTargetEntity setCost_value_(int cost_value_) {
        this.cost_value_ = cost_value_;
        return this;
    }

    public PresetTargetEntity setCar_value_(int car_value_) {
        this.car_value_ = car_value_;
        return this;
    }

    public PresetTargetEntity setPayee_value_(String payee_value_) {
        this.payee_value_ = payee_value_;
        return this;
    }

    public PresetTargetEntity setCharge_type_value_(String charge_type_value_) {
        this.charge_type_value_ = charge_type_value_;
        return this;
    }

    public PresetTargetEntity setAcc_code_(String acc_code_) {
        this.acc_code_ = acc_code_;
        return this;
    }

    public PresetTargetEntity setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
        return this;
    }

    public PresetTargetEntity setItem_code_(String item_code_) {
        this.item_code_ = item_code_;
        return this;
    }

    public PresetTargetEntity setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
        return this;
    }
}
