package site.obvoro.common.finance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.ui.fields.OptionField;
import redis.clients.jedis.Jedis;

/**
 * The currencies of a corporation (the rows of currencyh: code, name, decimal places, default flag
 * and current rate), cached in Redis under the key "CurrencyRate.&lt;corpNo&gt;" as a hash of
 * code to "point`default`name".
 */
@Component
public class CurrencyRate {
    /** The currency of a corporation that has not marked one as default. */
    private static final String DEFAULT_CURRENCY = "CNY";

    /**
     * Corporation 100001 gives the key "CurrencyRate.100001".
     */
    private static String buildKey(String corpNo) {
        return CurrencyRate.class.getSimpleName() + "." + corpNo;
    }

    /** Drops the cached currencies of the handle's corporation, after they were changed. */
    public static void del(IHandle handle) {
        try (Jedis redis = JedisFactory.getJedis()) {
            // The next load reads currencyh again and caches the fresh rows.
            redis.del(buildKey(handle.getCorpNo()));
        }
    }

    /**
     * Reads the Redis hash, or currencyh when the hash is empty, and caches what it read. Each
     * value is split into [decimal places, default flag 1 or 0, name].
     */
    private Map<String, String[]> load(IHandle handle) {
        String key = buildKey(handle.getCorpNo());
        Map<String, String> items;
        try (Jedis redis = JedisFactory.getJedis()) {
            items = redis.hgetAll(key);
            if (items.isEmpty()) {
                items = new LinkedHashMap<>();
                // Disabled currencies are left out of both the cache and the result. Default_ may
                // arrive as a Boolean or a number; true and 1 both count as default.
                for (var row : FinanceDb.query(handle,
                        "select Code_,Name_,Point_,Default_ from currencyh where CorpNo_=? and Disable_=0 order by Code_",
                        handle.getCorpNo()))
                    items.put((String) row.get("Code_"), row.get("Point_") + "`" + (Boolean.TRUE.equals(row.get("Default_"))
                            || "1".equals(String.valueOf(row.get("Default_"))) ? 1 : 0) + "`" + row.get("Name_"));
                // An empty result is not cached, so a corporation with no currencies queries
                // currencyh on every call.
                if (!items.isEmpty())
                    redis.hset(key, items);
            }
        }
        Map<String, String[]> result = new LinkedHashMap<>();
        // The limit of 3 keeps any backtick inside the name: "2`1`A`B" gives [2, 1, A`B].
        items.forEach((code, value) -> result.put(code, value.split("`", 3)));
        return result;
    }

    /** The corporation's default currency code. */
    public String getDefaultCurrency(IHandle handle) {
        // The first currency marked default wins. If none is marked, CNY is returned.
        for (var item : load(handle).entrySet())
            if ("1".equals(item.getValue()[1]))
                return item.getKey();
        return DEFAULT_CURRENCY;
    }

    /** The currency used where no corporation is at hand. */
    public String DefaultCurrency() {
        return DEFAULT_CURRENCY;
    }

    /** Rounds the amount to the decimal places of the currency (2 for an unknown one). */
    public double formatAmount(IHandle handle, String currency, double amount) {
        String[] item = load(handle).get(currency);
        // With 2 places, 1.005 becomes 1.01, because valueOf works from the double's decimal text
        // rather than its binary value.
        int point = item != null ? Integer.parseInt(item[0]) : 2;
        return BigDecimal.valueOf(amount).setScale(point, RoundingMode.HALF_UP).doubleValue();
    }

    /** Offers every currency (code: name) in the option field and gives the default currency. */
    public String loadTo(IHandle handle, OptionField field) {
        // The returned default can be CNY even when CNY is not among the options.
        load(handle).forEach((code, item) -> field.put(code, item[2]));
        return getDefaultCurrency(handle);
    }

    /** Puts code and name of every currency into the map and gives the default currency. */
    public String loadToMap(IHandle handle, Map<String, String> items) {
        load(handle).forEach((code, item) -> items.put(code, item[2]));
        return getDefaultCurrency(handle);
    }
}
