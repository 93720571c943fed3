package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/**
 * 企业参数: 启用餐饮营业日期. Value_ is "on[,date]": when on, forms default to the saved business
 * date (yyyy-MM-dd) instead of today.
 */
@Component
public class EnableRestaurantDate extends CorpOption {
    private static final String DEFAULT = "0";

    public EnableRestaurantDate() {
        super(DEFAULT);
    }

    public static boolean isOn(IHandle handle) {
        // Only the part before the comma is the switch; split always yields at least index 0.
        return on(read(handle, EnableRestaurantDate.class.getSimpleName(), DEFAULT).split(",")[0].trim());
    }

    /** The saved business date, today when none is saved. */
    public static FastDate getRestaurantDate(IHandle handle) {
        // Ignores the switch: a date saved while off is still returned, so check isOn first.
        String[] parts = read(handle, EnableRestaurantDate.class.getSimpleName(), DEFAULT).split(",");
        return parts.length > 1 && !parts[1].isBlank() ? new FastDate(parts[1].trim()) : new FastDate();
    }
}
