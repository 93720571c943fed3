package site.obvoro.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The states of a document, stored in Status_ as the ordinal.
 */
public enum TBStatusEnum {
    /**
     * Ordinals 0 to 3 are the stored Status_ values, so new states must be appended, never
     * inserted.
     */
    未生效, 已生效, 已作废, 已送签;

    /** Status_ value (ordinal as text; first "-2", 全部有效, where the lists start) to caption, for search lists. */
    public static final Map<String, String> statusMap = new LinkedHashMap<>();

    static {
        // "-2" is put first so it leads the map's iteration order.
        statusMap.put("-2", "全部有效");
        for (TBStatusEnum item : values())
            statusMap.put(String.valueOf(item.ordinal()), item.name());
    }

    /** 请购单, 费用报销单 and the 办公物品 documents: they wait for approval in Status_ 2 (待审批), -1 is their 已作废. */
    private static final List<String> WAIT_IN_2 = List.of("FB", "ER", "AT", "AU", "BL", "BU", "FC", "RM");

    /** Whether documents of this type (or of this number) wait for approval in Status_ 2. */
    public static boolean waitsIn2(String tbOrNo) {
        // Text shorter than two characters is compared whole; otherwise only the first two
        // characters count, so "FB0001" matches FB.
        return WAIT_IN_2.contains(tbOrNo.length() < 2 ? tbOrNo : tbOrNo.substring(0, 2));
    }
}
