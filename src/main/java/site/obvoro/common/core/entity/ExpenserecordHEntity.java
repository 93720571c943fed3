/*
 * Maps rows of the t_expenserecord_h table, keyed on the snake_case fields corp_no_ and tb_no_
 * rather than the CamelCase names the other entities here use. It declares an enum of expense
 * kinds and offers only setters, for bill_no_ and to_bill_, so through this class those two fields
 * can be written but not read.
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
import site.obvoro.common.core.IBillSource;

/**
 * 费用记录单单头: the table t_expenserecord_h.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
@Table(name = "t_expenserecord_h")
@SqlServer(type = SqlServerType.Mysql)
@Description("费用记录单单头")
public class ExpenserecordHEntity extends CustomEntity {

    /** The kind of expense (ExpenseProject_). */
    public enum ExpenseProjectEnum {
        /**
         * Reordering these constants changes ordinal() and the order of values(), so any new kind
         * is best appended at the end.
         */
        差旅费, 办公费, 招待费, 交通费, 其他
    }

    @Id
    @GeneratedValue
    private Integer UID_;

    private String corp_no_;

    private String tb_no_;

    private String bill_no_;

    private IBillSource.ToBillTypeEnum to_bill_;

    public void setBill_no_(String bill_no_) {
        this.bill_no_ = bill_no_;
    }

    public void setTo_bill_(IBillSource.ToBillTypeEnum to_bill_) {
        this.to_bill_ = to_bill_;
    }
}
