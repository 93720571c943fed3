/*
 * Adds an asset to a class through the FrmWareClass page and checks the messages the form gives
 * back. Each test first makes a fresh class through the class page and reads its code from the
 * grid. It then posts asset fields through append, which adds the form's action pair. Duplicate
 * names, missing depreciation rules, an out-of-range salvage rate and an unknown class each give
 * their own message.
 */
package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** 资产档案维护: an asset of a class is added with its depreciation rules, and found again. */
class FrmWareClassTest {
    private final FormClient web = FormClient.start();

    /** A new asset class (资产类别); its code. */
    private String assetClass() {
        String name = FormClient.uniqueCode("类");
        web.post("FrmWareClassRecord.append", "ClassName_", name, "opera", "append");
        String page = web.post("FrmWareClassRecord", "submit", "search", "ClassName_", name, "Used_", "1").body();
        Matcher code = Pattern.compile("FrmWareClassRecord.modify\\?code=(\\w+)").matcher(page);
        assertTrue(code.find(), page);
        return code.group(1);
    }

    /**
     * Copies the field/value pairs and adds "opera","append" at the end; for example, 4 fields
     * become a 6-entry array. The page's message is returned.
     */
    private String append(String... fields) {
        String[] params = new String[fields.length + 2];
        System.arraycopy(fields, 0, params, 0, fields.length);
        params[fields.length] = "opera";
        params[fields.length + 1] = "append";
        return FormClient.message(web.post("FrmWareClass.append", params).body());
    }

    @Test
    void anAssetIsAddedToItsClass() {
        String code = assetClass();
        String name = FormClient.uniqueCode("电脑");
        assertEquals("添加成功！", append("Code_", code, "WareName_", name, "Unit_", "台", "AssetType_", "1",
                "DeprecationMethod_", "1", "ServiceLife_", "36", "SalvageValuePercent_", "0.05"));
        String page = web.post("FrmWareClass", "submit", "search", "WareName_", name).body();
        assertTrue(page.contains(name), page);
        // The same name under the same class is refused, even though the second post leaves out
        // Unit_ and SalvageValuePercent_.
        assertEquals("资产名称 " + name + " 已存在", append("Code_", code, "WareName_", name, "AssetType_", "1",
                "DeprecationMethod_", "1", "ServiceLife_", "36"));
    }

    @Test
    void aFixedAssetNeedsItsDepreciationRules() {
        String code = assetClass();
        assertEquals("资产名称不允许为空！", append("Code_", code, "WareName_", "", "AssetType_", "1"));
        assertEquals("折旧方法不允许为空！", append("Code_", code, "WareName_", "X", "AssetType_", "1", "ServiceLife_", "12"));
        assertEquals("预计使用期间数不允许为空！", append("Code_", code, "WareName_", "X", "AssetType_", "1", "DeprecationMethod_", "1"));
        // A rate of exactly 1 is refused, so the allowed range excludes its upper end.
        assertEquals("预计净残值率请输入0-1之间的四位小数！", append("Code_", code, "WareName_", "X", "AssetType_", "1",
                "DeprecationMethod_", "1", "ServiceLife_", "12", "SalvageValuePercent_", "1"));
        // With AssetType_ 0 and no depreciation fields, the reply names the missing class and not
        // any depreciation rule.
        assertEquals("资产类别不存在", append("Code_", "ZZZ", "WareName_", FormClient.uniqueCode("X"), "AssetType_", "0"));
    }
}
