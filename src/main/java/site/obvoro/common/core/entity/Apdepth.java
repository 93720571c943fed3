/*
 * Maps the header of a payables adjustment document (table apdepth): one row per corporation and
 * TBNo_, carrying its document date.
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
 * 应付调整单单头: the table apdepth.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "apdepth")
@SqlServer(type = SqlServerType.Mysql)
@Description("应付调整单单头")
public class Apdepth extends CustomEntity {

    // A generated id, separate from the key that EntityKey names.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    private Datetime TBDate_;
}
