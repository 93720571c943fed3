/*
 * Holds the head of a reimbursement slip as one row of t_charge_reimbursed_h per CorpNo_ and
 * TBNo_, the same number its lines in ChargeReimbursedBEntity carry. Two lifecycle hooks stamp who
 * made and who last changed the row, and chained setters that each return this fill in the rest.
 * Several fields, such as CorpNo_, SupCode_, PayDate_ and Remark_, can be set but have no getter
 * here. AppUser_ has no accessor at all, so onInsertPost is the only code that writes it.
 */
package site.obvoro.common.finance.charge;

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

/** 费用报销单头 (table t_charge_reimbursed_h). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "t_charge_reimbursed_h")
@SqlServer(type = SqlServerType.Mysql)
public class ChargeReimbursedHEntity extends CustomEntity {

    // Generated surrogate key; @EntityKey makes CorpNo_ and TBNo_ the key the head is found by.
    @Id
    @GeneratedValue
    private Long UID_;
    // Typed as Integer, but setStatus_ accepts only an int, so the field stays null only until a
    // value is given.
    private Integer Status_;
    private Boolean AutoGenerate_;
    private Datetime UpdateDate_;
    private String UpdateUser_;
    private Boolean Final_;
    private String HCode_;
    private String ReceiveHCode_;
    private String DeptCode_;
    // TBDate_ is a Datetime while PayDate_ is a FastDate, so each setter needs its own type.
    private Datetime TBDate_;
    private Double TaxRate_;
    private Double Amount_;
    private Double TaxAmount_;
    private String TBNo_;
    private String ReceiveDept_;
    private Integer PayType_;
    private FastDate PayDate_;
    private String CorpNo_;
    private String SupName_;
    private String SupCode_;
    private String ManageNo_;
    private String Remark_;
    // Written by onInsertPost and left alone by onUpdatePost, so it keeps the user who made the
    // slip.
    private String AppUser_;

    /** 建档人员 and 更新人员/更新时间: the user who makes the slip, when. */
    @Override
    public void onInsertPost(IHandle handle) {
        // super runs first, so the stamps below come after anything the base hook does and win if
        // it writes the same fields.
        super.onInsertPost(handle);
        this.AppUser_ = handle.getUserCode();
        // On insert the updater is the maker, so a new slip shows the same user in AppUser_ and
        // UpdateUser_.
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the slip, when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        // As in onInsertPost, the base hook runs first; only UpdateUser_ and UpdateDate_ are
        // replaced, so each update overwrites the previous changer.
        super.onUpdatePost(handle);
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    public Integer getStatus_() {
        return Status_;
    }

    public ChargeReimbursedHEntity setStatus_(int Status_) {
        this.Status_ = Status_;
        return this;
    }

    public Boolean getAutoGenerate_() {
        return AutoGenerate_;
    }

    public ChargeReimbursedHEntity setAutoGenerate_(Boolean AutoGenerate_) {
        this.AutoGenerate_ = AutoGenerate_;
        return this;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    // When either hook runs it overwrites UpdateDate_ and UpdateUser_, so values set through these
    // setters beforehand are replaced.
    public ChargeReimbursedHEntity setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
        return this;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public ChargeReimbursedHEntity setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
        return this;
    }

    public ChargeReimbursedHEntity setFinal_(Boolean Final_) {
        this.Final_ = Final_;
        return this;
    }

    public String getHCode_() {
        return HCode_;
    }

    public ChargeReimbursedHEntity setHCode_(String HCode_) {
        this.HCode_ = HCode_;
        return this;
    }

    public String getReceiveHCode_() {
        return ReceiveHCode_;
    }

    public ChargeReimbursedHEntity setReceiveHCode_(String ReceiveHCode_) {
        this.ReceiveHCode_ = ReceiveHCode_;
        return this;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public ChargeReimbursedHEntity setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
        return this;
    }

    public ChargeReimbursedHEntity setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
        return this;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    // Takes a double, like setAmount_ and setTaxAmount_. The entity stores the three side by side
    // and derives none of them from another.
    public ChargeReimbursedHEntity setTaxRate_(double TaxRate_) {
        this.TaxRate_ = TaxRate_;
        return this;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public ChargeReimbursedHEntity setAmount_(double Amount_) {
        this.Amount_ = Amount_;
        return this;
    }

    public Double getTaxAmount_() {
        return TaxAmount_;
    }

    public ChargeReimbursedHEntity setTaxAmount_(double TaxAmount_) {
        this.TaxAmount_ = TaxAmount_;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public ChargeReimbursedHEntity setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
        return this;
    }

    public ChargeReimbursedHEntity setReceiveDept_(String ReceiveDept_) {
        this.ReceiveDept_ = ReceiveDept_;
        return this;
    }

    public ChargeReimbursedHEntity setPayType_(int PayType_) {
        this.PayType_ = PayType_;
        return this;
    }

    public ChargeReimbursedHEntity setPayDate_(FastDate PayDate_) {
        this.PayDate_ = PayDate_;
        return this;
    }

    public ChargeReimbursedHEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }

    public ChargeReimbursedHEntity setSupName_(String SupName_) {
        this.SupName_ = SupName_;
        return this;
    }

    public ChargeReimbursedHEntity setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
        return this;
    }

    public ChargeReimbursedHEntity setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
        return this;
    }

    public ChargeReimbursedHEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }
}
