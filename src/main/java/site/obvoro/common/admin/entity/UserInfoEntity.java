/*
 * Maps userinfo: Code_ alone is the EntityKey and the unique index uk_key, so a user code is
 * unique across all corporations, and UID_ is a generated id with its own unique index. A row ties
 * the user to a corporation, a department, a mobile number and a staff code, with enable and
 * super-user flags.
 */
package site.obvoro.common.admin.entity;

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
 * 用户: a user of the system; Code_ is the user code.
 */
@Component
@Entity
@EntityKey(fields = { "Code_" })
@Table(name = "userinfo", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("用户")
public class UserInfoEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    @Column(name = "用户代码", length = 10)
    private String Code_;

    @Column(name = "用户名称", length = 30)
    private String Name_;

    @Column(name = "部门代码", length = 10)
    private String DeptCode_;

    @Column(name = "手机号码", length = 20)
    private String Mobile_;

    @Column(name = "员工代码", length = 10)
    private String PersonCode_;

    // Enabled_ and SuperUser_ both get the default 0 from Describe.
    @Column(name = "启用否")
    @Describe(def = "0")
    private Boolean Enabled_;

    // ObvoroCommon.getBelongCorpCode reads this and falls back to the session's corporation when
    // it is empty or the user row is missing.
    @Column(name = "所属企业", length = 10)
    private String BelongCorp_;

    @Column(name = "超级用户")
    @Describe(def = "0")
    private Boolean SuperUser_;

    public String getDeptCode_() {
        return DeptCode_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public String getPersonCode_() {
        return PersonCode_;
    }

    public Boolean getSuperUser_() {
        return SuperUser_;
    }
}
