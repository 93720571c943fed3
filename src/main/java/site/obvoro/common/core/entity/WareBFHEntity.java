/*
 * Maps one row of the ware_bfh table onto a CustomEntity. It is registered as a Spring component,
 * and its JPA annotations name the table and a MySQL server. @EntityKey identifies each row by
 * CorpNo_ plus TBNo_. Callers fill the business fields through the setters, and the two overridden
 * hooks then stamp AppUser_, AppDate_ and UpdateUser_ from the IHandle at insert and at update.
 * DisposalMode_ is typed by the nested enum rather than held as a plain code.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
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
 * 资产处置单单头: the table ware_bfh.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "ware_bfh")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产处置单单头")
public class WareBFHEntity extends CustomEntity {

    /** How the assets are disposed of (DisposalMode_). */
    public enum DisposalModeEnum {
        /**
         * As an enum-typed field, DisposalMode_ can hold only these two constants or null.
         */
        报废, 出售
    }

    // UID_ is the JPA @Id with @GeneratedValue and has no accessor here, so its value comes from
    // generation and not from callers. The business key named in @EntityKey is CorpNo_ plus TBNo_.
    @Id
    @GeneratedValue
    private Integer UID_;

    // CorpNo_ is the first of the two @EntityKey fields; together with TBNo_ it picks out one row.
    private String CorpNo_;

    private String TBNo_;

    private String TB_;

    private Datetime TBDate_;

    private Integer Type_;

    private Integer Status_;

    private String UserCode_;

    private String DeptCode_;

    private Boolean Final_;

    private Double TOriAmount_;

    // Typed as DisposalModeEnum, so a caller cannot store text outside the two constants; until
    // set it is null.
    private DisposalModeEnum DisposalMode_;

    // Tax_ and TaxRate_ are stored independently, and nothing in this class derives one from the
    // other or from TOriAmount_.
    private Double Tax_;

    private Double TaxRate_;

    private String ToAccNo_;

    private Integer ToAcc_;

    // TCleanInc_, TCleanCost_ and TNetValue_ are kept as callers set them; this class computes
    // none of them from the others.
    private Double TCleanInc_;

    private Double TCleanCost_;

    private Double TNetValue_;

    private String Remark_;

    private String CusCode_;

    // AppUser_ and AppDate_ have no setters here and are written only in onInsertPost.
    private String AppUser_;

    private Datetime AppDate_;

    // UpdateUser_ has no setter and is written only by the two hooks; this entity keeps no update
    // date.
    private String UpdateUser_;

    /** 建档人员 and 建档时间: the user who makes the document, when it is made. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The base CustomEntity hook runs first, so the stamps below are the last values written
        // to these fields in this hook.
        super.onInsertPost(handle);
        // AppUser_ and UpdateUser_ both take handle.getUserCode(), so right after insert the two
        // are equal.
        this.AppUser_ = handle.getUserCode();
        this.AppDate_ = new Datetime();
        this.UpdateUser_ = handle.getUserCode();
    }

    /** 更新人员: the user who changes the document. */
    @Override
    public void onUpdatePost(IHandle handle) {
        // Only UpdateUser_ changes on update; AppUser_ and AppDate_ keep the values set at insert.
        super.onUpdatePost(handle);
        this.UpdateUser_ = handle.getUserCode();
    }

    // The accessors store and return values as given; every field is a reference or wrapper type,
    // so each one accepts null.
    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        this.TBNo_ = tBNo_;
    }

    public void setTB_(String tB_) {
        this.TB_ = tB_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime tBDate_) {
        this.TBDate_ = tBDate_;
    }

    public void setType_(Integer type_) {
        this.Type_ = type_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        this.Status_ = status_;
    }

    public String getUserCode_() {
        return UserCode_;
    }

    public void setUserCode_(String userCode_) {
        this.UserCode_ = userCode_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String deptCode_) {
        this.DeptCode_ = deptCode_;
    }

    // Final_ is a Boolean wrapper, so this can return null, and unboxing it to boolean would then
    // throw NullPointerException.
    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        this.Final_ = final_;
    }

    public void setTOriAmount_(Double tOriAmount_) {
        this.TOriAmount_ = tOriAmount_;
    }

    // Returns null until a mode is set, because the field has no default.
    public DisposalModeEnum getDisposalMode_() {
        return DisposalMode_;
    }

    public void setDisposalMode_(DisposalModeEnum disposalMode_) {
        this.DisposalMode_ = disposalMode_;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double tax_) {
        this.Tax_ = tax_;
    }

    public void setTaxRate_(Double taxRate_) {
        this.TaxRate_ = taxRate_;
    }

    public void setToAccNo_(String toAccNo_) {
        this.ToAccNo_ = toAccNo_;
    }

    public Integer getToAcc_() {
        return ToAcc_;
    }

    public void setToAcc_(Integer toAcc_) {
        this.ToAcc_ = toAcc_;
    }

    public Double getTCleanInc_() {
        return TCleanInc_;
    }

    public void setTCleanInc_(Double tCleanInc_) {
        this.TCleanInc_ = tCleanInc_;
    }

    public Double getTCleanCost_() {
        return TCleanCost_;
    }

    public void setTCleanCost_(Double tCleanCost_) {
        this.TCleanCost_ = tCleanCost_;
    }

    public Double getTNetValue_() {
        return TNetValue_;
    }

    public void setTNetValue_(Double tNetValue_) {
        this.TNetValue_ = tNetValue_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String cusCode_) {
        this.CusCode_ = cusCode_;
    }
}
