package site.obvoro.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The states of a document, stored in Status_ as the ordinal.
 */
public enum TBStatusEnum {
    未生效, 已生效, 已作废, 已送签;

    /** Status_ value (ordinal as text; first "-2", 全部有效, where the lists start) to caption, for search lists. */
    public static final Map<String, String> statusMap = new LinkedHashMap<>();

    static {
        statusMap.put("-2", "全部有效");
        for (TBStatusEnum item : values())
            statusMap.put(String.valueOf(item.ordinal()), item.name());
    }
}
