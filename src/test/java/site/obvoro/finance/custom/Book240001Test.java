/*
 * Tests that book 240001 gets its own payment request check and that other books do not. book()
 * builds a session whose corp number is overridden, and PluginsFactory picks plugins by the
 * session behind the Handle. The order amount check is run on rows written directly into purh and
 * apcash_applyb.
 */
package site.obvoro.finance.custom;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.plugins.PluginsFactory;
import site.obvoro.common.finance.entity.APCashApplyBEntity;
import site.obvoro.common.finance.entity.APCashApplyHEntity;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.ap.services.SvrAPCashApply;
import site.obvoro.finance.custom.book240001.SvrAPCashApply_240001_new;

/** The customised payment request of book 240001: picked only for that book; it keeps requests within the order. */
class Book240001Test {
    static {
        // Starts FormClient once for the class, before any test, since no test holds one in a
        // field.
        FormClient.start();
    }

    /**
     * Every Handle built on this session reports corpNo as its book.
     */
    private static AppSession book(String corpNo) {
        return new AppSession() {
            @Override
            public String getCorpNo() {
                return corpNo;
            }
        };
    }

    private static void line(Handle h, String tbNo, String po, double amount, boolean fin) {
        MysqlQuery ds = new MysqlQuery(h);
        // The 1=0 query returns no rows and only opens the table's columns so one row can be
        // appended. Each line is It_ 1 of its own request.
        ds.add("select * from apcash_applyb where 1=0").open();
        ds.append().setValue("CorpNo_", h.getCorpNo()).setValue("TBNo_", tbNo).setValue("It_", 1).setValue("ManageNo_", po)
                .setValue("Amount_", amount).setValue("Final_", fin).post();
    }

    @Test
    void theBookCheckKeepsRequestsWithinTheOrder() throws Exception {
        try (AppSession other = new AppSession(); AppSession session = book("240001")) {
            // Under a default session, no plugin of the 240001 class is listed.
            assertTrue(PluginsFactory.getPluginsList(new Handle(other), SvrAPCashApply.TSchPurPlan_updateStatus2Impl.class)
                    .stream().noneMatch(SvrAPCashApply_240001_new.class::isInstance));
            Handle h = new Handle(session);
            List<SvrAPCashApply.TSchPurPlan_updateStatus2Impl> plugins = PluginsFactory.getPluginsList(h,
                    SvrAPCashApply.TSchPurPlan_updateStatus2Impl.class);
            // For book 240001 exactly one plugin is listed, and it is the one tested.
            assertEquals(1, plugins.size());
            var check = plugins.get(0);

            String po = FormClient.uniqueCode("DA");
            MysqlQuery order = new MysqlQuery(h);
            order.add("select * from purh where 1=0").open();
            order.append().setValue("CorpNo_", "240001").setValue("TBNo_", po).setValue("Amount_", 100).post();
            // Lines for order po, which has amount 100: A 60 in effect, B 50 and C 40 not in
            // effect.
            line(h, po + "A", po, 60, true); // an earlier request, effective
            line(h, po + "B", po, 50, false);
            line(h, po + "C", po, 40, false);
            EntityOne<APCashApplyHEntity> head = EntityOne.open(h, APCashApplyHEntity.class, po + "B");
            DataValidateException e = assertThrows(DataValidateException.class,
                    () -> check.checkAmount(h, EntityMany.open(h, APCashApplyBEntity.class, po + "B"), head));
            assertEquals(String.format("生效后，采购订单 %s 的申请金额将大于采购金额", po), e.getMessage());
            // For C, 60 + 40 = 100, which is not greater than 100, so it passes. Both checks use
            // B's head.
            assertDoesNotThrow(() -> check.checkAmount(h, EntityMany.open(h, APCashApplyBEntity.class, po + "C"), head));
        }
    }
}
