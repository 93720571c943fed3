package site.obvoro.common.trade.report.forms;

import cn.cerc.db.core.DataRow;

/**
 * One step of a document's approval flow (a row of its FlowList_): the approver, the proxy who
 * approved instead, and when; the time is empty while the step waits.
 */
public class FlowUserRecord {
    /**
     * Only user and proxy can be replaced after construction. time always keeps the value read
     * from the row.
     */
    private String user;
    private String proxy;
    private final String time;

    public FlowUserRecord(DataRow row) {
        this.user = row.getString("user");
        this.proxy = row.getString("proxy");
        this.time = row.getString("time");
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getTime() {
        return time;
    }
}
