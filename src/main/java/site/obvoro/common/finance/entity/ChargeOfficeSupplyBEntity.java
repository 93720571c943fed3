/*
 * Holds one line of an office supply document in table t_office_supply_b, keyed within a
 * corporation by TBNo_ and It_. A line names the supply class, ware code and spec, quantity,
 * price, unit and amount. It also keeps two further number and line pairs, BUNo_/BUIt_ and
 * FCNo_/FCIt_, plus an inbound quantity, a Final_ flag, a document date and an out date. Setters
 * return the entity for chaining. Numeric setters take primitives while the getters return
 * wrappers that can be null.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 办公用品单身 (table t_office_supply_b). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "t_office_supply_b")
@SqlServer(type = SqlServerType.Mysql)
public class ChargeOfficeSupplyBEntity extends CustomEntity {

    // Generated surrogate id; setUID_ also lets a caller overwrite it.
    @Id
    @GeneratedValue
    private Long UID_;
    // Boxed Boolean set through setFinal_, which accepts null; Boolean.TRUE.equals(getFinal_())
    // tests it without a NullPointerException when it is null.
    private Boolean Final_;
    // BUNo_ with BUIt_ forms a document number plus line number pair, the same shape as TBNo_ with
    // It_.
    private String BUNo_;
    private Integer BUIt_;
    private String TBNo_;
    private Integer It_;
    private String ClassCode_;
    private String WareCode_;
    // Num_ and InNum_ are separate quantities, each written only by its own setter.
    private Double Num_;
    private String CWCode_;
    private String WareSpec_;
    // Price_ and OriAmount_ are stored as given; no setter here derives one value from another.
    private Double Price_;
    private String Unit_;
    private String Remark_;
    private Double OriAmount_;
    // FCNo_ with FCIt_ is a second pair of that same shape.
    private String FCNo_;
    private Integer FCIt_;
    private Double InNum_;
    private String Desc_;
    private String Spec_;
    // Tb_date_ is a FastDate while OutDate_ is a Datetime, so the two are set with different
    // types.
    private FastDate Tb_date_;
    private String CorpNo_;
    private Datetime OutDate_;

    public Long getUID_() {
        return UID_;
    }

    // Replaces whatever id the entity holds, including a generated one.
    public ChargeOfficeSupplyBEntity setUID_(Long UID_) {
        this.UID_ = UID_;
        return this;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public ChargeOfficeSupplyBEntity setFinal_(Boolean Final_) {
        this.Final_ = Final_;
        return this;
    }

    public String getBUNo_() {
        return BUNo_;
    }

    public ChargeOfficeSupplyBEntity setBUNo_(String BUNo_) {
        this.BUNo_ = BUNo_;
        return this;
    }

    public Integer getBUIt_() {
        return BUIt_;
    }

    // Takes an int, as the setters for It_ and FCIt_ do, so a null Integer argument throws
    // NullPointerException on unboxing, while the getters can return null.
    public ChargeOfficeSupplyBEntity setBUIt_(int BUIt_) {
        this.BUIt_ = BUIt_;
        return this;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public ChargeOfficeSupplyBEntity setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
        return this;
    }

    public Integer getIt_() {
        return It_;
    }

    // Together with TBNo_ this decides which line of the document the row is, e.g.
    // setTBNo_(n).setIt_(1) and setTBNo_(n).setIt_(2) address two lines.
    public ChargeOfficeSupplyBEntity setIt_(int It_) {
        this.It_ = It_;
        return this;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public ChargeOfficeSupplyBEntity setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
        return this;
    }

    public String getWareCode_() {
        return WareCode_;
    }

    public ChargeOfficeSupplyBEntity setWareCode_(String WareCode_) {
        this.WareCode_ = WareCode_;
        return this;
    }

    public Double getNum_() {
        return Num_;
    }

    // Takes a double, so setNum_(3) stores 3.0 and a null Double argument fails on unboxing.
    public ChargeOfficeSupplyBEntity setNum_(double Num_) {
        this.Num_ = Num_;
        return this;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public ChargeOfficeSupplyBEntity setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
        return this;
    }

    public String getWareSpec_() {
        return WareSpec_;
    }

    public ChargeOfficeSupplyBEntity setWareSpec_(String WareSpec_) {
        this.WareSpec_ = WareSpec_;
        return this;
    }

    public Double getPrice_() {
        return Price_;
    }

    public ChargeOfficeSupplyBEntity setPrice_(double Price_) {
        this.Price_ = Price_;
        return this;
    }

    public String getUnit_() {
        return Unit_;
    }

    public ChargeOfficeSupplyBEntity setUnit_(String Unit_) {
        this.Unit_ = Unit_;
        return this;
    }

    public String getRemark_() {
        return Remark_;
    }

    public ChargeOfficeSupplyBEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    // Stores exactly the value passed, e.g. setOriAmount_(7.5) leaves OriAmount_ at 7.5 whatever
    // Num_ and Price_ hold.
    public ChargeOfficeSupplyBEntity setOriAmount_(double OriAmount_) {
        this.OriAmount_ = OriAmount_;
        return this;
    }

    public String getFCNo_() {
        return FCNo_;
    }

    public ChargeOfficeSupplyBEntity setFCNo_(String FCNo_) {
        this.FCNo_ = FCNo_;
        return this;
    }

    public Integer getFCIt_() {
        return FCIt_;
    }

    public ChargeOfficeSupplyBEntity setFCIt_(int FCIt_) {
        this.FCIt_ = FCIt_;
        return this;
    }

    public Double getInNum_() {
        return InNum_;
    }

    // Takes a primitive, so a null Double argument throws NullPointerException, while getInNum_
    // can return null.
    public ChargeOfficeSupplyBEntity setInNum_(double InNum_) {
        this.InNum_ = InNum_;
        return this;
    }

    public String getDesc_() {
        return Desc_;
    }

    public ChargeOfficeSupplyBEntity setDesc_(String Desc_) {
        this.Desc_ = Desc_;
        return this;
    }

    public String getSpec_() {
        return Spec_;
    }

    public ChargeOfficeSupplyBEntity setSpec_(String Spec_) {
        this.Spec_ = Spec_;
        return this;
    }

    public FastDate getTb_date_() {
        return Tb_date_;
    }

    public ChargeOfficeSupplyBEntity setTb_date_(FastDate Tb_date_) {
        this.Tb_date_ = Tb_date_;
        return this;
    }

    // Takes the Datetime type, unlike setTb_date_, which takes a FastDate.
    public ChargeOfficeSupplyBEntity setOutDate_(Datetime OutDate_) {
        this.OutDate_ = OutDate_;
        return this;
    }
}
