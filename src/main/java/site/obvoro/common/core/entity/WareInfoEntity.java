/*
 * Maps one row of the ware_info table, identified by CorpNo_ plus AssetNo_ rather than a document
 * number. It holds quantities, amounts, dates, codes and several String, Integer and Datetime
 * reference groups, all set through plain accessors and never computed here. The nested IncMethod
 * enum turns the String stored in IncMethod_ into a constant. It accepts either a digit ordinal or
 * a constant name, and title() gives the name back for storage. The class has no hooks.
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
 * 资产卡片: the table ware_info.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "AssetNo_" }, corpNo = true)
@Table(name = "ware_info")
@SqlServer(type = SqlServerType.Mysql)
@Description("资产卡片")
public class WareInfoEntity extends CustomEntity {

    /** How the asset came in (IncMethod_). */
    public enum IncMethod {
        /**
         * Constant order is part of the stored format, because IncMethod.get maps a digit string
         * to values()[n]. "0" reads as 直接购入 and "4" as 其他, so reordering or inserting constants
         * changes what stored digits mean.
         */
        直接购入, 在建工程转入, 投资者投入, 接受捐赠, 其他;

        /** The method of a stored value: its ordinal, or its name. */
        public static IncMethod get(Object value) {
            // A null value becomes the empty string and whitespace is trimmed, so " 2 " is read as
            // "2".
            String text = value == null ? "" : value.toString().trim();
            // Only all-digit text takes the ordinal path: "2" gives values()[2], 投资者投入. "5" or
            // more has no slot and throws ArrayIndexOutOfBoundsException, and digits too long for
            // an int make parseInt throw NumberFormatException.
            if (text.matches("\\d+"))
                return values()[Integer.parseInt(text)];
            // Any other text, including "-1" and the empty string from a null value, must match a
            // constant name exactly, or valueOf throws IllegalArgumentException.
            return valueOf(text);
        }

        /** The text stored in IncMethod_. */
        public String title() {
            // Returns the name and never the ordinal form, so get(title()) always yields the same
            // constant and the stored text round-trips.
            return name();
        }
    }

    // UID_ is the generated JPA @Id. It can be read through getUID_ but has no setter.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String WareCode_;

    private String DeptCode_;

    private String UserCode_;

    private Integer UseStatus_;

    // AssetNo_ is the second @EntityKey field; with CorpNo_ it picks out one row, so setAssetNo_
    // changes which row this object addresses.
    private String AssetNo_;

    // Num_, Price_ and OriginalValue_ are stored independently; nothing here multiplies Num_ by
    // Price_.
    private Double Num_;

    private Double Price_;

    private String WareSpec_;

    private Double OriginalValue_;

    private Datetime ChangeDate_;

    private String ToAccNo_;

    private Datetime InDate_;

    private String Remark_;

    private String ClassCode_;

    private String Unit_;

    private String CustodyDeptCode_;

    private String AccessEquip_;

    private String Verify_;

    private String DocumentStaff_;

    private String Supplier_;

    private String ProducerArea_;

    private String Producer_;

    // Rate_ is a plain Double with no range enforced here.
    private Double Rate_;

    private String Location_;

    private String EconomicUse_;

    private String WorkUnit_;

    private Datetime CheckDate_;

    // DeprecationMethod_ is a raw Integer code with no constants here, unlike IncMethod_, which
    // has an enum to read it.
    private Integer DeprecationMethod_;

    // NetSalvage_, TotalDeprecationMonth_, OriginalDeprecationAmount_, DeprecationMonth_,
    // DeprecationAmount_ and SalvageValue_ are kept as set. This class computes none of them from
    // the others, so updating one leaves the rest unchanged.
    private Double NetSalvage_;

    private Integer TotalDeprecationMonth_;

    private Double OriginalDeprecationAmount_;

    private Integer DeprecationMonth_;

    private Double DeprecationAmount_;

    private Double SalvageValue_;

    // The Out, RePay and Scrap groups each hold a String, an Integer and a Datetime, shaped like a
    // TBNo_ and It_ key plus a date. Each member has its own setter, and nothing here keeps a
    // group consistent.
    private Datetime OutDate_;

    private String OutTBNo_;

    private Integer OutTBIt_;

    private String RePayTBNo_;

    private Integer RePayTBIt_;

    private Datetime RePayDate_;

    private String ScrapTBNo_;

    private Integer ScrapTBIt_;

    private Datetime ScrapDate_;

    private Integer AssetType_;

    // IncMethod_ is stored as a String. Write IncMethod.title() into it and read it back with
    // IncMethod.get, which also accepts a digit ordinal.
    private String IncMethod_;

    private String InTBNo_;

    // ValueIncMonth_ is a String rather than a Datetime, and its format is not checked here.
    private String ValueIncMonth_;

    // OriginalInc_ and OriginalDec_ are stored separately, and OriginalValue_ is not adjusted from
    // them in this class.
    private Double OriginalInc_;

    private Double OriginalDec_;

    // The accessors store and return values as given, with null accepted for every field.
    public Integer getUID_() {
        return UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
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

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String deptCode_) {
        this.DeptCode_ = deptCode_;
    }

    public String getUserCode_() {
        return UserCode_;
    }

    public void setUserCode_(String userCode_) {
        this.UserCode_ = userCode_;
    }

    public Integer getUseStatus_() {
        return UseStatus_;
    }

    public void setUseStatus_(Integer useStatus_) {
        this.UseStatus_ = useStatus_;
    }

    public String getAssetNo_() {
        return AssetNo_;
    }

    public void setAssetNo_(String assetNo_) {
        this.AssetNo_ = assetNo_;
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

    public String getWareSpec_() {
        return WareSpec_;
    }

    public void setWareSpec_(String wareSpec_) {
        this.WareSpec_ = wareSpec_;
    }

    public Double getOriginalValue_() {
        return OriginalValue_;
    }

    public void setOriginalValue_(Double originalValue_) {
        this.OriginalValue_ = originalValue_;
    }

    public void setChangeDate_(Datetime changeDate_) {
        this.ChangeDate_ = changeDate_;
    }

    public String getToAccNo_() {
        return ToAccNo_;
    }

    public void setToAccNo_(String toAccNo_) {
        this.ToAccNo_ = toAccNo_;
    }

    public Datetime getInDate_() {
        return InDate_;
    }

    public void setInDate_(Datetime inDate_) {
        this.InDate_ = inDate_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public void setClassCode_(String classCode_) {
        this.ClassCode_ = classCode_;
    }

    public void setUnit_(String unit_) {
        this.Unit_ = unit_;
    }

    public void setCustodyDeptCode_(String custodyDeptCode_) {
        this.CustodyDeptCode_ = custodyDeptCode_;
    }

    public void setAccessEquip_(String accessEquip_) {
        this.AccessEquip_ = accessEquip_;
    }

    public void setVerify_(String verify_) {
        this.Verify_ = verify_;
    }

    public void setDocumentStaff_(String documentStaff_) {
        this.DocumentStaff_ = documentStaff_;
    }

    public void setSupplier_(String supplier_) {
        this.Supplier_ = supplier_;
    }

    public void setProducerArea_(String producerArea_) {
        this.ProducerArea_ = producerArea_;
    }

    public void setProducer_(String producer_) {
        this.Producer_ = producer_;
    }

    public void setRate_(Double rate_) {
        this.Rate_ = rate_;
    }

    public void setLocation_(String location_) {
        this.Location_ = location_;
    }

    public void setEconomicUse_(String economicUse_) {
        this.EconomicUse_ = economicUse_;
    }

    public void setWorkUnit_(String workUnit_) {
        this.WorkUnit_ = workUnit_;
    }

    public void setCheckDate_(Datetime checkDate_) {
        this.CheckDate_ = checkDate_;
    }

    public void setDeprecationMethod_(Integer deprecationMethod_) {
        this.DeprecationMethod_ = deprecationMethod_;
    }

    public Double getNetSalvage_() {
        return NetSalvage_;
    }

    public void setNetSalvage_(Double netSalvage_) {
        this.NetSalvage_ = netSalvage_;
    }

    public Integer getTotalDeprecationMonth_() {
        return TotalDeprecationMonth_;
    }

    public void setTotalDeprecationMonth_(Integer totalDeprecationMonth_) {
        this.TotalDeprecationMonth_ = totalDeprecationMonth_;
    }

    public void setOriginalDeprecationAmount_(Double originalDeprecationAmount_) {
        this.OriginalDeprecationAmount_ = originalDeprecationAmount_;
    }

    public Integer getDeprecationMonth_() {
        return DeprecationMonth_;
    }

    public void setDeprecationMonth_(Integer deprecationMonth_) {
        this.DeprecationMonth_ = deprecationMonth_;
    }

    public Double getDeprecationAmount_() {
        return DeprecationAmount_;
    }

    public void setDeprecationAmount_(Double deprecationAmount_) {
        this.DeprecationAmount_ = deprecationAmount_;
    }

    public void setSalvageValue_(Double salvageValue_) {
        this.SalvageValue_ = salvageValue_;
    }

    public Datetime getOutDate_() {
        return OutDate_;
    }

    public void setOutDate_(Datetime outDate_) {
        this.OutDate_ = outDate_;
    }

    public String getOutTBNo_() {
        return OutTBNo_;
    }

    public void setOutTBNo_(String outTBNo_) {
        this.OutTBNo_ = outTBNo_;
    }

    public Integer getOutTBIt_() {
        return OutTBIt_;
    }

    public void setOutTBIt_(Integer outTBIt_) {
        this.OutTBIt_ = outTBIt_;
    }

    public String getRePayTBNo_() {
        return RePayTBNo_;
    }

    public void setRePayTBNo_(String rePayTBNo_) {
        this.RePayTBNo_ = rePayTBNo_;
    }

    public void setRePayTBIt_(Integer rePayTBIt_) {
        this.RePayTBIt_ = rePayTBIt_;
    }

    public void setRePayDate_(Datetime rePayDate_) {
        this.RePayDate_ = rePayDate_;
    }

    public void setScrapTBNo_(String scrapTBNo_) {
        this.ScrapTBNo_ = scrapTBNo_;
    }

    public void setScrapTBIt_(Integer scrapTBIt_) {
        this.ScrapTBIt_ = scrapTBIt_;
    }

    public void setScrapDate_(Datetime scrapDate_) {
        this.ScrapDate_ = scrapDate_;
    }

    public Integer getAssetType_() {
        return AssetType_;
    }

    public void setAssetType_(Integer assetType_) {
        this.AssetType_ = assetType_;
    }

    // Returns the raw stored text; pass it to IncMethod.get for a constant, which throws if the
    // text is neither a valid ordinal nor a constant name.
    public String getIncMethod_() {
        return IncMethod_;
    }

    public void setIncMethod_(String incMethod_) {
        this.IncMethod_ = incMethod_;
    }

    public String getInTBNo_() {
        return InTBNo_;
    }

    public String getValueIncMonth_() {
        return ValueIncMonth_;
    }

    public void setValueIncMonth_(String valueIncMonth_) {
        this.ValueIncMonth_ = valueIncMonth_;
    }

    public Double getOriginalInc_() {
        return OriginalInc_;
    }

    public void setOriginalInc_(Double originalInc_) {
        this.OriginalInc_ = originalInc_;
    }

    public Double getOriginalDec_() {
        return OriginalDec_;
    }

    public void setOriginalDec_(Double originalDec_) {
        this.OriginalDec_ = originalDec_;
    }
}
