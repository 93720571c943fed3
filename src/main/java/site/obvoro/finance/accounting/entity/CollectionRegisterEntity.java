/*
 * Maps one collection-register row of table t_fast_register for the cerc entity layer, keyed per
 * company by CorpNo_ plus TBNo_ at the Redis cache level. The two lifecycle overrides fill the
 * audit fields from the caller's IHandle. On insert they stamp the company, the creator, the
 * updater and both times; on update they refresh only the updater and the update time. Status and
 * generation mode are enums whose declaration order lines up with the numeric codes in their
 * column labels, and the remaining members are plain getters and setters over the columns.
 */
package site.obvoro.finance.accounting.entity;

import cn.cerc.db.core.CacheLevelEnum;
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

/**
 * 代收登记记录
 */
@Component
@Entity
@EntityKey(corpNo = true, fields = { "CorpNo_", "TBNo_" }, cache = CacheLevelEnum.Redis)
@Table(name = CollectionRegisterEntity.Table, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_SrcNo", columnList = "CorpNo_,TBNo_", unique = true),
        @Index(name = "IX_ObjCodeA", columnList = "CorpNo_,CusCode_"),
        @Index(name = "IX_ObjCodeB", columnList = "CorpNo_,FastCusCode_"),
        @Index(name = "IX_TBDate_", columnList = "CorpNo_,TBDate_,TB_")})
@SqlServer(type = SqlServerType.Mysql)
@Description("代收登记表")
public class CollectionRegisterEntity extends CustomEntity {
    // Physical table name, referenced by the @Table annotation so it is defined once.
    public static final String Table = "t_fast_register";

    // Review state of a registration. The Status_ column label pairs 0, 1 and 2 with these
    // constants in declaration order, so inserting or reordering constants would break that
    // pairing, and the declared default "0" matches the first constant.
    public enum FastRegisterStatusEnum {
        待审核, 已审核, 已作废;
    }
    // How the registration was produced. The CreateType_ label names only codes 0 and 1, while
    // this enum also declares a third constant at position 2.
    public enum FastCreateType {
        手动, 自动, 历史结转
    }

    // After the parent's handling, CorpNo_ is overwritten with the handle's company, so any
    // company the caller set beforehand is replaced. Creator and updater both get the handle's
    // user code, and each timestamp gets its own new Datetime.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorpNo_(handle.getCorpNo());
        this.setAppUser_(handle.getUserCode());
        this.setUpdateUser_(handle.getUserCode());
        this.setAppDate_(new Datetime());
        this.setUpdateDate_(new Datetime());
    }

    // Only UpdateUser_ and UpdateDate_ change here; CorpNo_, AppUser_ and AppDate_ keep the values
    // stamped at insert.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "代收日期", columnDefinition = "datetime", nullable = false)
    private Datetime TBDate_;

    // Together with CorpNo_, this field forms both the unique CorpNo_SrcNo index and the entity
    // key, so one company cannot hold two rows with the same value here.
    @Column(name = "业务单号", length = 20)
    private String TBNo_;

    @Column(name = "单别", length = 4, nullable = false)
    private String TB_;

    @Column(name = "发货\\退货客户", length = 10, nullable = false)
    private String CusCode_;

    @Column(name = "会员卡号(零售用)", length = 10)
    private String CardNo_;

    // Indexed with CorpNo_ as IX_ObjCodeB, alongside CusCode_ in IX_ObjCodeA, so rows can be
    // looked up within a company by either customer column.
    @Column(name = "代收客户", length = 10, nullable = false)
    private String FastCusCode_;

    // Held as a Double in Java against a column of precision 18 and scale 4, with a declared
    // default of 0.0000.
    @Column(name = "金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double Amount_;

    @Column(name = "手续费", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double HandlingFee_;

    @Column(name = "状态(0待审核1已审核2已作废)", length = 11, nullable = false)
    @Describe(def = "0")
    private FastRegisterStatusEnum Status_;

    @Column(name = "生成方式(0.手动1.自动)", length = 11, nullable = false)
    @Describe(def = "0")
    private FastCreateType CreateType_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    // RANo_ and RBNo_ hold the numbers of the receivable-adjustment documents named in their
    // column labels, for increase and decrease respectively, and both may be left empty.
    @Column(name = "应收调整-增加单号", length = 20)
    private String RANo_;

    @Column(name = "应收调整-减少单号", length = 20)
    private String RBNo_;

    // This field and the audit fields after it are filled by the two hooks above rather than by
    // callers.
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
    private Datetime UpdateDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", columnDefinition = "datetime", nullable = false)
    private Datetime AppDate_;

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

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String cusCode_) {
        CusCode_ = cusCode_;
    }

    public String getCardNo_() {
        return CardNo_;
    }

    public void setCardNo_(String cardNo_) {
        CardNo_ = cardNo_;
    }

    public String getFastCusCode_() {
        return FastCusCode_;
    }

    public void setFastCusCode_(String fastCusCode_) {
        FastCusCode_ = fastCusCode_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        Amount_ = amount_;
    }

    public Double getHandlingFee_() {
        return HandlingFee_;
    }

    public void setHandlingFee_(Double handlingFee_) {
        HandlingFee_ = handlingFee_;
    }

    public FastRegisterStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(FastRegisterStatusEnum status_) {
        Status_ = status_;
    }

    public FastCreateType getCreateType_() {
        return CreateType_;
    }

    public void setCreateType_(FastCreateType createType_) {
        CreateType_ = createType_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public String getRANo_() {
        return RANo_;
    }

    public void setRANo_(String RANo_) {
        this.RANo_ = RANo_;
    }

    public String getRBNo_() {
        return RBNo_;
    }

    public void setRBNo_(String RBNo_) {
        this.RBNo_ = RBNo_;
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
}
