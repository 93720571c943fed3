// Replacement for the outside framework's cn.cerc.ui.page.ResultMessage: the JSON answer of an action called by script.
package cn.cerc.ui.page;

import com.google.gson.JsonObject;

/** Written as {"result":true|false,"message":"..."}. */
public class ResultMessage {
    private boolean result;
    private String message = "";

    public ResultMessage setResult(boolean result) {
        this.result = result;
        return this;
    }

    public ResultMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        json.addProperty("message", message);
        return json.toString();
    }
}
