/*
 * Maps the head of a t_arap_offseth document, identified by corp_no_ and tb_no_ with corpNo =
 * true. It holds the two codes being offset, the amount, the offset type, the status and the final
 * flag. The insert hook records create_user_ and update_user_ with update_time_. The update hook
 * refreshes only the last two. Setters return this, and numeric ones take primitives.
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

/** 应收应付对冲单头 (table t_arap_offseth). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = "t_arap_offseth")
@SqlServer(type = SqlServerType.Mysql)
public class ArApOffsetHEntity extends CustomEntity {

    // Ordinals follow declared order, 0 to 3, so 应付冲应付 is 2. offset_type_ is a plain Integer, and
    // nothing in this class converts between it and these constants.
    public enum OffsetType {
        应收冲应收, 应付冲应收, 应付冲应付, 应收冲应付;
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private Double amount_;
    private String tb_no_;
    private String tb_;
    private Integer offset_type_;
    private Boolean final_;
    private FastDate tb_date_;
    // An Integer here, not the TBStatusEnum used by APCashApplyHEntity.
    private Integer status_;
    private Datetime update_time_;
    private String update_user_;
    private String obj_code_;
    private String offset_code_;
    private String corp_no_;
    private String remark_;
    private String create_user_;

    /** 建档人员: the user who makes the document; 更新人员 and 更新时间: the user who saves it, when. */
    @Override
    public void onInsertPost(IHandle handle) {
        // create_user_ is written only here, and this class has no setter for it. There is no
        // create-time field, so update_time_ is the only timestamp after insert.
        super.onInsertPost(handle);
        this.create_user_ = handle.getUserCode();
        this.update_user_ = handle.getUserCode();
        this.update_time_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the document, when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        // create_user_ is left alone, so it keeps the user who first saved the document.
        super.onUpdatePost(handle);
        this.update_user_ = handle.getUserCode();
        this.update_time_ = new Datetime();
    }

    public Double getAmount_() {
        return amount_;
    }

    public ArApOffsetHEntity setAmount_(double amount_) {
        this.amount_ = amount_;
        return this;
    }

    public ArApOffsetHEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public String getTb_() {
        return tb_;
    }

    public ArApOffsetHEntity setTb_(String tb_) {
        this.tb_ = tb_;
        return this;
    }

    public Integer getOffset_type_() {
        return offset_type_;
    }

    // A primitive int here means a null Integer argument throws on unboxing.
    public ArApOffsetHEntity setOffset_type_(int offset_type_) {
        this.offset_type_ = offset_type_;
        return this;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public ArApOffsetHEntity setFinal_(Boolean final_) {
        this.final_ = final_;
        return this;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public ArApOffsetHEntity setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
        return this;
    }

    public Integer getStatus_() {
        return status_;
    }

    public ArApOffsetHEntity setStatus_(int status_) {
        this.status_ = status_;
        return this;
    }

    // null on a new entity until onInsertPost runs or a row is loaded, since no setter writes
    // update_time_ or update_user_.
    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public ArApOffsetHEntity setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
        return this;
    }

    public String getOffset_code_() {
        return offset_code_;
    }

    public ArApOffsetHEntity setOffset_code_(String offset_code_) {
        this.offset_code_ = offset_code_;
        return this;
    }

    public ArApOffsetHEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }
}
