/*
 * Maps the partinfo table of products, one row per corporation and product code, which the unique
 * uk_key index keeps together.
 */
package site.obvoro.common.pdm.entity;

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
 * 商品: a product of a corporation.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "partinfo", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,Code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("商品")
public class PartinfoEntity extends CustomEntity {

    // Generated surrogate key; the business key is CorpNo_ plus Code_.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    // Unique within a corporation only, since the unique index pairs it with CorpNo_.
    @Column(name = "商品编号", length = 30)
    private String Code_;

    // 品名 is the product name and 规格 below its specification, each up to 100 characters.
    @Column(name = "品名", length = 100)
    private String Desc_;

    @Column(name = "规格", length = 100)
    private String Spec_;

    // Unit of measure, up to 10 characters.
    @Column(name = "单位", length = 10)
    private String Unit_;

    // 大类 and 中类 label the major and middle classes of the product.
    @Column(name = "大类", length = 30)
    private String Class1_;

    @Column(name = "中类", length = 30)
    private String Class2_;

    @Column(name = "Barcode", length = 30)
    private String Barcode_;

    // Numeric columns hold up to 18 digits with 4 after the point, and default to 0, as do the
    // flag and integer columns marked def 0.
    @Column(name = "BoxNum", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double BoxNum_;

    @Column(name = "Brand", length = 30)
    private String Brand_;

    @Column(name = "Class3", length = 30)
    private String Class3_;

    @Column(name = "CostUP", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double CostUP_;

    @Column(name = "DefaultCW", length = 30)
    private String DefaultCW_;

    @Column(name = "EnDesc", length = 100)
    private String EnDesc_;

    @Column(name = "EnSpec", length = 100)
    private String EnSpec_;

    // InUP_, OutUP_ and OutUP2_ are the columns SalesUnitPriceField picks for price levels 3, 1
    // and 2: 进货价, 批发价 and 零售价.
    @Column(name = "InUP", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double InUP_;

    // Defaults to 0, that is false, when no value is given.
    @Column(name = "LowerShelf")
    @Describe(def = "0")
    private Boolean LowerShelf_;

    @Column(name = "ObjType", length = 30)
    private String ObjType_;

    @Column(name = "OldBarcode", length = 30)
    private String OldBarcode_;

    @Column(name = "OutUP2", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double OutUP2_;

    @Column(name = "OutUP", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double OutUP_;

    @Column(name = "PYCode", length = 30)
    private String PYCode_;

    @Column(name = "PartType")
    @Describe(def = "0")
    private Integer PartType_;

    @Column(name = "ReadmeUrl", length = 100)
    private String ReadmeUrl_;

    @Column(name = "SalesStatus")
    @Describe(def = "0")
    private Integer SalesStatus_;

    @Column(name = "UPControl")
    @Describe(def = "0")
    private Integer UPControl_;

    @Column(name = "Used")
    @Describe(def = "0")
    private Boolean Used_;

    @Column(name = "Volume", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double Volume_;

}
