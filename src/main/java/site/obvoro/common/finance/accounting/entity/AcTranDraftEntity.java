/*
 * Maps ac_tran_draft, the voucher lines drafted for one document, keyed by corp_no_,
 * source_class_, tb_no_ and it_. AccTransferModeExecute.refresh first deletes every draft row of
 * the document. It then inserts one row per template line that yields a nonzero amount, so running
 * it again replaces the draft instead of adding to it.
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

/** 凭证草稿 (table ac_tran_draft). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "source_class_", "tb_no_", "it_" }, corpNo = true)
@Table(name = "ac_tran_draft")
@SqlServer(type = SqlServerType.Mysql)
public class AcTranDraftEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private Integer it_;
    private String source_class_;
    private String tb_no_;
    private String acc_code_;
    // refresh writes both amounts on every row; a side whose template text is empty or unparsable
    // is stored as 0.
    private Double dr_amount_;
    private Double cr_amount_;
    private String obj_code_;
    private String item_code_;
    private String cash_code_;
    private String subject_;
    private Boolean fixed_detail_;
    private String corp_no_;

    public Integer getIt_() {
        return it_;
    }

    public AcTranDraftEntity setIt_(int it_) {
        this.it_ = it_;
        return this;
    }

    public String getSource_class_() {
        return source_class_;
    }

    public AcTranDraftEntity setSource_class_(String source_class_) {
        this.source_class_ = source_class_;
        return this;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public AcTranDraftEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public AcTranDraftEntity setAcc_code_(String acc_code_) {
        this.acc_code_ = acc_code_;
        return this;
    }

    public Double getDr_amount_() {
        return dr_amount_;
    }

    // Takes a primitive double, so a null Double argument throws NullPointerException, and the
    // field can't be set back to null through this setter.
    public AcTranDraftEntity setDr_amount_(double dr_amount_) {
        this.dr_amount_ = dr_amount_;
        return this;
    }

    public Double getCr_amount_() {
        return cr_amount_;
    }

    public AcTranDraftEntity setCr_amount_(double cr_amount_) {
        this.cr_amount_ = cr_amount_;
        return this;
    }

    public AcTranDraftEntity setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
        return this;
    }

    public AcTranDraftEntity setItem_code_(String item_code_) {
        this.item_code_ = item_code_;
        return this;
    }

    public AcTranDraftEntity setCash_code_(String cash_code_) {
        this.cash_code_ = cash_code_;
        return this;
    }

    public String getSubject_() {
        return subject_;
    }

    public AcTranDraftEntity setSubject_(String subject_) {
        this.subject_ = subject_;
        return this;
    }

    public AcTranDraftEntity setFixed_detail_(Boolean fixed_detail_) {
        this.fixed_detail_ = fixed_detail_;
        return this;
    }
}
