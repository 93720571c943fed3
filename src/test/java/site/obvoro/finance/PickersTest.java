/*
 * Drives the picker chains the way a user clicks through them, each step reading where the server
 * redirects next. The client never follows redirects, so each Location header is inspected
 * directly. Test records are inserted by SQL with uniqueCode codes, and the resulting documents
 * are checked by SQL or by calling the screen's download service. The last tests only look for
 * literal fragments in the served scripts and in the answers of the search services.
 */
package site.obvoro.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.ap.ApData.CORP;
import static site.obvoro.finance.ap.ApData.sql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;

/**
 * The pickers the document screens send the user to: 增加 on the list page opens the picker, the search finds
 * the record, 选择 starts the document for it; items ticked on 选择资产资料 land as lines of the document.
 */
class PickersTest {
    private final FormClient web = FormClient.start();

    /** Where the footer button caption of the page leads. */
    private String button(String page, String caption) {
        // Fetches the page, clicks the link with this caption and returns the redirect target, or
        // "" when the answer is no redirect.
        return web.follow(web.get(page).body(), caption).headers().firstValue("Location").orElse("");
    }

    /** Where 选择 of the row of code leads, on the picker searched for text. */
    private String choose(String picker, String text, String code) {
        String html = web.get(picker, "submit", "search", "SearchText_", text).body();
        // The 选择 link must sit in the cell directly before the cell holding the code; the code
        // goes into the pattern unquoted, which works because uniqueCode gives only letters and
        // digits.
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">选择</a></td><td data-field='[^']*'>" + code + "<").matcher(html);
        assertTrue(m.find(), html);
        // The target tells the next step: another picker, or the modify page of the new document.
        return web.get(m.group(1)).headers().firstValue("Location").orElse("");
    }

    private boolean listed(String picker, String code) {
        // Returns false when a search by the code shows no Code_ cell; the tests use it to prove
        // that disabled or departed records are filtered out.
        return web.get(picker, "submit", "search", "SearchText_", code).body().contains("<td data-field='Code_'>" + code + "<");
    }

    private static DataSet call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            // The row is passed directly as the service input; a failed call fails the test with
            // the service's message, and the session closes before dataOut is used.
            ServiceSign svr = new ServiceSign(service).callLocal(new Handle(session), headIn);
            assertTrue(svr.isOk(), svr.message());
            return svr.dataOut();
        }
    }

    @Test
    void aSupplierStartsAStatement() {
        String sup = FormClient.uniqueCode("S"), stopped = FormClient.uniqueCode("S");
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_) values (?,?,?,'对账供应商')", CORP, sup, sup);
        // Disable_ 1 makes this supplier one the picker must hide.
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,Disable_) values (?,?,?,'停用供应商',1)", CORP, stopped, stopped);
        assertEquals("SelectSupInfo", button("FrmTranCPBill", "增加单据"));
        assertFalse(listed("SelectSupInfo", stopped));
        String location = choose("SelectSupInfo", sup, sup);
        assertTrue(location.startsWith("FrmTranCPBill.modify?tbNo=CP"), location);
        // The document number is everything after the first '=', since the modify URL carries a
        // single parameter.
        assertEquals(sup, sql("select SupCode_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, location.substring(location.indexOf('=') + 1)));
    }

    @Test
    void aRetailCustomerAndItsMemberStartACollection() {
        String shipper = FormClient.uniqueCode("C"), collector = FormClient.uniqueCode("C"), wholesale = FormClient.uniqueCode("C");
        String card = FormClient.uniqueCode("V");
        // SalesMode_ 1 marks the two retail customers, 0 the wholesale one.
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,SalesMode_) values (?,?,?,'零售发货',1),(?,?,?,'零售代收',1),(?,?,?,'批发',0)",
                CORP, shipper, shipper, CORP, collector, collector, CORP, wholesale, wholesale);
        sql("insert into vipcard (CorpNo_,Code_,Name_,CusCode_) values (?,?,'会员甲',?)", CORP, card, shipper);
        assertEquals("SelectCusInfo", button("FrmCollectionRegister", "增加"));
        // Choosing a retail shipper leads on to the member-card picker instead of starting the
        // document; the card picker is then searched with empty text, and choosing the card leads
        // back to the customer picker for the collecting customer.
        assertEquals("SelectVipCard", choose("SelectCusInfo", shipper, shipper));
        assertEquals("SelectCusInfo", choose("SelectVipCard", "", card));
        // the collecting customer of a retail shipper is a retail one
        assertFalse(listed("SelectCusInfo", wholesale));
        String location = choose("SelectCusInfo", collector, collector);
        assertTrue(location.startsWith("FrmCollectionRegister.modify?uid="), location);
        String uid = location.substring(location.indexOf('=') + 1);
        // The register row ties together the shipper, the collecting customer and the card chosen
        // in between.
        assertEquals(card, sql("select CardNo_ from t_fast_register where UID_=? and CusCode_=? and FastCusCode_=?", uid, shipper, collector));
    }

    @Test
    void aDepartmentStartsARequestWhoseItemsArePicked() {
        String dept = FormClient.uniqueCode("D");
        sql("insert into dept (CorpNo_,Code_,Name_) values (?,?,'请购部门')", CORP, dept);
        // The 36 is the class's ServiceLife_.
        String classCode = assetClass("电脑", "台", 36);
        assertEquals("SelectDeptInfo", button("FrmWareTranFB", "增加单据"));
        String location = choose("SelectDeptInfo", dept, dept);
        assertTrue(location.startsWith("FrmWareTranFB.modify?tbNo=FB"), location);
        String fb = location.substring(location.indexOf('=') + 1);
        assertTrue(web.get("FrmWareTranFB.modify", "tbNo", fb).body().contains("FrmWareTranFB.selectProduct?tbNo=" + fb));
        // The picker offers the new class by its ClassCode_ as an input value.
        assertTrue(web.get("FrmWareTranFB.selectProduct", "tbNo", fb).body().contains("value=\"" + classCode + "\""));
        // 添加 with 3 in the quantity box (postPartCode of js/base/product/TWebGatherProducts-2.js)
        String answer = web.post("FrmShopping.appendBody", "tb", "FB", "num", "3", "partCode", classCode).body();
        assertTrue(answer.contains("\"result\":true") && answer.contains("\"url\":\"FrmWareTranFB.modify\""), answer);
        DataSet doc = call("SvrWareTranFB.download", DataRow.of("TBNo_", fb));
        assertEquals(dept, doc.head().getString("DeptCode_"));
        // Exactly one line is expected, with the posted quantity of 3 in Num_.
        assertEquals(1, doc.size());
        assertEquals(classCode, doc.getString("ClassCode_"));
        assertEquals(3, doc.getDouble("Num_"));
    }

    /** A new asset class (资产类别 with one asset), as the asset screens make it; gives its ClassCode_. */
    private static String assetClass(String name, String unit, int life) {
        // The class record is made first, and its Code_ is the kind given to the asset class; the
        // salvage value is 0.05, i.e. five percent.
        String kind = call("SvrWareClassRecord.append", DataRow.of("ClassName_", FormClient.uniqueCode("类"))).getString("Code_");
        return call("SvrWareClass.append", DataRow.of("Code_", kind, "WareName_", FormClient.uniqueCode(name), "Unit_", unit,
                "AssetType_", 1, "DeprecationMethod_", 1, "ServiceLife_", life, "SalvageValuePercent_", 0.05)).head().getString("ClassCode_");
    }

    /** 资产采购单: 添加 on 选择资产资料 adds the ticked asset (the line's empty AssetType_ is stored as 0, not refused). */
    @Test
    void aPurchaseOrderTakesThePickedAssets() {
        String sup = FormClient.uniqueCode("S");
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_) values (?,?,?,'资产供应商')", CORP, sup, sup);
        String classCode = assetClass("货车", "辆", 60);
        assertEquals("SelectSupInfo", button("FrmWareTranDC", "增加单据"));
        String location = choose("SelectSupInfo", sup, sup);
        assertTrue(location.startsWith("FrmWareTranDC.modify?tbNo=DC"), location);
        String dc = location.substring(location.indexOf('=') + 1);
        // Opening the document here is what the selectProduct and appendBody requests below,
        // neither of which names dc, rely on.
        web.get(location);
        assertTrue(web.get("FrmWareTranDC.selectProduct").body().contains("value=\"" + classCode + "\""));
        String answer = web.post("FrmShopping.appendBody", "tb", "DC", "num", "2", "partCode", classCode).body();
        assertTrue(answer.contains("\"result\":true"), answer);
        DataSet doc = call("SvrWareTranDC.download", DataRow.of("TBNo_", dc));
        assertEquals(1, doc.size());
        assertEquals(classCode, doc.getString("ClassCode_"));
        // The posted quantity 2 comes back as Num_ 2.0, which assertEquals accepts as equal to the
        // int 2.
        assertEquals(2, doc.getDouble("Num_"));
    }

    @Test
    void twoEmployeesStartAHandover() {
        String from = FormClient.uniqueCode("H"), to = FormClient.uniqueCode("H"), gone = FormClient.uniqueCode("H");
        // WorkStatus_ 2 marks the departed employee, whom the staff picker must hide.
        sql("insert into p_hr (CorpNo_,Code_,Name_,WorkStatus_) values (?,?,'交接人',1),(?,?,'接收人',1),(?,?,'离职',2)",
                CORP, from, CORP, to, CORP, gone);
        assertEquals("SelectStaff", button("FrmChargeTranRM", "增加"));
        assertFalse(listed("SelectStaff", gone));
        // The first choice, the handing-over employee, leads back to the same picker to pick the
        // receiver.
        assertEquals("SelectStaff", choose("SelectStaff", from, from));
        String location = choose("SelectStaff", to, to);
        assertTrue(location.startsWith("FrmChargeTranRM.modify?tbNo=RM"), location);
        DataSet doc = call("SvrChargeTranRM.download", DataRow.of("TBNo_", location.substring(location.indexOf('=') + 1)));
        // HCode_ takes the first employee picked and TransferCode_ the second.
        assertEquals(from, doc.head().getString("HCode_"));
        assertEquals(to, doc.head().getString("TransferCode_"));
    }

    /** 转帐单's 现金流量, 费用类别 (费用相机, 费用报销单's line page), 个人应付期初's 个人, 预设科目影响因素's 单别 and 收款人: page.js names the code. */
    @Test
    void theSharedPickersNameTheCode() {
        String js = web.get("js/page.js").body();
        // Each signature is matched character for character, spacing included, so rewording a
        // picker's prompt breaks this test.
        for (String picker : new String[] { "showCashFlowDialog(ids) { pickInto(ids, '请输入现金流量代码', codeNames.cashFlow)",
                "showChargeDialog(ids) { pickInto(ids, '请输入费用类别代码', codeNames.charge)",
                "showPerSupDialog(ids) { pickInto(ids, '请输入个人代码', codeNames.sup)", "showTBDialog(ids) { pickInto(ids, '请输入单别', codeNames.tb)",
                "showPayeeDialog(ids) { pickInto(ids, '请输入收款人代码', codeNames.payee)" })
            assertTrue(js.contains("function " + picker), picker);
        // The camera script defines no showChargeDialog of its own.
        assertFalse(web.get("js/charge/FrmChargeCamera.js").body().contains("function showChargeDialog"));
        String answer = web.post("services/SvrPresetFactor.searchTB", "dataIn", "{\"head\":{\"TB_\":\"BM\"}}").body();
        // The answers are matched as exact JSON fragments, so the order of their keys matters.
        assertTrue(answer.contains("{\"TB_\":\"BM\",\"TBName_\":\"转帐单\"}"), answer);
        String payee = FormClient.uniqueCode("R");
        sql("insert into p_payee_register (corp_no_,payee_no_,payee_name_) values (?,?,'王五')", CORP, payee);
        answer = web.post("services/SvrPresetFactor.searchPayee", "dataIn", "{\"head\":{\"payee_no_\":\"" + payee + "\"}}").body();
        assertTrue(answer.contains("{\"payee_no_\":\"" + payee + "\",\"payee_name_\":\"王五\"}"), answer);
    }

    /** 总帐期初录入's object pickers: a project (or with no kind a "P" code) is named as an item, any other code as an object. */
    @Test
    void theOpeningObjectPickersNameItemsAndObjects() {
        String js = web.get("js/FrmAcGeneralInit.js").body();
        // A kind of '-2' means an item; a code starting with P counts as an item only when no kind
        // is given.
        assertTrue(js.contains("kind === '-2' || (kind === undefined && code.charAt(0) === 'P') ? codeNames.item : codeNames.obj"), js);
    }

    /** The 辅助核算 picker of 付款单, 收款单 and 应付调整单 lines names a "P" code as an item; 会计凭证维护 and 待抛转业务凭证 keep items in an item column of their own. */
    @Test
    void theLineObjectPickerNamesItemsWhereNoItemColumnIs() {
        String js = web.get("js/page.js").body();
        // The P rule applies only on pages without an item_code_ field; pages that have one keep
        // items in that column.
        assertTrue(js.contains("code.charAt(0) === 'P' && !document.querySelector(\"[data-field='item_code_']\") ? codeNames.item : codeNames.obj"), js);
    }
}
