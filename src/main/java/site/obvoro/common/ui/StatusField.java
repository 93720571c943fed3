package site.obvoro.common.ui;

import cn.cerc.ui.ssr.form.FormStringField;
import site.obvoro.common.TBStatusEnum;

/**
 * The document status as a search or list block: a choice of all statuses ({@link TBStatusEnum}
 * ordinals, "" for all).
 */
public class StatusField {

    public static FormStringField get(String field) {
        FormStringField result = new FormStringField("单据状态", field).toMap("", "全部");
        TBStatusEnum.statusMap.forEach(result::toMap);
        return result;
    }
}
