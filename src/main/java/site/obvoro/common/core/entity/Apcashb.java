/*
 * Maps one line of a payment document (table apcashb), keyed by corporation, document number and
 * line number, with the state of the bank transfer the line makes. Setters let the transfer's
 * number, time, message and state be written onto the line, and SrcNo_ can be read back.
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
 * 付款单单身: the table apcashb.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = "apcashb")
@SqlServer(type = SqlServerType.Mysql)
@Description("付款单单身")
public class Apcashb extends CustomEntity {

    /** State of a bank transfer of the line (TradeStatus_). */
    public enum TradeStatus {
        /**
         * The declaration order fixes each ordinal: 待处理 is 0, 受理中 1, 交易成功 2, 交易失败 3. Reordering
         * the constants changes which number means which state.
         */
        待处理, 受理中, 交易成功, 交易失败
    }

    @Id
    @GeneratedValue
    private Integer UID_;

    private String CorpNo_;

    private String TBNo_;

    private Integer It_;

    private String BankTradeNo_;

    private Datetime TradeTime_;

    private String TradeInfo_;

    // Declared Integer rather than TradeStatus, so the setter takes whatever number the caller
    // passes.
    private Integer TradeStatus_;

    private String SrcNo_;

    private String CPNo_;

    private String BankNo_;

    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    // It_ is part of the key, so changing it changes which row the entity stands for.
    public void setIt_(Integer it_) {
        this.It_ = it_;
    }

    public void setBankTradeNo_(String bankTradeNo_) {
        this.BankTradeNo_ = bankTradeNo_;
    }

    public void setTradeTime_(Datetime tradeTime_) {
        this.TradeTime_ = tradeTime_;
    }

    public void setTradeInfo_(String tradeInfo_) {
        this.TradeInfo_ = tradeInfo_;
    }

    public void setTradeStatus_(Integer tradeStatus_) {
        this.TradeStatus_ = tradeStatus_;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }
}
