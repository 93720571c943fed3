package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 收入确认方式, the default for customers; Value_ is the ordinal of IncomeEnum.
 */
@Component
public class RecognitionIncome extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "0";

    public enum IncomeEnum {
        /**
         * Stored as ordinals: append new constants only; DEFAULT 0 selects 对账确认收入.
         */
        对账确认收入, 销售即确认收入
    }

    public RecognitionIncome() {
        super(DEFAULT);
    }
}
