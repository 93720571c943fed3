/*
 * Maps one grant row of t_charge_permission, pairing a user code with an expense code for a corp.
 * The setters return this, so both codes can be set in one chain.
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

/** 费用类别权限 (table t_charge_permission). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "ExpenseCode_", "UserCode_" }, corpNo = true)
@Table(name = "t_charge_permission")
@SqlServer(type = SqlServerType.Mysql)
public class ChargePermissionEntity extends CustomEntity {

    // The declared key is corp, expense code and user code together. A second grant with the same
    // three values has the same key as the first.
    @Id
    @GeneratedValue
    private Long UID_;
    private String UserCode_;
    private String ExpenseCode_;
    private String CorpNo_;

    public String getUserCode_() {
        return UserCode_;
    }

    public ChargePermissionEntity setUserCode_(String UserCode_) {
        this.UserCode_ = UserCode_;
        return this;
    }

    public String getExpenseCode_() {
        return ExpenseCode_;
    }

    public ChargePermissionEntity setExpenseCode_(String ExpenseCode_) {
        this.ExpenseCode_ = ExpenseCode_;
        return this;
    }
}
