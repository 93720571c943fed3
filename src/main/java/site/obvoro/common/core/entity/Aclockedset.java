/*
 * Maps the finance closing setting of one month for a corporation (table aclockedset), keyed by
 * corporation and YM_.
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
 * 财务关账设置: the table aclockedset.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "YM_" }, corpNo = true)
@Table(name = "aclockedset")
@SqlServer(type = SqlServerType.Mysql)
@Description("财务关账设置")
public class Aclockedset extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String YM_;

    // The month's lock flag. As a Boolean object it can be null as well as true or false.
    private Boolean GaccLocked_;
}
