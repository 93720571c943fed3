package site.obvoro.common;

import java.util.Arrays;
import java.util.List;

import cn.cerc.db.core.ServerConfig;

/**
 * Corporations that get customer-specific behaviour, from the settings.
 */
public final class CustomerList {

    private CustomerList() {
    }

    /** The corporations of the LangWang customer (setting customer.langwang, comma separated). */
    public static List<String> langWangCsmCorpNos() {
        String value = ServerConfig.getProperty("customer.langwang", "");
        // A blank setting gives an empty list. Spaces around commas are dropped, so " A , B "
        // yields A and B.
        return value.isBlank() ? List.of() : Arrays.asList(value.trim().split("\\s*,\\s*"));
    }
}
