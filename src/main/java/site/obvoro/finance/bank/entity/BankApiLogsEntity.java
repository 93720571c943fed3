/*
 * Maps one record of a bank API call to the MySQL table ac_bank_api_logs: the request and response
 * text, the command, the returned status and its description, the business serial number and an
 * optional query serial number. Callers fill the business fields through the setters. The two post
 * hooks, driven by the CustomEntity base, stamp the audit fields from the IHandle session. The
 * insert hook sets the company, both users and both times, while the update hook refreshes only
 * the update user and time. version_ carries the JPA @Version marker.
 */
package site.obvoro.finance.bank.entity;

import cn.cerc.db.core.Datetime;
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
import javax.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "biz_no_" })
@Table(name = BankApiLogsEntity.TABLE, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("银行API调用日志")
public class BankApiLogsEntity extends CustomEntity {
    // The @Table annotation refers to this constant, so the table name is written in one place and
    // can be reused by code that queries the table directly.
    public static final String TABLE = "ac_bank_api_logs";

    // This is the surrogate key, generated on insert. It backs the unique PRIMARY index, and
    // callers are not expected to set it.
    @Id
    @GeneratedValue
    @Column(name = "主键ID", nullable = false, length = 11)
    private Integer UID_;

    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;

    // The platform is stored as a plain Integer with length 4, not as the nested enum type.
    @Column(name = "平台", nullable = false, length = 4)
    private Integer platform_;

    // This is the required serial number, up to 50 characters, and it is the single field named in
    // @EntityKey.
    @Column(name = "流水号", nullable = false, length = 50)
    private String biz_no_;

    // This is the only serial field that may be null, so a log row can exist without a follow-up
    // query number.
    @Column(name = "查询流水号", nullable = true, length = 50)
    private String query_biz_no_;

    // No length is given for the request and response bodies, unlike every other text column here,
    // so their size is left to the column type default.
    @Column(name = "请求报文", nullable = false)
    private String request_;

    @Column(name = "响应报文", nullable = false)
    private String response_;

    @Column(name = "操作", nullable = false, length = 20)
    private String command_;

    @Column(name = "响应状态", nullable = false, length = 10)
    private String status_;

    @Column(name = "响应状态描述", nullable = false, length = 30)
    private String status_desc_;

    // The payment purpose may be null, up to 150 characters, and is the only nullable field
    // besides query_biz_no_.
    @Column(name = "付款用途", nullable = true, length = 150)
    private String remark_;

    @Column(name = "创建人", nullable = false, length = 10)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    @Column(name = "更新人", nullable = false, length = 10)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    // The JPA @Version marker flags this column as the row's version counter.
    @Column(name = "版本号", nullable = false, length = 11)
    @Version
    private Integer version_;

    // The enum has two constants and is not referenced by any code in this class.
    public static enum BankPlatform {
        中国银行, 海峡银行;

    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public Integer getPlatform_() {
        return platform_;
    }

    public void setPlatform_(Integer platform_) {
        this.platform_ = platform_;
    }

    public String getBiz_no_() {
        return biz_no_;
    }

    public void setBiz_no_(String biz_no_) {
        this.biz_no_ = biz_no_;
    }

    public String getQuery_biz_no_() {
        return query_biz_no_;
    }

    public void setQuery_biz_no_(String query_biz_no_) {
        this.query_biz_no_ = query_biz_no_;
    }

    public String getRequest_() {
        return request_;
    }

    public void setRequest_(String request_) {
        this.request_ = request_;
    }

    public String getResponse_() {
        return response_;
    }

    public void setResponse_(String response_) {
        this.response_ = response_;
    }

    public String getCommand_() {
        return command_;
    }

    public void setCommand_(String command_) {
        this.command_ = command_;
    }

    public String getStatus_() {
        return status_;
    }

    public void setStatus_(String status_) {
        this.status_ = status_;
    }

    public String getStatus_desc_() {
        return status_desc_;
    }

    public void setStatus_desc_(String status_desc_) {
        this.status_desc_ = status_desc_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    @Override
    public void onInsertPost(IHandle handle) {
        // The base hook runs first, so the stamps below are applied after whatever it does and
        // override any values it might set on these fields.
        super.onInsertPost(handle);
        // Creation and update times come from two separate Datetime constructions, so they can
        // differ by the time between the two calls.
        setCreate_time_(new Datetime());
        setUpdate_time_(new Datetime());
        // The company number always comes from the session on insert, which replaces anything a
        // caller set beforehand.
        setCorp_no_(handle.getCorpNo());
        setCreate_user_(handle.getUserCode());
        setUpdate_user_(handle.getUserCode());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // On update, the company, creator and creation time are left as they were, and only the
        // update user and time are refreshed.
        super.onUpdatePost(handle);
        setUpdate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
    }
}
