/*
 * Maps ac_template, the lines of a voucher template for a source class, keyed by corp_no_,
 * source_class_ and it_. AccTransferModeExecute.createAccTemplate reads the rows of one source
 * class and template group ordered by it_. refresh then turns each row into an ac_tran_draft line,
 * filling subject_, acc_code_, obj_code_, item_code_ and cash_code_ from the document. Setters
 * return the entity for chaining.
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

/** 凭证模板 (table ac_template). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "source_class_", "it_" }, corpNo = true)
@Table(name = "ac_template")
@SqlServer(type = SqlServerType.Mysql)
public class AcTemplateEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String acc_code_;
    private String subject_;
    // Debit and credit are text expressions, not numbers: refresh replaces each {Field} by that
    // field of the document and parses the result. With dr_amount_ "{Amt}" and Amt = 120.5, the
    // line debits 120.5. Empty or unparsable text gives 0, and a line with 0 on both sides is left
    // out of the draft.
    private String dr_amount_;
    private String cr_amount_;
    private String cash_code_;
    private String obj_code_;
    private String item_code_;
    private Boolean transfer_detail_;
    // Selects the lines of a group. When the group asked for is empty or 默认, rows whose
    // temp_group_ is null or empty are read as well.
    private String temp_group_;
    private Boolean fixed_detail_;
    private String corp_no_;
    private String source_class_;
    private Integer it_;

    public AcTemplateEntity setAcc_code_(String acc_code_) {
        this.acc_code_ = acc_code_;
        return this;
    }

    public AcTemplateEntity setSubject_(String subject_) {
        this.subject_ = subject_;
        return this;
    }

    public String getDr_amount_() {
        return dr_amount_;
    }

    public AcTemplateEntity setDr_amount_(String dr_amount_) {
        this.dr_amount_ = dr_amount_;
        return this;
    }

    public String getCr_amount_() {
        return cr_amount_;
    }

    public AcTemplateEntity setCr_amount_(String cr_amount_) {
        this.cr_amount_ = cr_amount_;
        return this;
    }

    public AcTemplateEntity setCash_code_(String cash_code_) {
        this.cash_code_ = cash_code_;
        return this;
    }

    public AcTemplateEntity setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
        return this;
    }

    public AcTemplateEntity setItem_code_(String item_code_) {
        this.item_code_ = item_code_;
        return this;
    }

    public AcTemplateEntity setTransfer_detail_(Boolean transfer_detail_) {
        this.transfer_detail_ = transfer_detail_;
        return this;
    }

    public AcTemplateEntity setTemp_group_(String temp_group_) {
        this.temp_group_ = temp_group_;
        return this;
    }

    public AcTemplateEntity setFixed_detail_(Boolean fixed_detail_) {
        this.fixed_detail_ = fixed_detail_;
        return this;
    }

    public AcTemplateEntity setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
        return this;
    }

    public String getSource_class_() {
        return source_class_;
    }

    public AcTemplateEntity setSource_class_(String source_class_) {
        this.source_class_ = source_class_;
        return this;
    }

    public Integer getIt_() {
        return it_;
    }

    // Takes a primitive int, so a null Integer argument throws NullPointerException on unboxing.
    public AcTemplateEntity setIt_(int it_) {
        this.it_ = it_;
        return this;
    }
}
