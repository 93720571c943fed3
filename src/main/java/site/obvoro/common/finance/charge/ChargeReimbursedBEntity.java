/*
 * Holds one line of a reimbursement slip as a row of t_charge_reimbursed_b, identified by CorpNo_,
 * TBNo_ and It_. Each setter returns this, so values can be chained. The fields are boxed, so each
 * getter gives null until its field is set. The number setters take primitives, so they can never
 * put null back.
 */
package site.obvoro.common.finance.charge;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 费用报销单身 (table t_charge_reimbursed_b). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "t_charge_reimbursed_b")
@SqlServer(type = SqlServerType.Mysql)
public class ChargeReimbursedBEntity extends CustomEntity {

    // Surrogate key generated by the persistence layer, with no accessor here; @EntityKey makes
    // CorpNo_, TBNo_ and It_ the key the row is found by.
    @Id
    @GeneratedValue
    private Long UID_;
    private Boolean Final_;
    private String KPNo_;
    private String VoucherNo_;
    private Double Amount_;
    private String Remark_;
    private String ExpenseCode_;
    private Double TaxAmount_;
    private String Subject_;
    // Together with CorpNo_ this is the key of ChargeReimbursedHEntity, so the lines of one slip
    // share it and differ only in It_.
    private String TBNo_;
    private Integer It_;
    private String CorpNo_;
    private String APNo_;

    public Boolean getFinal_() {
        return Final_;
    }

    public ChargeReimbursedBEntity setFinal_(Boolean Final_) {
        this.Final_ = Final_;
        return this;
    }

    public String getKPNo_() {
        return KPNo_;
    }

    public ChargeReimbursedBEntity setKPNo_(String KPNo_) {
        this.KPNo_ = KPNo_;
        return this;
    }

    public String getVoucherNo_() {
        return VoucherNo_;
    }

    public ChargeReimbursedBEntity setVoucherNo_(String VoucherNo_) {
        this.VoucherNo_ = VoucherNo_;
        return this;
    }

    public Double getAmount_() {
        return Amount_;
    }

    // Takes a primitive, unlike setRemark_ and the other string setters; setTaxAmount_ does the
    // same.
    public ChargeReimbursedBEntity setAmount_(double Amount_) {
        this.Amount_ = Amount_;
        return this;
    }

    public String getRemark_() {
        return Remark_;
    }

    public ChargeReimbursedBEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    public ChargeReimbursedBEntity setExpenseCode_(String ExpenseCode_) {
        this.ExpenseCode_ = ExpenseCode_;
        return this;
    }

    public Double getTaxAmount_() {
        return TaxAmount_;
    }

    public ChargeReimbursedBEntity setTaxAmount_(double TaxAmount_) {
        this.TaxAmount_ = TaxAmount_;
        return this;
    }

    public String getSubject_() {
        return Subject_;
    }

    public ChargeReimbursedBEntity setSubject_(String Subject_) {
        this.Subject_ = Subject_;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public ChargeReimbursedBEntity setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
        return this;
    }

    public Integer getIt_() {
        return It_;
    }

    // Takes an int, so It_, which is part of the key, cannot be set back to null; the lines of one
    // slip need distinct values.
    public ChargeReimbursedBEntity setIt_(int It_) {
        this.It_ = It_;
        return this;
    }

    public ChargeReimbursedBEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }

    public String getAPNo_() {
        return APNo_;
    }

    public ChargeReimbursedBEntity setAPNo_(String APNo_) {
        this.APNo_ = APNo_;
        return this;
    }
}
