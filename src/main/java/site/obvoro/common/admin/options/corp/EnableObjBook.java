/*
 * Maps the saved auxiliary accounting mode back to an EnableObjbookEnum constant. The mode is
 * stored as an enum ordinal, with "0" as the default.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 辅助核算方式; Value_ is the ordinal of EnableObjbookEnum.
 */
@Component
public class EnableObjBook extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "0";

    public enum EnableObjbookEnum {
        不启用, 对象代码核算
    }

    public EnableObjBook() {
        super(DEFAULT);
    }

    /**
     * Only 0 (不启用) and 1 (对象代码核算) map to constants. Any other number throws
     * ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
     */
    public static EnableObjbookEnum getVersion(IHandle handle) {
        int value = Integer.parseInt(read(handle, EnableObjBook.class.getSimpleName(), DEFAULT));
        return EnableObjbookEnum.values()[value];
    }
}
