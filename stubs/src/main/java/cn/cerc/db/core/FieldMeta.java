// Replacement for the outside framework's cn.cerc.db.core.FieldMeta: the name and title of one field, written from its callers.
package cn.cerc.db.core;

public class FieldMeta {
    private final String code;
    private String name;

    public FieldMeta(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String name() {
        return name == null ? code : name;
    }

    public FieldMeta setName(String name) {
        this.name = name;
        return this;
    }
}
