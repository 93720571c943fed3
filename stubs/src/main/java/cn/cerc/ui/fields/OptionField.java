// Replacement for the outside framework's cn.cerc.ui.fields.OptionField: a choice from a list, a <select> in a form.
package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Options: the value kept in the row and the text shown. A grid cell shows the value's text. */
public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public OptionField put(String key, String text) {
        items.put(key, text);
        return this;
    }

    /** Adds the constants as options: their ordinal as value, their name as text. */
    public OptionField copyValues(Enum<?>[] values) {
        for (Enum<?> item : values)
            items.put(String.valueOf(item.ordinal()), item.name());
        return this;
    }

    public OptionField copyValues(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    @Override
    protected String format(DataRow row) {
        String value = row.getString(getField());
        return items.getOrDefault(value, value);
    }

    @Override
    protected void outputInput(HtmlWriter html, String id, String text) {
        // the shown text back to its value
        String value = items.entrySet().stream().filter(e -> e.getValue().equals(text)).map(e -> e.getKey())
                .findFirst().orElse(text);
        if (isHidden()) {
            super.outputInput(html, id, value);
            return;
        }
        html.print("<select");
        if (id != null)
            html.print(" id='%s'", escape(id));
        html.print(" name='%s'", escape(getField()));
        if (isReadonly())
            html.print(" disabled");
        outputAttributes(html);
        html.print(">");
        items.forEach((key, caption) -> html.print("<option value='%s'%s>%s</option>", escape(key),
                key.equals(value) ? " selected" : "", escape(caption)));
        html.print("</select>");
        // a disabled select is not posted: keep its value
        if (isReadonly())
            html.print("<input type='hidden' name='%s' value='%s'>", escape(getField()), escape(value));
    }
}
