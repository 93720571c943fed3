/*
 * Maps one row of ware_basic per CorpNo_ and WareCode_. It holds the name, spec, unit and class
 * code, plus three quantities, Stock_, UseNum_ and VoidNum_, each readable and settable through
 * chained setters. Code_ is a separate field from WareCode_, can only be read, and is not part of
 * the key.
 */
package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 资产基础资料 (table ware_basic). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "WareCode_" }, corpNo = true)
@Table(name = "ware_basic")
@SqlServer(type = SqlServerType.Mysql)
public class WareBasicEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    // The three quantities are independent fields; nothing in this class keeps Stock_, UseNum_ and
    // VoidNum_ in step, so code that changes one must set the others itself if they are meant to
    // agree.
    private Double Stock_;
    private Double UseNum_;
    private Double VoidNum_;
    private String CorpNo_;
    // Code_ has a getter and no setter, so its value can only come from a loaded row, while the
    // key is built from WareCode_.
    private String Code_;
    private String ClassCode_;
    private String WareCode_;
    private String WareName_;
    private String WareSpec_;
    private String Unit_;

    public Double getStock_() {
        return Stock_;
    }

    // Takes a primitive double, so Stock_ can't be set to null here, though getStock_ returns null
    // until a value is set or loaded.
    public WareBasicEntity setStock_(double Stock_) {
        this.Stock_ = Stock_;
        return this;
    }

    public Double getUseNum_() {
        return UseNum_;
    }

    public WareBasicEntity setUseNum_(double UseNum_) {
        this.UseNum_ = UseNum_;
        return this;
    }

    public Double getVoidNum_() {
        return VoidNum_;
    }

    public WareBasicEntity setVoidNum_(double VoidNum_) {
        this.VoidNum_ = VoidNum_;
        return this;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public WareBasicEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }

    public String getCode_() {
        return Code_;
    }

    public String getClassCode_() {
        return ClassCode_;
    }

    public WareBasicEntity setClassCode_(String ClassCode_) {
        this.ClassCode_ = ClassCode_;
        return this;
    }

    public String getWareCode_() {
        return WareCode_;
    }

    public WareBasicEntity setWareCode_(String WareCode_) {
        this.WareCode_ = WareCode_;
        return this;
    }

    public String getWareName_() {
        return WareName_;
    }

    public WareBasicEntity setWareName_(String WareName_) {
        this.WareName_ = WareName_;
        return this;
    }

    public String getWareSpec_() {
        return WareSpec_;
    }

    public WareBasicEntity setWareSpec_(String WareSpec_) {
        this.WareSpec_ = WareSpec_;
        return this;
    }

    public String getUnit_() {
        return Unit_;
    }

    public WareBasicEntity setUnit_(String Unit_) {
        this.Unit_ = Unit_;
        return this;
    }
}
