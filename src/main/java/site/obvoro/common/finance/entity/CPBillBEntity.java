/*
 * Holds one line of a payable statement in table cpbillb, keyed within a corporation by statement
 * number TBNo_ and line number It_. Each line carries several amounts (not yet settled, settled,
 * billed, tax, reduce, add and original) and a source reference in SrcTB_ and SrcNo_. It also
 * holds a settlement status typed by the nested enum. Setters return the entity so a line can be
 * built in one chained expression. Numeric setters take primitives while the getters hand back
 * wrappers.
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

/** 应付对帐单身 (table cpbillb). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "cpbillb")
@SqlServer(type = SqlServerType.Mysql)
public class CPBillBEntity extends CustomEntity {

    // Settlement states of a payable line: waiting to be offset, offset, offset automatically, or
    // payment requested.
    public enum APStatusEnum {
        待冲账, 已冲账, 自动冲账, 已请付;
    }

    // Generated surrogate id; the line itself is found by CorpNo_, TBNo_ and It_.
    @Id
    @GeneratedValue
    private Long UID_;
    // Amounts are boxed Double, so a getter returns null for a value never loaded or set, and
    // unboxing that result into a double throws NullPointerException.
    private Double NotAmount_;
    private Double Amount_;
    private Double BillAmount_;
    private String SrcTB_;
    private String SrcNo_;
    private String CorpNo_;
    private String TBNo_;
    private Integer It_;
    private String Subject_;
    private Double ReduceAmount_;
    private Double AddAmount_;
    // Typed by the enum itself, so only one of the four declared states (or null) can be held.
    private APStatusEnum APStatus_;
    private Double TaxAmount_;
    private Double OriginalAmount_;
    private String ManageNo_;

    public Double getNotAmount_() {
        return NotAmount_;
    }

    // Takes a primitive, so passing a null Double throws NullPointerException before the
    // assignment; an argument of 5 is stored as 5.0.
    public CPBillBEntity setNotAmount_(double NotAmount_) {
        this.NotAmount_ = NotAmount_;
        return this;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public CPBillBEntity setAmount_(double Amount_) {
        this.Amount_ = Amount_;
        return this;
    }

    public Double getBillAmount_() {
        return BillAmount_;
    }

    public CPBillBEntity setBillAmount_(double BillAmount_) {
        this.BillAmount_ = BillAmount_;
        return this;
    }

    public String getSrcTB_() {
        return SrcTB_;
    }

    public CPBillBEntity setSrcTB_(String SrcTB_) {
        this.SrcTB_ = SrcTB_;
        return this;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public CPBillBEntity setSrcNo_(String SrcNo_) {
        this.SrcNo_ = SrcNo_;
        return this;
    }

    public CPBillBEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public CPBillBEntity setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
        return this;
    }

    public Integer getIt_() {
        return It_;
    }

    // With TBNo_ set, setIt_(2) makes the key (CorpNo_, TBNo_, 2), so each line of one statement
    // needs its own It_; a null Integer argument fails on unboxing.
    public CPBillBEntity setIt_(int It_) {
        this.It_ = It_;
        return this;
    }

    public String getSubject_() {
        return Subject_;
    }

    public CPBillBEntity setSubject_(String Subject_) {
        this.Subject_ = Subject_;
        return this;
    }

    public CPBillBEntity setReduceAmount_(double ReduceAmount_) {
        this.ReduceAmount_ = ReduceAmount_;
        return this;
    }

    public CPBillBEntity setAddAmount_(double AddAmount_) {
        this.AddAmount_ = AddAmount_;
        return this;
    }

    public APStatusEnum getAPStatus_() {
        return APStatus_;
    }

    // Accepts null as well as any of the four states.
    public CPBillBEntity setAPStatus_(APStatusEnum APStatus_) {
        this.APStatus_ = APStatus_;
        return this;
    }

    public Double getTaxAmount_() {
        return TaxAmount_;
    }

    public CPBillBEntity setTaxAmount_(double TaxAmount_) {
        this.TaxAmount_ = TaxAmount_;
        return this;
    }

    public CPBillBEntity setOriginalAmount_(double OriginalAmount_) {
        this.OriginalAmount_ = OriginalAmount_;
        return this;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public CPBillBEntity setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
        return this;
    }
}
