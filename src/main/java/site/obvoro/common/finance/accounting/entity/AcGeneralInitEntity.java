/*
 * Maps one row of ac_general_init, an opening amount for an account in a month, keyed for the
 * framework by CorpNo_, YM_ and AccCode_. The amount carries a side flag and optional object codes
 * per kind, plus a general ObjCode_. Setters return the entity so calls can chain. The insert and
 * update hooks stamp who entered or last changed the row; no setter exists for those four fields.
 * Every field is a reference type and stays null until it is loaded or set.
 */
package site.obvoro.common.finance.accounting.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 总账期初 (table ac_general_init). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "YM_", "AccCode_" }, corpNo = true)
@Table(name = "ac_general_init")
@SqlServer(type = SqlServerType.Mysql)
public class AcGeneralInitEntity extends CustomEntity {

    // Ordinal 0 is 借 and 1 is 贷; the class itself never converts between this enum and the Boolean
    // DrCr_.
    public enum DrCrType {
        借, 贷;
    }

    // @GeneratedValue leaves this id to the persistence side, apart from the three EntityKey
    // fields, and no accessor is declared for it.
    @Id
    @GeneratedValue
    private Long UID_;
    // Null on a fresh entity; setAmount_ accepts only a primitive, so once set through it the
    // value cannot go back to null.
    private Double Amount_;
    private String CorpNo_;
    private String YM_;
    private String AccCode_;
    private Boolean DrCr_;
    private String BankObjCode_;
    private String CusObjCode_;
    private String DeptObjCode_;
    private String HrObjCode_;
    private String ItemObjCode_;
    private String SupObjCode_;
    private String Remark_;
    private Boolean Final_;
    private String ObjCode_;
    private String AppUser_;
    private Datetime AppDate_;
    private String UpdateUser_;
    private Datetime UpdateDate_;

    /** 建档人员/建档时间 and 更新人员/更新时间: the user who enters the amount, when it is entered. */
    @Override
    public void onInsertPost(IHandle handle) {
        // Both pairs take the same user, so a new row reads as created and last updated by one
        // person; the two times are taken one after the other and may differ slightly.
        super.onInsertPost(handle);
        this.AppUser_ = handle.getUserCode();
        this.AppDate_ = new Datetime();
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the amount (生效), when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        // AppUser_ and AppDate_ are left untouched, so they keep the values stamped at insert.
        super.onUpdatePost(handle);
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    public Double getAmount_() {
        return Amount_;
    }

    public AcGeneralInitEntity setAmount_(double Amount_) {
        this.Amount_ = Amount_;
        return this;
    }

    public AcGeneralInitEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }

    public String getYM_() {
        return YM_;
    }

    public AcGeneralInitEntity setYM_(String YM_) {
        this.YM_ = YM_;
        return this;
    }

    public String getAccCode_() {
        return AccCode_;
    }

    public AcGeneralInitEntity setAccCode_(String AccCode_) {
        this.AccCode_ = AccCode_;
        return this;
    }

    public Boolean getDrCr_() {
        return DrCr_;
    }

    // Wrapper type, so it can be null as well as true or false; unboxing a null value throws
    // NullPointerException.
    public AcGeneralInitEntity setDrCr_(Boolean DrCr_) {
        this.DrCr_ = DrCr_;
        return this;
    }

    public String getBankObjCode_() {
        return BankObjCode_;
    }

    public AcGeneralInitEntity setBankObjCode_(String BankObjCode_) {
        this.BankObjCode_ = BankObjCode_;
        return this;
    }

    public String getCusObjCode_() {
        return CusObjCode_;
    }

    public AcGeneralInitEntity setCusObjCode_(String CusObjCode_) {
        this.CusObjCode_ = CusObjCode_;
        return this;
    }

    public String getDeptObjCode_() {
        return DeptObjCode_;
    }

    public AcGeneralInitEntity setDeptObjCode_(String DeptObjCode_) {
        this.DeptObjCode_ = DeptObjCode_;
        return this;
    }

    public String getHrObjCode_() {
        return HrObjCode_;
    }

    public AcGeneralInitEntity setHrObjCode_(String HrObjCode_) {
        this.HrObjCode_ = HrObjCode_;
        return this;
    }

    public String getItemObjCode_() {
        return ItemObjCode_;
    }

    public AcGeneralInitEntity setItemObjCode_(String ItemObjCode_) {
        this.ItemObjCode_ = ItemObjCode_;
        return this;
    }

    public String getSupObjCode_() {
        return SupObjCode_;
    }

    public AcGeneralInitEntity setSupObjCode_(String SupObjCode_) {
        this.SupObjCode_ = SupObjCode_;
        return this;
    }

    public AcGeneralInitEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public AcGeneralInitEntity setFinal_(Boolean Final_) {
        this.Final_ = Final_;
        return this;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    // Set independently of the per-kind object codes above; nothing in this class fills one from
    // another.
    public AcGeneralInitEntity setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
        return this;
    }
}
