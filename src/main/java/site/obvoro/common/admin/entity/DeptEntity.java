/*
 * Maps the dept table of departments. Within a corporation Code_ is unique: CorpNo_ and Code_ form
 * both the EntityKey and the unique index uk_key, while UID_ is a generated id with its own unique
 * index. Besides name and remark a row carries bank account details, a PY code and a short name;
 * only Code_, Name_ and Remark_ have getters here.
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
 * 部门: a department of a corporation.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "dept", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("部门")
public class DeptEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // At most 20 characters; the same code may recur in another corporation, since the uniqueness
    // includes CorpNo_.
    @Column(name = "部门代码", length = 20)
    private String Code_;

    @Column(name = "部门名称", length = 50)
    private String Name_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    // The three account fields hold at most 30 characters each.
    @Column(name = "AccountBank", length = 30)
    private String AccountBank_;

    @Column(name = "AccountName", length = 30)
    private String AccountName_;

    @Column(name = "AccountNo", length = 30)
    private String AccountNo_;

    @Column(name = "PYCode", length = 30)
    private String PYCode_;

    @Column(name = "ShortName", length = 30)
    private String ShortName_;

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public String getRemark_() {
        return Remark_;
    }
}
