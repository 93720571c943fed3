// Replacement for the outside framework's cn.cerc.mis.excel.output.DateColumn: a column shown as a date (yyyy-MM-dd).
package cn.cerc.mis.excel.output;

public class DateColumn extends Column {

    public DateColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        return getRecord().hasValue(getCode()) ? getRecord().getFastDate(getCode()).getDate() : "";
    }
}
