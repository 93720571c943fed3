/*
 * Holds the header of a payable statement in table cpbillh, keyed within a corporation by TBNo_,
 * with the supplier code, the statement totals, a document status and the approving user. Its
 * insert and update hooks first run the base class hook and then stamp UpdateUser_ with the user
 * code from the handle and UpdateDate_ with a new Datetime. As a result, those two fields are
 * overwritten on each insert and each update.
 */
package site.obvoro.common.finance.entity;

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
import site.obvoro.common.TBStatusEnum;

/** 应付对帐单头 (table cpbillh). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "cpbillh")
@SqlServer(type = SqlServerType.Mysql)
public class CPBillHEntity extends CustomEntity {

    // Generated surrogate id; the business key is CorpNo_ plus TBNo_.
    @Id
    @GeneratedValue
    private Long UID_;
    private String SupCode_;
    private Double NotAmount_;
    private Double Amount_;
    private Double BillAmount_;
    // Document status from TBStatusEnum, changed through setStatus_.
    private TBStatusEnum Status_;
    private String AppUser_;
    private String CorpNo_;
    private String TBNo_;
    private String UpdateUser_;
    // UpdateUser_ and UpdateDate_ are written by the two hooks below.
    private Datetime UpdateDate_;

    /** 更新人员 and 更新时间: the user who saves the document, when. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs before the stamp, so the stamp is applied after whatever the base
        // class does on insert.
        super.onInsertPost(handle);
        // The user code comes from the handle of the session doing the save, not from anything set
        // on the entity.
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the document, when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        // Same order as on insert: base hook first, then the stamp, so the fields reflect the
        // latest change.
        super.onUpdatePost(handle);
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public Double getNotAmount_() {
        return NotAmount_;
    }

    // Takes a primitive, so a null Double argument throws NullPointerException, while
    // getNotAmount_ can still return null if the value was never set.
    public CPBillHEntity setNotAmount_(double NotAmount_) {
        this.NotAmount_ = NotAmount_;
        return this;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public CPBillHEntity setAmount_(double Amount_) {
        this.Amount_ = Amount_;
        return this;
    }

    public Double getBillAmount_() {
        return BillAmount_;
    }

    public CPBillHEntity setBillAmount_(double BillAmount_) {
        this.BillAmount_ = BillAmount_;
        return this;
    }

    public TBStatusEnum getStatus_() {
        return Status_;
    }

    public CPBillHEntity setStatus_(TBStatusEnum Status_) {
        this.Status_ = Status_;
        return this;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public CPBillHEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public CPBillHEntity setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
        return this;
    }
}
