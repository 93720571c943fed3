/*
 * Pairs a user code with an office supply class code within a corporation in table
 * t_office_supply_permission. CorpNo_, ClassCode_ and UserCode_ form the key, so a user has at
 * most one row per class.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 办公用品类别权限 (table t_office_supply_permission). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "ClassCode_", "UserCode_" }, corpNo = true)
@Table(name = "t_office_supply_permission")
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficePermissionEntity extends CustomEntity {

    // Generated surrogate id; rows are identified by the three key fields.
    @Id
    @GeneratedValue
    private Long UID_;
    // DeptCode_ is outside the key, so the same user and class cannot be stored twice with
    // different departments.
    private String DeptCode_;
    private String ClassCode_;
    private String CorpNo_;
    private String UserCode_;

    public String getDeptCode_() {
        return DeptCode_;
    }

    public ChargeOfficePermissionEntity setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
        return this;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public ChargeOfficePermissionEntity setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
        return this;
    }
}
