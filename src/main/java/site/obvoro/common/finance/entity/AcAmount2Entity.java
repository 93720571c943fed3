/*
 * Maps one ac_amount2 row, identified by CorpNo_, YM_ and AccCode_, with InitAmount_, DrAmount_,
 * CrAmount_ and EndAmount_. None of its fields has a setter, and only AccCode_ has a getter.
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

/** 科目余额 (table ac_amount2). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "YM_", "AccCode_" }, corpNo = true)
@Table(name = "ac_amount2")
@SqlServer(type = SqlServerType.Mysql)
public class AcAmount2Entity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String AccCode_;
    private String CorpNo_;
    private String YM_;
    // No method here relates EndAmount_ to InitAmount_, DrAmount_ and CrAmount_; each holds what
    // was stored.
    private Double InitAmount_;
    private Double DrAmount_;
    private Double CrAmount_;
    private Double EndAmount_;

    public String getAccCode_() {
        return AccCode_;
    }
}
