/*
 * Maps rows of the bankamount table, one per CorpNo_, YM_ and BankCode_, and exposes only four
 * Double amounts for reading. No setters are declared, so callers can read the amounts but not
 * change them through this class.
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
 * 银行月结金额: the table bankamount.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "YM_", "BankCode_" }, corpNo = true)
@Table(name = "bankamount")
@SqlServer(type = SqlServerType.Mysql)
@Description("银行月结金额")
public class BankamountEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String YM_;

    private String BankCode_;

    // Boxed Double, as are the other three amounts, so each getter can return null and arithmetic
    // on the result needs a null check first.
    private Double InitAmount_;

    private Double EndAmount_;

    private Double InAmount_;

    private Double OutAmount_;

    public Double getInitAmount_() {
        return InitAmount_;
    }

    public Double getEndAmount_() {
        return EndAmount_;
    }

    public Double getInAmount_() {
        return InAmount_;
    }

    public Double getOutAmount_() {
        return OutAmount_;
    }
}
