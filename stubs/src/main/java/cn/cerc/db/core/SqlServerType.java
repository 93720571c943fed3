// Replacement for the outside framework's cn.cerc.db.core.SqlServerType: the kinds of SQL database.
package cn.cerc.db.core;

public enum SqlServerType {
    Mysql, Mssql
}
