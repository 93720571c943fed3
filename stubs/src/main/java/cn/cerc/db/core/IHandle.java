// Replacement for the outside framework's cn.cerc.db.core.IHandle: anything that runs for a signed-in session.
package cn.cerc.db.core;

public interface IHandle {

    ISession getSession();

    void setSession(ISession session);

    default String getCorpNo() {
        return getSession().getCorpNo();
    }

    default String getUserCode() {
        return getSession().getUserCode();
    }
}
