package site.obvoro.finance.bank.haixia;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

import cn.cerc.db.core.Curl;

/**
 * 海峡银行同行转账: sends one transfer from the company account to a Haixia bank card as JSON to
 * {prefixHost}/transfer/{path} and reads back the bank's reply.
 */
public class BankTransfer1 {
    private final String fromAccountNo;
    private final String fromAccountName;
    private final String toCardNo;
    private final String toUserName;

    public BankTransfer1(String fromAccountNo, String fromAccountName, String toCardNo, String toUserName) {
        this.fromAccountNo = fromAccountNo;
        this.fromAccountName = fromAccountName;
        this.toCardNo = toCardNo;
        this.toUserName = toUserName;
    }

    /** The API path of this kind of transfer. */
    protected String path() {
        return "inner";
    }

    public ResponseData transfer(String prefixHost, double amount, String tbNo, String password) {
        // LinkedHashMap keeps the keys in the JSON in the order they are put.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("FromAccountNo", fromAccountNo);
        body.put("FromAccountName", fromAccountName);
        body.put("ToCardNo", toCardNo);
        body.put("ToUserName", toUserName);
        // Sent as a JSON number taken from the double.
        body.put("Amount", amount);
        // The document number is sent as the transfer's serial number.
        body.put("SerialNo", tbNo);
        body.put("Password", password);
        Gson gson = new Gson();
        String reply = new Curl().putHeader("Content-Type", "application/json")
                .doPost(prefixHost + "/transfer/" + path(), gson.toJson(body));
        // An empty reply gives null rather than a ResponseData.
        return gson.fromJson(reply, ResponseData.class);
    }
}
