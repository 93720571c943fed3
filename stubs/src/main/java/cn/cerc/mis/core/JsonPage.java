// Replacement for the outside framework's cn.cerc.mis.core.JsonPage: answers a form's request with JSON.
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

/** Writes the data that was set, or else the object of the items put (with result and message). */
public class JsonPage implements IPage {
    private final AbstractForm form;
    private final Map<String, Object> items = new LinkedHashMap<>();
    private Object data;

    public JsonPage(AbstractForm form) {
        this.form = form;
    }

    public JsonPage setData(Object data) {
        this.data = data;
        return this;
    }

    public JsonPage put(String key, Object value) {
        items.put(key, value);
        return this;
    }

    /** Puts "result" and "message". */
    public JsonPage setResultMessage(boolean result, String message) {
        items.put("result", result);
        items.put("message", message);
        return this;
    }

    /**
     * Data sets and rows write their own JSON; maps, lists and plain values go through Gson; other
     * objects (a ResultMessage, say) write their text, which is JSON.
     */
    @Override
    public String execute() throws IOException {
        Object value = data != null ? data : items;
        String text;
        if (value instanceof DataSet ds)
            text = ds.json();
        else if (value instanceof DataRow row)
            text = row.json();
        else if (value instanceof Map || value instanceof Iterable || value instanceof Number || value instanceof Boolean
                || value instanceof String || value.getClass().isArray())
            text = new Gson().toJson(value);
        else
            text = value.toString();
        form.getResponse().setContentType("application/json;charset=UTF-8");
        form.getResponse().getWriter().print(text);
        return null;
    }
}
