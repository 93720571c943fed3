/*
 * Maps one head row of ware_ajh per CorpNo_ and TBNo_. It holds the status, date, old and goal
 * department, user, remark, final flag, total amount, type and TB_. The insert and update hooks
 * stamp AppUser_/AppDate_ and UpdateUser_/UpdateDate_ from the handle and the current time.
 * Callers set only the business fields, through setters that return the entity for chaining.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 资产调整单头 (table ware_ajh). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "ware_ajh")
@SqlServer(type = SqlServerType.Mysql)
public class WareAjhEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    // Status_ and Type_ are Integer fields set through int setters, so a setter can give them a
    // number but never clear them to null, and getStatus_ returns null until a value is set or
    // loaded.
    private Integer Status_;
    private FastDate TBDate_;
    private String OldDeptCode_;
    private String GoalDeptCode_;
    private String UserCode_;
    private String Remark_;
    private String CorpNo_;
    private String TBNo_;
    private Boolean Final_;
    private Double TOriAmount_;
    private String TB_;
    private Integer Type_;
    private String AppUser_;
    private Datetime AppDate_;
    private String UpdateUser_;
    private Datetime UpdateDate_;

    /** 建档人员 and 建档时间: the user who makes the document, when it is made. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs first, so these stamps are the final values for the insert; AppDate_
        // and UpdateDate_ come from two separate Datetime objects made one after the other.
        super.onInsertPost(handle);
        this.AppUser_ = handle.getUserCode();
        this.AppDate_ = new Datetime();
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the document, when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        // AppUser_ and AppDate_ are left alone here, so the creation stamp survives every update.
        super.onUpdatePost(handle);
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    public Integer getStatus_() {
        return Status_;
    }

    public WareAjhEntity setStatus_(int Status_) {
        this.Status_ = Status_;
        return this;
    }

    public WareAjhEntity setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
        return this;
    }

    public WareAjhEntity setOldDeptCode_(String OldDeptCode_) {
        this.OldDeptCode_ = OldDeptCode_;
        return this;
    }

    public WareAjhEntity setGoalDeptCode_(String GoalDeptCode_) {
        this.GoalDeptCode_ = GoalDeptCode_;
        return this;
    }

    public WareAjhEntity setUserCode_(String UserCode_) {
        this.UserCode_ = UserCode_;
        return this;
    }

    public WareAjhEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public WareAjhEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public WareAjhEntity setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
        return this;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public WareAjhEntity setFinal_(Boolean Final_) {
        this.Final_ = Final_;
        return this;
    }

    // TOriAmount_ has a setter but no getter, so code holding this entity cannot read the total
    // back through it.
    public WareAjhEntity setTOriAmount_(double TOriAmount_) {
        this.TOriAmount_ = TOriAmount_;
        return this;
    }

    public WareAjhEntity setTB_(String TB_) {
        this.TB_ = TB_;
        return this;
    }

    public WareAjhEntity setType_(int Type_) {
        this.Type_ = Type_;
        return this;
    }
}
