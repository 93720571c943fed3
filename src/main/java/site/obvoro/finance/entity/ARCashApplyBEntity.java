/*
 * Maps the body lines of a cash application (请款单身) to the arcash_applyb table, one row per line.
 * The business key is corporation, document number and sequence. Beyond plain accessors, the
 * insert and update hooks overwrite CorpNo_ from the session handle, so the stored corporation is
 * the caller's corporation whatever value was set beforehand. The source document type is the one
 * field read through an Optional.
 */
package site.obvoro.finance.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The EntityKey triple (CorpNo_, TBNo_, It_) is backed by the non-unique index IX_ARCashB_0. The
 * only unique index is on the generated UID_.
 */
@Component
@Entity
@Table(name = ARCashApplyBEntity.Table, indexes = {//
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),//
        @Index(name = "IX_ARCashB_0", columnList = "CorpNo_,TBNo_,It_")})
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
@Description("请款单身")
public class ARCashApplyBEntity extends CustomEntity {
    // Shared by @Table and any code that needs the physical table name, so the two cannot drift
    // apart.
    public static final String Table = "arcash_applyb";

    //UID_
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 11)
    private Integer UID_;
    //CorpNo_
    @Column(name = "企业编号", nullable = false, length = 10)
    private String CorpNo_;
    //TBNo_
    @Column(name = "单号", nullable = false, length = 20)
    private String TBNo_;
    //It_
    @Column(name = "序", nullable = false, length = 11)
    private Integer It_;
    //Subject_
    @Column(name = "摘要", nullable = false, length = 200)
    private String Subject_;
    //Amount_
    @Column(name = "金额", nullable = false, precision = 18, scale = 4)
    private Double Amount_;
    //crno_
    @Column(name = "结账单号", length = 20)
    private String CRNo_;
    //crit_
    @Column(name = "结账单序", length = 11)
    @Describe(def = "0")
    private Integer CRIt_;
    //SrcNo_
    @Column(name = "源头单号(BC、AG、RA、RB、AR)", length = 30)
    private String SrcNo_;

    // Nullable; read through getSrcTB_, which returns an Optional.
    @Column(name = "业务单别", length = 4)
    private String SrcTB_;

    //BankAccount_
    @Column(name = "户名", length = 30)
    private String BankAccount_;
    //BankNo_
    @Column(name = "银行账号", length = 30)
    private String BankNo_;
    //BankName_
    @Column(name = "银行名称", length = 30)
    private String BankName_;

    @Column(name = "收款单号", length = 20)
    private String ARNo_;

    // Not nullable, so one of the ARApplyStatusEnum values must be set before the row is saved.
    @Column(name = "收款状态", nullable = false, length = 11)
    private ARApplyStatusEnum ARStatus_;

    @Column(name = "确认否", nullable = false, length = 1)
    private Boolean Final_;

    // The three collection states a line can take: 待收款, 已收款, 已确认.
    public static enum ARApplyStatusEnum {
        待收款, 已收款, 已确认
    }


    @Override
    public void onInsertPost(IHandle handle) {
        // The superclass hook runs first, and then CorpNo_ is replaced with the handle's
        // corporation.
        super.onInsertPost(handle);
        this.setCorpNo_(handle.getCorpNo());
    }
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        // On update as well, CorpNo_ is reset to the session corporation. A row saved through a
        // handle of another corporation takes that corporation.
        this.setCorpNo_(handle.getCorpNo());
    }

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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String subject_) {
        Subject_ = subject_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        Amount_ = amount_;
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

    public String getSrcNo_() {
        return SrcNo_;
    }

    public void setSrcNo_(String srcNo_) {
        SrcNo_ = srcNo_;
    }

    public String getBankAccount_() {
        return BankAccount_;
    }

    public void setBankAccount_(String bankAccount_) {
        BankAccount_ = bankAccount_;
    }

    public String getBankNo_() {
        return BankNo_;
    }

    public void setBankNo_(String bankNo_) {
        BankNo_ = bankNo_;
    }

    public String getBankName_() {
        return BankName_;
    }

    public void setBankName_(String bankName_) {
        BankName_ = bankName_;
    }

    public String getARNo_() {
        return ARNo_;
    }

    public void setARNo_(String ARNo_) {
        this.ARNo_ = ARNo_;
    }

    public ARApplyStatusEnum getARStatus_() {
        return ARStatus_;
    }

    public void setARStatus_(ARApplyStatusEnum ARStatus_) {
        this.ARStatus_ = ARStatus_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    // Wraps a null SrcTB_ as Optional.empty(), so callers must handle the empty case instead of
    // checking for null.
    public Optional<String> getSrcTB_() {
        return Optional.ofNullable(SrcTB_);
    }

    public void setSrcTB_(String srcTB_) {
        SrcTB_ = srcTB_;
    }
}
