/*
 * Maps rows of the tranb2b table, keyed by CorpNo_, TBNo_ and It_. Its goods fields match those of
 * Trana2b, with ManageNo_ in place of SupBCNo_. Only CorpNo_, TBNo_ and It_ can be set, so UID_,
 * Desc_, Spec_, Num_, OriUP_, Unit_, PartCode_ and ManageNo_ are read-only through this class.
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
 * 销货单单身: the table tranb2b.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "tranb2b")
@SqlServer(type = SqlServerType.Mysql)
@Description("销货单单身")
public class Tranb2b extends CustomEntity {

    // Unlike in Trana2b, UID_ has a getter here, so a loaded row's generated id can be read back.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    private Integer It_;

    private String Desc_;

    private String Spec_;

    private Double Num_;

    private Double OriUP_;

    private String Unit_;

    private String PartCode_;

    private String ManageNo_;

    public Integer getUID_() {
        return UID_;
    }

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

    public String getDesc_() {
        return Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public Double getNum_() {
        return Num_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }
}
