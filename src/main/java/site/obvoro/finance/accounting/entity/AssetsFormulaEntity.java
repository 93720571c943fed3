/*
 * Maps one line of a company's balance sheet layout, and the framework reads and writes it through
 * the annotated fields and their accessors. @EntityKey with corpNo=true keys a row by company and
 * row number, which matches the unique index uk_corp_row, so a company can hold each RowNo_ only
 * once. Besides the generated UID_, Formula_ holds the line's calculation, while It_ and Level_
 * carry its sequence and depth. Formula_, Display_ and Remark_ are the three columns not declared
 * nullable=false.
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
 * 资产负债表公式: one line of a company's balance sheet (t_assets_liabilities_formula); Type_ 0 is the
 * assets side, any other value the liabilities and equity side. Seeded from balancesheet.xml.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "RowNo_" }, corpNo = true)
@Table(name = "t_assets_liabilities_formula", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_row", columnList = "CorpNo_,RowNo_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
public class AssetsFormulaEntity extends CustomEntity {
    // Database-generated surrogate key, unique through the PRIMARY index; rows are looked up by
    // CorpNo_ and RowNo_ instead.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    // Part of the entity key; corpNo=true on @EntityKey ties every row to the company of the
    // session that reads or writes it.
    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // Unique within a company through uk_corp_row, so two lines of one company may not share a row
    // number.
    @Column(name = "行号", length = 11, nullable = false)
    private Integer RowNo_;

    @Column(name = "序", length = 11, nullable = false)
    private Integer It_;

    @Column(name = "项目名称", length = 100, nullable = false)
    private String AccName_;

    @Column(name = "类型", length = 11, nullable = false)
    private Integer Type_;

    // Up to 500 characters and nullable, so a line with no formula, such as a heading, can leave
    // it empty.
    @Column(name = "计算公式", length = 500)
    private String Formula_;

    // A primitive boolean, so an entity built without a value for it is not displayed (false).
    @Column(name = "是否显示", length = 1)
    private boolean Display_;

    @Column(name = "层级", length = 11, nullable = false)
    private Integer Level_;

    @Column(name = "备注", length = 200)
    private String Remark_;

    // Declared as Integer, so it stays null on a new entity until the database assigns the
    // generated key.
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

    public String getAccName_() {
        return AccName_;
    }

    public void setAccName_(String accName_) {
        this.AccName_ = accName_;
    }

    public Integer getType_() {
        return Type_;
    }

    public void setType_(Integer type_) {
        this.Type_ = type_;
    }

    public String getFormula_() {
        return Formula_;
    }

    public void setFormula_(String formula_) {
        this.Formula_ = formula_;
    }

    // Named isDisplay_ rather than getDisplay_ because the field is a primitive boolean.
    public boolean isDisplay_() {
        return Display_;
    }

    public void setDisplay_(boolean display_) {
        this.Display_ = display_;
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
