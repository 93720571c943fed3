/*
 * Maps one acctype2 row, identified by CorpNo_ and Code_ with corpNo = true, with its parent code
 * and name, level, children count and the flags for the kinds it is kept by. objTypeMap copies its
 * pairs into a TreeMap, so iteration follows string order: "-1", "-2", "0", "1", "2", "3", "4",
 * because '-' sorts before digits and "-1" before "-2". Most fields have getters. Setters, which
 * return this, exist only for Code_, PCode_, Name_, PName_, Children_, DrCr_, Type_, Level_,
 * ObjCode_ and CorpNo_.
 */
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

/** 会计科目 (table acctype2). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "acctype2")
@SqlServer(type = SqlServerType.Mysql)
public class Acctype2Entity extends CustomEntity {
    /** The accounting object kinds an account may be kept by (ObjType_, -1 for none, -2 项目) and their captions. */
    public static final java.util.Map<String, String> objTypeMap = new java.util.TreeMap<>(java.util.Map.of("-1", "", "-2", "项目",
            "0", "客户", "1", "银行", "2", "供应商", "3", "员工", "4", "部门"));

    // AccPageFormat_ is a String, so nothing here converts between it and these constants; 金额式 is
    // ordinal 0, 数量金额式 1 and 外币金额式 2.
    public enum AccPageFormatEnum {
        金额式, 数量金额式, 外币金额式;
    }

    @Id
    @GeneratedValue
    private Long UID_;
    private String Code_;
    private String PCode_;
    private String Name_;
    private String PName_;
    private Integer Children_;
    private Boolean AssistControl_;
    // To caption it, look up its string form in objTypeMap: ObjType_ 2 becomes "2" and maps to
    // 供应商, and -1 maps to an empty caption.
    private Integer ObjType_;
    // AssistControl_ and the six Calculate_ flags have getters but no setters in this class.
    private Boolean BankCalculate_;
    private Boolean CusCalculate_;
    private Boolean DeptCalculate_;
    private Boolean HrCalculate_;
    private Boolean ItemCalculate_;
    private Boolean SupCalculate_;
    private Boolean DrCr_;
    private Integer Type_;
    private String AccAttribute_;
    private String AccPageFormat_;
    private Integer Level_;
    private String ObjCode_;
    private String CorpNo_;

    public Long getUID_() {
        return UID_;
    }

    public String getCode_() {
        return Code_;
    }

    public Acctype2Entity setCode_(String Code_) {
        this.Code_ = Code_;
        return this;
    }

    public String getPCode_() {
        return PCode_;
    }

    public Acctype2Entity setPCode_(String PCode_) {
        this.PCode_ = PCode_;
        return this;
    }

    public String getName_() {
        return Name_;
    }

    public Acctype2Entity setName_(String Name_) {
        this.Name_ = Name_;
        return this;
    }

    public String getPName_() {
        return PName_;
    }

    public Acctype2Entity setPName_(String PName_) {
        this.PName_ = PName_;
        return this;
    }

    public Integer getChildren_() {
        return Children_;
    }

    // Children_ is Integer but set from an int, so a null argument throws on unboxing.
    public Acctype2Entity setChildren_(int Children_) {
        this.Children_ = Children_;
        return this;
    }

    public Boolean getAssistControl_() {
        return AssistControl_;
    }

    public Integer getObjType_() {
        return ObjType_;
    }

    public Boolean getBankCalculate_() {
        return BankCalculate_;
    }

    public Boolean getCusCalculate_() {
        return CusCalculate_;
    }

    public Boolean getDeptCalculate_() {
        return DeptCalculate_;
    }

    public Boolean getHrCalculate_() {
        return HrCalculate_;
    }

    public Boolean getItemCalculate_() {
        return ItemCalculate_;
    }

    public Boolean getSupCalculate_() {
        return SupCalculate_;
    }

    public Boolean getDrCr_() {
        return DrCr_;
    }

    // DrCr_ takes a Boolean, so null is stored as given.
    public Acctype2Entity setDrCr_(Boolean DrCr_) {
        this.DrCr_ = DrCr_;
        return this;
    }

    public Integer getType_() {
        return Type_;
    }

    public Acctype2Entity setType_(int Type_) {
        this.Type_ = Type_;
        return this;
    }

    public String getAccAttribute_() {
        return AccAttribute_;
    }

    public String getAccPageFormat_() {
        return AccPageFormat_;
    }

    public Integer getLevel_() {
        return Level_;
    }

    public Acctype2Entity setLevel_(int Level_) {
        this.Level_ = Level_;
        return this;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    public Acctype2Entity setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
        return this;
    }

    // CorpNo_ is the first key field, before Code_.
    public Acctype2Entity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }
}
