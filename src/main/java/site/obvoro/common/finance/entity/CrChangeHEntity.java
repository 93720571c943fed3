/*
 * Maps the head of a change document in t_cr_change_h, keyed per corp by tb_no_. It holds the
 * document's date, status, final flag, source document fields and reason, and stamps the creator
 * and editor in the framework hooks. The insert hook sets both the create_ and update_ fields,
 * while the update hook sets only the update_ ones, so create_user_ and create_time_ keep their
 * first-save values. The setters return this for chaining.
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

/** 应收变更单头 (table t_cr_change_h). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = "t_cr_change_h")
@SqlServer(type = SqlServerType.Mysql)
public class CrChangeHEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String remark_;
    private String tb_no_;
    private String tb_;
    // tb_date_ is a FastDate, while the create and update times are Datetime.
    private FastDate tb_date_;
    private Integer status_;
    private Boolean final_;
    private Datetime update_time_;
    private String update_user_;
    private String corp_no_;
    private String src_no_;
    private String src_tb_;
    private Integer type_;
    private String reason_;
    private String create_user_;
    private Datetime create_time_;

    /** 更新人员 and 更新时间: the user who saves the document, when. */
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        // Besides the update fields, the insert hook also sets create_user_ and create_time_, and
        // it sets them only here.
        this.create_user_ = handle.getUserCode();
        // create_time_ and update_time_ come from two separate new Datetime() calls, so they can
        // differ by the moment between the calls.
        this.create_time_ = new Datetime();
        this.update_user_ = handle.getUserCode();
        this.update_time_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the document, when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        // create_user_ and create_time_ are not touched, so every later save keeps the insert
        // values.
        this.update_user_ = handle.getUserCode();
        this.update_time_ = new Datetime();
    }

    public CrChangeHEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }

    public CrChangeHEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public String getTb_() {
        return tb_;
    }

    public CrChangeHEntity setTb_(String tb_) {
        this.tb_ = tb_;
        return this;
    }

    public CrChangeHEntity setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
        return this;
    }

    public Integer getStatus_() {
        return status_;
    }

    // This setter takes a primitive int, so status_ can be null only on a row loaded with a NULL
    // column or an instance never given a status.
    public CrChangeHEntity setStatus_(int status_) {
        this.status_ = status_;
        return this;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public CrChangeHEntity setFinal_(Boolean final_) {
        this.final_ = final_;
        return this;
    }

    // There is no setter for update_time_ or update_user_. These getters return what the hooks
    // stamped or what a loaded row held, and null otherwise.
    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }
}
