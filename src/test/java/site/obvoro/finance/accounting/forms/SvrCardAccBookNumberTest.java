/*
 * Calls the accounting card service once and checks its months. It must return exactly six rows
 * keyed by yyyyMM, running from six months back to last month, so the current month is not among
 * them. card opens its own AppSession and asserts that the call succeeded before it hands back
 * dataOut.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.YearMonth;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 会计凭证比例统计 (card of the accounting module): confirmed vouchers of the last six months, manual or automatic. */
class SvrCardAccBookNumberTest {
    private final FormClient web = FormClient.start();

    private static DataSet card() {
        try (AppSession session = new AppSession()) {
            // The service gets an empty DataSet, so no head field narrows its result.
            ServiceSign svr = new ServiceSign("SvrCardAccBookNumber.execute").callLocal(new Handle(session), new DataSet());
            assertTrue(svr.isOk(), svr.message());
            return svr.dataOut();
        }
    }

    @Test
    void theLastSixMonthsAreCounted() {
        DataSet ds = card();
        assertEquals(6, ds.size());
        ds.first();
        // A YearMonth prints as yyyy-MM, and dropping the dash gives the yyyyMM form the key uses.
        // The first row is six months back and the last row is one month back.
        assertEquals(YearMonth.now().minusMonths(6).toString().replace("-", ""), ds.getString("key"));
        ds.last();
        assertEquals(YearMonth.now().minusMonths(1).toString().replace("-", ""), ds.getString("key"));
    }
}
