/*
 * Maps rows of the ware_bfb table, keyed by CorpNo_, TBNo_ and It_. Each row has the class, code,
 * spec, unit and type fields of WareAFBEntity, plus AssetNo_, CleanInc_, CleanCost_, Tax_ and a
 * Final_ flag, but no DCNo_, DCIt_ or InDate_. Most fields have both getter and setter, so the
 * class can both fill and read rows. CorpNo_, WareSpec_, Unit_, DeprecationMethod_, Price_ and
 * OriAmount_ are write-only.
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
 * 资产处置单单身: the table ware_bfb.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "ware_bfb")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产处置单单身")
public class WareBFBEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    private Integer It_;

    private String ClassCode_;

    private String WareCode_;

    private String WareSpec_;

    // Not part of the entity key, so the key does not stop two rows from carrying the same
    // AssetNo_.
    private String AssetNo_;

    private String Unit_;

    private Integer AssetType_;

    private Integer DeprecationMethod_;

    private Double Num_;

    private Double Price_;

    // Like Price_, it has a setter but no getter. Nothing here derives it from Num_ and Price_, so
    // Num_ 3 and Price_ 10 do not make it 30 unless a caller sets 30.
    private Double OriAmount_;

    private String Remark_;

    // CleanInc_, CleanCost_ and Tax_ are separate boxed Doubles with getter and setter; no method
    // here nets them against each other or against OriAmount_.
    private Double CleanInc_;

    private Double CleanCost_;

    private Double Tax_;

    // A boxed Boolean, so getFinal_ can return null as well as true or false, and unboxing a null
    // result straight into a boolean throws a NullPointerException.
    private Boolean Final_;

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        this.TBNo_ = tBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        this.It_ = it_;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public void setClassCode_(String classCode_) {
        this.ClassCode_ = classCode_;
    }

    public String getWareCode_() {
        return WareCode_;
    }

    public void setWareCode_(String wareCode_) {
        this.WareCode_ = wareCode_;
    }

    public void setWareSpec_(String wareSpec_) {
        this.WareSpec_ = wareSpec_;
    }

    public String getAssetNo_() {
        return AssetNo_;
    }

    public void setAssetNo_(String assetNo_) {
        this.AssetNo_ = assetNo_;
    }

    public void setUnit_(String unit_) {
        this.Unit_ = unit_;
    }

    public Integer getAssetType_() {
        return AssetType_;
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

    public void setPrice_(Double price_) {
        this.Price_ = price_;
    }

    public void setOriAmount_(Double oriAmount_) {
        this.OriAmount_ = oriAmount_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }

    public Double getCleanInc_() {
        return CleanInc_;
    }

    public void setCleanInc_(Double cleanInc_) {
        this.CleanInc_ = cleanInc_;
    }

    public Double getCleanCost_() {
        return CleanCost_;
    }

    public void setCleanCost_(Double cleanCost_) {
        this.CleanCost_ = cleanCost_;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double tax_) {
        this.Tax_ = tax_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        this.Final_ = final_;
    }
}
