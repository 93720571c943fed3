// Replacement for the outside framework's cn.cerc.mis.excel.output.ComplexColumn: one column showing several
// fields, their non-empty values joined by a space (name and spec, say).
package cn.cerc.mis.excel.output;

import java.util.ArrayList;
import java.util.List;

public class ComplexColumn extends Column {
    private final String[] fields;

    public ComplexColumn(String[] fields, String name, int width) {
        super(String.join(",", fields), name, width);
        this.fields = fields;
    }

    @Override
    public Object getValue() {
        List<String> items = new ArrayList<>();
        for (String field : fields)
            if (getRecord().hasValue(field))
                items.add(getRecord().getString(field));
        return String.join(" ", items);
    }
}
