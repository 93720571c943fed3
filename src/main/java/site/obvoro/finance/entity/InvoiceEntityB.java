/*
 * Maps one invoice line to a MySQL row and back through the CustomEntity framework; the fields
 * hold the line's key, its type, the business document, statement and original-invoice lines it
 * points to, the goods data and the amounts. The only logic is onInsertPost, which stamps the
 * company, so the rest is plain storage. The key and indexes list field names such as CorpNo_, so
 * columns go by field name, while each @Column name carries a Chinese caption.
 */
package site.obvoro.finance.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 发票单身 (t_invoice_b). One line of the invoice TBNo_ of t_invoice_h, with the business document line it bills (SrcNo_/SrcIt_).
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "t_invoice_b", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tb", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("发票单身")
public class InvoiceEntityB extends CustomEntity {
    /** Kind of invoice line: goods or services. */
    public enum InvoiceBTypeEnum {
        /**
         * Order is significant when the numeric Type_ column holds a constant's position: 0 is 商品型
         * and 1 is 服务型, so new kinds belong at the end.
         */
        商品型,
        服务型;
    }

    @Override
    public void onInsertPost(IHandle handle) {
        // The parent hook runs first, then CorpNo_ is overwritten with the handle's company, so a
        // value the caller set there is lost and the line lands in the inserting session's
        // company.
        super.onInsertPost(handle);
        setCorpNo_(handle.getCorpNo());
    }

    // Generated surrogate key; the entity's own key is CorpNo_, TBNo_ and It_, not this.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 50)
    private String CorpNo_;

    // Invoice number shared with the t_invoice_h head; the lines of one invoice are all rows with
    // the same CorpNo_ and TBNo_.
    @Column(name = "单号", length = 50)
    private String TBNo_;

    // Unique together with CorpNo_ and TBNo_ under uk_corp_tb, so two lines of one invoice cannot
    // share a value; two lines both left at the default 0 would clash on insert.
    @Column(name = "序", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer It_;

    @Column(name = "类型", length = 11, nullable = false)
    @Describe(def = "0")
    private InvoiceBTypeEnum Type_;

    // SrcTB_, SrcNo_ and SrcIt_ together name the business document line this invoice line bills;
    // SrcIt_ defaults to 0 while the two strings may stay null.
    @Column(name = "业务单别", length = 50)
    private String SrcTB_;

    @Column(name = "业务单号", length = 50)
    private String SrcNo_;

    @Column(name = "业务单序", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer SrcIt_;

    // Points to a statement line by number and line; CRIt_ stays 0 unless set.
    @Column(name = "对账单号", length = 50)
    private String CRNo_;

    @Column(name = "对账单序", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer CRIt_;

    // Points to a line of an earlier invoice by number and line, per its caption; IVIt_ defaults
    // to 0.
    @Column(name = "原发票单号", length = 50)
    private String IVNo_;

    @Column(name = "原发票单序", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer IVIt_;

    @Column(name = "摘要", length = 50)
    private String Subject_;

    @Column(name = "料号", length = 50)
    private String PartCode_;

    @Column(name = "品名", length = 50)
    private String Desc_;

    @Column(name = "规格", length = 50)
    private String Spec_;

    @Column(name = "单位", length = 50)
    private String Unit_;

    // Quantity, price, amount and tax are separate Doubles with scale 4; nothing here computes
    // Amount_ from Num_ and OriUP_ or Tax_ from a rate, so whoever fills the line must keep them
    // consistent.
    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0")
    private Double Num_;

    @Column(name = "单价", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0")
    private Double OriUP_;

    @Column(name = "金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0")
    private Double Amount_;

    @Column(name = "税金", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0")
    private Double Tax_;

    // Three free tag strings of up to 50 characters, with no rule on their content in this class.
    @Column(name = "标记1", length = 50)
    private String Tag1_;

    @Column(name = "标记2", length = 50)
    private String Tag2_;

    @Column(name = "标记3", length = 50)
    private String Tag3_;

    // Stored in a one-character column with default 0, so an unset flag is false.
    @Column(name = "确认否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Final_;

    // Caps at 50 characters like the other text columns.
    @Column(name = "备注", length = 50)
    private String Remark_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public InvoiceBTypeEnum getType_() {
        return Type_;
    }

    public void setType_(InvoiceBTypeEnum Type_) {
        this.Type_ = Type_;
    }

    public String getSrcTB_() {
        return SrcTB_;
    }

    public void setSrcTB_(String SrcTB_) {
        this.SrcTB_ = SrcTB_;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public void setSrcNo_(String SrcNo_) {
        this.SrcNo_ = SrcNo_;
    }

    public Integer getSrcIt_() {
        return SrcIt_;
    }

    public void setSrcIt_(Integer SrcIt_) {
        this.SrcIt_ = SrcIt_;
    }

    public String getCRNo_() {
        return CRNo_;
    }

    public void setCRNo_(String CRNo_) {
        this.CRNo_ = CRNo_;
    }

    public Integer getCRIt_() {
        return CRIt_;
    }

    public void setCRIt_(Integer CRIt_) {
        this.CRIt_ = CRIt_;
    }

    public String getIVNo_() {
        return IVNo_;
    }

    public void setIVNo_(String IVNo_) {
        this.IVNo_ = IVNo_;
    }

    public Integer getIVIt_() {
        return IVIt_;
    }

    public void setIVIt_(Integer IVIt_) {
        this.IVIt_ = IVIt_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String Subject_) {
        this.Subject_ = Subject_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double Tax_) {
        this.Tax_ = Tax_;
    }

    public String getTag1_() {
        return Tag1_;
    }

    public void setTag1_(String Tag1_) {
        this.Tag1_ = Tag1_;
    }

    public String getTag2_() {
        return Tag2_;
    }

    public void setTag2_(String Tag2_) {
        this.Tag2_ = Tag2_;
    }

    public String getTag3_() {
        return Tag3_;
    }

    public void setTag3_(String Tag3_) {
        this.Tag3_ = Tag3_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
