// Replacement for the outside framework's cn.cerc.local.tool.JsonTool: objects as JSON text.
package cn.cerc.local.tool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonTool {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private JsonTool() {
    }

    /** The object's fields as JSON (for logs). */
    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
