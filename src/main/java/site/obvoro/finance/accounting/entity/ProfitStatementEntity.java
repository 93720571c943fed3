/*
 * Maps one configured line of a profit statement in table t_profit_statement, holding per company
 * a row number, a name, a formula, a display flag and a level. The entity key is CorpNo_, RowNo_
 * and Name_, with no cache level given. The insert and update hooks stamp the audit users and
 * times from the caller's IHandle and replace a null Level_ with 0. Everything else is plain
 * getters and setters.
 */
package site.obvoro.finance.accounting.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * Because the entity key combines CorpNo_, RowNo_ and Name_, a company may hold two rows with the
 * same RowNo_ as long as their names differ, and the reverse.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "RowNo_", "Name_" }, corpNo = true)
@Table(name = ProfitStatementEntity.Table_Profit_Statement, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_Profit_Statement_1", columnList = "CorpNo_,ColumnNo_"), })
@SqlServer(type = SqlServerType.Mysql)
public class ProfitStatementEntity extends CustomEntity {
    // Table name reused by the @Table annotation.
    public static final String Table_Profit_Statement = "t_profit_statement";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "列号", length = 11, nullable = false)
    private Integer RowNo_;

    @Column(name = "序", length = 11, nullable = false)
    private Integer It_;

    @Column(name = "项目名称", length = 20, nullable = false)
    private String Name_;

    @Column(name = "计算公式", length = 255, nullable = false)
    private String Formula_;

    // As a primitive boolean, an unset value reads as false in Java, which agrees with the
    // declared default b'0', a MySQL bit literal for zero.
    @Column(name = "是否显示", length = 1)
    @Describe(def = "b'0'")
    private boolean Display_;

    @Column(name = "计算公式", length = 200, nullable = false)
    private String Remark_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档日期", columnDefinition = "datetime", nullable = false)
    private Datetime AppDate_;

    @Column(name = "修改人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "修改日期", columnDefinition = "datetime", nullable = false)
    private Datetime UpdateDate_;

    // Both hooks replace a null level with 0 so this non-null column always receives a value,
    // while an explicit level set by the caller is kept.
    @Column(name = "层级", length = 11, nullable = false)
    private Integer Level_;

    // Unlike the update hook, this one also stamps the creator and the creation time. This
    // override does not assign CorpNo_ itself.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setAppDate_(new Datetime());
        setAppUser_(handle.getUserCode());
        setUpdateDate_(new Datetime());
        setUpdateUser_(handle.getUserCode());
        if (this.Level_ == null)
            this.setLevel_(0);
    }

    // Refreshes the updater and update time and repeats the Level_ default, so a row whose level
    // was cleared to null before saving is written with 0. AppUser_ and AppDate_ keep their insert
    // values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setUpdateDate_(new Datetime());
        setUpdateUser_(handle.getUserCode());
        if (this.Level_ == null)
            this.setLevel_(0);
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public Integer getRowNo_() {
        return RowNo_;
    }

    public void setRowNo_(Integer rowNo_) {
        RowNo_ = rowNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public String getFormula_() {
        return Formula_;
    }

    public void setFormula_(String formula_) {
        Formula_ = formula_;
    }

    public boolean isDisplay_() {
        return Display_;
    }

    public void setDisplay_(boolean display_) {
        Display_ = display_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public Integer getLevel_() {
        return Level_;
    }

    public void setLevel_(Integer level_) {
        Level_ = level_;
    }
}
