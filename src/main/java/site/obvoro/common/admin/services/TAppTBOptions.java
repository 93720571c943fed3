package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/**
 * 单据设置: per document type of a corporation (tboptions: CorpNo_, TB_, Name_, AllowDraftPrint_); the signing
 * workflow of a type is on when workflow_config has a row for it.
 */
@Component
@Scope("prototype")
public class TAppTBOptions extends CustomService {

    /** Every document type with its name (the saved one, else its title). */
    public boolean Search() {
        MysqlQuery saved = open(null);
        for (TBType tb : TBType.values()) {
            // locate moves saved onto the matching row, so the getString calls below read that
            // row. An empty saved name falls back to the type's title.
            boolean found = saved.locate("TB_", tb.name());
            dataOut().append().setValue("TB_", tb.name())
                    .setValue("Name_", found && !"".equals(saved.getString("Name_")) ? saved.getString("Name_") : tb.title());
        }
        return true;
    }

    /** Head AllowDraftPrint_: whether documents of TB_ may be printed before they are confirmed (yes unless saved as no). */
    public boolean GetAllowDraftPrint() {
        MysqlQuery saved = open(dataIn().head().getString("TB_"));
        // eof is tested first. With no saved row, draft printing is allowed, and the flag is read
        // only when a row exists.
        dataOut().head().setValue("AllowDraftPrint_", saved.eof() || saved.getBoolean("AllowDraftPrint_"));
        return true;
    }

    /** Head WorkFlowEnabled_: whether documents of type tb go through a signing workflow. */
    public boolean workflowEnabled() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select TB_ from workflow_config");
        // The type is read from head field tb, not TB_ as in GetAllowDraftPrint.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", dataIn().head().getString("tb")).build();
        query.openReadonly();
        dataOut().head().setValue("WorkFlowEnabled_", !query.eof());
        return true;
    }

    private MysqlQuery open(String tb) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from tboptions");
        var where = query.addWhere().eq("CorpNo_", getCorpNo());
        // A null tb reads every type of the corporation, as Search needs for its locate calls.
        if (tb != null)
            where.eq("TB_", tb);
        where.build();
        return query.openReadonly();
    }
}
