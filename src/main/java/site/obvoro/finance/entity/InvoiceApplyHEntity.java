/*
 * Maps one row of table t_invoice_applyh onto a framework entity whose columns are declared
 * through annotations, identified per company by CorpNo_ plus TBNo_. The insert and update hooks
 * stamp company, user and time from the IHandle, so callers set only the business fields. The
 * remaining members are plain field accessors.
 */
package site.obvoro.finance.entity;

import cn.cerc.db.core.Datetime;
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

import site.obvoro.common.TBStatusEnum;

/**
 * Index1 makes the CorpNo_ and TBNo_ pair unique, matching the entity key, while Index2 serves
 * lookups by company, TBDate_ and TB_. corpNo = true marks the key as scoped to a company.
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
@Table(name = "t_invoice_applyh", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true), //
        @Index(name = "Index1", columnList = "CorpNo_,TBNo_", unique = true), //
        @Index(name = "Index2", columnList = "CorpNo_,TBDate_,TB_")} //
)
@SqlServer(type = SqlServerType.Mysql)
@Description("发票申请单头")
public class InvoiceApplyHEntity extends CustomEntity {

    // Repeats the name given in @Table, so renaming the table means changing both.
    public static final String Table = "t_invoice_applyh";

    // The value comes from the generator when the row is saved, and the PRIMARY index keeps it
    // unique.
    @Id
    @GeneratedValue
    @Column(name = "UID_", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "单据日期", columnDefinition = "datetime", nullable = false)
    private Datetime TBDate_;
    @Column(name = "单别", length = 4)
    private String TB_;
    @Column(name = "单据编号", length = 20, nullable = false)
    private String TBNo_;
    @Column(name = "对象代码", length = 10, nullable = false)
    private String ObjCode_;

    @Column(name = "管理编号", length = 50)
    private String ManageNo_;
    @Column(name = "发票编号", length = 50)
    private String InvoiceNo_;
    // Amount_, Tax_ and TaxRate_ are stored as Double with four decimal places and default to
    // 0.0000; nothing in this class derives one of them from another.
    @Column(name = "金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double Amount_;
    @Column(name = "税金", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double Tax_;
    @Column(name = "税率", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double TaxRate_;
    // Both status columns default to 0.
    @Column(name = "单据状态", length = 11, nullable = false)
    @Describe(def = "0")
    private TBStatusEnum Status_;
    @Column(name = "申请状态", length = 11, nullable = false)
    @Describe(def = "0")
    private ApplyStatus ApplyStatus_;
    // The default is a MySQL bit literal, so a row saved without this field reads back as false.
    @Column(name = "确认否", length = 1, nullable = false)
    @Describe(def = "b'0'")
    private Boolean Final_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;
    @Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
    private Datetime UpdateDate_;
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    @Column(name = "建档时间", columnDefinition = "datetime", nullable = false)
    private Datetime AppDate_;
    @Column(name = "单据编号", length = 20)
    private String IVNo_;

    // Java numbers the constants in the order they are declared, so adding new ones at the end
    // keeps the existing positions unchanged.
    public enum ApplyStatus {
        未接收, //
        已接收, //
        审核中, //
        已开票, //
        已拒绝
    }

    // Runs super first and then overwrites CorpNo_, the creator, the updater and both timestamps
    // with values from the handle. Values a caller set on these fields before inserting are lost.
    // The two new Datetime() calls are separate and may differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);

        this.setCorpNo_(handle.getCorpNo());
        this.setAppDate_(new Datetime());
        this.setAppUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }

    // Refreshes only the update stamp and the company; AppUser_ and AppDate_ keep the values
    // written at insert. Because CorpNo_ is reset from the handle, saving under another company's
    // handle would rewrite the row's company.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);

        this.setCorpNo_(handle.getCorpNo());
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }

    // The accessors below neither check nor convert anything: null, or text longer than a column's
    // declared length, passes through unchanged.
    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String objCode_) {
        ObjCode_ = objCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String manageNo_) {
        ManageNo_ = manageNo_;
    }

    public String getInvoiceNo_() {
        return InvoiceNo_;
    }

    public void setInvoiceNo_(String invoiceNo_) {
        InvoiceNo_ = invoiceNo_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        Amount_ = amount_;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double tax_) {
        Tax_ = tax_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    public void setTaxRate_(Double taxRate_) {
        TaxRate_ = taxRate_;
    }

    public TBStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(TBStatusEnum status_) {
        Status_ = status_;
    }

    public ApplyStatus getApplyStatus_() {
        return ApplyStatus_;
    }

    // Any ApplyStatus constant can be set directly; no transition order between the states is
    // enforced here.
    public void setApplyStatus_(ApplyStatus applyStatus_) {
        ApplyStatus_ = applyStatus_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

    public String getIVNo_() {
        return IVNo_;
    }

    // Sets IVNo_ on its own; nothing in this class keeps it consistent with TBNo_ or InvoiceNo_.
    public void setIVNo_(String IVNo_) {
        this.IVNo_ = IVNo_;
    }
}
