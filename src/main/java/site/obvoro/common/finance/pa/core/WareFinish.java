package site.obvoro.common.finance.pa.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** The state of an asset plan line (Finish_ holds the ordinal). */
public enum WareFinish {
    未完成, 已完成, 已结案;

    /** Ordinal (as text) to name, for option lists. */
    public static Map<String, String> getItems() {
        // LinkedHashMap keeps the ordinal order "0", "1", "2" for the option list.
        Map<String, String> items = new LinkedHashMap<>();
        for (WareFinish item : values())
            items.put(String.valueOf(item.ordinal()), item.name());
        return items;
    }

    /**
     * The names come in ordinal order, so index i names Finish_ value i.
     */
    public static String[] getNames() {
        WareFinish[] items = values();
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++)
            names[i] = items[i].name();
        return names;
    }
}
