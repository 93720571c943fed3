/*
 * Maps the cpbill_type table, keyed per corp by type_code_. Only the code, the name and
 * enable_init_ are exposed, through getters. Its columns use lowercase snake-case names, unlike
 * most finance entities here.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 应付对账单类型 (table cpbill_type): enable_init_ marks the type of opening statements, default_ the type new statements get. */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "type_code_" }, corpNo = true)
@Table(name = "cpbill_type")
@SqlServer(type = SqlServerType.Mysql)
public class CpbillTypeEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    // Because of these initializers, a fresh instance returns an empty string and false from the
    // three getters rather than null. default_ and system_ have no initializer and start as null.
    private String type_code_ = "";
    private String type_name_ = "";
    private Boolean enable_init_ = false;
    private Boolean default_;
    private Boolean system_;
    private String remark_;

    public String getType_code_() {
        return type_code_;
    }

    public String getType_name_() {
        return type_name_;
    }

    public Boolean getEnable_init_() {
        return enable_init_;
    }
}
