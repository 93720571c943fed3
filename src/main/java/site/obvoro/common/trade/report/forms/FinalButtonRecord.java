package site.obvoro.common.trade.report.forms;

import cn.cerc.db.core.Utils;

/**
 * A button that changes a document's status: 1 confirms it (sends it for approval when the
 * document has a workflow user), 0 reverts it to draft, -1 voids it. The value is the status.
 */
public class FinalButtonRecord {
    private final int status;
    private final String flowUser;

    public FinalButtonRecord(int status, String flowUser) {
        this.status = status;
        this.flowUser = flowUser;
    }

    /**
     * Any status other than 1 or 0 shows as 作废, not only -1. With status 1, an empty flowUser
     * gives 生效.
     */
    public String getName() {
        return switch (status) {
        case 1 -> Utils.isEmpty(flowUser) ? "生效" : "送签";
        case 0 -> "撤销";
        default -> "作废";
        };
    }

    public String getValue() {
        return String.valueOf(status);
    }
}
