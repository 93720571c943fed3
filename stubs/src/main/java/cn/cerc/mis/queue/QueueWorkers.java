// Replacement for the outside framework's queue delivery: runs pushed messages on worker threads of this program.
package cn.cerc.mis.queue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.Application;

/**
 * Every message gets a fresh session of the signed-in stand-in on a worker thread. When it was pushed inside
 * an open transaction, delivery waits until that transaction has ended, so the worker sees what was written.
 */
final class QueueWorkers {
    private static final Logger log = LoggerFactory.getLogger(QueueWorkers.class);
    private static final long MAX_WAIT = 10 * 60 * 1000;
    private static final AtomicInteger count = new AtomicInteger();
    private static final ExecutorService pool = Executors.newFixedThreadPool(4, job -> {
        Thread thread = new Thread(job, "queue-worker-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private QueueWorkers() {
    }

    /** The Spring bean of the queue's class, or the queue itself when the context has none. */
    @SuppressWarnings("unchecked")
    static <Q> Q bean(Q queue) {
        ApplicationContext context = Application.getContext();
        Object found = context == null ? null : context.getBeanProvider(queue.getClass()).getIfAvailable();
        return found == null ? queue : (Q) found;
    }

    /** Queues the job; returns the message id. A job that returns false or throws is logged as failed. */
    static String submit(IHandle pusher, String topic, Predicate<IHandle> job) {
        String id = UUID.randomUUID().toString();
        Connection conn = connectionOf(pusher);
        pool.execute(() -> {
            waitForCommit(conn);
            try (AppSession session = new AppSession()) {
                if (job.test(new Handle(session)))
                    log.debug("queue {} message {} done", topic, id);
                else
                    log.warn("queue {} message {} was not processed", topic, id);
            } catch (Throwable e) {
                log.error("queue {} message {} failed: {}", topic, id, e.getMessage(), e);
            }
        });
        return id;
    }

    private static Connection connectionOf(IHandle pusher) {
        try {
            return MysqlDatabase.connection(pusher);
        } catch (RuntimeException e) {
            return null; // no database: nothing to wait for
        }
    }

    private static void waitForCommit(Connection conn) {
        long end = System.currentTimeMillis() + MAX_WAIT;
        try {
            while (conn != null && !conn.isClosed() && !conn.getAutoCommit() && System.currentTimeMillis() < end)
                Thread.sleep(50);
        } catch (SQLException | InterruptedException e) {
            // deliver now
        }
    }
}
