/*
 * Maps rows of the ware_afb table, keyed by CorpNo_, TBNo_ and It_. Each row holds ClassCode_,
 * WareCode_, WareSpec_ and Unit_, two Integer codes, Num_, Price_ and OriAmount_, a remark, a
 * DCNo_ and DCIt_ pair and an InDate_. Every field but UID_ and CorpNo_ has a setter, while only
 * Num_, Price_ and OriAmount_ can be read back.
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
 * 资产进库单单身: the table ware_afb.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "ware_afb")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产进库单单身")
public class WareAFBEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    // Has neither getter nor setter, so unlike TBNo_ and It_ it cannot be filled through this
    // class.
    private String CorpNo_;

    private String TBNo_;

    private Integer It_;

    private String ClassCode_;

    private String WareCode_;

    private String WareSpec_;

    private String Unit_;

    // AssetType_ and DeprecationMethod_ are plain Integers with no enum or range check, so any
    // number or null is accepted.
    private Integer AssetType_;

    private Integer DeprecationMethod_;

    private Double Num_;

    private Double Price_;

    private String Remark_;

    private String DCNo_;

    private Integer DCIt_;

    private Datetime InDate_;

    // Stored independently of Num_ and Price_: setOriAmount_ takes any value and nothing here
    // checks it against Num_ times Price_. For example, Num_ 2 and Price_ 50 leave OriAmount_ at
    // whatever was set, not 100.
    private Double OriAmount_;

    public void setTBNo_(String tBNo_) {
        this.TBNo_ = tBNo_;
    }

    public void setIt_(Integer it_) {
        this.It_ = it_;
    }

    public void setClassCode_(String classCode_) {
        this.ClassCode_ = classCode_;
    }

    public void setWareCode_(String wareCode_) {
        this.WareCode_ = wareCode_;
    }

    public void setWareSpec_(String wareSpec_) {
        this.WareSpec_ = wareSpec_;
    }

    public void setUnit_(String unit_) {
        this.Unit_ = unit_;
    }

    public void setAssetType_(Integer assetType_) {
        this.AssetType_ = assetType_;
    }

    public void setDeprecationMethod_(Integer deprecationMethod_) {
        this.DeprecationMethod_ = deprecationMethod_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        this.Num_ = num_;
    }

    public Double getPrice_() {
        return Price_;
    }

    public void setPrice_(Double price_) {
        this.Price_ = price_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }

    public void setDCNo_(String dCNo_) {
        this.DCNo_ = dCNo_;
    }

    public void setDCIt_(Integer dCIt_) {
        this.DCIt_ = dCIt_;
    }

    public void setInDate_(Datetime inDate_) {
        this.InDate_ = inDate_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double oriAmount_) {
        this.OriAmount_ = oriAmount_;
    }
}
