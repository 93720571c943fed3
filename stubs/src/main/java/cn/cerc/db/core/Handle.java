// Replacement for the outside framework's cn.cerc.db.core.Handle: a plain holder of a session.
package cn.cerc.db.core;

public class Handle implements IHandle {
    private ISession session;

    public Handle() {
    }

    public Handle(ISession session) {
        this.session = session;
    }

    public Handle(IHandle owner) {
        this.session = owner.getSession();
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
