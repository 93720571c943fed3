/*
 * Maps vipcard, the member cards. Each row has a generated UID_ and holds a per-corporation card
 * number Code_, the member's name, and the customer code CusCode_ the card belongs to. TAppVipCard
 * joins CusCode_ to cusinfo.Code_ of the same corporation to add the customer's short name, and
 * SelectVipCard lists the cards of one customer.
 */
package site.obvoro.common.crm.entity;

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
 * 会员卡: a member card issued to a customer; Code_ is the card number.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "vipcard", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("会员卡")
public class VipCardEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // Card number, unique within CorpNo_ through uk_key, so a look-up by corporation and card
    // number finds at most one row.
    @Column(name = "会员卡号", length = 30)
    private String Code_;

    @Column(name = "会员姓名", length = 50)
    private String Name_;

    // Matched against cusinfo.Code_ of the same corporation. A card whose code has no customer
    // still appears in the TAppVipCard results, with a null CusName_.
    @Column(name = "客户代码", length = 20)
    private String CusCode_;

    public String getName_() {
        return Name_;
    }

    public String getCusCode_() {
        return CusCode_;
    }
}
