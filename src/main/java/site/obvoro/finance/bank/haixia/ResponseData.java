package site.obvoro.finance.bank.haixia;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reply of a Haixia bank call: the bank's business number and the returned items (ReturnCode,
 * ReturnMsg, ...).
 */
public class ResponseData {
    /**
     * Field names match the reply's JSON keys, so they keep their capitals.
     */
    private String BizNo;
    /**
     * Stays an empty map when the reply has no Items key.
     */
    private Map<String, Object> Items = new LinkedHashMap<>();

    public String getBizNo() {
        return BizNo;
    }

    public Map<String, Object> getItems() {
        return Items;
    }
}
