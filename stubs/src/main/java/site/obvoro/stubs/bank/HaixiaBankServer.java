// Stand-in for the Haixia bank's API server: a small HTTP server on loopback that answers the JSON transfers of bank/haixia.
package site.obvoro.stubs.bank;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpExchange;

import cn.cerc.db.core.ServerConfig;

import site.obvoro.stubs.LoopbackServer;

/**
 * Answers POST /transfer/inner (same bank: done at once, 000000) and /transfer/outer (other bank:
 * accepted, EBLN2000); a transfer without password or with another than the account's (setting
 * bank.haixia.stub.password, 123456), without card or payee, or with an amount not above 0, is
 * refused (EBLN9999) with the reason. Start with {@link #start(int)} (setting bank.haixia.stub.port,
 * 0 = any free port); point the Haixia bank's PrefixHost_ at the returned address.
 */
public class HaixiaBankServer extends LoopbackServer {
    private final AtomicInteger serial = new AtomicInteger();

    public static HaixiaBankServer start(int port) throws IOException {
        HaixiaBankServer stub = new HaixiaBankServer();
        stub.listen(port, "/transfer/");
        return stub;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        boolean inner = exchange.getRequestURI().getPath().endsWith("/inner");
        JsonObject rq = new Gson().fromJson(body, JsonObject.class);
        Map<String, Object> items = new LinkedHashMap<>();
        String error = null;
        if (text(rq, "Password").isEmpty())
            error = "交易密码不允许为空";
        else if (!text(rq, "Password").equals(ServerConfig.getProperty("bank.haixia.stub.password", "123456")))
            error = "交易密码错误";
        else if (text(rq, "ToCardNo").isEmpty() || text(rq, "ToUserName").isEmpty())
            error = "收款人卡号或户名为空";
        else if (!rq.has("Amount") || rq.get("Amount").getAsDouble() <= 0)
            error = "转账金额必须大于0";
        Map<String, Object> reply = new LinkedHashMap<>();
        if (error != null) {
            items.put("ReturnCode", "EBLN9999");
            items.put("ReturnMsg", error);
        } else {
            reply.put("BizNo", "HX" + text(rq, "SerialNo") + "-" + serial.incrementAndGet());
            items.put("ReturnCode", inner ? "000000" : "EBLN2000");
            items.put("ReturnMsg", (inner ? "交易成功：" : "银行已受理：") + text(rq, "ToUserName") + " "
                    + rq.get("Amount").getAsString());
        }
        reply.put("Items", items);
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(JsonObject rq, String name) {
        return rq.has(name) && !rq.get(name).isJsonNull() ? rq.get(name).getAsString() : "";
    }
}
