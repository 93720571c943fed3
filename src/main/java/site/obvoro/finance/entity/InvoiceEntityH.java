/*
 * Maps one invoice head to a MySQL row through CustomEntity, holding the document key, the book
 * and object, the external invoice and application numbers, kind, tax rate, totals, red flag,
 * status, and who created and last changed it. The two hooks keep the audit columns: onInsertPost
 * sets company, creator and updater with their times, and onUpdatePost refreshes only the updater
 * and its time. Key and index use field names, so columns go by field name and each @Column name
 * is a caption.
 */
package site.obvoro.finance.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import site.obvoro.common.TBStatusEnum;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 发票单头 (t_invoice_h). One purchase or sales invoice of a book (TB_ tells which); its lines are the t_invoice_b rows with the same TBNo_.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "t_invoice_h", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tb", columnList = "CorpNo_,TBNo_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("发票单头")
public class InvoiceEntityH extends CustomEntity {
    /** Kind of invoice (发票种类). */
    public enum InvoiceTypeEnum {
        /**
         * Order is significant when the numeric InvoiceType_ column holds a constant's position:
         * the default 0 is 增值税普通发票 and 1 is 增值税专用发票.
         */
        增值税普通发票,
        增值税专用发票;
    }

    @Override
    public void onInsertPost(IHandle handle) {
        // After the parent hook, the company, both users and both times are overwritten from the
        // handle and the clock, so values a caller set on these five fields before inserting are
        // discarded.
        super.onInsertPost(handle);
        setCorpNo_(handle.getCorpNo());
        setAppUser_(handle.getUserCode());
        // Two separate new Datetime() calls, so AppDate_ and UpdateDate_ of a fresh row can differ
        // by the time between them.
        setAppDate_(new Datetime());
        setUpdateUser_(handle.getUserCode());
        setUpdateDate_(new Datetime());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // AppUser_ and AppDate_ are left alone here, so an update keeps the creator while the
        // updater and its time move to the current session and moment.
        super.onUpdatePost(handle);
        setUpdateUser_(handle.getUserCode());
        setUpdateDate_(new Datetime());
    }

    // Generated surrogate key; the entity key is CorpNo_ plus TBNo_.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 50)
    private String CorpNo_;

    // Unique per company through uk_corp_tb; the lines in t_invoice_b match on this value.
    @Column(name = "单号", length = 50)
    private String TBNo_;

    @Column(name = "单别", length = 50)
    private String TB_;

    @Column(name = "单据日期", columnDefinition = "datetime")
    private Datetime TBDate_;

    // ObjName_ is a stored copy beside the code, so it holds whatever was written with the row and
    // is not looked up from the code here.
    @Column(name = "对象代码", length = 50)
    private String ObjCode_;

    @Column(name = "对象简称", length = 50)
    private String ObjName_;

    @Column(name = "管理编号", length = 50)
    private String ManageNo_;

    // Kept apart from TBNo_: TBNo_ is the key, while this number and IFNo_ are plain text with no
    // index.
    @Column(name = "发票号码", length = 50)
    private String InvoiceNo_;

    @Column(name = "申请单号", length = 50)
    private String IFNo_;

    @Column(name = "发票种类", length = 11, nullable = false)
    @Describe(def = "0")
    private InvoiceTypeEnum InvoiceType_;

    // Rate, amount and tax are independent Doubles; nothing in the class derives Tax_ from Amount_
    // and TaxRate_ or sums the lines into Amount_.
    @Column(name = "税率", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0")
    private Double TaxRate_;

    @Column(name = "金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0")
    private Double Amount_;

    @Column(name = "税金", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0")
    private Double Tax_;

    // One-character column with default 0, so an invoice not marked red reads as false.
    @Column(name = "红冲否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean IsRed_;

    // Defaults to 0 in the column; the meaning of each value comes from TBStatusEnum.
    @Column(name = "状态", length = 11, nullable = false)
    @Describe(def = "0")
    private TBStatusEnum Status_;

    @Column(name = "确认否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Final_;

    @Column(name = "备注", length = 50)
    private String Remark_;

    @Column(name = "建档人员", length = 50)
    private String AppUser_;

    @Column(name = "建档日期", columnDefinition = "datetime")
    private Datetime AppDate_;

    @Column(name = "更新人员", length = 50)
    private String UpdateUser_;

    // Written in this class only by the two hooks, which set it on every insert and update.
    @Column(name = "更新日期", columnDefinition = "datetime")
    private Datetime UpdateDate_;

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

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }

    public String getObjName_() {
        return ObjName_;
    }

    public void setObjName_(String ObjName_) {
        this.ObjName_ = ObjName_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getInvoiceNo_() {
        return InvoiceNo_;
    }

    public void setInvoiceNo_(String InvoiceNo_) {
        this.InvoiceNo_ = InvoiceNo_;
    }

    public String getIFNo_() {
        return IFNo_;
    }

    public void setIFNo_(String IFNo_) {
        this.IFNo_ = IFNo_;
    }

    public InvoiceTypeEnum getInvoiceType_() {
        return InvoiceType_;
    }

    public void setInvoiceType_(InvoiceTypeEnum InvoiceType_) {
        this.InvoiceType_ = InvoiceType_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    public void setTaxRate_(Double TaxRate_) {
        this.TaxRate_ = TaxRate_;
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

    public Boolean getIsRed_() {
        return IsRed_;
    }

    public void setIsRed_(Boolean IsRed_) {
        this.IsRed_ = IsRed_;
    }

    public TBStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(TBStatusEnum Status_) {
        this.Status_ = Status_;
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

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }
}
