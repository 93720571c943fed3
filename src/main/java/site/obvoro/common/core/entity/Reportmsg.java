/*
 * Maps rows of the reportmsg table, one per CorpNo_ and Type_, and exposes only Data_ through a
 * getter.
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
 * 报表计算结果: the table reportmsg.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Type_" }, corpNo = true)
@Table(name = "reportmsg")
@SqlServer(type = SqlServerType.Mysql)
@Description("报表计算结果")
public class Reportmsg extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String Type_;

    // Held as a plain String with no setter. getData_ returns it as stored, null included, so any
    // parsing of its content falls to the caller.
    private String Data_;

    public String getData_() {
        return Data_;
    }
}
