// Replacement for the outside framework's cn.cerc.ui.ssr.core.SsrBlock: a block (a value with a title) of a server-side list or form.
package cn.cerc.ui.ssr.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;

/**
 * A titled value of a record. The container (a grid column, a chunk slot) writes the title and
 * moves the data set to the record; the block writes the value. Callbacks: "text" gives the text
 * instead of the field's value, "url" makes the text a link to the address it gives.
 */
public class SsrBlock {
    private final String title;
    private String field;
    private final int width;
    private int display = ViewDisplay.强制显示.ordinal();
    private final Map<String, Supplier<String>> callbacks = new HashMap<>();

    public SsrBlock(String title, String field, int width) {
        this.title = title;
        this.field = field;
        this.width = width;
    }

    public String title() {
        return title;
    }

    public String field() {
        return field;
    }

    protected void setField(String field) {
        this.field = field;
    }

    /** The relative width of a grid column. */
    public int width() {
        return width;
    }

    /** The ordinal of a {@link ViewDisplay}; a block never set is shown. */
    public int display() {
        return display;
    }

    public SsrBlock display(int display) {
        this.display = display;
        return this;
    }

    /** Whether the block is shown: anything but {@link ViewDisplay#默认隐藏}. */
    public boolean visible() {
        return display != ViewDisplay.默认隐藏.ordinal();
    }

    public SsrBlock onCallback(String key, Supplier<String> callback) {
        callbacks.put(key, callback);
        return this;
    }

    /** The text for the current record: the "text" callback's, else the field's value. */
    protected String text(DataSet dataSet) {
        Supplier<String> callback = callbacks.get("text");
        return callback != null ? callback.get() : dataSet.getString(field);
    }

    /** Writes the value of the data set's current record, as a link when a "url" callback is set. */
    public void output(HtmlWriter html, DataSet dataSet) {
        String text = UIComponent.escape(text(dataSet));
        Supplier<String> url = callbacks.get("url");
        if (url != null)
            html.print("<a href='%s'>%s</a>", UIComponent.escape(url.get()), text);
        else
            html.print(text);
    }
}
