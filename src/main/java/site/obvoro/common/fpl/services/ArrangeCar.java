package site.obvoro.common.fpl.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/** The waybills (派车单, fpl_arrange_car) shared by the payable and receivable services. */
final class ArrangeCar {
    /**
     * Static helpers only; no instances.
     */
    private ArrangeCar() {
    }

    /** The waybill tbNo of the book, writable; an unknown one fails. */
    static MysqlQuery open(IHandle handle, String tbNo) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from fpl_arrange_car");
        // The book filter keeps a waybill number from reaching another corp's row.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        query.open();
        // An unknown number fails here, so callers always get a query positioned on a row.
        DataValidateException.stopRun(String.format("派车单 %s 不存在！", tbNo), query.eof());
        return query;
    }
}
