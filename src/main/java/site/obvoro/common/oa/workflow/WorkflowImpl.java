package site.obvoro.common.oa.workflow;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The standard signing flow: one step, signed by the CheckUser_ that workflow_config names for the
 * document type. Without a signing user the document needs no signing.
 */
@Component
@Scope("prototype")
public class WorkflowImpl extends Handle {

    /**
     * True when the document (its head: TBNo_, TB_, Status_) may take effect: its type has no signing
     * user, or it waits (not draft) and its latest sending was agreed; otherwise sends it for signing
     * and answers false.
     */
    public boolean check(DataRow head) {
        String tbNo = head.getString("TBNo_");
        // Without TB_, the type is the first two characters of the number, e.g. "AB001" gives
        // "AB". A shorter number is used whole.
        String tb = head.hasValue("TB_") ? head.getString("TB_") : tbNo.substring(0, Math.min(2, tbNo.length()));
        MysqlQuery config = new MysqlQuery(this);
        config.add("select CheckUser_ from %s", "workflow_config");
        config.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", tb).build();
        config.openReadonly();
        // No config row, or an empty CheckUser_, means the type needs no signing.
        if (config.eof() || config.getString("CheckUser_").isEmpty())
            return true;
        MysqlQuery last = new MysqlQuery(this);
        last.add("select Status_ from %s", "workflow_h");
        last.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        // Only the latest sending counts: the query orders by UID_ descending and returns at most
        // one row.
        last.add("order by UID_ desc");
        last.setMaximum(1);
        last.openReadonly();
        // A draft (Status_ 0) is always sent for signing again, even when an earlier sending was
        // agreed.
        if (head.getInt("Status_") != 0 && !last.eof() && last.getInt("Status_") == 1)
            return true;
        // Any pending sending of this document is revoked before the new head and step are added,
        // so the new sending replaces it.
        WorkflowConfig.updateFlowH_B(this, tbNo);
        MysqlQuery flowH = new MysqlQuery(this);
        flowH.add("select * from %s", "workflow_h");
        // setMaximum(0) opens no rows, so the query can be used only for appending.
        flowH.setMaximum(0);
        flowH.open();
        flowH.append();
        flowH.setValue("CorpNo_", getCorpNo()).setValue("TBNo_", tbNo).setValue("TB_", tb).setValue("Status_", 0);
        flowH.setValue("AppUser_", getUserCode()).setValue("AppDate_", new Datetime());
        flowH.post();
        MysqlQuery flowB = new MysqlQuery(this);
        flowB.add("select * from %s", "workflow_b");
        flowB.setMaximum(0);
        flowB.open();
        flowB.append();
        // The flow has a single step, It_ 1, signed by the configured user.
        flowB.setValue("CorpNo_", getCorpNo()).setValue("TBNo_", tbNo).setValue("It_", 1);
        flowB.setValue("CheckUser_", config.getString("CheckUser_")).setValue("Status_", 0).setValue("Remark_", "");
        flowB.post();
        // false means the document now waits for signing and must not take effect yet.
        return false;
    }
}
