/*
 * Supplies the BankChangeService hooks for bank change documents. It names the change tables and
 * maps document type AP or AR to its cash tables. amountChanged applies an amount difference to
 * the source document and, except for the collection account, to the bank book. initHead stores
 * the bank name and the direction on the change header.
 */
package site.obvoro.finance.bank.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.common.finance.accounting.change.bank.BankChangeExecute.BankChangeEnum;
import site.obvoro.common.finance.services.BankData;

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
        // Payments (AP) use the APCash tables and receipts (AR) the ARCash tables. Any other type
        // is rejected.
        if (TBType.AP.name().equals(tb))
            return new String[] { "APCashH", "APCashB" };
        if (TBType.AR.name().equals(tb))
            return new String[] { "ARCashH", "ARCashB" };
        throw new DataValidateException("不支持的单别：" + tb);
    }

    @Override
    protected void amountChanged(IHandle handle, String tb, String tbNo, double diff) throws DataValidateException {
        String table = sourceTables(tb)[0];
        // Reads the source document's head. If no row matches, get(0) throws.
        var head = FinanceDb.query(handle, "select TBDate_,BankName_,ExRate_ from " + table + " where CorpNo_=? and TBNo_=?",
                handle.getCorpNo(), tbNo).get(0);
        // ExRate_ is used only when it is a positive number, otherwise 1. With ExRate_ 7.1 and
        // diff 100, Amount_ and RemainAmount_ rise by 100 and OriAmount_ by 710.
        double rate = head.get("ExRate_") instanceof Number n && n.doubleValue() > 0 ? n.doubleValue() : 1;
        FinanceDb.execute(handle, "update " + table + " set Amount_=Amount_+?,OriAmount_=OriAmount_+?,RemainAmount_=RemainAmount_+?"
                + " where CorpNo_=? and TBNo_=?", diff, diff * rate, diff, handle.getCorpNo(), tbNo);
        String bank = String.valueOf(head.get("BankName_"));
        // For 代收账户 the document amounts change, but nothing is posted to the bank book.
        if ("代收账户".equals(bank))
            return;
        // a receipt (AR) brings the money into the bank, a payment (AP) takes it out
        UpdateManager um = new UpdateManager(handle);
        um.addBook(new BankBook());
        BankData data = um.add(new BankData());
        // The first ten characters of TBDate_ give the date part used for the posting.
        data.setDate(new FastDate(String.valueOf(head.get("TBDate_")).substring(0, 10)));
        data.setBankCode(bank);
        // A receipt posts diff as income and +diff×rate locally. A payment posts it as outgo and
        // −diff×rate, so with rate 7.1 and diff 100 the local amount is +710 or −710.
        if (TBType.AR.name().equals(tb)) {
            data.setInAmount(diff);
            data.setLocalEndAmount(diff * rate);
        } else {
            data.setOutAmount(diff);
            data.setLocalEndAmount(-diff * rate);
        }
        um.execute();
    }

    @Override
    protected void initHead(IHandle handle, String tbNo, DataRow headIn) {
        // The enum's ordinal is stored, so reordering BankChangeEnum would change the meaning of
        // existing rows.
        BankChangeEnum change = TBType.AR.name().equals(headIn.getString("tb")) ? BankChangeEnum.收入 : BankChangeEnum.支出;
        // The bank name and document type come from headIn, not from the source document.
        FinanceDb.execute(handle, "update t_bank_change_h set bank_name_=?,bank_change_=? where corp_no_=? and tb_no_=?",
                headIn.getString("bankName"), change.ordinal(), handle.getCorpNo(), tbNo);
    }
}
