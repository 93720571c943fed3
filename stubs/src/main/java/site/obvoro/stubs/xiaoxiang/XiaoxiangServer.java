// Stand-in for the Xiaoxiang third-party payment platform's API server: a small HTTP server on loopback that answers the wallet balance requests of SvrXiaoxiangAPI.
package site.obvoro.stubs.xiaoxiang;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import site.obvoro.stubs.LoopbackServer;

/**
 * Answers POST /balance {"corpNo"} with {"code":0,"balance"} (the wallet balance of that book, 0 until set with
 * {@link #setBalance}); a request without corpNo gets {"code":1,"message"}. Start with {@link #start(int)}
 * (setting xiaoxiang.stub.port, 0 = any free port) and put {@link #getUrl()} into the setting xiaoxiang.api.url.
 */
public class XiaoxiangServer extends LoopbackServer {
    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    public static XiaoxiangServer start(int port) throws IOException {
        XiaoxiangServer stub = new XiaoxiangServer();
        stub.listen(port, "/balance");
        return stub;
    }

    public void setBalance(String corpNo, double balance) {
        balances.put(corpNo, balance);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject rq = new Gson().fromJson(body, JsonObject.class);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (rq == null || !rq.has("corpNo") || rq.get("corpNo").getAsString().isEmpty()) {
            answer.put("code", 1);
            answer.put("message", "corpNo 不允许为空");
        } else {
            answer.put("code", 0);
            answer.put("balance", balances.getOrDefault(rq.get("corpNo").getAsString(), 0.0));
        }
        byte[] data = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
