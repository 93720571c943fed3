package site.obvoro.finance.accounting.config.bank;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.finance.entity.BankInfoEntity;

/**
 * 银企直连配置: the settings a bank account needs to pay through the bank's API. The screen TFrmBankInfo
 * builds one input per field (labelled by @Column) and stores the values as JSON.
 */
@Component("BankConfigImpl")
@Description("银企直连配置")
public class BankConfigImpl implements BankConfig {
    @Column(name = "自动扣款")
    private boolean automatic;

    @Column(name = "对接银行")
    private BankInfoEntity.DealType dealType;

    @Column(name = "接口地址")
    private String prefixHost;

    @Column(name = "终端号")
    private String terminateId;

    @Column(name = "客户号")
    private String customerId;

    @Column(name = "操作员")
    private String operatorId;

    @Column(name = "验证手机")
    private String phoneNum;

    @Override
    public boolean isAutomatic() {
        return automatic;
    }

    @Override
    public BankInfoEntity.DealType getDealType() {
        return dealType == null ? BankInfoEntity.DealType.未配置 : dealType;
    }

    @Override
    public String getPrefixHost() {
        return prefixHost;
    }

    @Override
    public String getTerminateId() {
        return terminateId;
    }

    @Override
    public String getCustomerId() {
        return customerId;
    }

    @Override
    public String getOperatorId() {
        return operatorId;
    }

    @Override
    public String getPhoneNum() {
        return phoneNum;
    }
}
