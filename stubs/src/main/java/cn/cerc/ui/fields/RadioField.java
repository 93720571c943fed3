// Replacement for the outside framework's cn.cerc.ui.fields.RadioField: a value shown as the text of its index.
package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * Texts for the values 0, 1, 2...: a grid cell shows the text of the row's value, a form a
 * {@code <select>} of them (value = index).
 */
public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public RadioField add(String... items) {
        this.items.addAll(List.of(items));
        return this;
    }

    /** Adds the constants' names (the value is the ordinal). */
    public RadioField add(Enum<?>[] values) {
        for (Enum<?> item : values)
            items.add(item.name());
        return this;
    }

    @Override
    protected String format(DataRow row) {
        String value = row.getString(getField());
        int index = value.matches("\\d+") ? Integer.parseInt(value) : -1;
        return index >= 0 && index < items.size() ? items.get(index) : value;
    }

    @Override
    protected void outputInput(HtmlWriter html, String id, String text) {
        // the shown text back to its value
        String value = items.contains(text) ? String.valueOf(items.indexOf(text)) : text;
        if (isHidden() || isReadonly()) {
            super.outputInput(html, id, value);
            return;
        }
        html.print("<select");
        if (id != null)
            html.print(" id='%s'", escape(id));
        html.print(" name='%s'", escape(getField()));
        outputAttributes(html);
        html.print(">");
        for (int i = 0; i < items.size(); i++)
            html.print("<option value='%d'%s>%s</option>", i, String.valueOf(i).equals(value) ? " selected" : "",
                    escape(items.get(i)));
        html.print("</select>");
    }
}
