package site.obvoro.finance.accounting.config.bank;

import site.obvoro.common.finance.entity.BankInfoEntity;

/**
 * The bank link settings of a payment account, kept as JSON in bank_config_info.ConfigContent_ and read back
 * into the config class named by ConfigClass_.
 */
public interface BankConfig {
    /** 自动扣款: payments go to the bank only when this is on. */
    boolean isAutomatic();

    /**
     * The bank the account is linked to. BankConfigImpl returns 未配置 instead of null when none is
     * set.
     */
    BankInfoEntity.DealType getDealType();

    /** Address of the bank's API. */
    String getPrefixHost();

    String getTerminateId();

    String getCustomerId();

    String getOperatorId();

    /** Phone that receives the bank's verification code. */
    String getPhoneNum();
}
