/*
 * Maps rows of the import_file table: the company, a menu code, the file name, three Integer
 * counts and who recorded the row when. Unlike the other entities here, its entity key is UID_
 * alone and UID_ has a setter, so a row is identified by that number only and CorpNo_ is an
 * ordinary field. Every field has a public getter and setter.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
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
 * 导入文件记录: the table import_file.
 */
@Component
@Entity
@EntityKey(fields = { "UID_" })
@Table(name = "import_file")
@SqlServer(type = SqlServerType.Mysql)
@Description("导入文件记录")
public class ImportFileEntity extends CustomEntity {

    // Both the @Id and the sole EntityKey field; setUID_ lets a caller put a value here even
    // though @GeneratedValue marks it as generated.
    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String MenuCode_;

    private String FileName_;

    // Total_, Succeed_ and Fail_ are separate boxed Integers; nothing here relates them, so each
    // is stored exactly as given, null included, and no sum between them is enforced.
    private Integer Total_;

    private Integer Succeed_;

    private Integer Fail_;

    private String AppUser_;

    private Datetime AppDate_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        this.UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getMenuCode_() {
        return MenuCode_;
    }

    public void setMenuCode_(String menuCode_) {
        this.MenuCode_ = menuCode_;
    }

    public String getFileName_() {
        return FileName_;
    }

    public void setFileName_(String fileName_) {
        this.FileName_ = fileName_;
    }

    public Integer getTotal_() {
        return Total_;
    }

    public void setTotal_(Integer total_) {
        this.Total_ = total_;
    }

    public Integer getSucceed_() {
        return Succeed_;
    }

    public void setSucceed_(Integer succeed_) {
        this.Succeed_ = succeed_;
    }

    public Integer getFail_() {
        return Fail_;
    }

    public void setFail_(Integer fail_) {
        this.Fail_ = fail_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        this.AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        this.AppDate_ = appDate_;
    }
}
