/*
 * Maps one ac_init row, identified by CorpNo_, YM_ and AccCode_ with corpNo = true. Fluent setters
 * fill the key, Amount_, Remark_ and Final_. The insert hook stamps the creating and updating user
 * and time.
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

/** 科目期初 (table ac_init). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "YM_", "AccCode_" }, corpNo = true)
@Table(name = "ac_init")
@SqlServer(type = SqlServerType.Mysql)
public class AcInitEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String CorpNo_;
    private String YM_;
    private String AccCode_;
    private Double Amount_;
    private String Remark_;
    private Boolean Final_;
    private String AppUser_;
    private Datetime AppDate_;
    private String UpdateUser_;
    private Datetime UpdateDate_;

    /** 建档人员/建档时间 and 更新人员/更新时间: the user who enters the amount, when (as import_AC_Init sets them). */
    @Override
    public void onInsertPost(IHandle handle) {
        // Both pairs are stamped after super, each user from handle.getUserCode() and each time
        // from its own new Datetime(). This class does not override onUpdatePost, so it adds no
        // stamp when a row is changed later.
        super.onInsertPost(handle);
        this.AppUser_ = handle.getUserCode();
        this.AppDate_ = new Datetime();
        this.UpdateUser_ = handle.getUserCode();
        this.UpdateDate_ = new Datetime();
    }

    public AcInitEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }

    public AcInitEntity setYM_(String YM_) {
        this.YM_ = YM_;
        return this;
    }

    public AcInitEntity setAccCode_(String AccCode_) {
        this.AccCode_ = AccCode_;
        return this;
    }

    // A primitive double means a null argument throws on unboxing before Amount_ is touched.
    public AcInitEntity setAmount_(double Amount_) {
        this.Amount_ = Amount_;
        return this;
    }

    public AcInitEntity setRemark_(String Remark_) {
        this.Remark_ = Remark_;
        return this;
    }

    // Final_ takes a Boolean, so null passes through and is stored as null.
    public AcInitEntity setFinal_(Boolean Final_) {
        this.Final_ = Final_;
        return this;
    }
}
