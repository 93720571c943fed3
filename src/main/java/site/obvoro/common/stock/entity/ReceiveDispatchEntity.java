/*
 * Maps table receive_dispatch, one row for each class of stock receipt or dispatch of a
 * corporation. It has a generated UID_ and a business key of CorpNo_ with Code_; only Name_ has a
 * getter.
 */
package site.obvoro.common.stock.entity;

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
 * 收发类别: a class of stock receipt or dispatch.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "receive_dispatch", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("收发类别")
public class ReceiveDispatchEntity extends CustomEntity {

    // Generated surrogate key, unique on its own (index PRIMARY). Rows are identified by CorpNo_
    // with Code_, per EntityKey and uk_key.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // Up to 20 characters and unique within a corporation: a second row with the same CorpNo_ and
    // Code_ is rejected by the unique index uk_key.
    @Column(name = "类别代码", length = 20)
    private String Code_;

    @Column(name = "类别名称", length = 50)
    private String Name_;

    public String getName_() {
        return Name_;
    }
}
