/*
 * Maps one head row of t_qf_conversion_h per corporation, tb_no_ and change_version_, holding a
 * cus_code_ and a target_cus_code_ together with the date, reason and target_no_. The insert and
 * update hooks stamp create_user_ and update_user_ from the handle's user code. Unlike the other
 * head entities here, these hooks stamp no time. Apart from change_version_, every field is
 * write-only, through setters that return the entity.
 */
package site.obvoro.common.finance.entity;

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

/** 对帐单转换单头 (table t_qf_conversion_h). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "change_version_" }, corpNo = true)
@Table(name = "t_qf_conversion_h")
@SqlServer(type = SqlServerType.Mysql)
public class QFConversionHEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    // change_version_ is in the key, so each new version for the same tb_no_ is a separate row;
    // setChange_version_ takes an int, so the version is never null once set.
    private Integer change_version_;
    private String corp_no_;
    private String cus_code_;
    private String target_cus_code_;
    private String tb_no_;
    private FastDate tb_date_;
    private String reason_;
    private String target_no_;
    private String create_user_;
    private String update_user_;

    /** 创建人员 and 修改人员: the user who changes the statement's customer. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs first, so both user fields end up holding the handle's user code
        // whatever the base set; at insert they hold the same value.
        super.onInsertPost(handle);
        this.create_user_ = handle.getUserCode();
        this.update_user_ = handle.getUserCode();
    }

    /** 修改人员: the user whose change of customer updates the record (its target number). */
    @Override
    public void onUpdatePost(IHandle handle) {
        // create_user_ is not touched here, so the creator recorded at insert stays as it was.
        super.onUpdatePost(handle);
        this.update_user_ = handle.getUserCode();
    }

    public Integer getChange_version_() {
        return change_version_;
    }

    public QFConversionHEntity setChange_version_(int change_version_) {
        this.change_version_ = change_version_;
        return this;
    }

    public QFConversionHEntity setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
        return this;
    }

    public QFConversionHEntity setCus_code_(String cus_code_) {
        this.cus_code_ = cus_code_;
        return this;
    }

    public QFConversionHEntity setTarget_cus_code_(String target_cus_code_) {
        this.target_cus_code_ = target_cus_code_;
        return this;
    }

    public QFConversionHEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public QFConversionHEntity setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
        return this;
    }

    public QFConversionHEntity setReason_(String reason_) {
        this.reason_ = reason_;
        return this;
    }

    public QFConversionHEntity setTarget_no_(String target_no_) {
        this.target_no_ = target_no_;
        return this;
    }
}
