/*
 * Maps one account row of table scmbank, which is identified within a corporation by CorpNo_ plus
 * Code_; the corpNo flag on the key marks CorpNo_ as the corporation column. Values are read
 * through getters, and the few setters return the same entity so that calls can be chained.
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

/** 银行帐户 (table scmbank). */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Table(name = "scmbank")
@SqlServer(type = SqlServerType.Mysql)
public class BankInfoEntity extends CustomEntity {

    // Distinguishes a bank account from a cash account.
    public enum BankType {
        银行, 现金;
    }

    // Choices for the payment channel of an account, where 未配置 means that none is configured.
    public enum DealType {
        未配置, 海峡银行, 中国银行, 小象电子钱包;
    }

    // Surrogate id generated on insert; a lookup by account uses the CorpNo_ and Code_ key
    // instead.
    @Id
    @GeneratedValue
    private Long UID_;
    private String Code_;
    private String Name_;
    private String Currency_;
    private String AccountNo_;
    private String AccountName_;
    private String AccCode_;
    private String CorpNo_;

    public String getCode_() {
        return Code_;
    }

    // Returns this, so a new account can be filled in one chain, e.g. new
    // BankInfoEntity().setCode_(c).setName_(n).setAccCode_(a).
    public BankInfoEntity setCode_(String Code_) {
        this.Code_ = Code_;
        return this;
    }

    public String getName_() {
        return Name_;
    }

    public BankInfoEntity setName_(String Name_) {
        this.Name_ = Name_;
        return this;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public String getAccountNo_() {
        return AccountNo_;
    }

    public String getAccountName_() {
        return AccountName_;
    }

    public String getAccCode_() {
        return AccCode_;
    }

    public BankInfoEntity setAccCode_(String AccCode_) {
        this.AccCode_ = AccCode_;
        return this;
    }

    public BankInfoEntity setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
        return this;
    }
}
