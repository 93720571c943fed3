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

/** 核算对象 (table ac_accounting_obj): code, name and whether it is in use. */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
@Table(name = "ac_accounting_obj")
@SqlServer(type = SqlServerType.Mysql)
public class AccountingObjEntity extends CustomEntity {

    /** Whether the 核算对象 is in use (used_ holds the ordinal). */
    public enum ObjUsedEnum {
        /**
         * Keep 已停用 first and 使用中 second: used_ holds the ordinal, so a reorder flips the meaning
         * of every stored row.
         */
        已停用, 使用中;
    }

    /** The kind of object (obj_type_ holds the ordinal). */
    public enum ObjTypeEnum {
        /**
         * Add new kinds only at the end; after a reorder or insert, stored ordinals would point at
         * other kinds.
         */
        客户, 银行, 供应商, 员工, 部门;
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    // code_ is unique per corp, since it forms the key with corp_no_.
    private String code_;
    private String name_;
    private ObjUsedEnum used_;

    public String getCode_() {
        return code_;
    }

    public String getName_() {
        return name_;
    }
}
