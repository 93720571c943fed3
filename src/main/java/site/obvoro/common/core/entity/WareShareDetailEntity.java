/*
 * Maps one row of ware_share_detail, identified by CorpNo_, WareCode_ and YearMonth_. Because
 * corpNo = true, the corporation number is part of that key. The class only holds values. Fields
 * use capitalised names, and each setter takes a lower-case parameter that it assigns through this
 * to the capitalised field. Amount_ is a Double and Status_ an Integer. Trans_ and FAAccCode_ can
 * be set but not read here.
 */
package site.obvoro.common.core.entity;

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
 * 资产折旧明细: the table ware_share_detail.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "WareCode_", "YearMonth_" }, corpNo = true)
@Table(name = "ware_share_detail")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产折旧明细")
public class WareShareDetailEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    // This field has both a getter and a setter here, unlike WareShareTotalEntity, where CorpNo_
    // can only be set.
    private String CorpNo_;

    private String WareCode_;

    // This is held as a String, so its format is whatever the writer uses, and any ordering on it
    // is textual.
    private String YearMonth_;

    private String DeptCode_;

    // CrAccCode_, DrAccCode_ and FAAccCode_ are held side by side as Strings. Only the first two
    // have getters.
    private String CrAccCode_;

    private String DrAccCode_;

    private String FAAccCode_;

    // This is a boxed Double, so it may be null until set, and reading it into a double throws on
    // null.
    private Double Amount_;

    private String AccNo_;

    // Trans_ has a setter but no getter in this class.
    private Boolean Trans_;

    private String AssetNo_;

    private Integer Status_;

    private String STuid_;

    private String Name_;

    public Integer getUID_() {
        return UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public void setWareCode_(String wareCode_) {
        this.WareCode_ = wareCode_;
    }

    public String getYearMonth_() {
        return YearMonth_;
    }

    public void setYearMonth_(String yearMonth_) {
        this.YearMonth_ = yearMonth_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String deptCode_) {
        this.DeptCode_ = deptCode_;
    }

    public String getCrAccCode_() {
        return CrAccCode_;
    }

    public void setCrAccCode_(String crAccCode_) {
        this.CrAccCode_ = crAccCode_;
    }

    public String getDrAccCode_() {
        return DrAccCode_;
    }

    public void setDrAccCode_(String drAccCode_) {
        this.DrAccCode_ = drAccCode_;
    }

    // The parameter keeps a lower-case first letter, so it differs from the field only in case,
    // and this.FAAccCode_ is needed to reach the field.
    public void setFAAccCode_(String fAAccCode_) {
        this.FAAccCode_ = fAAccCode_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        this.Amount_ = amount_;
    }

    public String getAccNo_() {
        return AccNo_;
    }

    public void setAccNo_(String accNo_) {
        this.AccNo_ = accNo_;
    }

    public void setTrans_(Boolean trans_) {
        this.Trans_ = trans_;
    }

    public String getAssetNo_() {
        return AssetNo_;
    }

    public void setAssetNo_(String assetNo_) {
        this.AssetNo_ = assetNo_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        this.Status_ = status_;
    }

    public String getSTuid_() {
        return STuid_;
    }

    public void setSTuid_(String sTuid_) {
        this.STuid_ = sTuid_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        this.Name_ = name_;
    }
}
