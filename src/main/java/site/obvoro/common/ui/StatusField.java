package site.obvoro.common.ui;

import cn.cerc.ui.ssr.form.FormStringField;

/**
 * The document status as a search or list block: a choice of all statuses of the 费用 and 物品 documents
 * (-2 全部有效, where the lists start: all but the cancelled; "" for all; 0 未生效, 1 已生效, -1 已作废).
 */
public class StatusField {

    public static FormStringField get(String field) {
        // The choices are listed in this order, with -2 first as the starting choice.
        return new FormStringField("单据状态", field).toMap("-2", "全部有效").toMap("", "全部").toMap("0", "未生效")
                .toMap("1", "已生效").toMap("-1", "已作废");
    }
}
