/*
 * Maps one asset class of a company to a row of ware_class_record through CustomEntity, keyed by
 * company and class code, with four account codes, a use state and a remark; it has no @Column
 * metadata and no hooks, so field names alone give the columns.
 */
package site.obvoro.finance.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

/** 资产类别: a class of fixed assets with the accounts its assets post to (table ware_class_record). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "ware_class_record")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产类别")
public class WareClassRecordEntity extends CustomEntity {

    /** 使用状态, stored as its ordinal (the search defaults to 1, the classes in use). */
    public enum WareClassRecordUsedEnum {
        /**
         * Positions are what is stored, so 停用 must stay first and 使用中 second; reordering would
         * flip the state of every saved class.
         */
        停用, 使用中
    }

    // Generated Long key; records are found by CorpNo_ plus Code_ instead.
    @Id
    @GeneratedValue
    private Long UID_;
    private String CorpNo_;
    private String Code_;
    private String ClassName_;
    // Four account codes held as plain strings; nothing here checks them against a chart of
    // accounts.
    private String CrAccCode_;
    private String DrAccCode_;
    private String FAAccCode_;
    private String MrAccCode_;
    // Starts as 使用中 in Java, so a new class is in use unless set otherwise.
    private WareClassRecordUsedEnum Used_ = WareClassRecordUsedEnum.使用中;
    private String Remark_;

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getClassName_() {
        return ClassName_;
    }

    public void setClassName_(String className_) {
        ClassName_ = className_;
    }

    public String getCrAccCode_() {
        return CrAccCode_;
    }

    public void setCrAccCode_(String crAccCode_) {
        CrAccCode_ = crAccCode_;
    }

    public String getDrAccCode_() {
        return DrAccCode_;
    }

    public void setDrAccCode_(String drAccCode_) {
        DrAccCode_ = drAccCode_;
    }

    public String getFAAccCode_() {
        return FAAccCode_;
    }

    public void setFAAccCode_(String fAAccCode_) {
        FAAccCode_ = fAAccCode_;
    }

    public String getMrAccCode_() {
        return MrAccCode_;
    }

    public void setMrAccCode_(String mrAccCode_) {
        MrAccCode_ = mrAccCode_;
    }

    public WareClassRecordUsedEnum getUsed_() {
        return Used_;
    }

    public void setUsed_(WareClassRecordUsedEnum used_) {
        Used_ = used_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }
}
