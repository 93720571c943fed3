package site.obvoro.common.trade.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.oa.workflow.WorkflowConfig;

/**
 * 我的签核: the signing of documents sent by WorkflowImpl (workflow_h: the sending, Status_ 0 pending, 1 agreed,
 * 2 refused, 3 revoked; workflow_b: its steps). Signing the last step agreed runs the document's own 生效 (its
 * WorkflowImpl.check then answers true), a refusal sets it back to draft (Status_ of the head table of its type).
 */
@Component
@Scope("prototype")
public class SvrMyWorkFlow extends CustomService {
    /**
     * Indexed by Status_, so values 0 to 3 only. Any other value throws.
     */
    private static final String[] STEP = { "待签", "同意", "拒绝", "撤销" };
    /** The head table of each document type that goes through signing. */
    private static final Map<String, String> HEADS = new HashMap<>();
    /** The 生效 service of each document type that its own 生效 sends for signing. */
    private static final Map<String, String> EFFECT = new HashMap<>(Map.of("FB", "SvrWareTranFB.update_status",
            "ER", "SvrChargeReimbursed.update_status", "BU", "SvrChargeTranBU.update_status", "VP", "SvrTranCPInvoice.updateStatus",
            "VR", "SvrTranCRInvoice.updateStatus", "CP", "SvrTranCPBill.updateStatus", "CR", "SvrTranCRBill.updateStatus",
            "PF", "SvrAPCashApply.updateStatus", "AP", "TAppTranAP.update_status", "AR", "TAppTranAR.update_status"));

    static {
        for (String tb : List.of("FY", "PA", "PB", "RA", "RB"))
            EFFECT.put(tb, "TAppTranFY.update_status");
        for (String tb : List.of("AT", "AU", "BL", "BU", "FC", "RM"))
            HEADS.put(tb, "t_office_supply_h");
        for (String tb : List.of("IV", "VP", "VR"))
            HEADS.put(tb, "t_invoice_h");
        for (String tb : List.of("FY", "BM", "EC", "ED", "OF", "OG", "PA", "PB", "RA", "RB", "OA", "OB", "EA", "EB"))
            HEADS.put(tb, "apdepth");
        HEADS.putAll(Map.of("ER", "t_charge_reimbursed_h", "CP", "cpbillh", "CR", "crbillh", "FB", "ware_fbh",
                "PF", "apcash_applyh", "AP", "apcashh", "AR", "arcashh"));
    }

    /** Signs the steps of the body (TBNo_, It_) as the head says: IsAgree_, CheckRemark_. */
    public boolean check() throws DataValidateException {
        boolean agree = dataIn().head().getBoolean("IsAgree_");
        String remark = dataIn().head().getString("CheckRemark_");
        // All rows are signed inside one transaction. commit is reached only when every row passes
        // its checks and every 生效 succeeds.
        try (Transaction tx = new Transaction(this)) {
            for (DataRow row : dataIn()) {
                String tbNo = row.getString("TBNo_");
                MysqlQuery step = new MysqlQuery(this);
                step.add("select * from workflow_b");
                // Only a step still pending (Status_ 0) can be signed, so signing the same step
                // twice fails.
                step.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("It_", row.getInt("It_")).eq("Status_", 0).build();
                step.open();
                DataValidateException.stopRun(String.format("单据 %s 没有待签核的记录！", tbNo), step.eof());
                String checker = step.getString("CheckUser_");
                // The proxies of the checker are a comma-separated list of user codes.
                DataValidateException.stopRun("您不是此单据的签核人！", !checker.equals(getUserCode())
                        && !List.of(WorkflowConfig.getProxyUser(this, checker).split(",")).contains(getUserCode()));
                DataValidateException.stopRun("拒签时必须填写备注！", !agree && remark.isBlank());
                step.edit().setValue("Status_", agree ? 1 : 2).setValue("Remark_", remark).post();
                // Read after this step is posted, so it holds only the other steps still pending.
                // An agreement with steps left ends this row's work here.
                MysqlQuery left = pending("workflow_b", tbNo);
                if (agree && !left.eof())
                    continue;
                MysqlQuery head = pending("workflow_h", tbNo);
                // The type comes from the pending sending's TB_, or else from the first two
                // characters of tbNo.
                String tb = head.eof() ? tbNo.substring(0, 2) : head.getString("TB_");
                while (head.fetch())
                    head.edit().setValue("Status_", agree ? 1 : 2).post();
                // A refusal revokes the remaining pending steps (3), and steps() then no longer
                // lists them.
                if (!agree)
                    while (left.fetch())
                        left.edit().setValue("Status_", 3).post();
                // Only the first two characters key HEADS and EFFECT.
                String type = tb.length() >= 2 ? tb.substring(0, 2) : tb;
                String table = HEADS.get(type);
                // On the last agreement, the type's own 生效 service moves the document on. Types
                // without an entry in EFFECT get nothing more done.
                if (agree && EFFECT.containsKey(type)) {
                    // CP and CR leave 送签 only by a 生效 run in the background (isAsync)
                    ServiceSign effect = new ServiceSign(EFFECT.get(type)).callLocal(this, DataRow.of("TBNo_", tbNo,
                            "Status_", TBStatusEnum.已生效.ordinal(), "isAsync", List.of("CP", "CR").contains(type)));
                    // A failed 生效 throws, so this sending stays uncommitted.
                    DataValidateException.stopRun(effect.message(), effect.isFail());
                } else if (table != null && !agree) {
                    MysqlQuery doc = new MysqlQuery(this);
                    doc.add("select * from %s", table);
                    // Only a document still waiting is set back to draft: status 2 where
                    // TBStatusEnum.waitsIn2 holds for the type, otherwise 已送签.
                    doc.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("Status_", TBStatusEnum.waitsIn2(type) ? 2 : TBStatusEnum.已送签.ordinal()).build();
                    doc.open();
                    while (doc.fetch())
                        doc.edit().setValue("Status_", TBStatusEnum.未生效.ordinal()).post();
                }
            }
            tx.commit();
        }
        return true;
    }

