package site.obvoro.common.stock;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;

/**
 * Stock-side helpers for other modules.
 */
public final class StockTools {
    /**
     * No instances; only static helpers.
     */
    private StockTools() {
    }

    /**
     * Hands a confirmed expense-accrual document (TranD2H, type AL) to the accounting transfer,
     * which makes its voucher; false when there is no such confirmed document.
     */
    public static boolean saveToAccBook(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBDate_ from %s", "TranD2H");
        // Only a confirmed document (Final_ = 1) of the caller's corporation counts. A draft or
        // unknown number returns false and nothing is sent.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("Final_", 1).build();
        query.openReadonly();
        if (query.eof())
            return false;
        // The voucher takes the document's own TBDate_, not today's date.
        ITransferAcc.getBean(TBType.AL).sendToAccQueue(handle, tbNo, query.getFastDate("TBDate_"), TBType.AL,
                AcSourceDataEntity.TbStateEnum.生效);
        return true;
    }
}
