/*
 * A JPA-mapped row of the MySQL table qrcode, holding the page (Class_) and data (Data_) behind
 * one code of one corporation. The unique index uk_key on CorpNo_ and Code_ matches the entity
 * key, so a corporation holds each code at most once, while UID_ is only a generated row id. Only
 * setters are declared.
 */
package site.obvoro.common.admin.qrcode.entity;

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
 * 二维码: the data behind a printed QR code; Code_ is what the code holds.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "qrcode", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("二维码")
public class QRCodeEntity extends CustomEntity {

    // Generated by the database; lookups by entity key use CorpNo_ and Code_ instead of this id.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    @Column(name = "二维码编号", length = 50)
    private String Code_;

    @Column(name = "名称", length = 50)
    private String Name_;

    @Column(name = "打开的页面", length = 50)
    private String Class_;

    // Up to 2000 characters, forty times the 50 allowed for Code_, Name_ and Class_.
    @Column(name = "数据", length = 2000)
    private String Data_;

    // Described with default 0, i.e. false while it is not set.
    @Column(name = "长期有效")
    @Describe(def = "0")
    private Boolean IsLong_;

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public void setCode_(String code_) {
        this.Code_ = code_;
    }

    public void setName_(String name_) {
        this.Name_ = name_;
    }

    public void setClass_(String class_) {
        this.Class_ = class_;
    }

    public void setData_(String data_) {
        this.Data_ = data_;
    }

    public void setIsLong_(Boolean isLong_) {
        this.IsLong_ = isLong_;
    }
}