    /** The latest sending of TBNo_ in the head (Subject_, Remark_, Remark = its record); an empty head when none. */
    public boolean download() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = lastSending(tbNo);
        // Without any sending, the head stays empty and the call still succeeds.
        if (head.eof())
            return true;
        TBType tb = TBType.of(head.getString("TB_"));
        dataOut().head().setValue("TBNo_", tbNo).setValue("TB_", head.getString("TB_"))
                .setValue("Subject_", String.format("%s %s 由 %s 于 %s 送签", tb != TBType.NULL ? tb.title() : head.getString("TB_"), tbNo,
                        UserList.getName(head.getString("AppUser_")), head.getString("AppDate_")))
                .setValue("Remark_", STEP[head.getInt("Status_")]).setValue("Data_", "")
                .setValue("Remark", record(tbNo));
        return true;
    }

    /** ExistWorkFlow_: TBNo_ is waiting for signing. */
    public boolean existWorkFlow() {
        // True only while a sending is still pending (Status_ 0).
        dataOut().head().setValue("ExistWorkFlow_", !pending("workflow_h", dataIn().head().getString("TBNo_")).eof());
        return true;
    }

    /** result: the signing record of TBNo_, one step a line (lines joined by &lt;br&gt;). */
    public boolean getAuditRecord() {
        dataOut().head().setValue("result", record(dataIn().head().getString("TBNo_")));
        return true;
    }

    /** One row: launch (who sent it, when), check (the signers in order with their state), notice (copied users). */
    public boolean getSendList() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = lastSending(tbNo);
        List<String> checks = new ArrayList<>();
        for (DataRow step : steps(tbNo))
            checks.add(String.format("%s(%s)", UserList.getName(step.getString("CheckUser_")), STEP[step.getInt("Status_")]));
        // launch is empty when TBNo_ was never sent. check lists the signers in It_ order.
        dataOut().append().setValue("launch", head.eof() ? "" : String.format("%s 发起 %s<br>",
                UserList.getName(head.getString("AppUser_")), head.getString("AppDate_")))
                .setValue("check", String.join(" → ", checks)).setValue("notice", "未设置");
        return true;
    }

    /** The record as HTML: each step's line escaped, the lines joined by &lt;br&gt;. */
    private String record(String tbNo) {
        List<String> lines = new ArrayList<>();
        for (DataRow step : steps(tbNo))
            lines.add(StringEscapeUtils.escapeHtml4(String.format("%d. %s：%s%s", step.getInt("It_"), UserList.getName(step.getString("CheckUser_")),
                    STEP[step.getInt("Status_")], step.getString("Remark_").isEmpty() ? "" : " " + step.getString("Remark_"))));
        return String.join("<br>", lines);
    }

    private MysqlQuery lastSending(String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from workflow_h");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        query.add("order by UID_ desc");
        // Only the latest sending, by UID_.
        query.setMaximum(1);
        return query.openReadonly();
    }

    private MysqlQuery steps(String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from workflow_b");
        // Revoked steps (3) are left out of both the record and the send list.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).neq("Status_", 3).build();
        query.add("order by It_");
        return query.openReadonly();
    }

    /**
     * Opened editable, because check edits the rows it returns.
     */
    private MysqlQuery pending(String table, String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("Status_", 0).build();
        return query.open();
    }
}
