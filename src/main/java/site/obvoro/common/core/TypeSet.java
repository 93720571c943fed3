package site.obvoro.common.core;

import java.util.LinkedHashMap;
import java.util.Map;

import site.obvoro.common.finance.pa.core.AssetTypeEnum;
import site.obvoro.common.finance.pa.core.DeprecationMethodEnum;

/**
 * Code-to-caption lists of the fixed-asset fields, keyed by the stored value as text.
 */
public final class TypeSet {

    private TypeSet() {
    }

    /** AssetType_ values: the asset type's key to its name. */
    public static Map<String, String> getAssetType() {
        // LinkedHashMap keeps the enum's declaration order for the lists; each key is
        // String.valueOf of the stored value.
        Map<String, String> map = new LinkedHashMap<>();
        for (AssetTypeEnum item : AssetTypeEnum.values())
            map.put(String.valueOf(item.getKey()), item.name());
        return map;
    }

    /** DeprecationMethod_ values: the method's code to its name. */
    public static Map<String, String> getDeprecationMethod() {
        Map<String, String> map = new LinkedHashMap<>();
        // Keyed by getCode, where the asset types use getKey.
        for (DeprecationMethodEnum item : DeprecationMethodEnum.values())
            map.put(String.valueOf(item.getCode()), item.name());
        return map;
    }
}
