// Replacement for the outside framework's cn.cerc.db.core.SqlQuery: a data set loaded from an SQL database.
package cn.cerc.db.core;

/** The common type of the data sets that SQL fills; MysqlQuery does the work on MariaDB. */
public abstract class SqlQuery extends DataSet {
}
