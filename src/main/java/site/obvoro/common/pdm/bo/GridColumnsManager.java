/*
 * Keeps a user's column layout for one grid key in the MySQL table gridcolumns and pushes it onto
 * grid fields. The static load and save are the storage path that CustomGridPage also uses. An
 * instance fills its define list through loadFromMongo, which seeds the table from the fields on
 * first use, so getDefines stays empty until that call.
 */
package site.obvoro.common.pdm.bo;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

/**
 * The user's column layout of a grid, saved per corporation, user and page key in gridcolumns
 * (one row per column, It_ the order); CustomGridPage edits it.
 */
public class GridColumnsManager {
    private final IHandle handle;
    private final List<ColumnDefine> defines = new ArrayList<>();

    public GridColumnsManager(IHandle handle) {
        this.handle = handle;
    }

    public GridColumnsManager(IHandle handle, DataGrid grid) {
        this(handle);
    }

    /**
     * Loads the layout saved under key. Without one, the fields (when given) are the layout and
     * are saved as it. With apply, the fields the layout hides are hidden and take its widths.
     */
    public void loadFromMongo(String key, List<AbstractField> fields, boolean apply) {
        defines.clear();
        defines.addAll(load(handle, key));
        // First use of this key: every field becomes a visible, printed and exported column, and
        // it is stored at once so later loads find it.
        if (defines.isEmpty() && fields != null) {
            for (AbstractField field : fields)
                defines.add(new ColumnDefine(field.getField(), field.getName(), field.getWidth(), true, true, true));
            save(handle, key, defines);
        }
        // Matching is by field name; a field with no saved column keeps its own hidden state and
        // width.
        if (apply && fields != null)
            for (AbstractField field : fields)
                for (ColumnDefine define : defines)
                    if (define.getField().equals(field.getField())) {
                        field.setHidden(!define.isVisible());
                        field.setWidth(define.getWidth());
                    }
    }

    public List<ColumnDefine> getDefines() {
        return defines;
    }

    static List<ColumnDefine> load(IHandle handle, String key) {
        MysqlQuery query = open(handle, key);
        List<ColumnDefine> items = new ArrayList<>();
        while (query.fetch())
            items.add(new ColumnDefine(query.getString("Field_"), query.getString("Title_"), query.getInt("Width_"),
                    query.getBoolean("Visible_"), query.getBoolean("PrintField_"), query.getBoolean("ExportField_")));
        return items;
    }

    static void save(IHandle handle, String key, List<ColumnDefine> items) {
        MysqlQuery query = open(handle, key);
        // Every saved row of the key is removed first, so the list given fully replaces the layout
        // and an empty list clears it.
        while (!query.eof())
            query.delete();
        int it = 0;
        for (ColumnDefine item : items) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("UserCode_", handle.getUserCode());
            query.setValue("Key_", key);
            // It_ counts from 1 in list order, e.g. columns A, B, C get 1, 2, 3, which is the
            // order load returns them in.
            query.setValue("It_", ++it);
            query.setValue("Field_", item.getField());
            query.setValue("Title_", item.getTitle());
            query.setValue("Width_", item.getWidth());
            query.setValue("Visible_", item.isVisible());
            query.setValue("PrintField_", item.isPrintField());
            query.setValue("ExportField_", item.isExportField());
            query.post();
        }
    }

    /**
     * Opened for writing rather than read-only, because save deletes and appends through the same
     * query.
     */
    private static MysqlQuery open(IHandle handle, String key) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "gridcolumns");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).eq("Key_", key)
                .build();
        query.add("order by It_");
        return query.open();
    }
}
