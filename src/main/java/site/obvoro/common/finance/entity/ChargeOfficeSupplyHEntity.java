/*
 * Maps the head row of an office-supply document in t_office_supply_h, one row per corp and TBNo_,
 * and stamps its audit fields when the framework runs the insert and update hooks. onInsertPost
 * sets both the creator and the last editor from the handle's user code. onUpdatePost refreshes
 * only the editor and the time, so AppUser_ keeps the user who first saved the row. The setters
 * return this for chaining, and values live only in this instance until the entity layer writes
 * them.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.Datetime;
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
import site.obvoro.common.core.IBillSource.ToBillTypeEnum;

/** 办公用品单头 (table t_office_supply_h). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "t_office_supply_h")
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeSupplyHEntity extends CustomEntity {

    // UID_ is generated, but the declared key is CorpNo_ plus TBNo_. A key lookup therefore
    // matches this row only once TBNo_ holds the document number.
    @Id
    @GeneratedValue
    private Long UID_;
    // TBDate_ is a Datetime, while CrChangeHEntity keeps its document date as a FastDate. Copying
    // a date between the two entities needs a conversion.
    private Datetime TBDate_;
    private Integer Type_;
    private String Remark_;
    private String DeptCode_;
    private String TransferDept_;
    private String HCode_;
    private String TransferCode_;
    private Double TOriAmount_;
    private Integer Status_;
    private Boolean Final_;
    private Datetime UpdateDate_;
    private String UpdateUser_;
    private String TB_;
    private String TBNo_;
    private String SupName_;
    private Integer PayType_;
    private String SupCode_;
    private String BillNo_;
    // ToBill_ is typed by the shared IBillSource.ToBillTypeEnum, so it can hold only that enum's
    // constants or null.
    private ToBillTypeEnum ToBill_;
    private String CorpNo_;
    private String AppUser_;

    /** 建档人员 and 更新人员/更新时间: the user who makes the document, when. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs first, then the three stamps. Any AppUser_, UpdateUser_ or
        // UpdateDate_ a caller set before the insert is overwritten here, including values set
        // through setUpdateUser_ and setUpdateDate_.
        super.onInsertPost(handle);
        // The same user code goes into both AppUser_ and UpdateUser_, so on a fresh document the
        // two are equal until the first update changes the editor.
        this.AppUser_ = handle.getUserCode();
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the document, when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        // AppUser_ is left alone here, so the creator survives every later save and only
        // UpdateUser_ and UpdateDate_ move.
        super.onUpdatePost(handle);
        this.UpdateUser_ = handle.getUserCode();
        // The time is taken when the hook runs, so it replaces any date set earlier through
        // setUpdateDate_.
        this.UpdateDate_ = new Datetime();
    }

    public Long getUID_() {
        return UID_;
    }

    public ChargeOfficeSupplyHEntity setUID_(Long UID_) {
        this.UID_ = UID_;
        return this;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public ChargeOfficeSupplyHEntity setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
        return this;
    }

    // Type_, Status_ and PayType_ have setters that take an int. None of them can be reset to null
    // this way, although their fields are boxed and read as null from NULL columns.
    public ChargeOfficeSupplyHEntity setType_(int Type_) {
        this.Type_ = Type_;
        return this;
    }

    public String getRemark_() {
        return Remark_;
    }

    public ChargeOfficeSupplyHEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public ChargeOfficeSupplyHEntity setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
        return this;
    }

    public ChargeOfficeSupplyHEntity setTransferDept_(String TransferDept_) {
        this.TransferDept_ = TransferDept_;
        return this;
    }

    public String getHCode_() {
        return HCode_;
    }

    public ChargeOfficeSupplyHEntity setHCode_(String HCode_) {
        this.HCode_ = HCode_;
        return this;
    }

    public String getTransferCode_() {
        return TransferCode_;
    }

    public ChargeOfficeSupplyHEntity setTransferCode_(String TransferCode_) {
        this.TransferCode_ = TransferCode_;
        return this;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    // This setter takes a primitive double. A null Double argument throws during unboxing, so
    // TOriAmount_ can only become null when the row is loaded.
    public ChargeOfficeSupplyHEntity setTOriAmount_(double TOriAmount_) {
        this.TOriAmount_ = TOriAmount_;
        return this;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public ChargeOfficeSupplyHEntity setStatus_(int Status_) {
        this.Status_ = Status_;
        return this;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    // Final_ takes a boxed Boolean, so unlike Status_ it accepts null.
    public ChargeOfficeSupplyHEntity setFinal_(Boolean Final_) {
        this.Final_ = Final_;
        return this;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public ChargeOfficeSupplyHEntity setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
        return this;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public ChargeOfficeSupplyHEntity setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
        return this;
    }

    public String getTB_() {
        return TB_;
    }

    public ChargeOfficeSupplyHEntity setTB_(String TB_) {
        this.TB_ = TB_;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public ChargeOfficeSupplyHEntity setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
        return this;
    }

    public String getSupName_() {
        return SupName_;
    }

    public ChargeOfficeSupplyHEntity setSupName_(String SupName_) {
        this.SupName_ = SupName_;
        return this;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    // PayType_ is stored boxed but set from an int, so getPayType_ returns null only for a row
    // loaded with a NULL column.
    public ChargeOfficeSupplyHEntity setPayType_(int PayType_) {
        this.PayType_ = PayType_;
        return this;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public ChargeOfficeSupplyHEntity setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
        return this;
    }

    public String getBillNo_() {
        return BillNo_;
    }

    public ChargeOfficeSupplyHEntity setBillNo_(String BillNo_) {
        this.BillNo_ = BillNo_;
        return this;
    }

    public ChargeOfficeSupplyHEntity setToBill_(ToBillTypeEnum ToBill_) {
        this.ToBill_ = ToBill_;
        return this;
    }
}
