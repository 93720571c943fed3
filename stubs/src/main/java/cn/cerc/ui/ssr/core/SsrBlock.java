// Replacement for the outside framework's cn.cerc.ui.ssr.core.SsrBlock: a block (a value with a title) of a server-side list or form.
package cn.cerc.ui.ssr.core;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Variant;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;

/**
 * A titled value of a record. The container (a grid column, a chunk slot) writes the title and
 * moves the data set to the record; the block writes the value ({@link #output(HtmlWriter, DataSet)}).
 * In a VuiForm the block writes its labelled input ({@link #outputForm(HtmlWriter, DataRow)}).
 * <p>
 * Callbacks: "text" gives the text instead of the field's value, "url" makes the text a link to
 * the address it gives. Items (toMap, toList) turn values into texts (and make a form input a
 * {@code <select>}). Options hold the other settings (placeholder, required, align...).
 * <p>
 * The setters return the block itself typed as the caller needs it (so that
 * {@code FormStringField f = style.getString(..).toMap(..)} compiles), which is why they are generic.
 */
@SuppressWarnings("unchecked")
public class SsrBlock {
    private String title;
    private String field;
    private final int width;
    private int display = ViewDisplay.强制显示.ordinal();
    private final Map<String, Supplier<String>> callbacks = new HashMap<>();
    private final Map<String, String> items = new LinkedHashMap<>();
    private final Map<String, String> options = new HashMap<>();
    private String template;

    public SsrBlock(String title, String field, int width) {
        this.title = title;
        this.field = field;
        this.width = width;
    }

    /**
     * A block written by the template: {@code ${callback(slot0)}} in it stands for what slot0
     * writes (see VuiBlock.cpu).
     */
    public SsrBlock(String template) {
        this("", "", 0);
        this.template = template;
    }

    /**
     * The template kept for the class under the id. No templates are kept in this replacement, so
     * a container given this block writes itself as usual.
     */
    public SsrBlock(Class<?> clazz, String id) {
        this("", clazz.getSimpleName() + "." + id, 0);
    }

    public String title() {
        return title;
    }

    public <T extends SsrBlock> T title(String title) {
        this.title = title;
        return (T) this;
    }

    public String field() {
        return field;
    }

    public <T extends SsrBlock> T field(String field) {
        this.field = field;
        return (T) this;
    }

    public String template() {
        return template;
    }

    /** The relative width of a grid column. */
    public int width() {
        return width;
    }

    /** The ordinal of a {@link ViewDisplay}; a block never set is shown. */
    public int display() {
        return display;
    }

    public <T extends SsrBlock> T display(int display) {
        this.display = display;
        return (T) this;
    }

    /** Whether the block is shown: anything but {@link ViewDisplay#默认隐藏}. */
    public boolean visible() {
        return display != ViewDisplay.默认隐藏.ordinal();
    }

    public <T extends SsrBlock> T onCallback(String key, Supplier<String> callback) {
        callbacks.put(key, callback);
        return (T) this;
    }

    /** A fixed text instead of the field's value. */
    public <T extends SsrBlock> T text(String text) {
        return onCallback("text", () -> text);
    }

    /** Adds the column's total to the grid's total row. */
    public <T extends SsrBlock> T sum() {
        return option("sum", "true");
    }

    /** An editable (readonly false) block then shows a check box named by the field, with the supplier's value. */
    public <T extends SsrBlock> T value(Supplier<String> value) {
        return onCallback("value", value);
    }

    /** Makes the value a link to the address the supplier gives for the current record. */
    public <T extends SsrBlock> T url(Supplier<String> url) {
        return onCallback("url", url);
    }

    /** Adds an item: the value and the text shown for it. */
    public <T extends SsrBlock> T toMap(String key, String text) {
        items.put(key, text);
        return (T) this;
    }

    public <T extends SsrBlock> T toMap(Map<String, String> map) {
        items.putAll(map);
        return (T) this;
    }

    /** Adds the texts of the values 0, 1, 2... */
    public <T extends SsrBlock> T toList(String... texts) {
        for (String text : texts)
            items.put(String.valueOf(items.size()), text);
        return (T) this;
    }

