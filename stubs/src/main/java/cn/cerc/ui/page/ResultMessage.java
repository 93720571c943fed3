// Replacement for the outside framework's cn.cerc.ui.page.ResultMessage: the JSON answer of an action called by script.
package cn.cerc.ui.page;

import com.google.gson.JsonObject;

/** Written as {"result":true|false,"message":"..."[,"data":"..."]}. */
public class ResultMessage {
    private boolean result;
    private String message = "";
    private String data;

    public ResultMessage setResult(boolean result) {
        this.result = result;
        return this;
    }

    public ResultMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    /** Extra data for the page script ("reload": reload the page after showing the message). */
    public ResultMessage setData(String data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        json.addProperty("message", message);
        if (data != null)
            json.addProperty("data", data);
        return json.toString();
    }
}
