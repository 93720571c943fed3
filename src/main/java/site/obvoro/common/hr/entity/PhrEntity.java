/*
 * Maps one employee row of table p_hr. Each row is identified by the generated UID_ and is unique
 * per corporation and employee code through uk_key. The getters expose the code, name, department,
 * bank, account number and management number. The corporation, mobile and work status have no
 * getter and are read as columns instead, for example by SvrStaffMan.download and the SelectStaff
 * grid.
 */
package site.obvoro.common.hr.entity;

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
 * 员工: an employee of a corporation.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "p_hr", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("员工")
public class PhrEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // Unique only within a corporation. SvrStaffMan.download finds an employee by this code
    // together with CorpNo_.
    @Column(name = "员工代码", length = 20)
    private String Code_;

    @Column(name = "员工姓名", length = 50)
    private String Name_;

    @Column(name = "部门代码", length = 20)
    private String DeptCode_;

    @Column(name = "手机号码", length = 20)
    private String Mobile_;

    // Starts at 0 through Describe. SelectStaff lists only rows where it is 1, so an employee left
    // at the default is never offered there.
    @Column(name = "在职状态")
    @Describe(def = "0")
    private Integer WorkStatus_;

    @Column(name = "开户银行", length = 60)
    private String AccountBank_;

    // Kept next to AccountBank_ so that a payment target can be read from one row.
    @Column(name = "银行账号", length = 40)
    private String AccountNo_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public String getAccountBank_() {
        return AccountBank_;
    }

    public String getAccountNo_() {
        return AccountNo_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }
}
