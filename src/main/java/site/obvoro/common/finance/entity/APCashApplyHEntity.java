/*
 * Maps the head of an apcash_applyb document group in apcash_applyh, identified by CorpNo_ and
 * TBNo_ with corpNo = true. Its insert and update hooks stamp the acting user, from
 * handle.getUserCode(), and the current time into AppUser_/AppDate_ and UpdateUser_/UpdateDate_.
 * None of these four has a setter, so the hooks or loading are their only source. The other
 * setters return this for chaining, and numeric ones take primitives. PayType_ is a plain Integer
 * and Status_ a TBStatusEnum.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;

/** 付款申请单头 (table apcash_applyh). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "apcash_applyh")
@SqlServer(type = SqlServerType.Mysql)
public class APCashApplyHEntity extends CustomEntity {

    // 企业 has ordinal 0 and 个人 ordinal 1. PayType_ is an Integer set from an int, and nothing in
    // this class converts between it and these constants.
    public enum PayTypeEnum {
        企业, 个人;
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private String Subject_;
    private Integer PayType_;
    private FastDate TBDate_;
    private FastDate DueDate_;
    private String ObjCode_;
    private String ObjName_;
    private String Remark_;
    private String SalesCode_;
    private String Currency_;
    // Amount_, OriAmount_ and ExRate_ are stored independently; no method here derives Amount_
    // from OriAmount_ and ExRate_, so callers set each one.
    private Double Amount_;
    private Double OriAmount_;
    private Double ExRate_;
    private String SupAccountBank_;
    private String SupAccountNo_;
    private String SupPayeeName_;
    private Boolean Final_;
    // Typed as TBStatusEnum, unlike the Integer PayType_; setStatus_ accepts null.
    private TBStatusEnum Status_;
    private String TB_;
    private String TBNo_;
    private String CorpNo_;
    private Datetime UpdateDate_;
    private String UpdateUser_;
    private String AppUser_;
    private Datetime AppDate_;

    /** 建档人员 and 建档时间: the user who makes the document, when it is made; 更新人员 and 更新时间 likewise. */
    @Override
    public void onInsertPost(IHandle handle) {
        // super runs first and the stamps follow. These values therefore overwrite anything the
        // caller put in the four fields, and the two new Datetime() calls can differ by the moment
        // between them.
        super.onInsertPost(handle);
        this.AppUser_ = handle.getUserCode();
        this.AppDate_ = new Datetime();
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the document, when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        // Only the update pair changes, so AppUser_ and AppDate_ keep their insert values across
        // later saves.
        super.onUpdatePost(handle);
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    public String getSubject_() {
        return Subject_;
    }

    public APCashApplyHEntity setSubject_(String Subject_) {
        this.Subject_ = Subject_;
        return this;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    // A primitive int here means a null Integer argument throws on unboxing.
    public APCashApplyHEntity setPayType_(int PayType_) {
        this.PayType_ = PayType_;
        return this;
    }

    // TBDate_ and DueDate_ are FastDate values with setters but no getters in this class.
    public APCashApplyHEntity setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
        return this;
    }

    public APCashApplyHEntity setDueDate_(FastDate DueDate_) {
        this.DueDate_ = DueDate_;
        return this;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public APCashApplyHEntity setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
        return this;
    }

    public APCashApplyHEntity setObjName_(String ObjName_) {
        this.ObjName_ = ObjName_;
        return this;
    }

    public String getRemark_() {
        return Remark_;
    }

    public APCashApplyHEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    public APCashApplyHEntity setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
        return this;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public APCashApplyHEntity setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
        return this;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public APCashApplyHEntity setAmount_(double Amount_) {
        this.Amount_ = Amount_;
        return this;
    }

    public APCashApplyHEntity setOriAmount_(double OriAmount_) {
        this.OriAmount_ = OriAmount_;
        return this;
    }

    public Double getExRate_() {
        return ExRate_;
    }

    public APCashApplyHEntity setExRate_(double ExRate_) {
        this.ExRate_ = ExRate_;
        return this;
    }

    public String getSupAccountBank_() {
        return SupAccountBank_;
    }

    public APCashApplyHEntity setSupAccountBank_(String SupAccountBank_) {
        this.SupAccountBank_ = SupAccountBank_;
        return this;
    }

    public String getSupAccountNo_() {
        return SupAccountNo_;
    }

    public APCashApplyHEntity setSupAccountNo_(String SupAccountNo_) {
        this.SupAccountNo_ = SupAccountNo_;
        return this;
    }

    public APCashApplyHEntity setSupPayeeName_(String SupPayeeName_) {
        this.SupPayeeName_ = SupPayeeName_;
        return this;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public APCashApplyHEntity setFinal_(Boolean Final_) {
        this.Final_ = Final_;
        return this;
    }

    public TBStatusEnum getStatus_() {
        return Status_;
    }

    public APCashApplyHEntity setStatus_(TBStatusEnum Status_) {
        this.Status_ = Status_;
        return this;
    }

    public APCashApplyHEntity setTB_(String TB_) {
        this.TB_ = TB_;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public APCashApplyHEntity setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
        return this;
    }

    public APCashApplyHEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }

    // null on a new entity until onInsertPost runs or a row is loaded, since no setter writes it.
    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    // Set by onInsertPost or by loading; onUpdatePost never touches it.
    public String getAppUser_() {
        return AppUser_;
    }
}
