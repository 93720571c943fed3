/*
 * Maps one row of the ware_dcb table, identified by CorpNo_, TBNo_ and It_, so many rows can share
 * one TBNo_. Every field is a plain value read and written through accessors. The class adds no
 * hooks or computed values, so amounts such as OriAmount_ are exactly what callers set.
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
 * 资产调拨单单身: the table ware_dcb.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "ware_dcb")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产调拨单单身")
public class WareDCBEntity extends CustomEntity {

    // UID_ is the generated JPA @Id with no accessor; rows are addressed by the @EntityKey triple.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    // It_ distinguishes rows within one TBNo_. Callers number it through setIt_, because nothing
    // here assigns it.
    private Integer It_;

    private String ClassCode_;

    private String WareCode_;

    private String WareSpec_;

    private String Unit_;

    private Integer AssetType_;

    private Integer DeprecationMethod_;

    // Num_, AFNum_ and Price_ are stored independently. OriAmount_ is not computed from them, so
    // with Num_ 3 and Price_ 20, OriAmount_ stays at whatever was set rather than becoming 60.
    private Double Num_;

    private Double AFNum_;

    private Double Price_;

    private String Remark_;

    // FBNo_ and FBIt_ form a String and Integer pair shaped like a TBNo_ and It_ key. This class
    // stores them without looking them up.
    private String FBNo_;

    private Integer FBIt_;

    // Finish_ and FinishRemark_ are set through separate setters; nothing here keeps them in step.
    private Integer Finish_;

    private String FinishRemark_;

    private Double OriAmount_;

    // Final_ is a Boolean wrapper, so getFinal_ can return null as well as true or false.
    private Boolean Final_;

    // The accessors store and return values as given, with null accepted for every field.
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

    public String getWareSpec_() {
        return WareSpec_;
    }

    public void setWareSpec_(String wareSpec_) {
        this.WareSpec_ = wareSpec_;
    }

    public String getUnit_() {
        return Unit_;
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

    public Integer getDeprecationMethod_() {
        return DeprecationMethod_;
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

    public Double getAFNum_() {
        return AFNum_;
    }

    public void setAFNum_(Double aFNum_) {
        this.AFNum_ = aFNum_;
    }

    public Double getPrice_() {
        return Price_;
    }

    public void setPrice_(Double price_) {
        this.Price_ = price_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }

    public String getFBNo_() {
        return FBNo_;
    }

    public void setFBNo_(String fBNo_) {
        this.FBNo_ = fBNo_;
    }

    public Integer getFBIt_() {
        return FBIt_;
    }

    public void setFBIt_(Integer fBIt_) {
        this.FBIt_ = fBIt_;
    }

    public void setFinish_(Integer finish_) {
        this.Finish_ = finish_;
    }

    public void setFinishRemark_(String finishRemark_) {
        this.FinishRemark_ = finishRemark_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double oriAmount_) {
        this.OriAmount_ = oriAmount_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        this.Final_ = final_;
    }
}
