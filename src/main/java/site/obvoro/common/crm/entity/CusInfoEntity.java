/*
 * Maps the cusinfo table, one row per customer of a corporation. Each row has a generated UID_ and
 * is unique on CorpNo_ plus Code_, which @EntityKey also uses with corpNo set. Its columns hold
 * the customer's names, sales terms, tax, contact and area data, and the numeric and flag columns
 * default to 0 through @Describe. The pickers and services in this document read columns such as
 * Disable_, SalesMode_, TaxRate_ and AccCode_ by name, so renaming one must follow them.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.db.core.Datetime;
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
 * 客户: a customer of a corporation.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "cusinfo", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("客户")
public class CusInfoEntity extends CustomEntity {
    /** 客户类型 (SalesMode_ holds the ordinal) */
    public enum SalesMode {
        /**
         * Stored by ordinal in SalesMode_, so 批发模式 is 0 and 零售模式 is 1. SelectCusInfo filters on
         * these numbers and labels its radio column in the same order, so reordering the constants
         * changes the meaning of stored rows.
         */
        批发模式, 零售模式
    }

    // Generated row id behind the PRIMARY index; the business key is CorpNo_ with Code_.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // Unique within a corporation through uk_key. TAppVipCard joins vipcard.CusCode_ to this
    // column, and customer_complaint_h.cus_code_ holds the same 20-character code.
    @Column(name = "客户代码", length = 20)
    private String Code_;

    @Column(name = "客户全称", length = 100)
    private String Name_;

    // Shown by the customer picker, and returned as CusName_ by the member-card queries.
    @Column(name = "客户简称", length = 50)
    private String ShortName_;

    @Column(name = "币别", length = 10)
    private String Currency_;

    @Column(name = "业务人员", length = 20)
    private String SalesCode_;

    @Column(name = "客户类型")
    @Describe(def = "0")
    private Integer SalesMode_;

    @Column(name = "销售区域", length = 30)
    private String SalesArea_;

    @Column(name = "对象类别", length = 20)
    private String ObjType_;

    @Column(name = "对象代码", length = 30)
    private String ObjCode_;

    // TAppCusInfo.getTaxRate reads a value below 1 as a fraction and a value of 1 or more as a
    // percentage: 0.13 stays 0.13, and 13 becomes 0.13.
    @Column(name = "税率", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double TaxRate_;

    @Column(name = "手机号码", length = 20)
    private String Mobile_;

    @Column(name = "互联企业", length = 10)
    private String VineCorp_;

    @Column(name = "委托人", length = 20)
    private String EntrustCode_;

    @Column(name = "收款天数")
    @Describe(def = "0")
    private Integer ArDay_;

    @Column(name = "月结日")
    @Describe(def = "0")
    private Integer MonthDay_;

    @Column(name = "付款方式")
    @Describe(def = "0")
    private Integer PayType_;

    @Column(name = "税号", length = 30)
    private String TaxNo_;

    @Column(name = "联系人", length = 50)
    private String Contact_;

    // When this is empty, TAppCusInfo.GetAccCode falls back to account 1122.
    @Column(name = "应收科目", length = 30)
    private String AccCode_;

    // The customer picker lists only rows where this is false.
    @Column(name = "停用否")
    @Describe(def = "0")
    private Boolean Disable_;

    @Column(name = "Address", length = 100)
    private String Address_;

    @Column(name = "AppDate", columnDefinition = "datetime")
    private Datetime AppDate_;

    @Column(name = "Area1", length = 30)
    private String Area1_;

    @Column(name = "Area2", length = 30)
    private String Area2_;

    @Column(name = "Area3", length = 30)
    private String Area3_;

    @Column(name = "CusType")
    @Describe(def = "0")
    private Integer CusType_;

    @Column(name = "ERPCode", length = 30)
    private String ERPCode_;

    @Column(name = "Email", length = 100)
    private String Email_;

    @Column(name = "Fax", length = 30)
    private String Fax_;

    @Column(name = "LastBCDate", columnDefinition = "datetime")
    private Datetime LastBCDate_;

    @Column(name = "OutUPLevel")
    @Describe(def = "0")
    private Integer OutUPLevel_;

    @Column(name = "PYCode", length = 30)
    private String PYCode_;

    @Column(name = "Remark", length = 100)
    private String Remark_;

    @Column(name = "Tel1", length = 30)
    private String Tel1_;

    // Only getters are declared, and UID_, CorpNo_ and the columns from AccCode_ onward have none.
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

    // Returns the stored ordinal of SalesMode, not the enum constant.
    public Integer getSalesMode_() {
        return SalesMode_;
    }

    public String getSalesArea_() {
        return SalesArea_;
    }

    public String getObjType_() {
        return ObjType_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    // Returns the rate as stored, without the percentage conversion that TAppCusInfo.getTaxRate
    // applies.
    public Double getTaxRate_() {
        return TaxRate_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public String getVineCorp_() {
        return VineCorp_;
    }

    public String getEntrustCode_() {
        return EntrustCode_;
    }

    public Integer getArDay_() {
        return ArDay_;
    }

    public Integer getMonthDay_() {
        return MonthDay_;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    public String getTaxNo_() {
        return TaxNo_;
    }

    public String getContact_() {
        return Contact_;
    }
}
