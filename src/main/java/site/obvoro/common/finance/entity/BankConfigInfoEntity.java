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

/**
 * 银企直连配置 (table bank_config_info): for a paying bank (Name_), the bean name of its config class
 * and the config itself as JSON.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Name_" }, corpNo = true)
@Table(name = "bank_config_info")
@SqlServer(type = SqlServerType.Mysql)
public class BankConfigInfoEntity extends CustomEntity {

    // UID_ is generated, but rows are addressed by CorpNo_ plus Name_. Two rows with the same corp
    // and bank name would share one key.
    @Id
    @GeneratedValue
    private Long UID_;
    private String CorpNo_;
    private String Name_;
    private String ConfigClass_;
    // Kept as raw text. Nothing in this entity parses it.
    private String ConfigContent_;

    public String getConfigClass_() {
        return ConfigClass_;
    }

    public String getConfigContent_() {
        return ConfigContent_;
    }
}
