// Replacement for the outside framework's cn.cerc.db.mongo.MongoQuery: a stand-in that keeps the collections as MariaDB tables.
package cn.cerc.db.mongo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** No document store here: the query text names a collection, which is a table of the same name in MariaDB. */
public class MongoQuery extends MysqlQuery {

    public MongoQuery(IHandle handle) {
        super(handle);
    }
}
