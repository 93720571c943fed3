package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 发票月结金额: the table t_invoice_month_amount.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "ym_", "tb_", "obj_code_" }, corpNo = true)
@Table(name = "t_invoice_month_amount")
@SqlServer(type = SqlServerType.Mysql)
@Description("发票月结金额")
public class InvoiceMonthAmountEntity extends CustomEntity {

    /** Source document types whose amounts count in the payable invoice month amounts. */
    public static final List<String> listCP = List.of("AB", "BG", "AD", "AU", "AF");
    /** Source document types whose amounts count in the receivable invoice month amounts. */
    public static final List<String> listCR = List.of("BC", "AG", "BE", "AI");

    // List.of makes listCP and listCR unmodifiable, so add or remove throws
    // UnsupportedOperationException. No code appears in both lists. The key is corp_no_, ym_, tb_
    // and obj_code_.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String corp_no_;

    private String ym_;

    private String tb_;

    private String obj_code_;

    public Integer getUID_() {
        return UID_;
    }
}
