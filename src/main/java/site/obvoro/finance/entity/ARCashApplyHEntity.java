/*
 * Maps the header of a cash application (请款单) to the arcash_applyh table, one row per document. A
 * unique index on corporation plus document number backs the entity key. The entity carries the
 * counterparty, currency and amounts, status, confirmation flag and audit fields. The insert hook
 * stamps corporation, creator, creation time, updater and update time from the handle. The update
 * hook refreshes only the updater and update time, so the creation fields keep their insert
 * values.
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
 * Besides the unique key index, two non-unique indexes cover counterparty code and document date
 * within a corporation.
 */
@Component
@Entity
@Table(name = ARCashApplyHEntity.Table, indexes = {//
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),//
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_", unique = true),//
        @Index(name = "IX_ARCashH_1", columnList = "CorpNo_,ObjCode_"),//
        @Index(name = "IX_ARCashH_2", columnList = "CorpNo_,TBDate_")})
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
@SqlServer(type = SqlServerType.Mysql)
@Description("请款单")
public class ARCashApplyHEntity extends CustomEntity {
    public static final String Table = "arcash_applyh";

    //UID_
    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 10)
    private Integer UID_;
    //CorpNo_
    @Column(name = "企业编号", nullable = false, length = 10)
    private String CorpNo_;
    //TB_
    @Column(name = "系统单别", nullable = false, length = 4)
    private String TB_;
    //TBNo_
    @Column(name = "单号", nullable = false, length = 20)
    private String TBNo_;
    //TBDate_
    @Column(name = "收款日期", nullable = false, columnDefinition = "datetime")
    private Datetime TBDate_;
    //DueDate_
    @Column(name = "应收日期", nullable = false, columnDefinition = "datetime")
    private Datetime DueDate_;  
    //ObjType_
    @Column(name = "往来对象", nullable = false, length = 11)
    private Integer ObjType_;
    //ObjCode_
    @Column(name = "对象代码", nullable = false, length = 10)
    private String ObjCode_;
    //ObjName_
    @Column(name = "对象名称", length = 30)
    private String ObjName_;
    //CardNo_
    @Column(name = "会员卡号(弃用)", length = 10)
    private String CardNo_;
    //SalesCode_
    @Column(name = "经手人", length = 10)
    private String SalesCode_;
    //Currency_
    @Column(name = "币别", nullable = false, length = 4)
    private String Currency_;
    //ExRate_
    @Column(name = "汇率", nullable = false, precision = 18, scale = 4)
    private Double ExRate_;
    //OriAmount_
    @Column(name = "母币金额", nullable = false, precision = 18, scale = 4)
    private Double OriAmount_;
    //Amount_
    @Column(name = "原币金额", nullable = false, precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double Amount_;
    //Status_
    @Column(name = "单据状态", nullable = false, length = 11)
    private TBStatusEnum Status_;
    //Final_
    @Column(name = "确认否", nullable = false, length = 1)
    private Boolean Final_;
    //Remark_
    @Column(name = "备注", length = 100)
    private String Remark_;
    //UpdateUser_
    @Column(name = "更新人员", nullable = false, length = 10)
    private String UpdateUser_;
    //UpdateDate_
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;
    //AppUser_
    @Column(name = "建档人员", nullable = false, length = 10)
    private String AppUser_;
    //AppDate_
    @Column(name = "建档时间", columnDefinition = "datetime")
    private Datetime AppDate_;
    //Subject_
    @Column(name = "收款摘要", length = 200)
    private String Subject_;
    //IsBE_
    @Column(name = "销售类别(批发或零售)", nullable = false, length = 1)
    @Describe(def = "b'0'")
    private Boolean IsBE_;


    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorpNo_(handle.getCorpNo());
        // AppDate_ and UpdateDate_ each get a separate new Datetime(), so the two values can
        // differ slightly on the same insert.
        this.setAppDate_(new Datetime());
        this.setAppUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        // CorpNo_, AppUser_ and AppDate_ are left as they were loaded; only the update audit pair
        // changes.
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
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

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public Datetime getDueDate_() {
        return DueDate_;
    }

    public void setDueDate_(Datetime dueDate_) {
        DueDate_ = dueDate_;
    }

    public Integer getObjType_() {
        return ObjType_;
    }

    public void setObjType_(Integer objType_) {
        ObjType_ = objType_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public void setObjCode_(String objCode_) {
        ObjCode_ = objCode_;
    }

    public String getObjName_() {
        return ObjName_;
    }

    public void setObjName_(String objName_) {
        ObjName_ = objName_;
    }

    public String getCardNo_() {
        return CardNo_;
    }

    public void setCardNo_(String cardNo_) {
        CardNo_ = cardNo_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String salesCode_) {
        SalesCode_ = salesCode_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String currency_) {
        Currency_ = currency_;
    }

    public Double getExRate_() {
        return ExRate_;
    }

    public void setExRate_(Double exRate_) {
        ExRate_ = exRate_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double oriAmount_) {
        OriAmount_ = oriAmount_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        Amount_ = amount_;
    }

    public TBStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(TBStatusEnum status_) {
        Status_ = status_;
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

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String subject_) {
        Subject_ = subject_;
    }

    // getBE_/setBE_ and getIsBE_/setIsBE_ read and write the same IsBE_ field, so either pair has
    // the same effect.
    public Boolean getBE_() {
        return IsBE_;
    }

    public void setBE_(Boolean BE_) {
        IsBE_ = BE_;
    }

    public Boolean getIsBE_() {
        return IsBE_;
    }

    public void setIsBE_(Boolean BE_) {
        IsBE_ = BE_;
    }
}
