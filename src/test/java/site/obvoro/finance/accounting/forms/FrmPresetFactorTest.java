/*
 * Checks the preset accounts. Presets are added and searched through the service, and their factor
 * flags and target rows are changed on the screen. A target row maps values of the ticked factors
 * to an account. Each test uses its own unique preset code, and the screen test removes its row
 * and preset at the end. Along the way it checks that 增加系列 asks for a ticked class first.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 预设科目影响因素: a preset account decided by factors, with a target row per combination of values. */
class FrmPresetFactorTest {
    private final FormClient web = FormClient.start();

    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    @Test
    void aPresetGetsATargetAccountForACustomer() {
        // A unique code keeps this preset apart from those of other runs.
        String code = FormClient.uniqueCode("P");
        ServiceSign svr = call("SvrPresetFactor.append", DataRow.of("preset_code_", code, "preset_name_", "应收科目",
                "factor_cus_", true));
        assertTrue(svr.isOk(), svr.message());
        DataSet ds = call("SvrPresetFactor.search", DataRow.of("preset_code_", code)).dataOut();
        ds.first();
        assertEquals("应收科目", ds.getString("preset_name_"));
        assertTrue(ds.getBoolean("factor_cus_"));

        // One target row maps customer C001 to account 1122.
        svr = call("SvrPresetFactor.factorAppend", DataRow.of("preset_code_", code, "preset_name_", "应收科目",
                "cus_value_", "C001", "acc_code_", "1122"));
        assertTrue(svr.isOk(), svr.message());
        ds = call("SvrPresetFactor.factorSearch", DataRow.of("preset_code_", code)).dataOut();
        ds.first();
        assertEquals(1, ds.size());
        assertEquals("1122", ds.getString("acc_code_"));
        // The screen's search by code must list the preset.
        assertTrue(web.get("FrmPresetFactor", "submit", "search", "SearchText_", code).body().contains(code));
    }

    @Test
    void anEmptyOrRepeatedPresetIsRefused() {
        // A missing preset_code_ is refused even when a name is given.
        assertEquals("预设科目不允许为空", call("SvrPresetFactor.append", DataRow.of("preset_name_", "X")).message());
        String code = FormClient.uniqueCode("P");
        // The first add is not checked; only the repeat below must be refused.
        call("SvrPresetFactor.append", DataRow.of("preset_code_", code, "preset_name_", "X"));
        assertEquals("预设科目：" + code + "，已存在！",
                call("SvrPresetFactor.append", DataRow.of("preset_code_", code, "preset_name_", "X")).message());
    }

    /** On the screen: the factors are changed (an unticked box is dropped), a target row is added, changed and deleted (增加系列 asks for a ticked class), then the preset. */
    @Test
    void aPresetAndItsTargetsAreKeptThroughTheScreen() {
        String code = FormClient.uniqueCode("P");
        call("SvrPresetFactor.append", DataRow.of("preset_code_", code, "preset_name_", "银行科目", "factor_cus_", true));
        // Only factor_bank_ is posted. The customer box is absent, as for an unticked box, so
        // factor_cus_ is cleared.
        web.post("FrmPresetFactor.modify", "opera", "modify", "preset_code_", code, "preset_name_", "银行科目",
                "factor_bank_", "true");
        DataSet ds = call("SvrPresetFactor.search", DataRow.of("preset_code_", code)).dataOut();
        assertTrue(ds.getBoolean("factor_bank_"));
        assertFalse(ds.getBoolean("factor_cus_"));

        var res = web.post("FrmPresetFactor.factorAppend", "opera", "add", "preset_code_", code, "preset_name_", "银行科目",
                "bank_value_", "工行", "acc_code_", "1002");
        // The add redirects to the new row's modify page, whose query string carries the preset
        // code and the row's own code.
        String location = res.headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith("FrmPresetFactor.factorModify?preset_code_=" + code), location);
        // The search starts after the first '&' so that it skips preset_code_, whose name also
        // ends in "code_=". The 6 is the length of "code_=". For example,
        // factorModify?preset_code_=P1&code_=7 gives "7", taking everything to the end of the URL.
        String row = location.substring(location.indexOf("code_=", location.indexOf('&')) + 6);
        // The row is changed by posting back to the same URL, moving the account from 1002 to
        // 1001.
        web.post(location, "opera", "modify", "preset_code_", code, "code_", row, "preset_name_", "银行科目",
                "bank_value_", "工行", "acc_code_", "1001");
        assertEquals("保存成功！", FormClient.message(web.get(location).body()));
        ds = call("SvrPresetFactor.factorSearch", DataRow.of("preset_code_", code)).dataOut();
        assertEquals("1001", ds.getString("acc_code_"));
        assertEquals("工行", ds.getString("bank_value_"));
        // This deletes the target row. The check at 559 waits until after the 增加系列 attempt.
        web.post(location, "opera", "delete", "preset_code_", code, "code_", row);
        // 增加系列's 保存 with no class ticked
        assertEquals("请先勾选存货分类！", FormClient.message(web.post("FrmPresetFactor.appendSuceesion", "preset_code_", code,
                "opera", "save").body()));
        // After the delete, the preset has no target rows left.
        assertTrue(call("SvrPresetFactor.factorSearch", DataRow.of("preset_code_", code)).dataOut().eof());
        // Deleting the preset is done last, through the same modify form with opera delete.
        web.post("FrmPresetFactor.modify", "opera", "delete", "preset_code_", code, "preset_name_", "银行科目");
        assertTrue(call("SvrPresetFactor.search", DataRow.of("preset_code_", code)).dataOut().eof());
    }
}
