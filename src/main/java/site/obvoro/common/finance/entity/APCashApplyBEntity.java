/*
 * Maps one line of apcash_applyb, identified by CorpNo_, TBNo_ and It_ with corpNo = true. Each
 * setter returns this so a line can be built in one chain. getManageNo_ and getSrcTB_ wrap their
 * values in Optional, while the other getters return the raw field, which may be null. Numeric
 * setters take primitives and Boolean and enum setters take objects, so only the latter can store
 * null. The bank fields, APStatus_ and CorpNo_ can be written here but not read back through this
 * class.
 */
package site.obvoro.common.finance.entity;

import java.util.Optional;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 付款申请单身 (table apcash_applyb). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "apcash_applyb")
@SqlServer(type = SqlServerType.Mysql)
public class APCashApplyBEntity extends CustomEntity {

    // Declared order gives 待付款 ordinal 0 and 已付款 ordinal 1. APStatus_ holds one of them and has a
    // setter but no getter here.
    public enum APApplyStatusEnum {
        待付款, 已付款;
    }

    // Generated row id. Identity for lookups is CorpNo_ + TBNo_ + It_, so It_ must differ between
    // lines of the same TBNo_.
    @Id
    @GeneratedValue
    private Long UID_;
    private String TBNo_;
    private String ManageNo_;
    private Double Amount_;
    private Integer It_;
    private String SrcNo_;
    private Integer CPIt_;
    private String Subject_;
    private String SrcTB_;
    private String BankAccount_;
    private String BankNo_;
    private String BankName_;
    private String CPNo_;
    private String APNo_;
    private APApplyStatusEnum APStatus_;
    private Boolean Final_;
    private String Remark_;
    private String CorpNo_;

    public String getTBNo_() {
        return TBNo_;
    }

    public APCashApplyBEntity setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
        return this;
    }

    // A null ManageNo_ comes back as Optional.empty() rather than null, so callers must unwrap it.
    public Optional<String> getManageNo_() {
        return Optional.ofNullable(ManageNo_);
    }

    public APCashApplyBEntity setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
        return this;
    }

    public Double getAmount_() {
        return Amount_;
    }

    // A null Double passed here fails on unboxing; Amount_ itself stays null only until it is set
    // or loaded.
    public APCashApplyBEntity setAmount_(double Amount_) {
        this.Amount_ = Amount_;
        return this;
    }

    public Integer getIt_() {
        return It_;
    }

    // It_ is part of the key, so changing it on a loaded line changes which record the key points
    // at.
    public APCashApplyBEntity setIt_(int It_) {
        this.It_ = It_;
        return this;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public APCashApplyBEntity setSrcNo_(String SrcNo_) {
        this.SrcNo_ = SrcNo_;
        return this;
    }

    public Integer getCPIt_() {
        return CPIt_;
    }

    public APCashApplyBEntity setCPIt_(int CPIt_) {
        this.CPIt_ = CPIt_;
        return this;
    }

    public String getSubject_() {
        return Subject_;
    }

    public APCashApplyBEntity setSubject_(String Subject_) {
        this.Subject_ = Subject_;
        return this;
    }

    // Like getManageNo_, a null SrcTB_ comes back as Optional.empty().
    public Optional<String> getSrcTB_() {
        return Optional.ofNullable(SrcTB_);
    }

    public APCashApplyBEntity setSrcTB_(String SrcTB_) {
        this.SrcTB_ = SrcTB_;
        return this;
    }

    // BankAccount_, BankNo_ and BankName_ have setters but no getters in this class.
    public APCashApplyBEntity setBankAccount_(String BankAccount_) {
        this.BankAccount_ = BankAccount_;
        return this;
    }

    public APCashApplyBEntity setBankNo_(String BankNo_) {
        this.BankNo_ = BankNo_;
        return this;
    }

    public APCashApplyBEntity setBankName_(String BankName_) {
        this.BankName_ = BankName_;
        return this;
    }

    public String getCPNo_() {
        return CPNo_;
    }

    public APCashApplyBEntity setCPNo_(String CPNo_) {
        this.CPNo_ = CPNo_;
        return this;
    }

    public String getAPNo_() {
        return APNo_;
    }

    public APCashApplyBEntity setAPNo_(String APNo_) {
        this.APNo_ = APNo_;
        return this;
    }

    public APCashApplyBEntity setAPStatus_(APApplyStatusEnum APStatus_) {
        this.APStatus_ = APStatus_;
        return this;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    // Final_ takes a Boolean, so null is accepted and kept, unlike the numeric setters.
    public APCashApplyBEntity setFinal_(Boolean Final_) {
        this.Final_ = Final_;
        return this;
    }

    public String getRemark_() {
        return Remark_;
    }

    public APCashApplyBEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    public APCashApplyBEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }
}
