package site.obvoro.common.finance.accounting.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 核算项目 (table ac_accounting_item): code, name and whether it is in use. */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Table(name = "ac_accounting_item")
@SqlServer(type = SqlServerType.Mysql)
public class AccountingItemEntity extends CustomEntity {

    /** Whether the 核算项目 is in use (used_ holds the ordinal). */
    public enum ItemUsedEnum {
        /**
         * Keep 已停用 first and 使用中 second: used_ holds the ordinal, so a reorder flips the meaning
         * of every stored row.
         */
        已停用, 使用中;
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    // code_ is unique per corp, since it forms the key with corp_no_.
    private String code_;
    private String name_;
    private ItemUsedEnum used_;

    public String getCode_() {
        return code_;
    }

    public String getName_() {
        return name_;
    }
}
