/*
 * Maps one head row of t_psi_adjust_h, keyed by corp_no_ and tb_no_, carrying the amount and tax
 * totals, tax and exchange rates, a status and a final flag. The insert and update hooks stamp
 * create_user_, update_user_ and update_time_ from the handle, so callers only fill in business
 * fields, mostly through setters that return the entity for chaining. Several fields, such as
 * currency_, sales_code_ and ex_rate_, can only be written through this class, while to_cost_,
 * update_user_ and update_time_ can only be read.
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

/** 进销存调整单头 (table t_psi_adjust_h). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = "t_psi_adjust_h")
@SqlServer(type = SqlServerType.Mysql)
public class PsiAdjustHEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String remark_;
    private Double amount_;
    private Double tax_;
    private String tb_no_;
    private String tb_;
    private String currency_;
    private String manage_no_;
    // setStatus_ takes a primitive int, so status_ can be given a number but never cleared to
    // null; getStatus_ still returns null before a value is set or loaded.
    private Integer status_;
    private Boolean final_;
    private Datetime update_time_;
    private String update_user_;
    private Boolean to_cost_;
    private FastDate tb_date_;
    private String corp_no_;
    private Double tax_rate_;
    private String sales_code_;
    private Double ex_rate_;
    private String obj_code_;
    private String create_user_;

    /** 建档人员: the user who makes the document; 更新人员 and 更新时间: the user who saves it, when. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs first, so the user and time set after it are the values this insert
        // keeps; create_user_ is written only in this hook.
        super.onInsertPost(handle);
        this.create_user_ = handle.getUserCode();
        this.update_user_ = handle.getUserCode();
        this.update_time_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the document, when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        // create_user_ is left alone, so the creator survives every later save.
        this.update_user_ = handle.getUserCode();
        this.update_time_ = new Datetime();
    }

    public String getRemark_() {
        return remark_;
    }

    public PsiAdjustHEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }

    public Double getAmount_() {
        return amount_;
    }

    // amount_ and tax_ are stored separately; nothing in this class derives one from the other or
    // from tax_rate_, so callers must keep them consistent.
    public PsiAdjustHEntity setAmount_(double amount_) {
        this.amount_ = amount_;
        return this;
    }

    public Double getTax_() {
        return tax_;
    }

    public PsiAdjustHEntity setTax_(double tax_) {
        this.tax_ = tax_;
        return this;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public PsiAdjustHEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public String getTb_() {
        return tb_;
    }

    public PsiAdjustHEntity setTb_(String tb_) {
        this.tb_ = tb_;
        return this;
    }

    public PsiAdjustHEntity setCurrency_(String currency_) {
        this.currency_ = currency_;
        return this;
    }

    public PsiAdjustHEntity setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
        return this;
    }

    public Integer getStatus_() {
        return status_;
    }

    public PsiAdjustHEntity setStatus_(int status_) {
        this.status_ = status_;
        return this;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public PsiAdjustHEntity setFinal_(Boolean final_) {
        this.final_ = final_;
        return this;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public Boolean getTo_cost_() {
        return to_cost_;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public PsiAdjustHEntity setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
        return this;
    }

    public PsiAdjustHEntity setTax_rate_(double tax_rate_) {
        this.tax_rate_ = tax_rate_;
        return this;
    }

    public PsiAdjustHEntity setSales_code_(String sales_code_) {
        this.sales_code_ = sales_code_;
        return this;
    }

    public PsiAdjustHEntity setEx_rate_(double ex_rate_) {
        this.ex_rate_ = ex_rate_;
        return this;
    }

    public PsiAdjustHEntity setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
        return this;
    }
}
