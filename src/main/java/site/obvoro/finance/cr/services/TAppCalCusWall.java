package site.obvoro.finance.cr.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.CustomService;
import site.obvoro.common.finance.FinanceDb;

/** Recalculation of the customer wallet (ar_cus_wallet) from its receipts (ARCashH): customer and amount. */
@Component
@Scope("prototype")
public class TAppCalCusWall extends CustomService {

    public boolean calCusWall() {
        // This overwrites customer and amount on every wallet row of this corp from its ARCashH
        // receipt. Being an inner join, it leaves wallet rows with no matching receipt as they
        // are.
        FinanceDb.execute(this, "update ar_cus_wallet w join ARCashH h on h.CorpNo_=w.CorpNo_ and h.TBNo_=w.TBNo_"
                + " set w.CusCode_=h.ObjCode_,w.Amount_=h.Amount_,w.UpdateDate_=now() where w.CorpNo_=?", getCorpNo());
        // This always returns true; the update reports no row count.
        return true;
    }
}
