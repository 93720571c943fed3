package site.obvoro.common.mall;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.core.ITBConfig;

/**
 * The document a user is filling from the shopping list: one row of shopping per corporation,
 * user and document type, naming the open document and its number of lines.
 */
@Component
@Scope("prototype")
public class ShoppingImpl extends Handle {

    /** Records tbNo as the user's open document of this type, with its number of lines. */
    public void write(ITBConfig tb, String tbNo, int lines) {
        MysqlQuery query = open(tb);
        // The first write for a given corporation, user and type creates the row with its key
        // fields. Later writes update that row in place.
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("UserCode_", getUserCode());
            query.setValue("TB_", tb.name());
        } else
            query.edit();
        // These fields are overwritten on every write, so only the latest document and its line
        // count are remembered.
        query.setValue("TBNo_", tbNo);
        query.setValue("Num_", lines);
        query.setValue("UpdateDate_", new Datetime());
        query.post();
    }

    /** The user's open document of this type, "" when there is none. */
    public String read(ITBConfig tb) {
        MysqlQuery query = open(tb);
        return query.eof() ? "" : query.getString("TBNo_");
    }

    /** Forgets the user's open document of this type if it is tbNo. */
    public void delete(ITBConfig tb, String tbNo) {
        MysqlQuery query = open(tb);
        // The row is deleted only when it still names tbNo, so forgetting an older document leaves
        // a newer one in place. tbNo must not be null.
        if (!query.eof() && tbNo.equals(query.getString("TBNo_")))
            query.delete();
    }

    private MysqlQuery open(ITBConfig tb) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "shopping");
        // This key is shared by write, read and delete, and each of them uses only the first row
        // found.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode()).eq("TB_", tb.name()).build();
        return query.open();
    }
}
