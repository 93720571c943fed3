/*
 * Maps the table dept_user_permission, where each row links a user of a corporation to one extra
 * department.
 */
package site.obvoro.common.pdm.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 部门用户权限: a further department a user may see the documents of.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "UserCode_" }, corpNo = true)
@Table(name = "dept_user_permission", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,UserCode_", unique = false) })
@SqlServer(type = SqlServerType.Mysql)
@Description("部门用户权限")
public class DeptUserPermissionEntity extends CustomEntity {

    // Generated surrogate key, the only unique index of the table.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // The uk_key index on CorpNo_ and UserCode_ is not unique, so a user may have several rows,
    // one per linked department.
    @Column(name = "用户代码", length = 20)
    private String UserCode_;

    @Column(name = "关联部门", length = 20)
    private String LinkDeptCode_;

}
