/*
 * Maps one t_ar_bill row, identified by corp_no_ and tb_number_ with corpNo = true. It covers the
 * bill's parties, its dates and amounts in its currency, and how it was processed: the mode,
 * amount, date and endorsee. It also holds interest and cost with their codes, and the ar_no_ and
 * ap_no_ it links to. Every field but corp_no_ has a getter and every field but UID_ has a setter
 * returning this. Numeric setters take primitive doubles, so a null argument throws on unboxing.
 * There are no insert or update hooks, so nothing is stamped automatically.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 应收票据 (table t_ar_bill). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_number_" }, corpNo = true)
@Table(name = "t_ar_bill")
@SqlServer(type = SqlServerType.Mysql)
public class ArBillEntity extends CustomEntity {

    // Ordinals follow declared order: 未处理 0, 结算 1, 背书 2. process_mode_ is typed as this enum, so
    // its setter accepts only these constants or null.
    public enum ProcesaModeEnum {
        未处理, 结算, 背书;
    }

    // 商业承兑汇票 is ordinal 0 and 银行承兑汇票 ordinal 1; bill_type_ holds one of them or null.
    public enum BillTypeEnum {
        商业承兑汇票, 银行承兑汇票;
    }

    // Generated id with a public getter; EntityKey lookups use corp_no_ and tb_number_ instead.
    @Id
    @GeneratedValue
    private Long UID_;
    private String acc_no_;
    // process_mode_, endorsee_, process_amount_ and process_date_ are set independently, so
    // choosing 背书 does not by itself fill the endorsee or any amount.
    private ProcesaModeEnum process_mode_;
    private String endorsee_;
    private Double process_amount_;
    private String corp_no_;
    private String tb_number_;
    private BillTypeEnum bill_type_;
    // receive_date_, begin_date_ and expire_date_ are Datetime while process_date_ is a FastDate.
    // Each setter accepts only its own type.
    private Datetime receive_date_;
    private String drawer_;
    private String currency_;
    private Datetime begin_date_;
    private Datetime expire_date_;
    private String settle_;
    private String settle_code_;
    // Nothing here multiplies amount_ by exchange_rate_; both are stored as given, and the Double
    // getter returns null until one is set or loaded.
    private Double exchange_rate_;
    private Double amount_;
    private String remark_;
    private String subject_;
    private String drawee_;
    private String endorser_;
    private Double endorser_amount_;
    private String brokerage_;
    private String ar_no_;
    private Double interest_;
    private Double cost_;
    private String interest_code_;
    private String cost_code_;
    private FastDate process_date_;
    private String ap_no_;

    public Long getUID_() {
        return UID_;
    }

    public String getAcc_no_() {
        return acc_no_;
    }

    public ArBillEntity setAcc_no_(String acc_no_) {
        this.acc_no_ = acc_no_;
        return this;
    }

    public ProcesaModeEnum getProcess_mode_() {
        return process_mode_;
    }

    public ArBillEntity setProcess_mode_(ProcesaModeEnum process_mode_) {
        this.process_mode_ = process_mode_;
        return this;
    }

    public String getEndorsee_() {
        return endorsee_;
    }

    public ArBillEntity setEndorsee_(String endorsee_) {
        this.endorsee_ = endorsee_;
        return this;
    }

    public Double getProcess_amount_() {
        return process_amount_;
    }

    // A null Double argument throws on unboxing before process_amount_ changes.
    public ArBillEntity setProcess_amount_(double process_amount_) {
        this.process_amount_ = process_amount_;
        return this;
    }

    // corp_no_ has a setter but no getter in this class.
    public ArBillEntity setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
        return this;
    }

    public String getTb_number_() {
        return tb_number_;
    }

    // tb_number_ is the second key field after corp_no_, so two bills of one company need
    // different values.
    public ArBillEntity setTb_number_(String tb_number_) {
        this.tb_number_ = tb_number_;
        return this;
    }

    public BillTypeEnum getBill_type_() {
        return bill_type_;
    }

    public ArBillEntity setBill_type_(BillTypeEnum bill_type_) {
        this.bill_type_ = bill_type_;
        return this;
    }

    public Datetime getReceive_date_() {
        return receive_date_;
    }

    public ArBillEntity setReceive_date_(Datetime receive_date_) {
        this.receive_date_ = receive_date_;
        return this;
    }

    public String getDrawer_() {
        return drawer_;
    }

    public ArBillEntity setDrawer_(String drawer_) {
        this.drawer_ = drawer_;
        return this;
    }

    public String getCurrency_() {
        return currency_;
    }

    public ArBillEntity setCurrency_(String currency_) {
        this.currency_ = currency_;
        return this;
    }

    public Datetime getBegin_date_() {
        return begin_date_;
    }

    public ArBillEntity setBegin_date_(Datetime begin_date_) {
        this.begin_date_ = begin_date_;
        return this;
    }

    public Datetime getExpire_date_() {
        return expire_date_;
    }

    public ArBillEntity setExpire_date_(Datetime expire_date_) {
        this.expire_date_ = expire_date_;
        return this;
    }

    public String getSettle_() {
        return settle_;
    }

    public ArBillEntity setSettle_(String settle_) {
        this.settle_ = settle_;
        return this;
    }

    public String getSettle_code_() {
        return settle_code_;
    }

    public ArBillEntity setSettle_code_(String settle_code_) {
        this.settle_code_ = settle_code_;
        return this;
    }

    public Double getExchange_rate_() {
        return exchange_rate_;
    }

    // Takes a primitive, so exchange_rate_ can't be cleared to null through this setter.
    public ArBillEntity setExchange_rate_(double exchange_rate_) {
        this.exchange_rate_ = exchange_rate_;
        return this;
    }

    public Double getAmount_() {
        return amount_;
    }

    public ArBillEntity setAmount_(double amount_) {
        this.amount_ = amount_;
        return this;
    }

    public String getRemark_() {
        return remark_;
    }

    public ArBillEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }

    public String getSubject_() {
        return subject_;
    }

    public ArBillEntity setSubject_(String subject_) {
        this.subject_ = subject_;
        return this;
    }

    public String getDrawee_() {
        return drawee_;
    }

    public ArBillEntity setDrawee_(String drawee_) {
        this.drawee_ = drawee_;
        return this;
    }

    public String getEndorser_() {
        return endorser_;
    }

    public ArBillEntity setEndorser_(String endorser_) {
        this.endorser_ = endorser_;
        return this;
    }

    public Double getEndorser_amount_() {
        return endorser_amount_;
    }

    // endorser_ and endorser_amount_ are set separately; setting one leaves the other as it was.
    public ArBillEntity setEndorser_amount_(double endorser_amount_) {
        this.endorser_amount_ = endorser_amount_;
        return this;
    }

    public String getBrokerage_() {
        return brokerage_;
    }

    public ArBillEntity setBrokerage_(String brokerage_) {
        this.brokerage_ = brokerage_;
        return this;
    }

    public String getAr_no_() {
        return ar_no_;
    }

    public ArBillEntity setAr_no_(String ar_no_) {
        this.ar_no_ = ar_no_;
        return this;
    }

    public Double getInterest_() {
        return interest_;
    }

    // interest_ and cost_ each pair with a code field, interest_code_ and cost_code_, but this
    // class keeps them independent, so callers set both sides.
    public ArBillEntity setInterest_(double interest_) {
        this.interest_ = interest_;
        return this;
    }

    public Double getCost_() {
        return cost_;
    }

    public ArBillEntity setCost_(double cost_) {
        this.cost_ = cost_;
        return this;
    }

    public String getInterest_code_() {
        return interest_code_;
    }

    public ArBillEntity setInterest_code_(String interest_code_) {
        this.interest_code_ = interest_code_;
        return this;
    }

    public String getCost_code_() {
        return cost_code_;
    }

    public ArBillEntity setCost_code_(String cost_code_) {
        this.cost_code_ = cost_code_;
        return this;
    }

    public FastDate getProcess_date_() {
        return process_date_;
    }

    // process_date_ is a FastDate, unlike the Datetime receive, begin and expire dates.
    public ArBillEntity setProcess_date_(FastDate process_date_) {
        this.process_date_ = process_date_;
        return this;
    }

    public String getAp_no_() {
        return ap_no_;
    }

    // ar_no_ and ap_no_ are separate fields; nothing here requires either one or ties it to
    // process_mode_.
    public ArBillEntity setAp_no_(String ap_no_) {
        this.ap_no_ = ap_no_;
        return this;
    }
}
