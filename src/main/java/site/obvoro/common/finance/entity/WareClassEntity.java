/*
 * Maps one row of ware_class, an asset class that holds defaults for the assets filed under it:
 * name, unit, managing department, type, depreciation method, service life, salvage percent,
 * accounts and descriptive fields. Rows are identified by corporation plus ClassCode_, not by the
 * generated UID_. CreateShareRecord joins this table on CorpNo_ and ClassCode_ and takes its
 * CrAccCode_, DrAccCode_ and FAAccCode_ when a card leaves its own account empty. Setters return
 * the entity for chaining, and the getters return fields as stored, with FAAccCode_ alone wrapped
 * in Optional.
 */
package site.obvoro.common.finance.entity;

import java.util.Optional;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 资产档案 (table ware_class). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "ClassCode_" }, corpNo = true)
@Table(name = "ware_class")
@SqlServer(type = SqlServerType.Mysql)
public class WareClassEntity extends CustomEntity {

    // Generated by the database and readable through getUID_, but the EntityKey is CorpNo_ plus
    // ClassCode_, so classes are told apart by code within a corporation.
    @Id
    @GeneratedValue
    private Long UID_;
    private String WareName_;
    private String CrAccCode_;
    private String FAAccCode_;
    private String ClassCode_;
    private String CorpNo_;
    private String Code_;
    private Integer It_;
    private String ClassName_;
    private String Unit_;
    // A Boolean whose setter takes the wrapper, so null can be stored here, unlike the numeric
    // fields, whose setters take primitives.
    private Boolean Disable_;
    private String DefaultManageDept_;
    private Integer AssetType_;
    private Integer DeprecationMethod_;
    private Integer ServiceLife_;
    // A Double that stays null until setSalvageValuePercent_ runs; no getter in this class reads
    // it.
    private Double SalvageValuePercent_;
    private String Remark_;
    private String DrAccCode_;
    private String MrAccCode_;
    private String WorkUnit_;
    private String EconomicUse_;
    private String Location_;
    private Double Rate_;
    private String Producer_;
    private String ProducerArea_;
    private String Supplier_;
    private String DocumentStaff_;
    private String Verify_;
    private String AccessEquip_;
    private Double OriginalDecrease_;
    private Double OriginalDeprecationAmount_;
    private Integer Action_;

    // Null on an entity that has not yet been stored, because the value is generated.
    public Long getUID_() {
        return UID_;
    }

    public String getWareName_() {
        return WareName_;
    }

    public WareClassEntity setWareName_(String WareName_) {
        this.WareName_ = WareName_;
        return this;
    }

    public String getCrAccCode_() {
        return CrAccCode_;
    }

    public WareClassEntity setCrAccCode_(String CrAccCode_) {
        this.CrAccCode_ = CrAccCode_;
        return this;
    }

    // Empty only when the field is null. An empty string gives a present Optional, so a caller
    // that treats "" as no account must test for it as well, as CreateShareRecord does for the
    // card's own account.
    public Optional<String> getFAAccCode_() {
        return Optional.ofNullable(FAAccCode_);
    }

    public WareClassEntity setFAAccCode_(String FAAccCode_) {
        this.FAAccCode_ = FAAccCode_;
        return this;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    // CreateShareRecord matches a card's ClassCode_ against this value when it looks up class
    // accounts, so changing the code cuts that link for cards that still hold the old one.
    public WareClassEntity setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
        return this;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    // Writable here, unlike in WareCheckEntity; with ClassCode_ it makes up the key.
    public WareClassEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }

    public String getCode_() {
        return Code_;
    }

    public WareClassEntity setCode_(String Code_) {
        this.Code_ = Code_;
        return this;
    }

    public Integer getIt_() {
        return It_;
    }

    public WareClassEntity setIt_(int It_) {
        this.It_ = It_;
        return this;
    }

    public String getClassName_() {
        return ClassName_;
    }

    public WareClassEntity setClassName_(String ClassName_) {
        this.ClassName_ = ClassName_;
        return this;
    }

