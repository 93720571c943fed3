/*
 * Maps one row of the ware_check table: an asset check record keyed by corporation and a generated
 * UID_. The row holds a snapshot of an asset's data, including identity, class, quantity, price,
 * dates, values, depreciation figures, accounts and the check date. Callers fill it through
 * setters that return the entity, so calls can be chained. Code_ is the only field with a getter.
 * When the row is inserted, the hook first runs the base class step and then takes AppUser_ from
 * the handle's user code.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 资产盘点 (table ware_check). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "UID_" }, corpNo = true)
@Table(name = "ware_check")
@SqlServer(type = SqlServerType.Mysql)
public class WareCheckEntity extends CustomEntity {

    // Generated by the database, so it is null on a new entity. With CorpNo_ it forms the
    // EntityKey, and no accessor in this class reads or writes it.
    @Id
    @GeneratedValue
    private Long UID_;
    private String Year_;
    private String Between_;
    private FastDate ActionTime_;
    private String AssetNo_;
    private String Code_;
    private String ClassName_;
    private String WareName_;
    private String WareSpec_;
    private String Unit_;
    private String DeptCode_;
    private String SupCode_;
    // Holds the key of AssetTypeEnum, which is its ordinal: 0 for 费用, 1 for 固定资产. Like every
    // Integer and Double field here, it stays null until its setter runs. The setters take
    // primitives, so a value once set cannot be put back to null through them.
    private Integer AssetType_;
    private Integer Action_;
    private Double Price_;
    private Double Num_;
    private String Producer_;
    private String ProducerArea_;
    private String Supplier_;
    private String DocumentStaff_;
    private String Verify_;
    private String AccessEquip_;
    private String WorkUnit_;
    private String EconomicUse_;
    private String Location_;
    private FastDate InDate_;
    private Double Rate_;
    // OriginalValue_, NetSalvage_, TotalDeprecationMonth_, DeprecationMonth_ and
    // OriginalDeprecationAmount_ share their names with ware_info columns that CreateShareRecord
    // reads. It treats the first two as a pair whose difference is the amount to depreciate, then
    // the service life in months, the months already taken and the amount taken before.
    private Double OriginalValue_;
    private Double OriginalChange_;
    private Double ReadyDec_;
    private Double ReadyDecChange_;
    // Holds a DeprecationMethodEnum code, which is the ordinal plus one, so 平均折旧 is 1 and 0 means
    // no method chosen.
    private Integer DeprecationMethod_;
    // When this carries an AssetStatus ordinal, AssetStatus.getName turns it into a name and gives
    // an empty name for any value outside 0..4.
    private Integer UseStatus_;
    private Double BuyDeprecationTotal_;
    private Double TotalDeprecationMonth_;
    private Double DeprecationMonth_;
    private Double NetSalvage_;
    private Double OriginalDeprecationAmount_;
    private Double DeprecationChange_;
    // Credit, debit and fixed asset account codes, the same three that CreateShareRecord copies
    // into each monthly plan row.
    private String CrAccCode_;
    private String DrAccCode_;
    private String FAAccCode_;
    private FastDate CheckDate_;
    private String Remark_;
    // Part of the EntityKey with corpNo = true; the class offers no setter for it.
    private String CorpNo_;
    private String AppUser_;

    /** 建档人员: the user who imports the row. */
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        // Overwrites any earlier value. AppUser_ has no setter, so this hook is the only place in
        // the class that fills it, and it runs after the base class step.
        this.AppUser_ = handle.getUserCode();
    }

    public WareCheckEntity setYear_(String Year_) {
        this.Year_ = Year_;
        return this;
    }

    public WareCheckEntity setBetween_(String Between_) {
        this.Between_ = Between_;
        return this;
    }

    public WareCheckEntity setActionTime_(FastDate ActionTime_) {
        this.ActionTime_ = ActionTime_;
        return this;
    }

    public WareCheckEntity setAssetNo_(String AssetNo_) {
        this.AssetNo_ = AssetNo_;
        return this;
    }

    public String getCode_() {
        return Code_;
    }

    public WareCheckEntity setCode_(String Code_) {
        this.Code_ = Code_;
        return this;
    }

    public WareCheckEntity setClassName_(String ClassName_) {
        this.ClassName_ = ClassName_;
        return this;
    }

    public WareCheckEntity setWareName_(String WareName_) {
        this.WareName_ = WareName_;
        return this;
    }

    public WareCheckEntity setWareSpec_(String WareSpec_) {
        this.WareSpec_ = WareSpec_;
        return this;
    }

    public WareCheckEntity setUnit_(String Unit_) {
        this.Unit_ = Unit_;
        return this;
    }

    public WareCheckEntity setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
        return this;
    }

    public WareCheckEntity setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
        return this;
    }

    // No range check: any int is boxed and stored, so a type outside AssetTypeEnum is kept as
    // given.
    public WareCheckEntity setAssetType_(int AssetType_) {
        this.AssetType_ = AssetType_;
        return this;
    }

    public WareCheckEntity setAction_(int Action_) {
        this.Action_ = Action_;
        return this;
    }

    public WareCheckEntity setPrice_(double Price_) {
        this.Price_ = Price_;
        return this;
    }

    public WareCheckEntity setNum_(double Num_) {
        this.Num_ = Num_;
        return this;
    }

    public WareCheckEntity setProducer_(String Producer_) {
        this.Producer_ = Producer_;
        return this;
    }

    public WareCheckEntity setProducerArea_(String ProducerArea_) {
        this.ProducerArea_ = ProducerArea_;
        return this;
    }

    public WareCheckEntity setSupplier_(String Supplier_) {
        this.Supplier_ = Supplier_;
        return this;
    }

    public WareCheckEntity setDocumentStaff_(String DocumentStaff_) {
        this.DocumentStaff_ = DocumentStaff_;
        return this;
    }

    public WareCheckEntity setVerify_(String Verify_) {
        this.Verify_ = Verify_;
        return this;
    }

    public WareCheckEntity setAccessEquip_(String AccessEquip_) {
        this.AccessEquip_ = AccessEquip_;
        return this;
    }

    public WareCheckEntity setWorkUnit_(String WorkUnit_) {
        this.WorkUnit_ = WorkUnit_;
        return this;
    }

    public WareCheckEntity setEconomicUse_(String EconomicUse_) {
        this.EconomicUse_ = EconomicUse_;
        return this;
    }

    public WareCheckEntity setLocation_(String Location_) {
        this.Location_ = Location_;
        return this;
    }

    public WareCheckEntity setInDate_(FastDate InDate_) {
        this.InDate_ = InDate_;
        return this;
    }

    public WareCheckEntity setRate_(double Rate_) {
        this.Rate_ = Rate_;
        return this;
    }

    public WareCheckEntity setOriginalValue_(double OriginalValue_) {
        this.OriginalValue_ = OriginalValue_;
        return this;
    }

    public WareCheckEntity setOriginalChange_(double OriginalChange_) {
        this.OriginalChange_ = OriginalChange_;
        return this;
    }

    public WareCheckEntity setReadyDec_(double ReadyDec_) {
        this.ReadyDec_ = ReadyDec_;
        return this;
    }

    public WareCheckEntity setReadyDecChange_(double ReadyDecChange_) {
        this.ReadyDecChange_ = ReadyDecChange_;
        return this;
    }

    // Expects a DeprecationMethodEnum code; nothing here rejects 0 or an unknown code.
    public WareCheckEntity setDeprecationMethod_(int DeprecationMethod_) {
        this.DeprecationMethod_ = DeprecationMethod_;
        return this;
    }

    public WareCheckEntity setUseStatus_(int UseStatus_) {
        this.UseStatus_ = UseStatus_;
        return this;
    }

    public WareCheckEntity setBuyDeprecationTotal_(double BuyDeprecationTotal_) {
        this.BuyDeprecationTotal_ = BuyDeprecationTotal_;
        return this;
    }

    public WareCheckEntity setTotalDeprecationMonth_(double TotalDeprecationMonth_) {
        this.TotalDeprecationMonth_ = TotalDeprecationMonth_;
        return this;
    }

    public WareCheckEntity setDeprecationMonth_(double DeprecationMonth_) {
        this.DeprecationMonth_ = DeprecationMonth_;
        return this;
    }

    public WareCheckEntity setNetSalvage_(double NetSalvage_) {
        this.NetSalvage_ = NetSalvage_;
        return this;
    }

    public WareCheckEntity setOriginalDeprecationAmount_(double OriginalDeprecationAmount_) {
        this.OriginalDeprecationAmount_ = OriginalDeprecationAmount_;
        return this;
    }

    public WareCheckEntity setDeprecationChange_(double DeprecationChange_) {
        this.DeprecationChange_ = DeprecationChange_;
        return this;
    }

    public WareCheckEntity setCrAccCode_(String CrAccCode_) {
        this.CrAccCode_ = CrAccCode_;
        return this;
    }

    public WareCheckEntity setDrAccCode_(String DrAccCode_) {
        this.DrAccCode_ = DrAccCode_;
        return this;
    }

    public WareCheckEntity setFAAccCode_(String FAAccCode_) {
        this.FAAccCode_ = FAAccCode_;
        return this;
    }

    // CheckDate_ is kept apart from ActionTime_ and InDate_; none of the three is validated or
    // compared with the others here.
    public WareCheckEntity setCheckDate_(FastDate CheckDate_) {
        this.CheckDate_ = CheckDate_;
        return this;
    }

    // Stored as given, null included, like every String setter in the class.
    public WareCheckEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }
}
