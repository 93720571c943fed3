// Replacement for the outside framework's cn.cerc.mis.excel.output.NumberColumn: a column shown as a number (Double).
package cn.cerc.mis.excel.output;

public class NumberColumn extends Column {

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        return getRecord().getDouble(getCode());
    }
}
