/*
 * Calls the article services in-process through ServiceSign, after inserting a supplier and
 * employees with plain SQL. Each test follows an article from its class through slips that are
 * appended, filled by modify with one line, and confirmed by update_status with Status_ 1. Within
 * a test, one DataRow line is carried from slip to slip and changed in place: the source slip's
 * number and line (FCNo_/FCIt_, later BUNo_/BUIt_) and the next quantity. The order of those
 * setValue calls therefore decides what each slip links to and moves. Stock, the in/out query and
 * the employee report are read back between steps, and the web client checks the list page and the
 * PDF prints.
 */
package site.obvoro.finance.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/**
 * 物品名称维护, 物品入库单, 物品领用单, 物品进出查询, 个人领用报表: an article is named, taken in, handed to an
 * employee; the in/out query and the employee's report show it, and both slips print as PDF.
 */
class ChargeArticlesTest {
    private final FormClient web = FormClient.start();

    /**
     * Runs the service under a fresh AppSession that is closed on return. A DataSet is passed
     * whole; anything else is cast to DataRow and sent as the head, so another type fails the
     * cast.
     */
    private static ServiceSign call(String service, Object headIn) {
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            return headIn instanceof DataSet ds ? new ServiceSign(service).callLocal(handle, ds)
                    : new ServiceSign(service).callLocal(handle, (DataRow) headIn);
        }
    }

    /**
     * Parameters bind in order, with args[0] going to the first placeholder, since JDBC counts
     * from 1.
     */
    private static void sql(String text, Object... args) throws Exception {
        try (Connection conn = MysqlDatabase.open(); PreparedStatement ps = conn.prepareStatement(text)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /**
     * Builds a one-line slip. The head carries the slip number, employee and supplier with
     * PayType_ 0, and the single line takes the fields of line.
     */
    private static DataSet slip(String tbNo, String hCode, String supCode, DataRow line) {
        DataSet ds = new DataSet();
        ds.head().setValue("TBNo_", tbNo).setValue("HCode_", hCode).setValue("SupCode_", supCode).setValue("PayType_", 0);
        ds.append().current().copyValues(line);
        return ds;
    }

    @Test
    void anArticleIsTakenInHandedOutAndReported() throws Exception {
        String sup = FormClient.uniqueCode("S"), hr = FormClient.uniqueCode("H"), ware = FormClient.uniqueCode("物品");
        String cw = FormClient.uniqueCode("C");
        // Supplier and employee rows are inserted straight into their tables, with codes unique to
        // this run, so the services below find them.
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001',?,?,?)", sup, sup, sup);
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_,Mobile_,WorkStatus_,Position_) values ('100001',?,?,'',?,1,'文员')", hr, hr, hr);

        assertTrue(call("SvrChargeClass.append", DataRow.of("ClassName_", "办公", "WareName_", ware, "Unit_", "个", "CWCode_", cw)).isOk());
        DataSet classes = call("SvrChargeClass.search", DataRow.of("WareName_", ware)).dataOut();
        classes.first();
        // The class search gives the class code that every slip line needs; the ware code itself
        // is new for each run.
        String classCode = classes.getString("ClassCode_");
        String wareCode = FormClient.uniqueCode("W");
        DataRow line = DataRow.of("It_", 1, "ClassCode_", classCode, "WareCode_", wareCode, "WareSpec_", "A4", "Unit_", "个",
                "Num_", 5, "Price_", 2.5, "CWCode_", cw);

        // appendHead returns the new FC slip's number in the head of its output.
        String fc = call("SvrChargeTranFC.appendHead", DataRow.of("SupCode_", sup)).dataOut().head().getString("TBNo_");
        ServiceSign svr = call("SvrChargeTranFC.modify", slip(fc, hr, sup, line));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("管理员", call("SvrChargeTranFC.download", DataRow.of("TBNo_", fc)).dataOut().head().getString("AppName_"));
        svr = call("SvrChargeTranFC.update_status", DataRow.of("TBNo_", fc, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        line.setValue("FCNo_", fc).setValue("FCIt_", 1);

        String au = call("SvrChargeTranAU.append", DataRow.of("SupCode_", sup)).dataOut().head().getString("TBNo_");
        svr = call("SvrChargeTranAU.modify", slip(au, hr, sup, line));
        assertTrue(svr.isOk(), svr.message());
        // OriAmount_ is Num_ times Price_: 5 × 2.5 = 12.5.
        assertEquals(12.5, svr.dataOut().getDouble("OriAmount_"), 0.001);
        svr = call("SvrChargeTranAU.update_status", DataRow.of("TBNo_", au, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        DataSet info = call("SvrChargeInfo.search", DataRow.of("WareCode_", wareCode, "CWCode_", cw)).dataOut();
        // Only the confirmed AU slip adds stock, 5 pieces in.
        assertEquals(5, info.getDouble("Stock_"), 0.001);

        String bu = call("SvrChargeTranBU.append", DataRow.of()).dataOut().head().getString("TBNo_");
        // Num_ becomes 2 on the shared line before the BU slip takes it, and the supplier is left
        // empty for a hand-out.
        svr = call("SvrChargeTranBU.modify", slip(bu, hr, "", line.setValue("Num_", 2)));
        assertTrue(svr.isOk(), svr.message());
        svr = call("SvrChargeTranBU.update_status", DataRow.of("TBNo_", bu, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        assertEquals("管理员", call("SvrChargeTranBU.download", DataRow.of("TBNo_", bu)).dataOut().head().getString("UpdateName_"));
        // 5 in and 2 handed out leave 3.
        assertEquals(3, call("SvrChargeInfo.search", DataRow.of("WareCode_", wareCode, "CWCode_", cw)).dataOut().getDouble("Stock_"), 0.001);

        DataSet io = call("SvrChargeInOut.search", DataRow.of("TBDate_From", "2000-01-01", "CWCode_", cw)).dataOut();
        // Two rows so far. The BU row is typed 领用, with amount 2 × 2.5 = 5.
        assertEquals(2, io.size());
        assertTrue(io.locate("TB_", "BU"));
        assertEquals("领用", io.getString("TypeName"));
        assertEquals(5.0, io.getDouble("Amount_"), 0.001);
        assertTrue(web.get("FrmChargeInOut", "submit", "submit", "TBDate_From", "2000-01-01", "CWCode_", cw).body().contains(bu));

        DataSet report = call("SvrChargeInfo.searchReport", DataRow.of("HCode_", hr)).dataOut();
        assertEquals(1, report.size());
        assertEquals(ware, report.getString("WareName_"));
        assertEquals("文员", report.getString("Position_"));

        line.setValue("Num_", 1).setValue("BUNo_", bu).setValue("BUIt_", 1);
        // 物品交接单: the article goes from hr to hr2, whose report then shows it
        String hr2 = FormClient.uniqueCode("H");
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_,Mobile_,WorkStatus_) values ('100001',?,?,'',?,1)", hr2, hr2, hr2);
        String rm = call("SvrChargeTranRM.appendHead", DataRow.of("HCode_", hr, "TransferCode_", hr2)).dataOut().head().getString("TBNo_");
        DataSet rmSlip = slip(rm, hr, "", line);
        // slip() sets no receiver, so TransferCode_ is added to the head here.
        rmSlip.head().setValue("TransferCode_", hr2);
        svr = call("SvrChargeTranRM.modify", rmSlip);
        assertTrue(svr.isOk(), svr.message());
        svr = call("SvrChargeTranRM.update_status", DataRow.of("TBNo_", rm, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        // Once the RM slip takes effect, hr2's report lists the article.
        assertEquals(ware, call("SvrChargeInfo.searchReport", DataRow.of("HCode_", hr2)).dataOut().getString("WareName_"));
        assertTrue(web.get("FrmChargeTranRM.printPDF", "tbNo", rm).body().startsWith("%PDF"));

        String at = call("SvrChargeTranAT.append", DataRow.of()).dataOut().head().getString("TBNo_");
        svr = call("SvrChargeTranAT.modify", slip(at, hr, "", line));
        assertTrue(svr.isOk(), svr.message());
        svr = call("SvrChargeTranAT.update_status", DataRow.of("TBNo_", at, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        String bl = call("SvrChargeTranBL.append", DataRow.of()).dataOut().head().getString("TBNo_");
        svr = call("SvrChargeTranBL.modify", slip(bl, hr, "", line));
        assertTrue(svr.isOk(), svr.message());
        svr = call("SvrChargeTranBL.update_status", DataRow.of("TBNo_", bl, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        io = call("SvrChargeInOut.search", DataRow.of("TBDate_From", "2000-01-01", "CWCode_", cw)).dataOut();
        // Four rows now, one of them the BL slip typed 报废.
        assertEquals(4, io.size());
        assertTrue(io.locate("TB_", "BL"));
        assertEquals("报废", io.getString("TypeName"));
        assertTrue(web.get("FrmChargeTranAT.printPDF", "tbNo", at).body().startsWith("%PDF"));
        assertTrue(web.get("FrmChargeTranBL.printPDF", "tbNo", bl).body().startsWith("%PDF"));

        for (String url : new String[] { "FrmChargeTranFC.printPDF", "FrmChargeTranAU.printPDF", "FrmChargeTranBU.printPDF" }) {
            // Picks the slip number by the code in the action name: AU, then FC, otherwise BU.
            var r = web.get(url, "tbNo", url.contains("AU") ? au : url.contains("FC") ? fc : bu);
            assertTrue(r.body().startsWith("%PDF"), url);
        }
    }

    /**
     * Requests 5 on FC and receives 3 on a first AU slip. It then shows that a second AU going
     * past the request is refused, that a voided AU cannot be confirmed, and that stock stays at
     * the first 3.
     */
    @Test
    void receiptsKeepWithinTheRequisitionAndTheirState() throws Exception {
        String sup = FormClient.uniqueCode("S"), hr = FormClient.uniqueCode("H"), ware = FormClient.uniqueCode("物品");
        String cw = FormClient.uniqueCode("C");
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001',?,?,?)", sup, sup, sup);
        sql("insert into p_hr (CorpNo_,Code_,Name_,DeptCode_,Mobile_,WorkStatus_) values ('100001',?,?,'',?,1)", hr, hr, hr);
        assertTrue(call("SvrChargeClass.append", DataRow.of("ClassName_", "办公", "WareName_", ware, "Unit_", "个", "CWCode_", cw)).isOk());
        String classCode = call("SvrChargeClass.search", DataRow.of("WareName_", ware)).dataOut().getString("ClassCode_");
        DataRow line = DataRow.of("It_", 1, "ClassCode_", classCode, "WareCode_", FormClient.uniqueCode("W"), "WareSpec_", "A4",
                "Unit_", "个", "Num_", 5, "Price_", 2, "CWCode_", cw);
        String fc = call("SvrChargeTranFC.appendHead", DataRow.of("SupCode_", sup)).dataOut().head().getString("TBNo_");
        assertTrue(call("SvrChargeTranFC.modify", slip(fc, hr, sup, line)).isOk());
        assertTrue(call("SvrChargeTranFC.update_status", DataRow.of("TBNo_", fc, "Status_", 1)).isOk());
        line.setValue("FCNo_", fc).setValue("FCIt_", 1).setValue("Num_", 3);

        String au1 = call("SvrChargeTranAU.append", DataRow.of("SupCode_", sup)).dataOut().head().getString("TBNo_");
        assertTrue(call("SvrChargeTranAU.modify", slip(au1, hr, sup, line)).isOk());
        ServiceSign svr = call("SvrChargeTranAU.update_status", DataRow.of("TBNo_", au1, "Status_", 1));
        assertTrue(svr.isOk(), svr.message());
        // the confirmed receipt keeps its lines, also when the saving client sends no Final_
        assertEquals("调用错误，不能保存已生效的数据", call("SvrChargeTranAU.modify", slip(au1, hr, sup, line.setValue("Num_", 1))).message());

        // 3 more of the 5 requested would take in 6
        String au2 = call("SvrChargeTranAU.append", DataRow.of("SupCode_", sup)).dataOut().head().getString("TBNo_");
        assertTrue(call("SvrChargeTranAU.modify", slip(au2, hr, sup, line.setValue("Num_", 3))).isOk());
        // 3 received plus 3 more is 6, over the 5 requested. Saving succeeded, but confirming
        // fails.
        assertEquals("进库数量不允许大于请购数量", call("SvrChargeTranAU.update_status", DataRow.of("TBNo_", au2, "Status_", 1)).message());
        // a voided receipt is not taken in
        assertTrue(call("SvrChargeTranAU.modify", slip(au2, hr, sup, line.setValue("Num_", 2))).isOk());
        assertTrue(call("SvrChargeTranAU.update_status", DataRow.of("TBNo_", au2, "Status_", -1)).isOk());
        assertEquals("此单据已作废，不允许确认！", call("SvrChargeTranAU.update_status", DataRow.of("TBNo_", au2, "Status_", 1)).message());
        // Only au1's 3 pieces reached stock.
        assertEquals(3, call("SvrChargeInfo.search", DataRow.of("WareCode_", line.getString("WareCode_"), "CWCode_", cw)).dataOut()
                .getDouble("Stock_"), 0.001);
    }

    @Test
    void thePickerSearchesByDateAndText() {
        // Only checks that the picker search runs with a date range and text; its rows are not
        // inspected.
        ServiceSign svr = call("SvrChargeClass.searchByFC", DataRow.of("TBDate_From", "2000-01-01", "TBDate_To", "2000-01-31", "SearchText_", "A4"));
        assertTrue(svr.isOk(), svr.message());
    }

    @Test
    void missingFieldsAreRefused() {
        // Each call blanks or leaves out the field its service requires and checks the refusal
        // message.
        assertEquals("物品名称不允许为空！", call("SvrChargeClass.append", DataRow.of("ClassName_", "办公", "WareName_", "")).message());
        assertEquals("供应商不允许为空！", call("SvrChargeTranAU.append", DataRow.of("SupCode_", "")).message());
        assertEquals("员工工号不允许为空！", call("SvrChargeInfo.searchReport", DataRow.of("HCode_", "")).message());
        assertEquals("起始日期不允许为空！", call("SvrChargeInOut.search", DataRow.of()).message());
        assertEquals("接收人员不允许为空！", call("SvrChargeTranRM.appendHead", DataRow.of("HCode_", "H1", "TransferCode_", "")).message());
    }
}
