/*
 * Maps one line of a company's cash flow statement, and the framework reads and writes it through
 * the annotated fields and their accessors. @EntityKey with corpNo=true keys a row by company and
 * cash flow code, matching the unique index uk_corp_code, so each Code_ appears once per company.
 * RowNo_ and It_ set the line's place, Level_ its depth, CashFormula_ how it is computed and
 * CollectBranch_ whether it is an outflow, an inflow or a summary. Only CashFormula_ and Remark_
 * may be null.
 */
package site.obvoro.finance.accounting.entity;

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

import org.springframework.stereotype.Component;

/**
 * 现金流量项目: one line of a company's cash flow statement (t_cash_flow), seeded from cashflow.xml.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "t_cash_flow", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_code", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
public class CashFlowEntity extends CustomEntity {
    /** 收/支: the ordinal is stored; 流出 and 流入 are the directions, 汇总 lines are not picked for vouchers. */
    public enum CollectBranchEnum {
        /**
         * The ordinals are 流出 0, 流入 1, 汇总 2, so reordering these constants or inserting one before
         * the end changes the meaning of rows already stored.
         */
        流出, 流入, 汇总
    }

    // Generated surrogate key; business lookups use CorpNo_ and Code_.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // Unique per company through uk_corp_code, and at most 10 characters long.
    @Column(name = "现金流量代码", length = 10, nullable = false)
    private String Code_;

    // Unlike Code_, the row number is in no unique index, so two lines of one company may share
    // it.
    @Column(name = "行号", length = 11, nullable = false)
    private Integer RowNo_;

    @Column(name = "序", length = 11, nullable = false)
    private Integer It_;

    @Column(name = "项目名称", length = 100, nullable = false)
    private String Name_;

    // Nullable, up to 255 characters, so a line without a formula can leave it empty.
    @Column(name = "计算公式", length = 255)
    private String CashFormula_;

    // Declared not null, so every line must be an outflow, an inflow or a summary before it is
    // saved.
    @Column(name = "收支", length = 11, nullable = false)
    private CollectBranchEnum CollectBranch_;

    @Column(name = "层级", length = 11, nullable = false)
    private Integer Level_;

    @Column(name = "备注", length = 200)
    private String Remark_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        this.UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        this.Code_ = code_;
    }

    public Integer getRowNo_() {
        return RowNo_;
    }

    public void setRowNo_(Integer rowNo_) {
        this.RowNo_ = rowNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        this.It_ = it_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        this.Name_ = name_;
    }

    public String getCashFormula_() {
        return CashFormula_;
    }

    public void setCashFormula_(String cashFormula_) {
        this.CashFormula_ = cashFormula_;
    }

    // Can be null on a new entity that has not been set or loaded yet.
    public CollectBranchEnum getCollectBranch_() {
        return CollectBranch_;
    }

    public void setCollectBranch_(CollectBranchEnum collectBranch_) {
        this.CollectBranch_ = collectBranch_;
    }

    public Integer getLevel_() {
        return Level_;
    }

    public void setLevel_(Integer level_) {
        this.Level_ = level_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }

}
