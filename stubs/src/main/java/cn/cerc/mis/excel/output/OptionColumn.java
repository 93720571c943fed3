// Replacement for the outside framework's cn.cerc.mis.excel.output.OptionColumn: a column showing the caption
// that items gives for the field's value (the value itself when it has none).
package cn.cerc.mis.excel.output;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptionColumn extends Column {
    private final Map<String, String> items = new LinkedHashMap<>();

    public Map<String, String> getItems() {
        return items;
    }

    @Override
    public Object getValue() {
        String value = getRecord().getString(getCode());
        return items.getOrDefault(value, value);
    }
}
