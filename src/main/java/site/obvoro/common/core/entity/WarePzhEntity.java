/*
 * Maps the head of an asset change document to ware_pzh, one row per corp_no_ and tb_no_, the same
 * two fields that begin the key of the ware_pzb line rows. Besides plain column values, it fills
 * two user columns itself. onInsertPost records the handle's user in app_user_ and update_user_,
 * and onUpdatePost refreshes only update_user_. Neither of these fields has a getter or setter, so
 * those two hooks are the only code shown that writes them.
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
 * 资产变动单单头: the table ware_pzh.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = "ware_pzh")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产变动单单头")
public class WarePzhEntity extends CustomEntity {

    /** What an asset change document changes (change_method_). */
    public enum ChangeMethodEnum {
        /**
         * Renaming a constant changes its name(), and reordering changes its ordinal(). Either
         * change may stop stored rows from matching, whichever of the two the storage uses.
         */
        原值增加, 原值减少, 使用状况调整, 折旧月份调整, 净残值调整, 部门调整
    }

    // There is no setter, so UID_ comes only from the generated key.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String corp_no_;

    private String tb_no_;

    private String tb_;

    private Datetime tb_date_;

    // The field is typed as the nested enum, so only the six listed methods can be set. Being a
    // reference, it may also stay null.
    private ChangeMethodEnum change_method_;

    private Boolean change_period_final_;

    private Integer status_;

    private String user_code_;

    private String dept_code_;

    private Boolean final_;

    // This is a Double, so amounts here are binary floating point. Only a setter exists for it in
    // this class.
    private Double t_ori_amount_;

    private String to_acc_no_;

    private Integer to_acc_;

    private String remark_;

    private String app_user_;

    private String update_user_;

    /** 建档人员: the user who makes the document. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The superclass hook runs first, then both user fields are set from the same handle. A
        // new row therefore starts with app_user_ equal to update_user_.
        super.onInsertPost(handle);
        this.app_user_ = handle.getUserCode();
        this.update_user_ = handle.getUserCode();
    }

    /** 更新人员: the user who changes the document. */
    @Override
    public void onUpdatePost(IHandle handle) {
        // Only update_user_ changes here; app_user_ keeps the user that onInsertPost stored.
        super.onUpdatePost(handle);
        this.update_user_ = handle.getUserCode();
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public ChangeMethodEnum getChange_method_() {
        return change_method_;
    }

    public void setChange_method_(ChangeMethodEnum change_method_) {
        this.change_method_ = change_method_;
    }

    public Boolean getChange_period_final_() {
        return change_period_final_;
    }

    public void setChange_period_final_(Boolean change_period_final_) {
        this.change_period_final_ = change_period_final_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public void setUser_code_(String user_code_) {
        this.user_code_ = user_code_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public void setT_ori_amount_(Double t_ori_amount_) {
        this.t_ori_amount_ = t_ori_amount_;
    }

    public void setTo_acc_no_(String to_acc_no_) {
        this.to_acc_no_ = to_acc_no_;
    }

    public Integer getTo_acc_() {
        return to_acc_;
    }

    public void setTo_acc_(Integer to_acc_) {
        this.to_acc_ = to_acc_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
