/*
 * Maps ac_accounting_amount_cash, holding one end amount for each ym_, cash code (code_) and
 * account within a corporation; these are the four fields of its entity key. Only getters are
 * declared, so this class reads rows rather than builds them.
 */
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

/** 现金流量金额: the cash flow amounts of a cash flow item (code_) and account a month (table ac_accounting_amount_cash). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "ym_", "code_", "acc_code_" }, corpNo = true)
@Table(name = "ac_accounting_amount_cash")
@SqlServer(type = SqlServerType.Mysql)
public class AccountingAmountCash extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    private String ym_;
    private String code_;
    private String acc_code_;
    private Double end_amount_;

    public String getYm_() {
        return ym_;
    }

    public String getCode_() {
        return code_;
    }

    public String getAcc_code_() {
        return acc_code_;
    }

    // Returns a boxed Double that can be null; unboxing it into a double throws
    // NullPointerException.
    public Double getEnd_amount_() {
        return end_amount_;
    }
}
