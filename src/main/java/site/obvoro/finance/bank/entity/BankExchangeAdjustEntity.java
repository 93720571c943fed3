/*
 * Maps one exchange-difference adjustment line to the MySQL table t_bank_exchange_adjust. Each
 * line holds an account code, a management number, a summary text, an adjustment amount, an
 * approval flag and remarks. Rows are keyed for the framework by company, YM_ and bank code, and
 * the same three columns form a non-unique index. The insert and update hooks stamp the creating
 * and modifying user and date from the IHandle session. The company number is not assigned by
 * these hooks, even though its column is non-null.
 */
package site.obvoro.finance.bank.entity;

import cn.cerc.db.core.Datetime;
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

@Table(name = "t_bank_exchange_adjust", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "t_bank_exchange_adjust", columnList = "CorpNo_, YM_, BankCode_", unique = false) })
@Entity
@EntityKey(fields = { "CorpNo_", "YM_", "BankCode_" }, corpNo = true)
@Component
@SqlServer(type = SqlServerType.Mysql)
@Description("汇差金额调整表")
public class BankExchangeAdjustEntity extends CustomEntity {

    // This is the generated surrogate key behind the unique PRIMARY index.
    @Id
    @GeneratedValue
    @Column(name = "主键ID", nullable = false, length = 11)
    private Integer UID_;

    @Column(name = "公司别", nullable = false, length = 10)
    private String CorpNo_;

    // YM_ is stored as an Integer and is the middle part of the entity key.
    @Column(name = "平台", nullable = false, length = 10)
    private Integer YM_;

    @Column(name = "银行名称", nullable = false, length = 30)
    private String BankCode_;

    @Column(name = "会计科目", nullable = false, length = 30)
    private String AccCode_;

    @Column(name = "管理编号", nullable = false, length = 30)
    private String ManageNo_;

    @Column(name = "调整摘要", nullable = false, length = 30)
    private String Subject_;

    // The amount is a Double, so it is held as binary floating point rather than as an exact
    // decimal.
    @Column(name = "调整金额", nullable = false, length = 18)
    private Double AdjustAmount_;

    // The approval flag is a non-null Boolean with length 1, so every row must carry an explicit
    // true or false.
    @Column(name = "审核否", nullable = false, length = 1)
    private Boolean Final_;

    // The remark is declared non-null, unlike the optional remark in the API log entity, so an
    // empty value has to be supplied rather than null.
    @Column(name = "备注", nullable = false, length = 200)
    private String Remark_;

    @Column(name = "建档人员", nullable = false, length = 10)
    private String AppUser_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    @Column(name = "修改人员", nullable = false, length = 10)
    private String UpdateUser_;

    @Column(name = "修改日期", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs first, and then both the creation pair and the modification pair are
        // stamped with the session user and the current time.
        super.onInsertPost(handle);
        setAppDate_(new Datetime());
        setAppUser_(handle.getUserCode());
        // This is a second Datetime, separate from the creation stamp, so the two dates can differ
        // slightly on a new row.
        setUpdateDate_(new Datetime());
        setUpdateUser_(handle.getUserCode());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Updates touch only the modifier fields, so the creating user and date written at insert
        // are preserved.
        super.onUpdatePost(handle);
        setUpdateDate_(new Datetime());
        setUpdateUser_(handle.getUserCode());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public Integer getYM_() {
        return YM_;
    }

    public void setYM_(Integer yM_) {
        YM_ = yM_;
    }

    public String getBankCode_() {
        return BankCode_;
    }

    public void setBankCode_(String bankCode_) {
        BankCode_ = bankCode_;
    }

    public String getAccCode_() {
        return AccCode_;
    }

    public void setAccCode_(String accCode_) {
        AccCode_ = accCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String manageNo_) {
        ManageNo_ = manageNo_;
    }

    public String getSubject_() {
        return Subject_;
    }

    public void setSubject_(String subject_) {
        Subject_ = subject_;
    }

    public Double getAdjustAmount_() {
        return AdjustAmount_;
    }

    public void setAdjustAmount_(Double adjustAmount_) {
        AdjustAmount_ = adjustAmount_;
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

}
