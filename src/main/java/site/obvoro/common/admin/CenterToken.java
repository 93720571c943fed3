package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

/**
 * Calls to the central (admin) server on behalf of the handle's user and corporation. The
 * central services run in this program, so the token simply carries the caller's session.
 */
public class CenterToken implements IHandle {
    private ISession session;

    public CenterToken(IHandle handle) {
        // Holds the caller's own session object, so property changes through either handle are
        // seen by both.
        this.session = handle.getSession();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }
}
