/*
 * Maps the ac_source_data table, with one row per document of a source class within a corporation,
 * as the entity key over corp_no_, source_class_ and tb_no_ declares. Beside the document's
 * number, date and state, it keeps the document data as text (data_), the transfer state (state_),
 * acc_no_ and a subject. Setters return the entity itself, so a row can be filled in one chained
 * call. tb_state_ has only a getter, while corp_no_ and fixed_detail_ have only setters.
 */
package site.obvoro.common.finance.accounting.entity;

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

/** 会计凭证来源数据 (table ac_source_data). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "source_class_", "tb_no_" }, corpNo = true)
@Table(name = "ac_source_data")
@SqlServer(type = SqlServerType.Mysql)
public class AcSourceDataEntity extends CustomEntity {

    public enum TbStateEnum {
        草稿, 生效, 作废;
    }

    // Transfer state held in state_. It is kept apart from the document's own state in tb_state_,
    // and its constants read waiting, transferred, failed and not needed.
    public enum StateEnum {
        待抛转, 已抛转, 抛转失败, 不需要抛转;
    }

    // Chooses between one summary voucher per document type and one voucher per document; no field
    // of this entity has this type.
    public enum RuleEnum {
        按单据类型生成汇总凭证, 按单生成凭证;
    }

    @Id
    @GeneratedValue
    private Long UID_;
    // The document's data as one string; this class stores and returns it without parsing it.
    private String data_;
    private StateEnum state_;
    private String acc_no_;
    private String tb_;
    private String tb_no_;
    private FastDate tb_date_;
    private TbStateEnum tb_state_;
    private String source_class_;
    private String corp_no_;
    private String subject_;
    private Boolean fixed_detail_;

    public Long getUID_() {
        return UID_;
    }

    public String getData_() {
        return data_;
    }

    public AcSourceDataEntity setData_(String data_) {
        this.data_ = data_;
        return this;
    }

    public StateEnum getState_() {
        return state_;
    }

    public AcSourceDataEntity setState_(StateEnum state_) {
        this.state_ = state_;
        return this;
    }

    public String getAcc_no_() {
        return acc_no_;
    }

    public AcSourceDataEntity setAcc_no_(String acc_no_) {
        this.acc_no_ = acc_no_;
        return this;
    }

    public String getTb_() {
        return tb_;
    }

    public AcSourceDataEntity setTb_(String tb_) {
        this.tb_ = tb_;
        return this;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public AcSourceDataEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public AcSourceDataEntity setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
        return this;
    }

    public TbStateEnum getTb_state_() {
        return tb_state_;
    }

    public String getSource_class_() {
        return source_class_;
    }

    public AcSourceDataEntity setSource_class_(String source_class_) {
        this.source_class_ = source_class_;
        return this;
    }

    public AcSourceDataEntity setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
        return this;
    }

    public String getSubject_() {
        return subject_;
    }

    public AcSourceDataEntity setSubject_(String subject_) {
        this.subject_ = subject_;
        return this;
    }

    public AcSourceDataEntity setFixed_detail_(Boolean fixed_detail_) {
        this.fixed_detail_ = fixed_detail_;
        return this;
    }
}
