package site.obvoro.common.admin;

import java.util.Optional;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The menus (pages and home-page cards) of the system, table sysmenus.
 */
public class SysMenuList {

    /**
     * The sample data set for a card (SampleData_, the JSON of a data set), shown instead of the
     * corporation's figures; empty when the menu has none.
     */
    public Optional<DataSet> getSampleData(IHandle handle, String menuCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select SampleData_ from %s", "sysmenus");
        query.addWhere().eq("Code_", menuCode).build();
        query.openReadonly();
        // No row and an empty SampleData_ both give an empty result.
        if (query.eof() || query.getString("SampleData_").isEmpty())
            return Optional.empty();
        // The JSON is parsed again on every call. The query is not filtered by corporation, so
        // every corporation gets the same sample.
        return Optional.of(new DataSet().setJson(query.getString("SampleData_")));
    }
}
