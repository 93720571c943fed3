/*
 * Maps one row of t_qf_conversion_b under the same three key fields as the head entity: corp_no_,
 * tb_no_ and change_version_. Each row records a source document type and number (src_tb_,
 * src_no_). It also holds one src_ and one tgt_ number for each of four kinds: fp, cp, pf and ap.
 * The key fields, it_, src_tb_ and src_no_ are set through chained setters; the src_/tgt_ pairs
 * are set through void setters.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 对帐单转换单身 (table t_qf_conversion_b). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "change_version_" }, corpNo = true)
@Table(name = "t_qf_conversion_b")
@SqlServer(type = SqlServerType.Mysql)
public class QFConversionBEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    private String tb_no_;
    // change_version_ is part of the key, so the same tb_no_ can hold rows for several versions;
    // its setter takes an int and so never stores null.
    private Integer change_version_;
    private Integer it_;
    private String src_tb_;
    // src_no_ and the eight src_/tgt_ number fields have no initializer and stay null until set or
    // loaded.
    private String src_no_;
    private String src_fp_no_;
    private String tgt_fp_no_;
    private String src_cp_no_;
    private String tgt_cp_no_;
    private String src_pf_no_;
    private String tgt_pf_no_;
    private String src_ap_no_;
    private String tgt_ap_no_;

    public QFConversionBEntity setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
        return this;
    }

    public QFConversionBEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public Integer getChange_version_() {
        return change_version_;
    }

    public QFConversionBEntity setChange_version_(int change_version_) {
        this.change_version_ = change_version_;
        return this;
    }

    public QFConversionBEntity setIt_(int it_) {
        this.it_ = it_;
        return this;
    }

    public QFConversionBEntity setSrc_tb_(String src_tb_) {
        this.src_tb_ = src_tb_;
        return this;
    }

    public String getSrc_no_() {
        return src_no_;
    }

    public QFConversionBEntity setSrc_no_(String src_no_) {
        this.src_no_ = src_no_;
        return this;
    }

    public String getSrc_fp_no_() {
        return src_fp_no_;
    }

    // Unlike the setters above, this one and every src_/tgt_ setter after it return void, so they
    // can't be chained after setSrc_no_ and must be called as separate statements.
    public void setSrc_fp_no_(String src_fp_no_) {
        this.src_fp_no_ = src_fp_no_;
    }

    public String getTgt_fp_no_() {
        return tgt_fp_no_;
    }

    public void setTgt_fp_no_(String tgt_fp_no_) {
        this.tgt_fp_no_ = tgt_fp_no_;
    }

    public String getSrc_cp_no_() {
        return src_cp_no_;
    }

    public void setSrc_cp_no_(String src_cp_no_) {
        this.src_cp_no_ = src_cp_no_;
    }

    public String getTgt_cp_no_() {
        return tgt_cp_no_;
    }

    public void setTgt_cp_no_(String tgt_cp_no_) {
        this.tgt_cp_no_ = tgt_cp_no_;
    }

    public String getSrc_pf_no_() {
        return src_pf_no_;
    }

    public void setSrc_pf_no_(String src_pf_no_) {
        this.src_pf_no_ = src_pf_no_;
    }

    public String getTgt_pf_no_() {
        return tgt_pf_no_;
    }

    public void setTgt_pf_no_(String tgt_pf_no_) {
        this.tgt_pf_no_ = tgt_pf_no_;
    }

    public String getSrc_ap_no_() {
        return src_ap_no_;
    }

    public void setSrc_ap_no_(String src_ap_no_) {
        this.src_ap_no_ = src_ap_no_;
    }

    public String getTgt_ap_no_() {
        return tgt_ap_no_;
    }

    public void setTgt_ap_no_(String tgt_ap_no_) {
        this.tgt_ap_no_ = tgt_ap_no_;
    }
}
