/*
 * Maps one row of ware_share_total, identified by CorpNo_ and AssetNo_. Because corpNo = true, the
 * corporation number is part of that key. Rows are therefore found per asset number, while
 * WareCode_ is an ordinary column. The class only holds values. Finish_ and Month_ are Integers
 * beside the String FinishYM_, and Month_ and CorpNo_ have setters but no getters.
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
 * 资产折旧汇总: the table ware_share_total.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "AssetNo_" }, corpNo = true)
@Table(name = "ware_share_total")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产折旧汇总")
public class WareShareTotalEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    // WareCode_ is not part of the key here, whereas WareShareDetailEntity keys on it.
    private String WareCode_;

    // This is a boxed Integer, so it is null until set, and unboxing it throws on null.
    private Integer Finish_;

    private Integer Month_;

    private String FinishYM_;

    private Double Amount_;

    private String AssetNo_;

    public Integer getUID_() {
        return UID_;
    }

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getWareCode_() {
        return WareCode_;
    }

    public void setWareCode_(String wareCode_) {
        this.WareCode_ = wareCode_;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer finish_) {
        this.Finish_ = finish_;
    }

    public void setMonth_(Integer month_) {
        this.Month_ = month_;
    }

    public String getFinishYM_() {
        return FinishYM_;
    }

    public void setFinishYM_(String finishYM_) {
        this.FinishYM_ = finishYM_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        this.Amount_ = amount_;
    }

    public String getAssetNo_() {
        return AssetNo_;
    }

    public void setAssetNo_(String assetNo_) {
        this.AssetNo_ = assetNo_;
    }
}
