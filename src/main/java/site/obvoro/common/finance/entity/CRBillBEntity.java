/*
 * Holds one line of a receivable statement in table crbillb, keyed within a corporation by
 * statement number TBNo_ and line number It_. Besides the amounts and the source reference in
 * SrcTB_ and SrcNo_, a line carries a settlement status, a Final_ flag and an invoiced amount
 * IVAmount_. Setters return the entity for chaining. Numeric setters take primitives, while the
 * getters return wrappers that can be null.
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

/** 应收对帐单身 (table crbillb). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "crbillb")
@SqlServer(type = SqlServerType.Mysql)
public class CRBillBEntity extends CustomEntity {

    // Receivable settlement states: waiting to be offset, offset, offset automatically, or payment
    // requested, with 请款 where the payable side uses 请付.
    public enum ARStatusEnum {
        待冲账, 已冲账, 自动冲账, 已请款;
    }

    // Generated on insert and readable through getUID_, which lets a caller refer to one line
    // without its three-part key.
    @Id
    @GeneratedValue
    private Long UID_;
    // Boxed Double, so the getters return null for a value never set; unboxing such a result
    // throws NullPointerException.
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
    private ARStatusEnum ARStatus_;
    private Double TaxAmount_;
    // Boxed Boolean, so getFinal_ may return null; using that result directly in an if throws
    // NullPointerException, while Boolean.TRUE.equals(getFinal_()) does not.
    private Boolean Final_;
    private Double IVAmount_;

    public Long getUID_() {
        return UID_;
    }

    public Double getNotAmount_() {
        return NotAmount_;
    }

    public CRBillBEntity setNotAmount_(double NotAmount_) {
        this.NotAmount_ = NotAmount_;
        return this;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public CRBillBEntity setAmount_(double Amount_) {
        this.Amount_ = Amount_;
        return this;
    }

    public Double getBillAmount_() {
        return BillAmount_;
    }

    public CRBillBEntity setBillAmount_(double BillAmount_) {
        this.BillAmount_ = BillAmount_;
        return this;
    }

    public String getSrcTB_() {
        return SrcTB_;
    }

    public CRBillBEntity setSrcTB_(String SrcTB_) {
        this.SrcTB_ = SrcTB_;
        return this;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public CRBillBEntity setSrcNo_(String SrcNo_) {
        this.SrcNo_ = SrcNo_;
        return this;
    }

    public CRBillBEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public CRBillBEntity setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
        return this;
    }

    public Integer getIt_() {
        return It_;
    }

    // Takes an int, so a null Integer argument throws NullPointerException on unboxing; with TBNo_
    // set, setIt_(1) and setIt_(2) address two lines of one statement.
    public CRBillBEntity setIt_(int It_) {
        this.It_ = It_;
        return this;
    }

    public String getSubject_() {
        return Subject_;
    }

    public CRBillBEntity setSubject_(String Subject_) {
        this.Subject_ = Subject_;
        return this;
    }

    public CRBillBEntity setReduceAmount_(double ReduceAmount_) {
        this.ReduceAmount_ = ReduceAmount_;
        return this;
    }

    public CRBillBEntity setAddAmount_(double AddAmount_) {
        this.AddAmount_ = AddAmount_;
        return this;
    }

    public ARStatusEnum getARStatus_() {
        return ARStatus_;
    }

    // Accepts null as well as any of the four declared states.
    public CRBillBEntity setARStatus_(ARStatusEnum ARStatus_) {
        this.ARStatus_ = ARStatus_;
        return this;
    }

    public Double getTaxAmount_() {
        return TaxAmount_;
    }

    public CRBillBEntity setTaxAmount_(double TaxAmount_) {
        this.TaxAmount_ = TaxAmount_;
        return this;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    // Unlike the numeric setters, this one takes the wrapper and so can store null.
    public CRBillBEntity setFinal_(Boolean Final_) {
        this.Final_ = Final_;
        return this;
    }

    public Double getIVAmount_() {
        return IVAmount_;
    }

    // Stores a primitive, e.g. setIVAmount_(100) leaves IVAmount_ at 100.0.
    public CRBillBEntity setIVAmount_(double IVAmount_) {
        this.IVAmount_ = IVAmount_;
        return this;
    }
}
