// Replacement for the outside framework's cn.cerc.db.core.FieldMeta: the name and title of one field, written from its callers.
package cn.cerc.db.core;

import java.util.function.Function;

public class FieldMeta {
    private final String code;
    private String name;
    private Function<DataCell, String> onGetText;

    public FieldMeta(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String name() {
        return name == null ? code : name;
    }

    /** How the field's value is shown: the function gets the cell (its row is source()) and gives the text. */
    public FieldMeta onGetText(Function<DataCell, String> onGetText) {
        this.onGetText = onGetText;
        return this;
    }

    /** The text of the field in the row: from onGetText when set, else the value as text. */
    public String getText(DataRow row) {
        return onGetText != null ? onGetText.apply(row.bind(code)) : row.getString(code);
    }

    public FieldMeta setName(String name) {
        this.name = name;
        return this;
    }
}
