package site.obvoro.common;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.ui.UICustomPage;

/**
 * Facts about corporations and users that many forms and services ask: corporation options
 * (table corp_option: CorpNo_, Code_, Value_), the corporation a salesman belongs to
 * (userinfo.BelongCorp_) and the corporations a group manages (ourinfo.GroupCorp_).
 */
public final class ObvoroCommon {

    private ObvoroCommon() {
    }

    /** Whether the corporation is a QF device operator (corp option QFDeviceOperator = 1). */
    public static boolean isQFDeviceOperator(IHandle handle) {
        return corpOption(handle, "QFDeviceOperator");
    }

    /** Whether the corporation is a service centre (corp option ServiceCenter = 1). */
    public static boolean isServiceCenter(IHandle handle) {
        return corpOption(handle, "ServiceCenter");
    }

    /** The corporation the signed-in user belongs to. */
    public static String getBelongCorpCode(IHandle handle) {
        // Uses the handle's own user code.
        return getBelongCorpCode(handle, handle.getUserCode());
    }

    /** The corporation the user belongs to; the current corporation when none is recorded. */
    public static String getBelongCorpCode(IHandle handle, String userCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select BelongCorp_ from %s", "userinfo");
        query.addWhere().eq("Code_", userCode).build();
        query.openReadonly();
        // With no userinfo row, or an empty BelongCorp_, the user counts as belonging to the
        // handle's corporation.
        return query.eof() || query.getString("BelongCorp_").isEmpty() ? handle.getCorpNo()
                : query.getString("BelongCorp_");
    }

    /** The corporations managed by the group corporation corpNo: number to short name. */
    public static Map<String, String> getCorpMap(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,ShortName_ from %s", "ourinfo");
        // The group corporation itself is excluded, so only its members are returned. A group
        // without members gives an empty map.
        query.addWhere().eq("GroupCorp_", corpNo).neq("CorpNo_", corpNo).build();
        // The LinkedHashMap keeps this CorpNo_ order for callers.
        query.add("order by CorpNo_");
        query.openReadonly();
        Map<String, String> result = new LinkedHashMap<>();
        while (query.fetch())
            result.put(query.getString("CorpNo_"), query.getString("ShortName_"));
        return result;
    }

    /**
     * Right after the user signed the document (the form's check action set work_flow_ in the
     * buffer), shows the outcome with a link back to the list and returns the page, so that the form
     * stops there; otherwise null.
     */
    public static UICustomPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        // Only the exact text "true" triggers this. The flag is reset at once, so a reload does
        // not show the message again.
        if (!"true".equals(buff.getString("work_flow_")))
            return null;
        buff.setValue("work_flow_", false);
        String msg = buff.getString("msg");
        page.setMessage(msg == null || msg.isEmpty() ? "签核完成！" : msg);
        // The message is cleared so the next signing does not repeat it.
        buff.setValue("msg", "");
        // Steps two entries back in the browser history.
        page.appendContent(html -> html.println("<p><a href='javascript:history.go(-2)'>返回</a></p>"));
        return page;
    }

    /** Whether the corporation's option of this code is set to 1. */
    public static boolean corpOption(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "corp_option");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        // A missing row, or any value other than exactly "1" (for example "true"), counts as off.
        return !query.eof() && "1".equals(query.getString("Value_"));
    }
}
