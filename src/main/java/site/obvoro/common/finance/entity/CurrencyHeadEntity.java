/*
 * Maps one currency row of currencyh, keyed by CorpNo_ and Code_, a pair that the unique index
 * uk_corp_code also enforces in the table. The insert and update hooks stamp the audit columns
 * from the handle's user code and a new Datetime. Callers therefore set only the business fields,
 * through setters that return void and cannot be chained. Point_ and NewRate_ are the only fields
 * that can be read back through this class.
 */
package site.obvoro.common.finance.entity;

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
 * 币别表头: one currency of a corporation, with its current rate. The dated rates are the rows of
 * currencyb with the same CorpNo_ and Code_.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "currencyh", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_code", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("币别表头")
public class CurrencyHeadEntity extends CustomEntity {
    // Runs the base hook first, so the audit values written after it are the ones the row keeps;
    // the creator and updater get the same user code, which has to fit the 10-character columns.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setAppUser_(handle.getUserCode());
        setAppDate_(new Datetime());
        setUpdateUser_(handle.getUserCode());
        setUpdateDate_(new Datetime());
    }

    // Only the updater pair changes here; AppUser_ and AppDate_ keep what the insert hook stamped.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setUpdateUser_(handle.getUserCode());
        setUpdateDate_(new Datetime());
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "币别代码", length = 10, nullable = false)
    private String Code_;

    @Column(name = "币别名称", length = 30, nullable = false)
    private String Name_;

    @Column(name = "小数位", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer Point_;

    @Column(name = "停用否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Disable_;

    @Column(name = "默认币别", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Default_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    // The rate in force today: the latest currencyb rate whose effective date is not after today.
    @Column(name = "当前汇率", precision = 18, scale = 6, nullable = false)
    @Describe(def = "0.000000")
    private Double NewRate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", columnDefinition = "datetime", nullable = false)
    private Datetime AppDate_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
    private Datetime UpdateDate_;

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    // The Integer field has no Java initializer, since the default of 0 is declared only through
    // @Describe, so this can return null before a value is set or loaded and unboxing it would
    // throw.
    public Integer getPoint_() {
        return Point_;
    }

    public void setPoint_(Integer point_) {
        Point_ = point_;
    }

    public void setDisable_(Boolean disable_) {
        Disable_ = disable_;
    }

    public void setDefault_(Boolean default_) {
        Default_ = default_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    // Returns the boxed Double, which is null until set or loaded; the column keeps six decimal
    // places, so a rate set with more digits and read back from the table is not equal to the one
    // that was set.
    public Double getNewRate_() {
        return NewRate_;
    }

    public void setNewRate_(Double newRate_) {
        NewRate_ = newRate_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }
}
