/*
 * Checks the actual-cost service by local calls. A fresh month is appended and its total read
 * back, a second append of it is refused, and its modify page is opened. The following month's
 * planned cost, derived from these actuals, is then read before and after a modify. A second test
 * reads the refusal message for an empty month.
 */
package site.obvoro.finance.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 实际成本录入: a month's actual cost is stored with its total, once only; an empty month is refused. */
class FrmActualCostTest {
    private final FormClient web = FormClient.start();

    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    @Test
    void aMonthIsAddedOnce() {
        String ym;
        // Draws again until both searches come back empty, because a leftover actual would break
        // the duplicate check and a leftover plan would change the plan arithmetic below.
        do // a month with neither an actual nor a planned cost yet
            ym = String.format("%d%02d", 2100 + Math.floorMod(System.nanoTime(), 800), 1 + Math.floorMod(System.nanoTime(), 12));
        while (call("SvrActualCost.search", DataRow.of("ym_", ym)).dataOut().size() > 0
                || call("SvrInitCost.searchProjectCost", DataRow.of("ym_", ym)).dataOut().size() > 0);
        DataRow row = DataRow.of("ym_", ym, "part_cost_", 100.5, "work_cost_", 20, "charge_cost_", 3, "other_cost_", 1);
        assertTrue(call("SvrActualCost.append", row).isOk(), ym);
        DataSet ds = call("SvrActualCost.search", DataRow.of("ym_", ym)).dataOut();
        // 100.5 + 20 + 3 + 1 = 124.5.
        assertEquals(124.5, ds.getDouble("cost_amount_"), 0.001);
        assertEquals("成本年月 " + ym + " 已存在实际成本明细！", call("SvrActualCost.append", row).message());
        assertTrue(web.get("FrmActualCost.modify", "ym_", ym).body().contains(ym));

        // 计划成本设置: next month's plan = this month's actual x 2 - this month's plan (none here), changed along with it
        String next = new Datetime(ym).inc(Datetime.DateType.Month, 1).getYearMonth();
        DataSet plan = call("SvrInitCost.searchProjectCost", DataRow.of("ym_", next)).dataOut();
        // With no plan for ym, next month's part cost is 100.5 x 2 = 201 and its total is 124.5 x
        // 2 = 249.
        assertEquals(201, plan.getDouble("part_cost_"), 0.001);
        assertEquals(249, plan.getDouble("cost_amount_"), 0.001);
        // setValue changes row itself, so the same month and other costs are resent with
        // part_cost_ 50, and the plan follows as 50 x 2 = 100.
        assertTrue(call("SvrActualCost.modify", row.setValue("part_cost_", 50)).isOk());
        assertEquals(100, call("SvrInitCost.searchProjectCost", DataRow.of("ym_", next)).dataOut().getDouble("part_cost_"), 0.001);
    }

    @Test
    void anEmptyMonthIsRefused() {
        assertEquals("成本年月不允许为空！", call("SvrActualCost.append", DataRow.of("ym_", "")).message());
    }
}
