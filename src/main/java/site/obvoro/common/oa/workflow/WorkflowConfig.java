package site.obvoro.common.oa.workflow;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.core.TBType;
import site.obvoro.common.ui.parts.UIFooter;

/**
 * The signing workflow of documents. Per corporation and document type, workflow_config names the
 * flow bean (FlowClass_, default WorkflowImpl) and the signing user (CheckUser_). A document sent
 * for signing has a row in workflow_h (Status_ 0 pending, 1 agreed, 2 refused, 3 revoked) and one
 * row per step in workflow_b (It_, CheckUser_, Status_, Remark_); workflow_proxy lists the users who
 * may sign for another.
 */
public final class WorkflowConfig {

    private WorkflowConfig() {
    }

    /** The bean name of the flow of this document type. */
    public static String getFlowClass(IHandle handle, TBType tb) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select FlowClass_ from %s", "workflow_config");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb.name()).build();
        query.openReadonly();
        // When there is no row or FlowClass_ is empty, the result falls back to the simple class
        // name "WorkflowImpl", which serves as the bean name.
        return query.eof() || query.getString("FlowClass_").isEmpty() ? WorkflowImpl.class.getSimpleName()
                : query.getString("FlowClass_");
    }

    /** Revokes the pending signing of the document (it was taken back to draft). */
    public static void updateFlowStatus(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "workflow_h");
        // Only pending heads (0) become revoked (3). Heads already agreed or refused keep their
        // status.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("Status_", 0).build();
        query.open();
        // The rows are edited one by one, so the query is opened editable rather than read-only.
        while (query.fetch()) {
            query.edit();
            query.setValue("Status_", 3);
            query.post();
        }
    }

    /** Revokes the document's signing, head and steps. */
    public static void updateFlowH_B(IHandle handle, String tbNo) {
        // The pending heads of the document are revoked first, then its pending steps.
        updateFlowStatus(handle, tbNo);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "workflow_b");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("Status_", 0).build();
        query.open();
        while (query.fetch()) {
            query.edit();
            query.setValue("Status_", 3);
            query.post();
        }
    }

    /** The users who may sign for userCode, comma separated ("" when none). */
    public static String getProxyUser(IHandle handle, String userCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ProxyUser_ from %s", "workflow_proxy");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", userCode).build();
        query.openReadonly();
        List<String> list = new ArrayList<>();
        // Each row contributes one user in query order, and duplicates are kept. No rows gives "".
        while (query.fetch())
            list.add(query.getString("ProxyUser_"));
        return String.join(",", list);
    }

    /**
     * When the signed-in user (or one he stands in for) is to sign the pending step of the document,
     * adds the buttons that agree or refuse through checkUrl (flowTBNo, flowIt, isAgree, flowRemark).
     */
    public static void addWorkflowButton(IHandle form, String tbNo, String flowIt, UIFooter footer, UIForm acForm,
            String checkUrl) {
        MysqlQuery query = new MysqlQuery(form);
        query.add("select It_,CheckUser_ from %s", "workflow_b");
        query.addWhere().eq("CorpNo_", form.getCorpNo()).eq("TBNo_", tbNo).eq("Status_", 0).build();
        query.add("order by It_");
        query.openReadonly();
        while (query.fetch()) {
            String checker = query.getString("CheckUser_");
            // A non-empty flowIt limits the buttons to that step. Otherwise every pending step is
            // considered, in It_ order.
            if (flowIt != null && !flowIt.isEmpty() && !flowIt.equals(query.getString("It_")))
                continue;
            // Splitting an empty proxy list gives [""], which matches no non-empty user code.
            if (!checker.equals(form.getUserCode())
                    && !List.of(getProxyUser(form, checker).split(",")).contains(form.getUserCode()))
                continue;
            String url = String.format("%s?flowTBNo=%s&flowIt=%s", checkUrl, tbNo, query.getString("It_"));
            footer.addButton("同意", url + "&isAgree=1");
            // The refusal remark comes from a browser prompt. Cancelling the prompt sends an empty
            // remark.
            footer.addButton("拒绝", String.format(
                    "javascript:location.href='%s&isAgree=0&flowRemark='+encodeURIComponent(prompt('拒签备注')||'')", url));
            // Only the first step the user may sign gets buttons.
            return;
        }
    }
}
