/*
 * Maps the supinfo table, one row per supplier of a corporation. Rows are keyed by the generated
 * UID_ and are unique on CorpNo_ plus Code_. EntityKey marks CorpNo_ as the corporation field.
 */
package site.obvoro.common.scm.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 供应商: a supplier of a corporation.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "supinfo", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("供应商")
public class SupInfoEntity extends CustomEntity {

    // Generated key behind the unique index PRIMARY. Services look suppliers up by CorpNo_ and
    // Code_, which the uk_key index keeps unique per corporation.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // TAppSupInfo.Append fills this with S and five digits, but the column allows any code of up
    // to 20 characters.
    @Column(name = "供应商代码", length = 20)
    private String Code_;

    @Column(name = "供应商全称", length = 100)
    private String Name_;

    @Column(name = "供应商简称", length = 50)
    private String ShortName_;

    @Column(name = "币别", length = 10)
    private String Currency_;

    @Column(name = "采购人员", length = 20)
    private String SalesCode_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    // Holds four decimal places, and Describe sets its default to 0.
    @Column(name = "税率", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double TaxRate_;

    @Column(name = "手机号码", length = 20)
    private String Mobile_;

    @Column(name = "互联企业", length = 10)
    private String VineCorp_;

    @Column(name = "开户银行", length = 60)
    private String SupAccountBank_;

    @Column(name = "银行账号", length = 40)
    private String SupAccountNo_;

    // ApDay_ and PayDays_ both default to 0 and are separate columns for payment days and
    // credit-term days.
    @Column(name = "付款天数")
    @Describe(def = "0")
    private Integer ApDay_;

    @Column(name = "账期天数")
    @Describe(def = "0")
    private Integer PayDays_;

    // When this is empty, ScmTools.getAccCode falls back to account 2202.
    @Column(name = "应付科目", length = 30)
    private String AccCode_;

    // The supplier picker lists only rows where this is false.
    @Column(name = "停用否")
    @Describe(def = "0")
    private Boolean Disable_;

    @Column(name = "Contact", length = 30)
    private String Contact_;

    @Column(name = "ObjType", length = 30)
    private String ObjType_;

    @Column(name = "PYCode", length = 30)
    private String PYCode_;

    @Column(name = "Remark", length = 100)
    private String Remark_;

    @Column(name = "Tel1", length = 30)
    private String Tel1_;

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public String getVineCorp_() {
        return VineCorp_;
    }

    public String getSupAccountBank_() {
        return SupAccountBank_;
    }

    public String getSupAccountNo_() {
        return SupAccountNo_;
    }

    public Integer getApDay_() {
        return ApDay_;
    }

    public Integer getPayDays_() {
        return PayDays_;
    }
}
