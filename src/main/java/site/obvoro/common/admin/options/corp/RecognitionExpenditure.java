package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 支出确认方式, the default for suppliers; Value_ is the ordinal of ExpenditureEnum.
 */
@Component
public class RecognitionExpenditure extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "0";

    public enum ExpenditureEnum {
        /**
         * Saved values are ordinals, so add constants only at the end; DEFAULT 0 selects 对账确认支出.
         */
        对账确认支出, 进货即确认支出
    }

    public RecognitionExpenditure() {
        super(DEFAULT);
    }
}
