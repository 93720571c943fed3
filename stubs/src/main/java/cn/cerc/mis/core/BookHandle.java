// Replacement for the outside framework's cn.cerc.mis.core.BookHandle: the session of a handle, working on another book.
package cn.cerc.mis.core;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

/** Runs with the owner's session (user, connection) but getCorpNo() is the given book (corp). */
public class BookHandle extends Handle {
    private final String corpNo;

    public BookHandle(IHandle owner, String corpNo) {
        super(owner);
        this.corpNo = corpNo;
    }

    @Override
    public String getCorpNo() {
        return corpNo;
    }
}
