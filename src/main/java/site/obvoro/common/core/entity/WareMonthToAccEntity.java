/*
 * Maps one row of the ware_month_to_acc table, identified by CorpNo_ plus YearMonth_. Unlike the
 * header entities here, it has no insert or update hooks, so callers must fill AppUser_, AppDate_,
 * UpdateUser_ and UpdateDate_ through setters. Values are stored as given, and most fields are
 * write-only through this class.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 资产月结转账: the table ware_month_to_acc.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "YearMonth_" }, corpNo = true)
@Table(name = "ware_month_to_acc")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产月结转账")
public class WareMonthToAccEntity extends CustomEntity {

    // UID_ is the generated JPA @Id with no accessor; rows are addressed by CorpNo_ and
    // YearMonth_.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    // YearMonth_ is a String whose format is not checked here. The key excludes ClassCode_ and
    // DeptCode_, so they do not distinguish rows.
    private String YearMonth_;

    private Integer ToAcc_;

    private Integer Source_;

    private String ClassCode_;

    private String DeptCode_;

    // Amount_, DrAccCode_ and CrAccCode_ are stored exactly as callers set them.
    private Double Amount_;

    private String DrAccCode_;

    private String CrAccCode_;

    // No hook stamps these audit fields, so they stay null unless callers set them.
    private String UpdateUser_;

    private Datetime UpdateDate_;

    private String AppUser_;

    private Datetime AppDate_;

    // The setters store values as given, with null accepted.
    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public void setYearMonth_(String yearMonth_) {
        this.YearMonth_ = yearMonth_;
    }

    public Integer getToAcc_() {
        return ToAcc_;
    }

    public void setToAcc_(Integer toAcc_) {
        this.ToAcc_ = toAcc_;
    }

    public void setSource_(Integer source_) {
        this.Source_ = source_;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public void setClassCode_(String classCode_) {
        this.ClassCode_ = classCode_;
    }

    public void setDeptCode_(String deptCode_) {
        this.DeptCode_ = deptCode_;
    }

    public void setAmount_(Double amount_) {
        this.Amount_ = amount_;
    }

    public void setDrAccCode_(String drAccCode_) {
        this.DrAccCode_ = drAccCode_;
    }

    public void setCrAccCode_(String crAccCode_) {
        this.CrAccCode_ = crAccCode_;
    }

    public void setUpdateUser_(String updateUser_) {
        this.UpdateUser_ = updateUser_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        this.UpdateDate_ = updateDate_;
    }

    public void setAppUser_(String appUser_) {
        this.AppUser_ = appUser_;
    }

    public void setAppDate_(Datetime appDate_) {
        this.AppDate_ = appDate_;
    }
}