    /** Same as {@link #toList(String...)} for a list of texts. */
    public <T extends SsrBlock> T toList(java.util.List<String> texts) {
        return toList(texts.toArray(new String[0]));
    }

    /** Adds the constants' names as the texts of their ordinals. */
    public <T extends SsrBlock> T toList(Enum<?>[] values) {
        for (Enum<?> item : values)
            items.put(String.valueOf(item.ordinal()), item.name());
        return (T) this;
    }

    public Map<String, String> items() {
        return items;
    }

    /** A setting of the block; "_addAll" = "true" adds an empty item 全部 to a form's select. */
    public <T extends SsrBlock> T option(String key, String value) {
        options.put(key, value);
        return (T) this;
    }

    public String option(String key) {
        return options.get(key);
    }

    public <T extends SsrBlock> T placeholder(String placeholder) {
        return option("placeholder", placeholder);
    }

    public <T extends SsrBlock> T required(boolean required) {
        return option("required", String.valueOf(required));
    }

    public <T extends SsrBlock> T autofocus(boolean autofocus) {
        return option("autofocus", String.valueOf(autofocus));
    }

    public <T extends SsrBlock> T readonly(boolean readonly) {
        return option("readonly", String.valueOf(readonly));
    }

    /** A regular expression the browser checks the input against. */
    public <T extends SsrBlock> T pattern(String pattern) {
        return option("pattern", pattern);
    }

    public <T extends SsrBlock> T patten(String pattern) {
        return pattern(pattern);
    }

    /**
     * A button beside the input calling the page script's showDialog(dialog, inputIds, params...)
     * (which runs the script function named by the first string).
     */
    public <T extends SsrBlock> T dialog(String... dialog) {
        return option("dialog", String.join(",", dialog));
    }

    /** The field of an extra input holding the most records to list. */
    public <T extends SsrBlock> T maxRecord(String field) {
        return option("maxRecord", field);
    }

    /** Keeps the block in the form's always-shown part. */
    public <T extends SsrBlock> T fixed(UIComponent form) {
        return option("fixed", "true");
    }

    /** Makes the block take the whole line of a chunk. */
    public <T extends SsrBlock> T row() {
        return option("row", "true");
    }

    public <T extends SsrBlock> T hideTitle() {
        return hideTitle(true);
    }

    public <T extends SsrBlock> T hideTitle(boolean hideTitle) {
        return option("hideTitle", String.valueOf(hideTitle));
    }

    public boolean isHideTitle() {
        return "true".equals(option("hideTitle")) || title.isEmpty();
    }

    public <T extends SsrBlock> T align(AlginEnum align) {
        return option("align", align.name());
    }

    /** A java.text.DecimalFormat pattern for the value. */
    public <T extends SsrBlock> T formatStyle(String format) {
        return option("format", format);
    }

    public <T extends SsrBlock> T trueText(String text) {
        return option("true", text);
    }

    public <T extends SsrBlock> T falseText(String text) {
        return option("false", text);
    }

    /** Strict (the default): the field must be in the data. Not strict: a missing one shows empty. */
    public <T extends SsrBlock> T strict(boolean strict) {
        return option("strict", String.valueOf(strict));
    }

    /** The value of the field as shown: its item's text, the number formatted, the true/false text. */
    protected String format(String value) {
        if (items.containsKey(value))
            return items.get(value);
        if (option("format") != null && !value.isEmpty())
            return new DecimalFormat(option("format")).format(new Variant(value).getDouble());
        if (option("true") != null)
            return new Variant(value).getBoolean() ? option("true") : option("false");
        return value;
    }

    /**
     * The text for the current record: the "text" callback's, else the field's value as shown (by
     * the field's onGetText when the data set has one).
     */
    protected String text(DataSet dataSet) {
        Supplier<String> callback = callbacks.get("text");
        if (callback != null)
            return callback.get();
        if (dataSet.current() == null || !dataSet.fields().exists(field))
            return "";
        return format(dataSet.fields().get(field).getText(dataSet.current()));
    }

