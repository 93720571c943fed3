/*
 * Maps rows of the arapamount table on MySQL. A row is identified by CorpNo_, YM_, TB_ and
 * ObjCode_ together, while UID_ is a generated id. No accessors are declared for any field.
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
 * 应收应付月结金额: the table arapamount.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "YM_", "TB_", "ObjCode_" }, corpNo = true)
@Table(name = "arapamount")
@SqlServer(type = SqlServerType.Mysql)
@Description("应收应付月结金额")
public class Arapamount extends CustomEntity {

    // Generated rather than set by callers, and never exposed, since the class declares no getter
    // for it.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String YM_;

    private String TB_;

    private String ObjCode_;
}
