// Stand-in for the member mall (钓友汇) API server: a small HTTP server on loopback that keeps the members' points of 简易记账 (SvrSimpleBookKeeping, FrmSimpleBookKeeping).
package site.obvoro.stubs.mall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import site.obvoro.stubs.LoopbackServer;

/**
 * The members of each book (corpNo) by mobile, with their name and points balance; requests are posted as a form,
 * answers are {"result","message"} (+ "data"):
 * <ul>
 * <li>POST /member/register (corpNo, mobile, name): the member signs up (the mall's own sign-up that the shop's QR
 * code leads to), with 0 points;</li>
 * <li>POST /member/userInfo (corpNo, mobile): data = the DataSet JSON {"head":{"name","balance"}} as text; a mobile
 * that has not signed up gets result true without data;</li>
 * <li>POST /member/changeIntegral (corpNo, mobile, integral, operate add|subtract, remark): changes the balance by
 * integral (whole points); refused for a mobile that has not signed up and for a subtraction beyond the balance.</li>
 * </ul>
 * Start with {@link #start(int)} (setting mall.diaoyou.stub.port, 0 = any free port) and put {@link #getUrl()} into
 * the setting mall.diaoyou.url.
 */
public class DiaoyouMallServer extends LoopbackServer {
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Long> balances = new HashMap<>();

    public static DiaoyouMallServer start(int port) throws IOException {
        DiaoyouMallServer stub = new DiaoyouMallServer();
        stub.listen(port, "/member/");
        return stub;
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> rq = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    rq.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String mobile = rq.getOrDefault("mobile", "");
        String key = rq.getOrDefault("corpNo", "") + "`" + mobile;
        String api = exchange.getRequestURI().getPath().substring("/member/".length());
        String refusal = null, data = null;
        if (mobile.isEmpty())
            refusal = "手机号码不允许为空";
        else if ("register".equals(api)) {
            if (names.containsKey(key))
                refusal = String.format("手机号 %s 已注册", mobile);
            else {
                names.put(key, rq.getOrDefault("name", ""));
                balances.put(key, 0L);
            }
        } else if ("userInfo".equals(api)) {
            if (names.containsKey(key)) {
                JsonObject head = new JsonObject();
                head.addProperty("name", names.get(key));
                head.addProperty("balance", balances.get(key));
                JsonObject dataSet = new JsonObject();
                dataSet.add("head", head);
                data = dataSet.toString();
            }
        } else if ("changeIntegral".equals(api)) {
            long integral = Math.round(Double.parseDouble(rq.getOrDefault("integral", "0")));
            String operate = rq.getOrDefault("operate", "");
            if (!names.containsKey(key))
                refusal = String.format("手机号 %s 还未注册会员", mobile);
            else if ("add".equals(operate))
                balances.merge(key, integral, Long::sum);
            else if (!"subtract".equals(operate))
                refusal = "operate 只能是 add 或 subtract";
            else if (integral > balances.get(key))
                refusal = String.format("积分不足：可用积分 %d，要扣减 %d", balances.get(key), integral);
            else
                balances.merge(key, -integral, Long::sum);
        } else
            refusal = "不支持的接口 " + api;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", refusal == null);
        answer.put("message", refusal == null ? "" : refusal);
        if (data != null)
            answer.put("data", data);
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
