/*
 * Maps rows of the trana2b table, keyed by CorpNo_, TBNo_ and It_. Each row carries PartCode_,
 * Desc_, Spec_, Unit_, SupBCNo_ and two Double values, Num_ and OriUP_. Every field but UID_,
 * CorpNo_ and SupBCNo_ has both getter and setter: UID_ has neither, CorpNo_ can only be set and
 * SupBCNo_ only read.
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
 * 进货单单身: the table trana2b.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "trana2b")
@SqlServer(type = SqlServerType.Mysql)
@Description("进货单单身")
public class Trana2b extends CustomEntity {

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    private Integer It_;

    // Has a getter but no setter, so code using this class can read it from a loaded row but
    // cannot fill it on a new one.
    private String SupBCNo_;

    private String Desc_;

    private String Spec_;

    // Num_ and OriUP_ are boxed Doubles stored as given; nothing here multiplies or rounds them,
    // and either may be null.
    private Double Num_;

    private Double OriUP_;

    private String Unit_;

    private String PartCode_;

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

    public String getSupBCNo_() {
        return SupBCNo_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String desc_) {
        this.Desc_ = desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String spec_) {
        this.Spec_ = spec_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        this.Num_ = num_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double oriUP_) {
        this.OriUP_ = oriUP_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String unit_) {
        this.Unit_ = unit_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        this.PartCode_ = partCode_;
    }
}
