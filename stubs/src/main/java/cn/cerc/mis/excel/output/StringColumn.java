// Replacement for the outside framework's cn.cerc.mis.excel.output.StringColumn: a column shown as text.
package cn.cerc.mis.excel.output;

public class StringColumn extends Column {

    public StringColumn() {
    }

    public StringColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        return getRecord().getString(getCode());
    }
}
