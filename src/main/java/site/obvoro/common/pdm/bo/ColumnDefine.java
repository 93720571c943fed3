package site.obvoro.common.pdm.bo;

/**
 * One column of a user's grid layout: the field, its caption and width, and whether it is shown,
 * printed and exported.
 */
public class ColumnDefine {
    /**
     * Instances never change. A save builds new ones, as CustomGridPage.call does.
     */
    private final String field;
    private final String title;
    private final int width;
    private final boolean visible;
    private final boolean printField;
    private final boolean exportField;

    public ColumnDefine(String field, String title, int width, boolean visible, boolean printField,
            boolean exportField) {
        this.field = field;
        this.title = title;
        this.width = width;
        this.visible = visible;
        this.printField = printField;
        this.exportField = exportField;
    }

    /**
     * This matches AbstractField.getField, and a saved row is paired with a grid field by this
     * value.
     */
    public String getField() {
        return field;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isPrintField() {
        return printField;
    }

    public boolean isExportField() {
        return exportField;
    }
}
