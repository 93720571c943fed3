package site.obvoro.common.func;

import cn.cerc.db.core.DataRow;

/**
 * row(#n): the value of report row n: the amount the current row holds under key + n when there
 * is one, otherwise the row's formula (the current row's field n) evaluated under the same key.
 */
public class Function_Row extends FunctionManage.Function {
    private DataRow current = new DataRow();

    public void setCurrent(DataRow current) {
        this.current = current;
    }

    @Override
    public String name() {
        return "row";
    }

    @Override
    public double call(FunctionManage manage, String args, String key) {
        // The leading "#" is optional, so "#12" and "12" both name row 12.
        String rowNo = args.trim().startsWith("#") ? args.trim().substring(1) : args.trim();
        // An amount already stored under key + rowNo takes precedence over evaluating the row's
        // formula. A blank stored amount counts as 0.
        if (current.hasValue(key + rowNo)) {
            String value = current.getString(key + rowNo);
            return value.isBlank() ? 0 : Double.parseDouble(value);
        }
        // The formula is evaluated under the same key. An empty result counts as 0, but any other
        // non-numeric text makes parseDouble throw.
        String value = manage.evaluate(current.getString(rowNo), key);
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }
}
