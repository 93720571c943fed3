/*
 * Plugs the transfer document into BankChangeService. It names the change tables and accepts only
 * BM documents, whose head and body are APDeptH/APDeptB. When a change alters the transfer amount,
 * amountChanged raises the head's OriAmount_ by the difference. It then books that difference on
 * the paying and the receiving bank with two BankData rows applied in one UpdateManager run.
 */
package site.obvoro.finance.bank.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.finance.services.BankData;

/**
 * 转账变更单: changes of a transfer (BM, APDeptH/APDeptB) that is in effect, recorded in
 * t_bm_change_h/b.
 */
@Component
@Scope("prototype")
public class SvrBmChange extends BankChangeService {

    @Override
    protected String[] changeTables() {
        return new String[] { "t_bm_change_h", "t_bm_change_b" };
    }

    @Override
    protected String[] sourceTables(String tb) throws DataValidateException {
        // Any other document type stops here before a table is named.
        DataValidateException.stopRun("不支持的单别：" + tb, !TBType.BM.name().equals(tb));
        return new String[] { "APDeptH", "APDeptB" };
    }

    /** The transfer's total moves, the paying bank (BankName_) pays out the difference and the receiving one (DeptCode_) takes it in. */
    @Override
    protected void amountChanged(IHandle handle, String tb, String tbNo, double diff) {
        // get(0) assumes the transfer head exists for this company and number.
        var head = FinanceDb.query(handle, "select TBDate_,BankName_,DeptCode_,ExRate_ from APDeptH where CorpNo_=? and TBNo_=?",
                handle.getCorpNo(), tbNo).get(0);
        // A missing or non-numeric ExRate_ becomes 0, which turns every rate-multiplied amount
        // below into 0.
        double rate = head.get("ExRate_") instanceof Number n ? n.doubleValue() : 0;
        FinanceDb.execute(handle, "update APDeptH set OriAmount_=OriAmount_+? where CorpNo_=? and TBNo_=?", diff,
                handle.getCorpNo(), tbNo);
        // Only the first ten characters of TBDate_'s text form are used as the posting date.
        FastDate date = new FastDate(String.valueOf(head.get("TBDate_")).substring(0, 10));
        String deptCode = String.valueOf(head.get("DeptCode_"));
        // DeptCode_ is looked up as a BankInfoEntity, and its name is used as the receiving bank
        // code; when no entity is found, the code itself is used.
        String bankIn = EntityQuery.findOne(handle, BankInfoEntity.class, deptCode).map(BankInfoEntity::getName_).orElse(deptCode);
        UpdateManager um = new UpdateManager(handle);
        um.addBook(new BankBook());
        BankData out = um.add(new BankData());
        out.setDate(date);
        out.setBankCode(String.valueOf(head.get("BankName_")));
        out.setOutAmount(diff);
        // With diff 100 and rate 7, the paying bank gets OutAmount 100 and LocalEndAmount -700.
        out.setLocalEndAmount(-diff * rate);
        BankData in = um.add(new BankData());
        in.setDate(date);
        in.setBankCode(bankIn);
        // With diff 100 and rate 7, the receiving bank gets InAmount 700 and LocalEndAmount 100.
        in.setInAmount(diff * rate);
        in.setLocalEndAmount(diff);
        um.execute();
    }
}
