package site.obvoro.common.pdm.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * A column of goods: the row holds the part code in the part code field, and the goods' name and
 * specification in the desc and spec fields (Desc_ and Spec_ unless set); it shows
 * "name，specification".
 */
public class DescSpecField extends StringField {
    private String descField = "Desc_";
    private String specField = "Spec_";
    private final String partCodeField;

    public DescSpecField(UIComponent owner, String name, String partCodeField) {
        // The column's own field defaults to the part code field.
        this(owner, name, partCodeField, partCodeField);
    }

    /** A column standing for the field (the name it posts and is found by), of the goods in partCodeField. */
    public DescSpecField(UIComponent owner, String name, String field, String partCodeField) {
        super(owner, name, field);
        this.partCodeField = partCodeField;
    }

    /**
     * Setters return this so they chain after the constructor.
     */
    public DescSpecField setDescField(String descField) {
        this.descField = descField;
        return this;
    }

    public DescSpecField setSpecField(String specField) {
        this.specField = specField;
        return this;
    }

    @Override
    protected String format(DataRow row) {
        String desc = row.getString(descField);
        String spec = row.getString(specField);
        // With neither name nor specification the part code is shown. Otherwise the two are joined
        // by a full-width comma, as "螺钉，M3".
        if (desc.isEmpty() && spec.isEmpty())
            return row.getString(partCodeField);
        return spec.isEmpty() ? desc : desc + "，" + spec;
    }
}
