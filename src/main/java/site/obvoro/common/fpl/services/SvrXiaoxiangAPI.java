/*
 * Fetches the book's wallet balance from an external payment platform over HTTP and keeps it as a
 * single row per book in three_balance. It also returns the balance in the output head. The
 * platform's base address comes from server configuration, and every failure along the way
 * surfaces as a DataValidateException.
 */
package site.obvoro.common.fpl.services;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.finance.FinanceDb;

/**
 * 小象接口: the third-party payment platform. syncThreeBalance asks the platform (its address is the setting
 * xiaoxiang.api.url) for the book's wallet balance and keeps it in three_balance.
 */
@Component
@Scope("prototype")
public class SvrXiaoxiangAPI extends CustomService {

    /** Reads the balance (POST {url}/balance {"corpNo"} → {"code":0,"balance"}) and saves it; head Balance_. */
    public boolean syncThreeBalance() throws DataValidateException {
        // The empty default lets a missing setting fail the next check instead of building an
        // address from nothing.
        String url = ServerConfig.getProperty("xiaoxiang.api.url", "");
        DataValidateException.stopRun("未设置第三方平台地址（xiaoxiang.api.url）！", url.isEmpty());
        JsonObject answer;
        // The catch turns any failure into a DataValidateException carrying the exception's
        // message, whether a connection error, an interruption or a body that is not JSON.
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/balance"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(Map.of("corpNo", getCorpNo())))).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // The HTTP status is not inspected; only the parsed body decides success. An empty
            // body parses to null, which the next check reports as 无应答.
            answer = new Gson().fromJson(response.body(), JsonObject.class);
        } catch (Exception e) {
            throw new DataValidateException("第三方平台连接失败：" + e.getMessage());
        }
        // The call fails when there is no answer, when the answer has no code, or when its code is
        // not 0. The shown reason is the answer's message when present.
        DataValidateException.stopRun("第三方平台返回：" + (answer != null && answer.has("message") ? answer.get("message").getAsString() : "无应答"),
                answer == null || !answer.has("code") || answer.get("code").getAsInt() != 0);
        double balance = answer.get("balance").getAsDouble();
        // Deleting before inserting keeps a single balance row per book, so each sync replaces the
        // previous one.
        FinanceDb.execute(this, "delete from three_balance where CorpNo_=?", getCorpNo());
        FinanceDb.execute(this, "insert into three_balance (CorpNo_,Balance_,SyncUser_,SyncDate_) values (?,?,?,?)", getCorpNo(),
                balance, getUserCode(), new Datetime().toString());
        dataOut().head().setValue("Balance_", balance);
        return true;
    }
}
