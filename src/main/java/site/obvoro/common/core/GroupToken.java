package site.obvoro.common.core;

import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The group standing of the current corporation: a group corporation manages others
 * (ourinfo.GroupCorp_ of those names it).
 */
public class GroupToken {
    private final IHandle handle;

    public GroupToken(IHandle handle) {
        this.handle = handle;
    }

    /** The group the corporation belongs to: itself when it is a group, else its GroupCorp_; empty when none. */
    public Optional<String> getCorpNo() {
        // A corporation that others name as GroupCorp_ is its own group, so the lookup below is
        // skipped.
        if (isGroupCorp())
            return Optional.of(handle.getCorpNo());
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select GroupCorp_ from %s", "ourinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        // A missing ourinfo row and an empty GroupCorp_ both give empty.
        return query.eof() || query.getString("GroupCorp_").isEmpty() ? Optional.empty()
                : Optional.of(query.getString("GroupCorp_"));
    }

    public boolean isGroupCorp() {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_ from %s", "ourinfo");
        // Its own row is excluded, so naming itself as its group does not make a corporation a
        // group.
        query.addWhere().eq("GroupCorp_", handle.getCorpNo()).neq("CorpNo_", handle.getCorpNo()).build();
        // One row is enough to answer.
        query.setMaximum(1);
        query.openReadonly();
        return !query.eof();
    }
}