    /**
     * Writes the value of the data set's current record, as a link when a "url" callback is set, as
     * an input of it when the option "input" is true.
     */
    public void output(HtmlWriter html, DataSet dataSet) {
        if ("true".equals(option("input"))) {
            html.print("<input type='text' name='%s' value='%s'>", UIComponent.escape(field),
                    UIComponent.escape(dataSet.getString(field)));
            return;
        }
        if (callbacks.containsKey("value") && "false".equals(option("readonly"))) {
            html.print("<input type='checkbox' name='%s' value='%s'/>", UIComponent.escape(field),
                    UIComponent.escape(callbacks.get("value").get()));
            return;
        }
        String text = callbacks.containsKey("text") ? text(dataSet) : UIComponent.escape(text(dataSet));
        Supplier<String> url = callbacks.get("url");
        if (url != null)
            html.print("<a href='%s'>%s</a>", UIComponent.escape(url.get()), text);
        else
            html.print(text);
    }

    /** The fields a form reads back from the request. */
    public List<String> fields() {
        List<String> fields = new ArrayList<>();
        for (String item : field.split(","))
            if (!item.isBlank())
                fields.add(item.trim());
        return fields;
    }

    /** Writes {@code <label>[<span>title</span>]input</label>} for the row's value. */
    public void outputForm(HtmlWriter html, DataRow row) {
        html.print("<label>");
        if (!isHideTitle())
            html.print("<span>%s</span>", UIComponent.escape(title));
        // a select of toList(Enum[]) keys an enum value by its ordinal
        Object value = row.getValue(field);
        outputInput(html, field, value instanceof Enum<?> e && !items.isEmpty() ? String.valueOf(e.ordinal()) : row.getString(field));
        outputDialog(html, field);
        html.print("</label>");
    }

    /** The input's id attribute: written when a dialog is set (so that it can fill the input). */
    protected String idAttribute(String name) {
        return option("dialog") != null ? " id='" + UIComponent.escape(name) + "'" : "";
    }

    /** Writes the attributes of the input from the options. */
    protected void outputAttributes(HtmlWriter html) {
        for (String key : List.of("placeholder", "pattern"))
            if (option(key) != null)
                html.print(" %s='%s'", key, UIComponent.escape(option(key)));
        for (String key : List.of("required", "autofocus", "readonly"))
            if ("true".equals(option(key)))
                html.print(" " + key);
    }

    /** Writes the input of the field: a text input, or a select of the items. */
    protected void outputInput(HtmlWriter html, String name, String value) {
        if (items.isEmpty()) {
            html.print("<input type='text'%s name='%s' value='%s'", idAttribute(name), UIComponent.escape(name),
                    UIComponent.escape(value));
            outputAttributes(html);
            html.print(">");
            return;
        }
        html.print("<select name='%s'%s>", UIComponent.escape(name), "true".equals(option("readonly")) ? " disabled" : "");
        if ("true".equals(option("_addAll")))
            html.print("<option value=''>全部</option>");
        items.forEach((key, text) -> html.print("<option value='%s'%s>%s</option>", UIComponent.escape(key),
                key.equals(value) ? " selected" : "", UIComponent.escape(text)));
        html.print("</select>");
        // a disabled select is not posted: keep its value
        if ("true".equals(option("readonly")))
            html.print("<input type='hidden' name='%s' value='%s'>", UIComponent.escape(name), UIComponent.escape(value));
    }

    /** Writes the dialog button (when a dialog is set) filling the inputs with those ids. */
    protected void outputDialog(HtmlWriter html, String inputIds) {
        if (option("dialog") == null)
            return;
        String[] dialog = option("dialog").split(",");
        StringBuilder call = new StringBuilder("showDialog('").append(dialog[0]).append("', '").append(inputIds)
                .append("'");
        for (int i = 1; i < dialog.length; i++)
            call.append(", '").append(dialog[i].replace("'", "\\'")).append("'");
        html.print("<button type='button' class='dialog' onclick='%s'>…</button>", UIComponent.escape(call + ")"));
    }
}
