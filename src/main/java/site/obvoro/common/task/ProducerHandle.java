package site.obvoro.common.task;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

/**
 * A handle with a session of its own, for work done apart from the caller's (messages sent outside
 * the caller's transaction). Closing it closes the session.
 */
public class ProducerHandle extends Handle implements AutoCloseable {

    public ProducerHandle() {
        super(new AppSession());
    }

    @Override
    public void close() {
        // Ends the session made in the constructor. Use it in try-with-resources so the session is
        // always closed.
        getSession().close();
    }
}
