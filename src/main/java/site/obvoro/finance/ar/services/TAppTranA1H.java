package site.obvoro.finance.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Remarks of the documents that make up a customer's receivables (应收账款汇总表 明细).
 */
@Component
@Scope("prototype")
public class TAppTranA1H extends CustomService {

    /** Sets Remark_ and PayRemark_ of document TBNo_: sales BC/BE/AG in TranB1H, receipts in ARCashH. */
    public boolean Update_PayRemark() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("错误的调用：单号不允许为空！", !headIn.hasValue("TBNo_"));
        // BC, BE and AG are in TranB1H; any other type goes to ARCashH.
        String table = switch (headIn.getString("TB_")) {
            case "BC", "BE", "AG" -> "TranB1H";
            default -> "ARCashH";
        };
        MysqlQuery ds = new MysqlQuery(this);
        // The table name is always one of the two names from the switch, never the input.
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", headIn.getString("TBNo_")).build();
        ds.open();
        DataValidateException.stopRun("单号不存在：" + headIn.getString("TBNo_"), ds.eof());
        ds.edit();
        // Both remarks are written on every call, so the caller sends both.
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("PayRemark_", headIn.getString("PayRemark_"));
        ds.post();
        return true;
    }
}
