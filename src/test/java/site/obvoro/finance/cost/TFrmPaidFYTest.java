/*
 * Exercises the expense slip service TAppTranFY by local calls that send a DataSet head with
 * lines, and the TFrmPaidFY pages through FormClient. One test appends and prints a slip, adds a
 * line and an accounting item, modifies it and exports the list. Another checks the remark length
 * limit. A third sets a slip effective and finds it by searching the list with the status its
 * select would post.
 */
package site.obvoro.finance.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 费用单登记: an expense slip is saved with the sum of its lines and prints as PDF; an over-long remark is refused. */
class TFrmPaidFYTest {
    private final FormClient web = FormClient.start();

    /**
     * Returns the sign unchecked, so tests can read either dataOut or the refusal message.
     */
    private static ServiceSign call(String service, DataSet dataIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), dataIn);
        }
    }

    /**
     * An empty TBNo_ leaves numbering to the service. The slip is dated and due today with no
     * department, and its two lines of 120.5 and 30 add to 150.5.
     */
    private static DataSet slip(String remark) {
        DataSet ds = new DataSet();
        ds.head().setValue("TB_", "FY").setValue("TBNo_", "").setValue("TBDate_", new FastDate().toString())
                .setValue("DueDate_", new FastDate().toString()).setValue("Remark_", remark).setValue("DeptCode_", "");
        ds.append().setValue("Subject_", "差旅费").setValue("OriAmount_", 120.5).setValue("Remark_", "");
        ds.append().setValue("Subject_", "餐费").setValue("OriAmount_", 30).setValue("Remark_", "");
        return ds;
    }

    @Test
    void aSlipIsSavedAndPrinted() {
        String remark = FormClient.uniqueCode("费用");
        ServiceSign svr = call("TAppTranFY.append", slip(remark));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        assertTrue(tbNo.startsWith("FY"), tbNo);
        assertEquals(150.5, svr.dataOut().head().getDouble("OriAmount_"), 0.001);
        // A PDF body begins with the %PDF signature.
        assertTrue(web.get("TFrmPaidFY.exportPdf", "tbNo", tbNo).body().startsWith("%PDF"));

        DataSet in = new DataSet();
        in.head().setValue("TBNo_", tbNo).setValue("TB_", "FY");
        // download returns the saved head and lines, so appending to that set keeps the existing
        // two lines when it is sent to modify.
        DataSet slip = call("TAppTranFY.download", in).dataOut();
        slip.append().setValue("Subject_", "车费").setValue("OriAmount_", 9.5).setValue("Remark_", "");
        String item = FormClient.uniqueCode("项目"); // 项目名称: an item of 核算项目维护, kept by 保存
        DataSet items = new DataSet();
        items.head().setValue("name_", item).setValue("SearchText_", item);
        assertTrue(call("SvrAccountingItem.append", items).isOk());
        // The item's code_ is only known after the append, so it is looked up by the same
        // SearchText_.
        slip.head().setValue("ItemCode_", call("SvrAccountingItem.search", items).dataOut().getString("code_"));
        svr = call("TAppTranFY.modify", slip);
        assertTrue(svr.isOk(), svr.message());
        // 150.5 + 9.5 = 160.
        assertEquals(160, svr.dataOut().head().getDouble("OriAmount_"), 0.001);
        assertEquals(item, call("TAppTranFY.download", in).dataOut().head().getString("ItemName_"));

        // the list page's export link sends the listed slips as an Excel sheet
        String page = web.get("TFrmPaidFY", "submit", "submit", "SearchText_", tbNo).body();
        // The link may sit in a single- or double-quoted attribute, and the match stops at the
        // closing quote.
        Matcher link = Pattern.compile("TFrmPaidFY\\.export\\?[^\"']+").matcher(page);
        assertTrue(link.find(), page);
        // &amp; from the page is turned back into & before the request.
        HttpResponse<String> xls = web.get(link.group().replace("&amp;", "&"));
        assertTrue(xls.headers().firstValue("Content-Type").orElse("").startsWith("application/vnd.ms-excel"));
    }

    @Test
    void anOverLongRemarkIsRefused() {
        // 101 characters, one past the limit of 100.
        assertEquals("备注栏位的填写内容只允许在100字以内！", call("TAppTranFY.append", slip("长".repeat(101))).message());
    }

    @Test
    void anEffectiveSlipIsListedAfterASearch() {
        String tbNo = call("TAppTranFY.append", slip("")).dataOut().head().getString("TBNo_");
        DataSet in = new DataSet();
        in.head().copyValues(DataRow.of("TBNo_", tbNo, "Status_", 1));
        assertTrue(call("TAppTranFY.update_status", in).isOk());
        // the status that the list's select posts: its selected option, else its first
        String select = web.get("TFrmPaidFY").body().replaceAll("(?s).*<select name='Status_'>(.*?)</select>.*", "$1");
        Matcher chosen = Pattern.compile("value='([^']*)' selected").matcher(select);
        // With no selected option, the first option's value is used, which is what a browser would
        // post.
        String status = chosen.find() ? chosen.group(1) : select.replaceAll("(?s)^<option value='([^']*)'.*", "$1");
        String page = web.get("TFrmPaidFY", "submit", "search", "SearchText_", tbNo, "Status_", status).body();
        // The row's link to the slip shows that it is listed.
        assertTrue(page.contains("TFrmPaidFY.modify?tbNo=" + tbNo), page);
    }
}
