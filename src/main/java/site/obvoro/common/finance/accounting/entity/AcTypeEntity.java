/*
 * Maps ac_type, with one row per source class within a corporation as its entity key declares,
 * holding a title and the transfer mode of that class. source_class_ is the value that the
 * template, source data and draft entities share. Setters return the entity for chaining.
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

/** 凭证来源类别 (table ac_type). */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "source_class_" }, corpNo = true)
@Table(name = "ac_type")
@SqlServer(type = SqlServerType.Mysql)
public class AcTypeEntity extends CustomEntity {

    // The two modes are per document and summarized. Ordinals follow this declaration order, so
    // inserting a constant shifts the ones after it.
    public enum TransferModeEnum {
        按单抛转, 汇总抛转;
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private TransferModeEnum transfer_mode_;
    private String title_;
    private String corp_no_;
    private String source_class_;

    public AcTypeEntity setTransfer_mode_(TransferModeEnum transfer_mode_) {
        this.transfer_mode_ = transfer_mode_;
        return this;
    }

    public AcTypeEntity setTitle_(String title_) {
        this.title_ = title_;
        return this;
    }

    public AcTypeEntity setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
        return this;
    }

    public AcTypeEntity setSource_class_(String source_class_) {
        this.source_class_ = source_class_;
        return this;
    }
}
