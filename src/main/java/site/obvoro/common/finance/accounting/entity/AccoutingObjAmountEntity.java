/*
 * Maps ac_accounting_obj_amount, the per-object counterpart of ac_accounting_amount. It holds the
 * opening, debit, credit and end amounts of an account for each ym_ and object code (code_), keyed
 * by corporation, ym_, code_ and acc_code_. It declares getters only, so rows are read here, not
 * built.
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

/** 核算对象科目余额 (table ac_accounting_obj_amount): the balance of an account kept by accounting object (code_) a month. */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "ym_", "code_", "acc_code_" }, corpNo = true)
@Table(name = "ac_accounting_obj_amount")
@SqlServer(type = SqlServerType.Mysql)
public class AccoutingObjAmountEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    private String ym_;
    private String code_;
    private String acc_code_;
    private Double init_amount_;
    private Double dr_amount_;
    private Double cr_amount_;
    private Double end_amount_;

    public String getCode_() {
        return code_;
    }

    public String getAcc_code_() {
        return acc_code_;
    }

    // The amount getters return boxed Doubles that may be null, so check them before unboxing.
    public Double getInit_amount_() {
        return init_amount_;
    }

    public Double getEnd_amount_() {
        return end_amount_;
    }
}
