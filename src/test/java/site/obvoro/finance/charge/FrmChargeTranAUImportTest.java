package site.obvoro.finance.charge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlDatabase;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 物品入库单 从请购单导入: the chosen requisition line is added and the answer carries the page's new menu bar; its date can be posted. */
class FrmChargeTranAUImportTest {
    private final FormClient web = FormClient.start();

    /**
     * Fails at the service that refused, with its message, and otherwise returns its output.
     */
    private static DataSet call(String service, Object in) {
        try (AppSession session = new AppSession()) {
            ServiceSign sign = new ServiceSign(service);
            ServiceSign svr = in instanceof DataSet ds ? sign.callLocal(new Handle(session), ds)
                    : sign.callLocal(new Handle(session), (DataRow) in);
            assertTrue(svr.isOk(), service + ": " + svr.message());
            return svr.dataOut();
        }
    }

    /** A row of a table that other modules keep (supplier, staff): the book, then the code as every other field. */
    private static void insert(String table, String fields, String code) throws Exception {
        int n = fields.split(",").length;
        try (Connection conn = MysqlDatabase.open(); PreparedStatement ps = conn.prepareStatement(
                String.format("insert into %s (CorpNo_,%s) values ('100001'%s)", table, fields, ",?".repeat(n)))) {
            for (int i = 1; i <= n; i++)
                ps.setString(i, code);
            ps.executeUpdate();
        }
    }

    @Test
    void aRequisitionLineIsImportedIntoTheReceipt() throws Exception {
        String sup = FormClient.uniqueCode("S"), hr = FormClient.uniqueCode("H"), cw = FormClient.uniqueCode("C");
        String ware = FormClient.uniqueCode("物品");
        insert("supinfo", "Code_,Name_,ShortName_", sup);
        insert("p_hr", "Code_,Name_,Mobile_", hr);
        call("SvrChargeClass.append", DataRow.of("ClassName_", "办公", "WareName_", ware, "Unit_", "个", "CWCode_", cw,
                "IsVisible_", true));
        // IsVisible_ true is sent so the new article is offered for choice.
        String classCode = call("SvrChargeClass.search", DataRow.of("WareName_", ware)).getString("ClassCode_");
        String fc = call("SvrChargeTranFC.appendHead", DataRow.of("SupCode_", sup)).head().getString("TBNo_");
        DataSet slip = new DataSet();
        slip.head().setValue("TBNo_", fc).setValue("HCode_", hr).setValue("SupCode_", sup).setValue("PayType_", 0);
        slip.append().setValue("It_", 1).setValue("ClassCode_", classCode).setValue("WareCode_", FormClient.uniqueCode("W"))
                .setValue("Unit_", "个").setValue("Num_", 3).setValue("Price_", 2).setValue("CWCode_", cw);
        call("SvrChargeTranFC.modify", slip);
        call("SvrChargeTranFC.update_status", DataRow.of("TBNo_", fc, "Status_", 1));
        String au = call("SvrChargeTranAU.append", DataRow.of("SupCode_", sup)).head().getString("TBNo_");
        DataSet receipt = new DataSet();
        receipt.head().setValue("TBNo_", au).setValue("HCode_", hr).setValue("SupCode_", sup).setValue("PayType_", 0);
        // The receipt is saved with a head but no lines, so the import adds its first line.
        call("SvrChargeTranAU.modify", receipt);

        // the head's date shows as the date its input's pattern asks for, so that the page's 生效 can post
        Matcher date = Pattern.compile("name='TBDate_' value='([^']*)'[^>]* pattern='([^']*)'")
                .matcher(web.get("FrmChargeTranAU.modify", "tbNo", au).body());
        // The shown date must match the input's own pattern, or the browser would refuse to post
        // the form.
        assertTrue(date.find() && date.group(1).matches(date.group(2)), date.toString());
        // the import page lists the requisition under its default number filter FC*
        assertTrue(web.get("FrmChargeTranAU.impFromFC", "TBNo", au).body().contains(fc));
        // Each product is a requisition number and its line number joined by a backtick.
        String answer = web.post("FrmChargeTranAU.copyFCToAU", "products", fc + "`1").body();
        assertTrue(answer.startsWith("{") && answer.endsWith("}"), answer); // the page's script reads it as JSON
        // An empty msg means nothing was refused; num is the count of lines added.
        assertTrue(answer.contains("\"msg\":\"\"") && answer.contains("\"num\":1"), answer);
        assertTrue(answer.contains("menuBar") && answer.contains(au + " (1)"), answer);
    }
}
