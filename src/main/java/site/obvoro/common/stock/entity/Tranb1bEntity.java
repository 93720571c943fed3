/*
 * Maps table tranb1b, the lines of a sales document. Each line is keyed by CorpNo_, TBNo_ and its
 * sequence It_ and holds the goods, quantity, prices and amounts at four decimals, with numeric
 * and flag fields defaulting to 0 through Describe. Getters exist only for TBNo_, It_, the goods
 * fields, Num_, OriUP_ and ManageNo_. TAppInOutBalanceAnalysis reads these lines, joined to
 * tranb1h, as outgoing stock with Dir_ -1.
 */
package site.obvoro.common.stock.entity;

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
 * 销售单身: a line of a sales document.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "tranb1b", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_key", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("销售单身")
public class Tranb1bEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "企业编号", length = 10)
    private String CorpNo_;

    @Column(name = "单号", length = 20)
    private String TBNo_;

    // Line sequence within TBNo_, defaulting to 0. Together with CorpNo_ and TBNo_ it must be
    // unique (uk_key); stock moves are ordered by TBDate_, TBNo_ and then It_.
    @Column(name = "序")
    @Describe(def = "0")
    private Integer It_;

    @Column(name = "商品编号", length = 30)
    private String PartCode_;

    @Column(name = "品名", length = 100)
    private String Desc_;

    @Column(name = "规格", length = 100)
    private String Spec_;

    @Column(name = "单位", length = 10)
    private String Unit_;

    // TAppInOutBalanceAnalysis adds a BC line's Num_ to OutNum_ and counts it as a stock change of
    // -Num_. For example, with 100 in partstock and a BC line of Num_ 5 dated after TBDate_To,
    // later becomes -5, so the closing Stock_ is 100 - (-5) = 105.
    @Column(name = "数量", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double Num_;

    @Column(name = "原币单价", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double OriUP_;

    @Column(name = "管理编号", length = 30)
    private String ManageNo_;

    @Column(name = "Amount", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double Amount_;

    @Column(name = "BoxOriAmount", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double BoxOriAmount_;

    // Warehouse of the line, up to 30 characters. The warehouse list from TAppStockCW comes from
    // partstock.CWCode_, not from these lines.
    @Column(name = "CWCode", length = 30)
    private String CWCode_;

    @Column(name = "CostUP", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double CostUP_;

    @Column(name = "Discount", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double Discount_;

    @Column(name = "Final")
    @Describe(def = "0")
    private Boolean Final_;

    @Column(name = "Finish")
    @Describe(def = "0")
    private Boolean Finish_;

    @Column(name = "GoodUP", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double GoodUP_;

    @Column(name = "HandlingFee", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double HandlingFee_;

    @Column(name = "ODNo", length = 30)
    private String ODNo_;

    @Column(name = "OrdIt")
    @Describe(def = "0")
    private Integer OrdIt_;

    @Column(name = "OrdNo", length = 30)
    private String OrdNo_;

    @Column(name = "OriAmount", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double OriAmount_;

    @Column(name = "Remark", length = 100)
    private String Remark_;

    @Column(name = "SpareNum", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double SpareNum_;

    public String getTBNo_() {
        return TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public Double getNum_() {
        return Num_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }
}
