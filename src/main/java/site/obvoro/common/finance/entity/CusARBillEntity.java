/*
 * Maps one row of t_cus_ar_bill per corporation, ym_ and cus_code_. The opening, out and in
 * amounts and the child corporation are only read here. The reply side (message, type, amount,
 * status, signatures, reviewer and remarks) is written through setters that return the entity, so
 * one update can be chained. The two nested enums fix which reply outcomes and reply states a row
 * can hold.
 */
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

/** 客户应收对帐 (table t_cus_ar_bill). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "ym_", "cus_code_" }, corpNo = true)
@Table(name = "t_cus_ar_bill")
@SqlServer(type = SqlServerType.Mysql)
public class CusARBillEntity extends CustomEntity {

    // Exactly two outcomes: the period's amounts checked as correct, or checked as wrong.
    public enum ReplyTypeEnum {
        本期账款核对正确, 本期账款核对有误;
    }

    // Five states in declared order: not replied, replied, signed by sales on the customer's
    // behalf, supervisor review, finance recheck; inserting a constant shifts the ordinal of every
    // constant after it.
    public enum ReplyStatusEnum {
        未回复, 已回复, 业务代签, 主管审核, 财务复核;
    }

    @Id
    @GeneratedValue
    private Long UID_;
    // Amounts are boxed Doubles with no initializer, so the getters return null for a column that
    // was null; check before unboxing into double.
    private Double init_amount_;
    private String cus_code_;
    private Datetime send_date_;
    private String ym_;
    private String child_corp_no_;
    private Double out_amount_;
    private Double in_amount_;
    private String reply_msg_;
    private ReplyTypeEnum reply_type_;
    private Double reply_amount_;
    private String sign_;
    private ReplyStatusEnum reply_status_;
    private String business_sign_;
    private String review_user_;
    private String remark2_;
    private String remark3_;
    private String acc_sign_;
    private String remark_;
    private String corp_no_;

    public Double getInit_amount_() {
        return init_amount_;
    }

    public String getCus_code_() {
        return cus_code_;
    }

    public CusARBillEntity setSend_date_(Datetime send_date_) {
        this.send_date_ = send_date_;
        return this;
    }

    public String getYm_() {
        return ym_;
    }

    public String getChild_corp_no_() {
        return child_corp_no_;
    }

    public Double getOut_amount_() {
        return out_amount_;
    }

    public Double getIn_amount_() {
        return in_amount_;
    }

    public CusARBillEntity setReply_msg_(String reply_msg_) {
        this.reply_msg_ = reply_msg_;
        return this;
    }

    public CusARBillEntity setReply_type_(ReplyTypeEnum reply_type_) {
        this.reply_type_ = reply_type_;
        return this;
    }

    // Takes a primitive double, so reply_amount_ can be given a number but never set back to null
    // through this setter.
    public CusARBillEntity setReply_amount_(double reply_amount_) {
        this.reply_amount_ = reply_amount_;
        return this;
    }

    public CusARBillEntity setSign_(String sign_) {
        this.sign_ = sign_;
        return this;
    }

    public CusARBillEntity setReply_status_(ReplyStatusEnum reply_status_) {
        this.reply_status_ = reply_status_;
        return this;
    }

    public String getBusiness_sign_() {
        return business_sign_;
    }

    public CusARBillEntity setBusiness_sign_(String business_sign_) {
        this.business_sign_ = business_sign_;
        return this;
    }

    public CusARBillEntity setReview_user_(String review_user_) {
        this.review_user_ = review_user_;
        return this;
    }

    public CusARBillEntity setRemark2_(String remark2_) {
        this.remark2_ = remark2_;
        return this;
    }

    public CusARBillEntity setRemark3_(String remark3_) {
        this.remark3_ = remark3_;
        return this;
    }

    public CusARBillEntity setAcc_sign_(String acc_sign_) {
        this.acc_sign_ = acc_sign_;
        return this;
    }

    public CusARBillEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }
}
