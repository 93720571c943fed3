// Replacement for the outside framework's cn.cerc.mis.excel.output.Column: one column of an exported table
// (Excel sheet or PDF report): field code, caption, width and the value it shows for a record.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public abstract class Column {
    private String code;
    private String name;
    private int width;
    private String align = "center";
    private DataRow record;

    public Column() {
    }

    public Column(String code, String name, int width) {
        this.code = code;
        this.name = name;
        this.width = width;
    }

    /** The value of this column in the current record. */
    public abstract Object getValue();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getAlign() {
        return align;
    }

    /** "left", "center" or "right". */
    public Column setAlign(String align) {
        this.align = align;
        return this;
    }

    public DataRow getRecord() {
        return record;
    }

    public void setRecord(DataRow record) {
        this.record = record;
    }
}
