/*
 * Integration tests for services and screens of other modules that finance relies on. Each test
 * writes its own rows straight into the database or posts to a screen, then calls services and
 * checks their messages, stored values and computed numbers. Services run in-process through
 * ServiceSign.callLocal, each in a fresh AppSession. Company and user codes come from such a
 * session as well, so rows inserted by sql belong to the company the services read.
 */
package site.obvoro.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.finance.FormClient;
import site.obvoro.stubs.xiaoxiang.XiaoxiangServer;

/** The services of the other modules that finance calls: 银行资料设置 from its screen, and their rules. */
class ServicesTest {
    /**
     * JUnit builds a new test instance for each test method, so every test has its own FormClient
     * for screen requests.
     */
    private final FormClient web = FormClient.start();

    /**
     * A DataSet input goes to the DataSet overload of callLocal, and any other input is cast to
     * DataRow. The tests read message, state and dataOut from the returned ServiceSign after the
     * session has closed.
     */
    private static ServiceSign call(String service, Object in) {
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            ServiceSign sign = new ServiceSign(service);
            return in instanceof DataSet ds ? sign.callLocal(handle, ds) : sign.callLocal(handle, (DataRow) in);
        }
    }

    /**
     * Runs one statement in its own session, outside any service, to set up or clear rows.
     */
    private static void sql(String text, Object... params) {
        try (AppSession session = new AppSession()) {
            FinanceDb.execute(new Handle(session), text, params);
        }
    }

    /**
     * The company of a new session, the same one the called services run under.
     */
    private static String corpNo() {
        try (AppSession session = new AppSession()) {
            return session.getCorpNo();
        }
    }

    private static String userCode() {
        try (AppSession session = new AppSession()) {
            return session.getUserCode();
        }
    }

    @Test
    void aBankAccountIsAddedListedModifiedAndDeletedOnItsScreen() {
        String name = FormClient.uniqueCode("银");
        HttpResponse<String> added = web.post("TFrmBankInfo.append", "opera", "save", "Name_", name, "Type_", "0",
                "AccountNo_", "6222000111", "AccountName_", "测试甲公司", "InitAmount_", "0");
        assertEquals(302, added.statusCode(), added.body());
        String list = web.get("TFrmBankInfo", "submit", "search", "SearchText_", name).body();
        assertTrue(list.contains(">" + name + "</td>") && list.contains("测试甲公司"), list);

        HttpResponse<String> modified = web.post("TFrmBankInfo.modify", "name", name, "opera", "save", "Name_", name,
                "Type_", "0", "AccountNo_", "6222000999", "AccountName_", "测试乙公司");
        assertEquals(302, modified.statusCode(), modified.body());
        assertTrue(web.get("TFrmBankInfo", "submit", "search", "SearchText_", name).body().contains("测试乙公司"));

        assertEquals(302, web.get("TFrmBankInfo.delete", "name", name).statusCode());
        // After the delete, the search result no longer has a cell holding the name.
        assertFalse(web.get("TFrmBankInfo", "submit", "search", "SearchText_", name).body().contains(">" + name + "</td>"));
    }

    @Test
    void onlyTheSignerOfAStepMaySignIt() {
        // Step 1 of the workflow is signed by the current user and step 2 by 'nobody'. Signing
        // step 2 is refused, and signing step 1 passes. The workflow still exists afterwards with
        // step 2 unsigned, and the audit record shows step 1 agreed with remark ok, followed by
        // step 2's entry.
        String tbNo = FormClient.uniqueCode("FB");
        sql("insert into workflow_h (CorpNo_,TBNo_,TB_,Status_,AppUser_,AppDate_) values (?,?,'FB',0,?,now())", corpNo(), tbNo, userCode());
        sql("insert into workflow_b (CorpNo_,TBNo_,It_,CheckUser_,Status_) values (?,?,1,?,0),(?,?,2,'nobody',0)", corpNo(), tbNo,
                userCode(), corpNo(), tbNo);
        assertTrue(call("SvrMyWorkFlow.existWorkFlow", DataRow.of("TBNo_", tbNo)).dataOut().head().getBoolean("ExistWorkFlow_"));

        DataSet second = new DataSet();
        second.head().setValue("IsAgree_", true).setValue("TB_", "FB");
        second.append().setValue("TBNo_", tbNo).setValue("It_", 2);
        assertEquals("您不是此单据的签核人！", call("SvrMyWorkFlow.check", second).message());

        DataSet first = new DataSet();
        first.head().setValue("IsAgree_", true).setValue("CheckRemark_", "ok").setValue("TB_", "FB");
        first.append().setValue("TBNo_", tbNo).setValue("It_", 1);
        ServiceSign signed = call("SvrMyWorkFlow.check", first);
        assertTrue(signed.isOk(), signed.message());
        assertTrue(call("SvrMyWorkFlow.existWorkFlow", DataRow.of("TBNo_", tbNo)).dataOut().head().getBoolean("ExistWorkFlow_"));
        assertTrue(call("SvrMyWorkFlow.getAuditRecord", DataRow.of("TBNo_", tbNo)).dataOut().head().getString("result")
                .contains("同意 ok<br>2."));
    }

    @Test
    void aRefusalNeedsARemarkAndSetsTheDocumentBackToDraft() {
        // The document starts at Status_ 3 with a one-step workflow the current user signs. A
        // refusal with an empty remark is turned down, while one with a remark passes and sets the
        // document's Status_ back to 0.
        String tbNo = FormClient.uniqueCode("CP");
        sql("insert into cpbillh (CorpNo_,TBNo_,Status_) values (?,?,3)", corpNo(), tbNo);
        sql("insert into workflow_h (CorpNo_,TBNo_,TB_,Status_,AppUser_,AppDate_) values (?,?,'CP',0,?,now())", corpNo(), tbNo, userCode());
        sql("insert into workflow_b (CorpNo_,TBNo_,It_,CheckUser_,Status_) values (?,?,1,?,0)", corpNo(), tbNo, userCode());
        DataSet refuse = new DataSet();
        refuse.head().setValue("IsAgree_", false).setValue("CheckRemark_", "").setValue("TB_", "CP");
        refuse.append().setValue("TBNo_", tbNo).setValue("It_", 1);
        assertEquals("拒签时必须填写备注！", call("SvrMyWorkFlow.check", refuse).message());
        refuse.head().setValue("CheckRemark_", "金额不对");
        assertTrue(call("SvrMyWorkFlow.check", refuse).isOk());
        try (AppSession session = new AppSession()) {
            assertEquals(0, (int) FinanceDb.number(new Handle(session),
                    "select Status_ from cpbillh where CorpNo_=? and TBNo_=?", corpNo(), tbNo));
        }
    }

    @Test
    void namedRecordsAreNumberedAndNotRepeated() {
        // A name of only a space counts as empty. A new department gets D followed by at least
        // three digits, and the same name again is refused. A type under parent 1004 gets 1004
        // plus four digits. With IgnoreError, the repeated name returns the existing code instead
        // of an error.
        assertEquals("部门名称不允许为空！", call("TAppDept.Append", DataRow.of("Name_", " ")).message());
        String dept = FormClient.uniqueCode("部");
        String code = call("TAppDept.Append", DataRow.of("Name_", dept)).dataOut().head().getString("Code_");
        assertTrue(code.matches("D\\d{3,}"), code);
        assertEquals("部门 " + dept + " 已存在！", call("TAppDept.Append", DataRow.of("Name_", dept)).message());
        assertEquals(dept, call("TAppDept.downloadSingle", DataRow.of("Code_", code)).dataOut().head().getString("Name_"));

        String type = FormClient.uniqueCode("类");
        String typeCode = call("TAppObjType.Append", DataRow.of("PCode_", "1004", "Name_", type)).dataOut().head().getString("Code_");
        assertTrue(typeCode.matches("1004\\d{4}"), typeCode);
        assertEquals("类别 " + type + " 已存在！", call("TAppObjType.Append", DataRow.of("PCode_", "1004", "Name_", type)).message());
        assertEquals(typeCode, call("TAppObjType.Append", DataRow.of("PCode_", "1004", "Name_", type, "IgnoreError", true))
                .dataOut().head().getString("Code_"));
    }

    @Test
    void monthlyBalancesAreCarriedForwardFromTheMonthOn() {
        // One customer gets two months: 202401 with its opening balance and 202402 with movements
        // only and EndAmount_ 0. An empty YM is refused, and after carrying forward from 202401
        // the customer's ARAmount_ is expected to be -150.
        String cus = FormClient.uniqueCode("C");
        // the opening month keeps its opening balance (40); receipts (ActualAmount_) lower the balance
        sql("insert into arapamount (CorpNo_,YM_,TB_,ObjCode_,Currency_,InitAmount_,AddAmount_,BackAmount_,AdjAmount_,ActualAmount_,EndAmount_)"
                + " values (?,'202401','AR',?,'CNY',40,100,0,0,0,140),(?,'202402','AR',?,'CNY',0,50,30,0,10,0)", corpNo(), cus, corpNo(), cus);
        assertEquals("年月不允许为空！", call("TAppTaskTranAR.calARYM", DataRow.of("YM", "")).message());
        assertTrue(call("TAppTaskTranAR.calARYM", DataRow.of("YM", "202401")).isOk());
        assertEquals(-150, call("TAppCusInfo.GetCusARAmount", DataRow.of("CusCode_", cus)).dataOut().head().getDouble("ARAmount_"));
    }

    @Test
    void plannedCostSharesAndOrderProfitAreComputed() {
        // Rows of month 209907 are removed first, so earlier runs leave nothing behind. Costs of
        // 60, 30, 10 and 0 give cost_amount_ 100 and work_ratio_ 30/100 = 0.3, and a negative cost
        // is refused.
        String ym = "209907";
        sql("delete from project_cost where CorpNo_=? and ym_=?", corpNo(), ym);
        assertTrue(call("SvrInitCost.modifyProjectCost", DataRow.of("ym_", ym, "part_cost_", 60, "work_cost_", 30,
                "charge_cost_", 10, "other_cost_", 0)).isOk());
        DataSet plan = call("SvrInitCost.searchProjectCost", DataRow.of("ym_", ym)).dataOut();
        assertEquals(100, plan.getDouble("cost_amount_"));
        assertEquals(0.3, plan.getDouble("work_ratio_"));
        assertEquals("成本不允许为负数！", call("SvrInitCost.modifyProjectCost", DataRow.of("ym_", ym, "part_cost_", -1)).message());

        String ord = FormClient.uniqueCode("OD");
        DataSet lines = new DataSet();
        lines.append().setValue("TBNo_", ord).setValue("It_", 1).setValue("PartCode_", "P1").setValue("Num_", 10)
                .setValue("OriUP_", 20).setValue("OriAmount_", 200);
        assertTrue(call("TAppODToTB.AppendOrdCost", lines).isOk());
        assertTrue(call("TAppODToTB.ModifyOrdCost", DataRow.of("OrdNo_", ord, "OrdIt_", 1, "MatAmount_", 100, "LabAmount_", 40,
                "MakeAmount_", 10, "SaleUP_", 20)).isOk());
        DataRow cost = call("TAppODToTB.DownloadOrdCost", DataRow.of("OrdNo_", ord, "OrdIt_", 1)).dataOut().head();
        assertEquals(150, cost.getDouble("CostAmount_"));
        assertEquals(15, cost.getDouble("CostUP_"));
        assertEquals(25, cost.getDouble("ProfitRate_"));
        assertEquals("订单 " + ord + " 序 1 已导入！", call("TAppODToTB.AppendOrdCost", lines).message());
    }

    @Test
    void standardCostRollsUpTheBillOfMaterialAndMarksLoops() {
        // Product f uses 3 of material m at InUP_ 2, and l lists itself as its own material. After
        // the batch run, f's MaterialUP_ is expected to be 3 × 2 = 6 at BomLevel_ 1,
        // CalCostUPToInUP carries 6 into f's InUP_, and l gets ErrorCount_ 1. downProductCost
        // reads this month's part_std_cost and finds each product through AddSearch on its code.
        String m = FormClient.uniqueCode("M"), f = FormClient.uniqueCode("F"), l = FormClient.uniqueCode("L");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,InUP_) values (?,?,'料',2),(?,?,'品',0),(?,?,'环',0)", corpNo(), m, corpNo(), f,
                corpNo(), l);
        sql("insert into bom (CorpNo_,PartCode_,MaterialCode_,Num_) values (?,?,?,3),(?,?,?,1)", corpNo(), f, m, corpNo(), l, l);
        assertTrue(call("TAppTaskBOM.batchCalStdCost", DataRow.of("CalCostUPToInUP", true)).isOk());
        String ym = new cn.cerc.db.core.Datetime().getYearMonth();
        DataSet made = call("TAppPartStock.downProductCost", DataRow.of("YM_", ym, "SearchText_", f)).dataOut();
        assertEquals(6, made.getDouble("MaterialUP_"));
        assertEquals(1, made.getInt("BomLevel_"));
        assertEquals(6, call("TAppPartStock.download", DataRow.of("Code_", f)).dataOut().getDouble("InUP_"));
        assertEquals(1, call("TAppPartStock.downProductCost", DataRow.of("YM_", ym, "SearchText_", l)).dataOut().getInt("ErrorCount_"));
    }

    @Test
    void anEmptyClassGivesTheTotalsOfAllClasses() {
        // An empty Class1_ counts as absent, so Search_StockTotal_1 groups by p.Class1_ with no
        // class filter. The new class has its own row with Amount_ = Stock_ 3 × CostUP_ 2 = 6.
        String c = FormClient.uniqueCode("类"), p = FormClient.uniqueCode("P");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Class1_,CostUP_) values (?,?,'品',?,2)", corpNo(), p, c);
        sql("insert into partstock (CorpNo_,CWCode_,PartCode_,Stock_) values (?,'仓库',?,3)", corpNo(), p);
        DataSet total = call("TAppPartStock.Search_StockTotal_1", DataRow.of("Class1_", "")).dataOut();
        assertTrue(total.locate("Code_", c) && total.getDouble("Amount_") == 6, total.json());
    }

    @Test
    void theThirdPartyBalanceComesFromThePlatform() throws Exception {
        // The stub platform holds a balance of 88.5 for this company, and the property points the
        // service at the stub. The finally block clears the property and stops the stub whatever
        // the outcome.
        XiaoxiangServer platform = XiaoxiangServer.start(0);
        try {
            platform.setBalance(corpNo(), 88.5);
            System.setProperty("xiaoxiang.api.url", platform.getUrl());
            ServiceSign sync = call("SvrXiaoxiangAPI.syncThreeBalance", new DataRow());
            assertTrue(sync.isOk(), sync.message());
            assertEquals(88.5, sync.dataOut().head().getDouble("Balance_"));
        } finally {
            System.clearProperty("xiaoxiang.api.url");
            platform.stop();
        }
    }
}
