/*
 * Pushes a management number through the queue bean, then polls history_record for a row that
 * contains it. The poll runs up to 50 checks 100 ms apart, about 5 seconds. FormClient.start is
 * called only so the application and its beans are running.
 */
package site.obvoro.finance.cost.queue;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.Application;
import site.obvoro.finance.FormClient;

/** The management number of a voided AR adjustment, pushed through the queue bean, reaches its consumer. */
class QueueTFrmPaidRBToServiceTest {

    @Test
    void aPushedNumberIsDelivered() throws Exception {
        FormClient.start();
        String manageNo = FormClient.uniqueCode("M");
        // Fails early when the bean is not registered, before the push.
        assertTrue(Application.containsBean(QueueTFrmPaidRBToServiceImpl.class));
        try (AppSession session = new AppSession()) {
            Application.getBean(QueueTFrmPaidRBToServiceImpl.class).append(new Handle(session), manageNo);
        }
        boolean found = false;
        for (int i = 0; i < 50 && !found; i++) {
            Thread.sleep(100);
            try (Connection conn = MysqlDatabase.open();
                    PreparedStatement ps = conn.prepareStatement("select count(*) from history_record where Content_ like ?")) {
                ps.setString(1, "%" + manageNo + "%");
                try (ResultSet rs = ps.executeQuery()) {
                    // Only exactly one matching row counts as delivered; more than one keeps the
                    // loop waiting until it runs out and fails.
                    found = rs.next() && rs.getInt(1) == 1;
                }
            }
        }
        assertTrue(found, "delivered " + manageNo);
    }
}
