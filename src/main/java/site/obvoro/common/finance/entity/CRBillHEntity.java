/*
 * Holds the header of a receivable statement in table crbillh, keyed within a corporation by
 * TBNo_, with the customer code, the totals, the statement date and the status. The insert and
 * update hooks first run the base class hook and then record the user code from the handle and a
 * new Datetime in UpdateUser_ and UpdateDate_. As a result, each save overwrites those two fields.
 * Setters return the entity so a header can be filled in one chain.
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
import site.obvoro.common.TBStatusEnum;

/** 应收对帐单头 (table crbillh). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = "crbillh")
@SqlServer(type = SqlServerType.Mysql)
public class CRBillHEntity extends CustomEntity {

    // Invoice states of a statement: not invoiced or invoiced.
    public enum InvoiceStatusEnum {
        未开发票, 已开发票;
    }

    // Generated id, readable through getUID_; the business key is CorpNo_ plus TBNo_.
    @Id
    @GeneratedValue
    private Long UID_;
    private TBStatusEnum Status_;
    private String CusCode_;
    private String AppUser_;
    private Double NotAmount_;
    private Double Amount_;
    private Double BillAmount_;
    // Statement date typed FastDate, while UpdateDate_ uses Datetime, so each takes its own type.
    private FastDate TBDate_;
    private String CorpNo_;
    private String TBNo_;
    private String UpdateUser_;
    // UpdateUser_ and UpdateDate_ are set by the hooks below on every insert and update.
    private Datetime UpdateDate_;

    /** 更新人员 and 更新时间: the user who saves the document, when. */
    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs before the stamp, so the stamp is applied after whatever the base
        // class does.
        super.onInsertPost(handle);
        // The user code comes from the handle passed to the hook, that is, from the session
        // performing the insert.
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    /** 更新人员 and 更新时间: the user who changes the document, when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        // Same order as on insert, so a later update replaces the user and time recorded at
        // insert.
        super.onUpdatePost(handle);
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    public Long getUID_() {
        return UID_;
    }

    public TBStatusEnum getStatus_() {
        return Status_;
    }

    public CRBillHEntity setStatus_(TBStatusEnum Status_) {
        this.Status_ = Status_;
        return this;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public CRBillHEntity setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
        return this;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public Double getNotAmount_() {
        return NotAmount_;
    }

    // Takes a primitive, so a null Double argument throws NullPointerException, while the getter
    // can return null for a value never set.
    public CRBillHEntity setNotAmount_(double NotAmount_) {
        this.NotAmount_ = NotAmount_;
        return this;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public CRBillHEntity setAmount_(double Amount_) {
        this.Amount_ = Amount_;
        return this;
    }

    public Double getBillAmount_() {
        return BillAmount_;
    }

    public CRBillHEntity setBillAmount_(double BillAmount_) {
        this.BillAmount_ = BillAmount_;
        return this;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public CRBillHEntity setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
        return this;
    }

    public CRBillHEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public CRBillHEntity setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
        return this;
    }
}
