/*
 * Maps table salary_dept_acc: one row per corporation and department code, enforced by the unique
 * index uk_key. Each row holds the debit account that the department's salaries post to. Only that
 * account has a getter.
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
 * 部门工资科目: the accounts a department's salaries post to.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "DeptCode_" }, corpNo = true)
@Table(name = "salary_dept_acc", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,DeptCode_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("部门工资科目")
public class SalaryDeptAccEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // Together with CorpNo_ this is the entity key, so a department has at most one debit account
    // per corporation.
    @Column(name = "部门代码", length = 20)
    private String DeptCode_;

    // Holds up to 30 characters and is returned unchanged by getDr_acc_code_.
    @Column(name = "借方科目", length = 30)
    private String Dr_acc_code_;

    public String getDr_acc_code_() {
        return Dr_acc_code_;
    }
}
