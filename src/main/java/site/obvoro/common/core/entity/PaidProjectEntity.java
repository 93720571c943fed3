/*
 * Maps rows of the paidproject table, one per CorpNo_ and Code_, with a name, several Boolean
 * flags, an Integer It_, a group, a remark and audit fields. The two overridden hooks fill the
 * audit fields from the handle's user code and the current time: on insert both the App and the
 * Update pair, on update only the Update pair. Most fields have only setters; Code_, Name_,
 * Offset_ and It_ can be read back.
 */
package site.obvoro.common.core.entity;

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
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 收付款项目: the table paidproject.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "paidproject")
@SqlServer(type = SqlServerType.Mysql)
@Description("收付款项目")
public class PaidProjectEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String Code_;

    private String Name_;

    // Offset_, IsDefault_, System_, EnableAR_ and EnableAP_ are boxed Booleans, so each may be
    // null as well as true or false; of them only Offset_ has a getter.
    private Boolean Offset_;

    private Boolean IsDefault_;

    private Integer It_;

    private Boolean System_;

    private Boolean EnableAR_;

    private Boolean EnableAP_;

    private String Group_;

    private String Remark_;

    private String AppUser_;

    private Datetime AppDate_;

    private String UpdateUser_;

    private Datetime UpdateDate_;

    /** 建档人员/建档时间 and 更新人员/更新时间: the user who adds the summary, when (as the built-in ones get). */
    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs before the audit fields are filled. AppDate_ and UpdateDate_ come
        // from two separate new Datetime() calls, so they can differ by the time between those
        // calls.
        super.onInsertPost(handle);
        this.AppUser_ = handle.getUserCode();
        this.AppDate_ = new Datetime();
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the summary, when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        // AppUser_ and AppDate_ are left untouched, so they keep their insert-time values while
        // the Update pair moves to the current user and time.
        super.onUpdatePost(handle);
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        this.Code_ = code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        this.Name_ = name_;
    }

    public Boolean getOffset_() {
        return Offset_;
    }

    public void setOffset_(Boolean offset_) {
        this.Offset_ = offset_;
    }

    public void setIsDefault_(Boolean isDefault_) {
        this.IsDefault_ = isDefault_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        this.It_ = it_;
    }

    public void setSystem_(Boolean system_) {
        this.System_ = system_;
    }

    public void setEnableAR_(Boolean enableAR_) {
        this.EnableAR_ = enableAR_;
    }

    public void setEnableAP_(Boolean enableAP_) {
        this.EnableAP_ = enableAP_;
    }

    public void setGroup_(String group_) {
        this.Group_ = group_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }
}
