/*
 * Maps ourinfo, one row per corporation: CorpNo_ alone is the EntityKey and the unique index
 * uk_key, and unlike dept the key carries no corpNo flag. UID_ is a generated id with its own
 * unique index; getters expose only Tel_, PayShortName_ and Original_.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import site.obvoro.common.admin.Original;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 企业: a corporation (book) of the system.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_" })
@Table(name = "ourinfo", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("企业")
public class OurInfoEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    @Column(name = "企业简称", length = 50)
    private String ShortName_;

    @Column(name = "企业全称", length = 100)
    private String Name_;

    @Column(name = "联系电话", length = 30)
    private String Tel_;

    @Column(name = "收款简称", length = 50)
    private String PayShortName_;

    // Holds the Original enum (CSP or FPL); Original.getOriginal turns a name into it ignoring
    // case and returns null for an unknown name.
    @Column(name = "产品版本")
    private Original Original_;

    // ObvoroCommon.getCorpMap lists the rows whose GroupCorp_ is a group's number, ordered by
    // CorpNo_, leaving out the group's own row.
    @Column(name = "集团企业", length = 10)
    private String GroupCorp_;

    @Column(name = "管理员", length = 30)
    private String ManageUser_;

    public String getTel_() {
        return Tel_;
    }

    public String getPayShortName_() {
        return PayShortName_;
    }

    public Original getOriginal_() {
        return Original_;
    }
}
