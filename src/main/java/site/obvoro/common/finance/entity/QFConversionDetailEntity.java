package site.obvoro.common.finance.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 对帐单转换明细 (table t_qf_conversion_detail). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "change_version_" }, corpNo = true)
@Table(name = "t_qf_conversion_detail")
@SqlServer(type = SqlServerType.Mysql)
public class QFConversionDetailEntity extends CustomEntity {

    public enum ExecuteType {
        // run in this order, each after the one before: 收款单 takes the receipts that 应收对账单 recorded (ARNo_),
        // 付款单 and 付款申请单 the payments that 应付对账单 recorded
        应收对账单("CR"), 收款单("AR"), 应付对账单("CP"), 付款单("AP"), 付款申请单("PF"), 请款单("RF"), 垫付单("DF");

        /**
         * tb is the document type code that beanName appends. For example, 收款单 gives
         * "ChangeCRCusAR" and 应付对账单 gives "ChangeCRCusCP".
         */
        private final String tb;

        ExecuteType(String tb) {
            this.tb = tb;
        }

        /** The bean that changes the customer on this kind of document: ChangeCRCus + document type. */
        public String beanName() {
            return "ChangeCRCus" + tb;
        }

        /** Whether the change runs this type: 垫付单 has no change class, 请款单's groups no documents (null). */
        public boolean enable() {
            // Only five of the seven types pass. Checking enable() before beanName() avoids asking
            // for a bean for 请款单 or 垫付单.
            return this != 垫付单 && this != 请款单;
        }
    }

    // One detail's outcome: waiting to run, ran successfully, or failed.
    public enum StateEnum {
        待执行, 执行成功, 执行失败;
    }

    // The entity key is the same three fields as the header and body, naming one conversion
    // version of a document.
    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    private String tb_no_;
    private Integer change_version_;
    // execute_type_ is held as a plain int. Nothing in this class maps it to or from ExecuteType.
    private Integer execute_type_;
    private StateEnum state_;
    private String remark_;
    private Datetime date_;

    public QFConversionDetailEntity setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
        return this;
    }

    public QFConversionDetailEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public Integer getChange_version_() {
        return change_version_;
    }

    public QFConversionDetailEntity setChange_version_(int change_version_) {
        this.change_version_ = change_version_;
        return this;
    }

    public Integer getExecute_type_() {
        return execute_type_;
    }

    // The setter takes a primitive int, so an execute type set here is never null.
    public QFConversionDetailEntity setExecute_type_(int execute_type_) {
        this.execute_type_ = execute_type_;
        return this;
    }

    public QFConversionDetailEntity setState_(StateEnum state_) {
        this.state_ = state_;
        return this;
    }

    public QFConversionDetailEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }

    public QFConversionDetailEntity setDate_(Datetime date_) {
        this.date_ = date_;
        return this;
    }
}
