/*
 * Maps an expense category in t_charge_type, keyed per corp by Code_. The category's usage state
 * is held in the nested enum, and its audit fields are stamped by the insert and update hooks. The
 * insert hook fills the creator and the editor, while the update hook fills only the editor, so
 * AppUser_ and AppDate_ keep their first-save values. The setters return this for chaining, and
 * setCorpNo_ lets a caller fill the first key column directly.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 费用类别 (table t_charge_type). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "t_charge_type")
@SqlServer(type = SqlServerType.Mysql)
public class ChargeTypeEntity extends CustomEntity {

    /** 使用状态, stored as its ordinal: a new category is 使用中 (1, the column default), which the list shows by default, 已停用 (2) can't be edited, 0 and 1 are usable. */
    public enum ChargeTypeUsedEnum {
        未使用, 使用中, 已停用;
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private String Name_;
    private String Code_;
    private String Remark_;
    private Boolean IsVisible_;
    private Boolean IsSpecialType_;
    // Used_ is typed by the nested enum, and setUsed_ accepts null as well as the three constants.
    private ChargeTypeUsedEnum Used_;
    private String CorpNo_;
    private String AppUser_;
    private Datetime AppDate_;
    private String UpdateUser_;
    private Datetime UpdateDate_;

    /** 建档人员/建档时间 and 更新人员/更新时间: the user who adds the category, when it is added. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs first. The four stamps that follow overwrite any audit values a
        // caller set before the insert.
        super.onInsertPost(handle);
        this.AppUser_ = handle.getUserCode();
        // AppDate_ and UpdateDate_ come from two separate new Datetime() calls, so they can differ
        // by the moment between the calls.
        this.AppDate_ = new Datetime();
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the category, when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        // AppUser_ and AppDate_ are left untouched, so they keep the values from the insert.
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    public Long getUID_() {
        return UID_;
    }

    public String getName_() {
        return Name_;
    }

    public ChargeTypeEntity setName_(String Name_) {
        this.Name_ = Name_;
        return this;
    }

    public String getCode_() {
        return Code_;
    }

    public ChargeTypeEntity setCode_(String Code_) {
        this.Code_ = Code_;
        return this;
    }

    public ChargeTypeEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    public ChargeTypeEntity setIsVisible_(Boolean IsVisible_) {
        this.IsVisible_ = IsVisible_;
        return this;
    }

    public ChargeTypeEntity setIsSpecialType_(Boolean IsSpecialType_) {
        this.IsSpecialType_ = IsSpecialType_;
        return this;
    }

    public ChargeTypeEntity setUsed_(ChargeTypeUsedEnum Used_) {
        this.Used_ = Used_;
        return this;
    }

    // CorpNo_ is the first declared key column, so changing it gives this instance a key under
    // another corp.
    public ChargeTypeEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }
}
