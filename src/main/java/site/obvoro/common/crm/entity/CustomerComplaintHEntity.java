/*
 * Maps customer_complaint_h, the head of a customer complaint, unique per corporation on tb_no_.
 * It records the customer, the chosen handling plan, whether the complaint is handled, and the
 * document that handled it. SelectTranKS lists a customer's unhandled complaints for one plan, and
 * SvrTranKS.modifyHandleStatus sets handle_status_ and do_no_.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 客诉单单头: a customer complaint and how it is handled.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "tb_no_" }, corpNo = true)
@Table(name = "customer_complaint_h", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,tb_no_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("客诉单单头")
public class CustomerComplaintHEntity extends CustomEntity {
    /** 处理方案 */
    public enum CustomerComplaintPlanEnum {
        /**
         * SelectTranKS compares plan_ with the plan_ text taken from its buffer.
         */
        退货, 折价
    }

    /** 处理状态 */
    public enum HandleStatusEnum {
        /**
         * SvrTranKS.modifyHandleStatus stores the ordinal (未处理 0, 已处理 1), so reordering these
         * constants changes the meaning of stored rows.
         */
        未处理, 已处理
    }

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    @Column(name = "客诉单号", length = 20)
    private String tb_no_;

    @Column(name = "客户代码", length = 20)
    private String cus_code_;

    @Column(name = "处理方案")
    private CustomerComplaintPlanEnum plan_;

    @Column(name = "处理状态")
    private HandleStatusEnum handle_status_;

    // Written by SvrTranKS.modifyHandleStatus together with the status.
    @Column(name = "处理单号", length = 20)
    private String do_no_;

}
