package site.obvoro.finance.bank.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.common.finance.accounting.change.bank.BankChangeExecute.BankChangeEnum;

/**
 * 银行收支变更单: changes of a payment (AP, 支出) or a receipt (AR, 收入) that is in effect,
 * recorded in t_bank_change_h/b with the bank of the document.
 */
@Component
@Scope("prototype")
public class SvrBankAdjust extends BankChangeService {

    @Override
    protected String[] changeTables() {
        return new String[] { "t_bank_change_h", "t_bank_change_b" };
    }

    @Override
    protected String[] sourceTables(String tb) throws DataValidateException {
        if (TBType.AP.name().equals(tb))
            return new String[] { "APCashH", "APCashB" };
        if (TBType.AR.name().equals(tb))
            return new String[] { "ARCashH", "ARCashB" };
        throw new DataValidateException("不支持的单别：" + tb);
    }

    @Override
    protected void initHead(IHandle handle, String tbNo, DataRow headIn) {
        BankChangeEnum change = TBType.AR.name().equals(headIn.getString("tb")) ? BankChangeEnum.收入 : BankChangeEnum.支出;
        FinanceDb.execute(handle, "update t_bank_change_h set bank_name_=?,bank_change_=? where corp_no_=? and tb_no_=?",
                headIn.getString("bankName"), change.ordinal(), handle.getCorpNo(), tbNo);
    }
}
