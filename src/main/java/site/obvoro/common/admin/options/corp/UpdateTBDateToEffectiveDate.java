/*
 * Declares the option that changes a document's date to its effective date when the document takes
 * effect. It defaults to "0", and isOn reads the value stored under the class's simple name and
 * converts it with on.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.core.other.FinanceIBookOption;

/**
 * 企业参数: 单据生效时单据日期改为生效日期
 */
@Component
public class UpdateTBDateToEffectiveDate extends CorpOption implements FinanceIBookOption {
    private static final String DEFAULT = "0";

    public UpdateTBDateToEffectiveDate() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        return on(read(handle, UpdateTBDateToEffectiveDate.class.getSimpleName(), DEFAULT));
    }
}
