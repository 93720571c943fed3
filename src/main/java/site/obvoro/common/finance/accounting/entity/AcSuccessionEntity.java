/*
 * Maps ac_succession, with one row per class1_/class2_/class3_ path within a corporation, keyed as
 * the entity key declares. acc_code_ is the only value outside the key, and the class declares no
 * getters or setters of its own.
 */
package site.obvoro.common.finance.accounting.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import org.springframework.stereotype.Component;

/** 会计科目传承 (table ac_succession): the account (acc_code_) of a product class (class1_/class2_/class3_). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "class1_", "class2_", "class3_" }, corpNo = true)
@Table(name = "ac_succession")
@SqlServer(type = SqlServerType.Mysql)
public class AcSuccessionEntity extends CustomEntity {

    @Id
    @GeneratedValue
    private Long UID_;
    private String corp_no_;
    private String class1_;
    private String class2_;
    private String class3_;
    private String acc_code_;
}
