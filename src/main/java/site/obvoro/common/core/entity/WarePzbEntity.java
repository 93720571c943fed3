/*
 * Maps one line of an asset change document to a row of ware_pzb, identified by corp_no_, tb_no_
 * and it_. Because corpNo = true, the corporation number is part of that key. The class only holds
 * column values. UID_ is generated and has no setter, and before_value_ and after_value_ are both
 * kept as text whatever the line changes.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 资产变动单单身: the table ware_pzb.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = "ware_pzb")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产变动单单身")
public class WarePzbEntity extends CustomEntity {

    // There is no setter, so the value comes only from the generated key.
    @Id
    @GeneratedValue
    private Integer UID_;

    // This field has a setter but no getter here. It is the first of the three key fields.
    private String corp_no_;

    private String tb_no_;

    // This field completes the entity key after corp_no_ and tb_no_, so two lines of one document
    // need different values here.
    private Integer it_;

    private String class_code_;

    private String ware_code_;

    private String ware_spec_;

    private String unit_;

    private String asset_no_;

    // Both before_value_ and after_value_ are Strings, so any numeric meaning has to be parsed by
    // whoever reads them.
    private String before_value_;

    private String after_value_;

    private String remark_;

    // This is a boxed Boolean, so it is null until set, and unboxing it in a condition throws on
    // null.
    private Boolean final_;

    public Integer getUID_() {
        return UID_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public void setClass_code_(String class_code_) {
        this.class_code_ = class_code_;
    }

    public void setWare_code_(String ware_code_) {
        this.ware_code_ = ware_code_;
    }

    public void setWare_spec_(String ware_spec_) {
        this.ware_spec_ = ware_spec_;
    }

    public void setUnit_(String unit_) {
        this.unit_ = unit_;
    }

    public String getAsset_no_() {
        return asset_no_;
    }

    public void setAsset_no_(String asset_no_) {
        this.asset_no_ = asset_no_;
    }

    public String getBefore_value_() {
        return before_value_;
    }

    public void setBefore_value_(String before_value_) {
        this.before_value_ = before_value_;
    }

    public String getAfter_value_() {
        return after_value_;
    }

    public void setAfter_value_(String after_value_) {
        this.after_value_ = after_value_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }
}
