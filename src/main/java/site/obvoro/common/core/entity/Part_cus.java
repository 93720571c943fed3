/*
 * Maps rows of the part_cus table, one per CorpNo_, CusCode_ and PartCode_. Only three setters are
 * declared, for UID_, CorpNo_ and PartCode_, and no getters, so CusCode_, CusCorpNo_ and CusPart_
 * cannot be set or read through this class.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 客户商品对照: the table part_cus.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "CusCode_", "PartCode_" }, corpNo = true)
@Table(name = "part_cus")
@SqlServer(type = SqlServerType.Mysql)
@Description("客户商品对照")
public class Part_cus extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String CusCode_;

    private String PartCode_;

    private String CusCorpNo_;

    private String CusPart_;

    // Lets a caller supply UID_ by hand even though the field is marked @GeneratedValue.
    public void setUID_(Integer uID_) {
        this.UID_ = uID_;
    }

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }
}
