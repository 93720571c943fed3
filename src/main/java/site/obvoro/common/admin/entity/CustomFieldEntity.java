/*
 * Maps the customfield table: each row names one field code of a table code for one corporation,
 * with its caption and an on/off flag. CorpNo_, TCode_ and FCode_ form both the EntityKey and the
 * unique index uk_key, so a field is defined once per table per corporation; UID_ is a generated
 * id with its own unique index.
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
 * 自定义字段: a user-defined column of a table (TCode_) with its caption.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TCode_", "FCode_" }, corpNo = true)
@Table(name = "customfield", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,TCode_,FCode_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("自定义字段")
public class CustomFieldEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    @Column(name = "表代码", length = 50)
    private String TCode_;

    @Column(name = "字段代码", length = 50)
    private String FCode_;

    @Column(name = "字段名称", length = 50)
    private String FName_;

    // Describe gives Enable_ the default 0, so a field starts off.
    @Column(name = "启用否")
    @Describe(def = "0")
    private Boolean Enable_;

}