    public String getUnit_() {
        return Unit_;
    }

    public WareClassEntity setUnit_(String Unit_) {
        this.Unit_ = Unit_;
        return this;
    }

    public WareClassEntity setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
        return this;
    }

    public WareClassEntity setDefaultManageDept_(String DefaultManageDept_) {
        this.DefaultManageDept_ = DefaultManageDept_;
        return this;
    }

    // Returns the wrapper, which is null when never set, so unboxing it into an int throws
    // NullPointerException. The same holds for getIt_, getDeprecationMethod_ and getServiceLife_.
    public Integer getAssetType_() {
        return AssetType_;
    }

    public WareClassEntity setAssetType_(int AssetType_) {
        this.AssetType_ = AssetType_;
        return this;
    }

    public Integer getDeprecationMethod_() {
        return DeprecationMethod_;
    }

    // Expects a DeprecationMethodEnum code, 1 for 平均折旧; nothing here checks the range.
    public WareClassEntity setDeprecationMethod_(int DeprecationMethod_) {
        this.DeprecationMethod_ = DeprecationMethod_;
        return this;
    }

    public Integer getServiceLife_() {
        return ServiceLife_;
    }

    // Stored without a check, so zero or negative lives pass.
    public WareClassEntity setServiceLife_(int ServiceLife_) {
        this.ServiceLife_ = ServiceLife_;
        return this;
    }

    public WareClassEntity setSalvageValuePercent_(double SalvageValuePercent_) {
        this.SalvageValuePercent_ = SalvageValuePercent_;
        return this;
    }

    public String getRemark_() {
        return Remark_;
    }

    public WareClassEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    public String getDrAccCode_() {
        return DrAccCode_;
    }

    public WareClassEntity setDrAccCode_(String DrAccCode_) {
        this.DrAccCode_ = DrAccCode_;
        return this;
    }

    public String getMrAccCode_() {
        return MrAccCode_;
    }

    public WareClassEntity setMrAccCode_(String MrAccCode_) {
        this.MrAccCode_ = MrAccCode_;
        return this;
    }

    public WareClassEntity setWorkUnit_(String WorkUnit_) {
        this.WorkUnit_ = WorkUnit_;
        return this;
    }

    public WareClassEntity setEconomicUse_(String EconomicUse_) {
        this.EconomicUse_ = EconomicUse_;
        return this;
    }

    public WareClassEntity setLocation_(String Location_) {
        this.Location_ = Location_;
        return this;
    }

    public WareClassEntity setRate_(double Rate_) {
        this.Rate_ = Rate_;
        return this;
    }

    public WareClassEntity setProducer_(String Producer_) {
        this.Producer_ = Producer_;
        return this;
    }

    public WareClassEntity setProducerArea_(String ProducerArea_) {
        this.ProducerArea_ = ProducerArea_;
        return this;
    }

    public WareClassEntity setSupplier_(String Supplier_) {
        this.Supplier_ = Supplier_;
        return this;
    }

    public WareClassEntity setDocumentStaff_(String DocumentStaff_) {
        this.DocumentStaff_ = DocumentStaff_;
        return this;
    }

    public WareClassEntity setVerify_(String Verify_) {
        this.Verify_ = Verify_;
        return this;
    }

    public WareClassEntity setAccessEquip_(String AccessEquip_) {
        this.AccessEquip_ = AccessEquip_;
        return this;
    }

    public WareClassEntity setOriginalDecrease_(double OriginalDecrease_) {
        this.OriginalDecrease_ = OriginalDecrease_;
        return this;
    }

    // Stored as given. CreateShareRecord reads an amount of this name from the asset card, not
    // from the class.
    public WareClassEntity setOriginalDeprecationAmount_(double OriginalDeprecationAmount_) {
        this.OriginalDeprecationAmount_ = OriginalDeprecationAmount_;
        return this;
    }

    public WareClassEntity setAction_(int Action_) {
        this.Action_ = Action_;
        return this;
    }
}
