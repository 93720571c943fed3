package site.obvoro.common.fpl.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.TBStatusEnum;

/**
 * 预收款 of waybills (fpl_advance: the advance src_no_ received for a waybill, and the receivable statement line
 * cr_no_/cr_it_ and receipt ar_no_ that settle it).
 */
@Component
@Scope("prototype")
public class SvrTranAdvance extends CustomService {

    /** A receipt on the statement line CRNo_/CRIt_ of waybill SrcNo_ took effect (status 已生效: ARNo_, ARDate_) or was undone. */
    public boolean advanceRollback() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = open(headIn.getString("SrcNo_"));
        // status may arrive as the enum or as its ordinal, and both are read.
        boolean effective = headIn.getValue("status") instanceof TBStatusEnum status ? status == TBStatusEnum.已生效
                : headIn.getInt("status") == TBStatusEnum.已生效.ordinal();
        // Every advance row of the waybill is updated. cr_no_ and cr_it_ are set either way; only
        // the receipt fields are cleared on undo.
        while (query.fetch()) {
            query.edit().setValue("cr_no_", headIn.getString("CRNo_")).setValue("cr_it_", headIn.getInt("CRIt_"));
            query.setValue("ar_no_", effective ? headIn.getString("ARNo_") : "");
            query.setValue("ar_date_", effective ? headIn.getFastDate("ARDate_") : null).post();
        }
        return true;
    }

    /** Refuses to undo the statement line of waybill srcNo while a receipt settles its advance. */
    public boolean verifyCR() throws DataValidateException {
        MysqlQuery query = open(dataIn().head().getString("srcNo"));
        // The first row that carries a receipt stops the undo.
        while (query.fetch())
            DataValidateException.stopRun(String.format("预收款已由收款单 %s 核销，不允许撤销！", query.getString("ar_no_")),
                    !query.getString("ar_no_").isEmpty());
        return true;
    }

    private MysqlQuery open(String srcNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from fpl_advance");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("src_no_", srcNo).build();
        // This is opened writable because advanceRollback edits the rows.
        return query.open();
    }
}
