/*
 * Maps the header of a payment document (table apcashh): one row per corporation and TBNo_,
 * carrying the document date. Its lines sit in apcashb under the same number.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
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
 * 付款单单头: the table apcashh.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "apcashh")
@SqlServer(type = SqlServerType.Mysql)
@Description("付款单单头")
public class Apcashh extends CustomEntity {

    // A generated id, kept apart from the CorpNo_ and TBNo_ key.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    private Datetime TBDate_;
}
