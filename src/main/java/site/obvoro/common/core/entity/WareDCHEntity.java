/*
 * Maps one row of the ware_dch table, identified by CorpNo_ plus TBNo_, and stamps audit fields
 * through CustomEntity hooks. onInsertPost fills the creation pair and the update pair.
 * onUpdatePost refreshes only the update pair, so the creation user and time survive later saves.
 * Business fields are filled through setters.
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
 * 资产调拨单单头: the table ware_dch.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "ware_dch")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产调拨单单头")
public class WareDCHEntity extends CustomEntity {

    // UID_ is the generated JPA @Id with no accessor; @EntityKey uses CorpNo_ and TBNo_ instead.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    private String TB_;

    private Datetime TBDate_;

    private String SupCode_;

    private String DeptCode_;

    private String UserCode_;

    private Integer Type_;

    private Integer Status_;

    private Boolean Final_;

    private Double TOriAmount_;

    // AppUser_, AppDate_, UpdateUser_ and UpdateDate_ have no setters here and are written only by
    // the two hooks.
    private String AppUser_;

    private Datetime AppDate_;

    private String UpdateUser_;

    private Datetime UpdateDate_;

    /** 建档人员 and 建档时间: the user who makes the document, when it is made. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs first, so the stamps below are the last values written in this hook.
        super.onInsertPost(handle);
        this.AppUser_ = handle.getUserCode();
        this.AppDate_ = new Datetime();
        // On insert the update pair is filled too, so a new row already has UpdateUser_ equal to
        // AppUser_ rather than a null update user.
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the document, when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        // AppUser_ and AppDate_ are left alone here, keeping the values from insert.
        super.onUpdatePost(handle);
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    // The setters store values as given, with no checks and null accepted.
    public void setTBNo_(String tBNo_) {
        this.TBNo_ = tBNo_;
    }

    public void setTB_(String tB_) {
        this.TB_ = tB_;
    }

    public void setTBDate_(Datetime tBDate_) {
        this.TBDate_ = tBDate_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String supCode_) {
        this.SupCode_ = supCode_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String deptCode_) {
        this.DeptCode_ = deptCode_;
    }

    public void setUserCode_(String userCode_) {
        this.UserCode_ = userCode_;
    }

    public void setType_(Integer type_) {
        this.Type_ = type_;
    }

    public void setStatus_(Integer status_) {
        this.Status_ = status_;
    }

    public void setFinal_(Boolean final_) {
        this.Final_ = final_;
    }

    public void setTOriAmount_(Double tOriAmount_) {
        this.TOriAmount_ = tOriAmount_;
    }
}
