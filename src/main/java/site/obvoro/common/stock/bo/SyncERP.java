package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Hands documents to the corporation's outside ERP: each upload is a row of syncerp (the
 * document class, its number, the action index and the data as JSON) that the ERP link collects.
 */
public class SyncERP {
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    /** dataIn's head gives TBNo_ and Index_ (the action); data is the document to send. */
    public void upload(DataSet dataIn, String tbClass, DataSet data) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "syncerp");
        // The query is opened only to get syncerp's columns for the append; the UID_ = 0 filter
        // keeps existing rows out of it.
        query.addWhere().eq("UID_", 0).build();
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("Class_", tbClass);
        // The number in data's head wins; the request's TBNo_ is used only when data has none.
        query.setValue("TBNo_", data.head().hasValue("TBNo_") ? data.head().getString("TBNo_")
                : dataIn.head().getString("TBNo_"));
        query.setValue("Index_", dataIn.head().getInt("Index_"));
        query.setValue("Data_", data.json());
        // Every upload starts with Status_ 0.
        query.setValue("Status_", 0);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
