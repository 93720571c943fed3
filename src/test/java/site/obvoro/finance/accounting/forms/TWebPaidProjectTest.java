/*
 * Checks the summaries used by receipts and payments. A summary is created from one side, AP or
 * AR, through the TWebPaidProject form. Creating the same subject from the other side turns that
 * side on in the existing row. The row is then listed per side on the select page. Results are
 * read back through the TAppTranAP.paidDownload service. The class also checks the refusals for an
 * empty subject, a built-in subject, a repeated name, and deletion of a summary that both sides
 * use.
 */
package site.obvoro.finance.accounting.forms;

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
import site.obvoro.finance.FormClient;

/** 收付摘要管理: summaries for receipts and payments, created from one side and listed per side. */
class TWebPaidProjectTest {
    /**
     * Each test method gets its own instance and so its own client.
     */
    private final FormClient web = FormClient.start();

    /**
     * Runs a service locally under a new session and returns the sign for dataOut() or message().
     */
    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    /**
     * Reads every summary with an empty head; the tests then use locate on Name_ to find their own
     * row.
     */
    private static DataSet summaries() {
        return call("TAppTranAP.paidDownload", new DataRow()).dataOut();
    }

    @Test
    void aSummaryIsCreatedForOneSideAndTakenOverByTheOther() throws InterruptedException {
        String subject = FormClient.uniqueCode("摘要");
        // Posts the append form as the AP side, with a group.
        HttpResponse<String> saved = web.post("TWebPaidProject.append", "type", "AP", "subject", subject,
                "group", "运费", "opera", "append");
        // Success is a 302 redirect; on failure the body is passed as the assertion message, since
        // it holds the form's error text.
        assertEquals(302, saved.statusCode(), saved.body());
        assertTrue(saved.headers().firstValue("Location").orElse("").contains("TWebPaidProject.modify"));
        DataSet ds = summaries();
        assertTrue(ds.locate("Name_", subject));
        assertTrue(ds.getBoolean("EnableAP_"));
        assertFalse(ds.getBoolean("EnableAR_"));
        assertFalse(ds.getBoolean("System_"));
        assertEquals("运费", ds.getString("Group_"));
        // The creator is checked against a fixed user code.
        assertEquals("10000101", ds.getString("AppUser_"), "建档人员");
        assertTrue(ds.locate("Name_", "商品采购"), "the built-in summaries are seeded");
        assertTrue(ds.getBoolean("System_"));
        assertTrue(web.get("TWebPaidProject.select", "type", "AP").body().contains(subject));
        assertFalse(web.get("TWebPaidProject.select", "type", "AR").body().contains(subject));

        Thread.sleep(1100);
        // The same subject appended from the AR side succeeds, and it enables AR in the existing
        // row rather than making a new row.
        assertEquals(302, web.post("TWebPaidProject.append", "type", "AR", "subject", subject, "opera", "append").statusCode());
        ds = summaries();
        assertTrue(ds.locate("Name_", subject));
        assertTrue(ds.getBoolean("EnableAR_"));
        assertTrue(ds.getBoolean("EnableAP_"));
        assertTrue(ds.getDatetime("UpdateDate_").after(ds.getDatetime("AppDate_")), "更新时间 of the change");
        assertTrue(web.get("TWebPaidProject.select", "type", "AR").body().contains(subject));
        // 删除 from one side of a summary that both sides use keeps it
        web.get("TWebPaidProject.delete", "code", ds.getString("Code_"), "AR", "true");
        // The refusal is not read from the delete response; it shows on the next select page,
        // where FormClient.message picks it out.
        assertEquals("该摘要不允许删除！", FormClient.message(web.get("TWebPaidProject.select", "type", "AR").body()));
        assertTrue(summaries().locate("Name_", subject));
    }

    @Test
    void emptyBuiltInAndRepeatedSummariesAreRefused() {
        // The result is discarded. The call comes before the refusals below, which concern
        // built-in summaries that the first test shows the listing to hold.
        summaries();
        assertTrue(web.post("TWebPaidProject.append", "type", "AP", "subject", "", "opera", "append").body()
                .contains("摘要不能为空！"));
        assertTrue(web.post("TWebPaidProject.append", "type", "AP", "subject", "商品采购", "opera", "append").body()
                .contains("摘要 【商品采购】 为应付登记的系统内置摘要，不允许建立！"));
        assertTrue(web.post("TWebPaidProject.append", "type", "AR", "subject", "商品销售", "opera", "append").body()
                .contains("摘要 【商品销售】 为应收登记的系统内置摘要，不允许建立！"));
        String subject = FormClient.uniqueCode("摘要");
        assertTrue(call("TAppTranAP.paidAppend", DataRow.of("Name_", subject, "AP_", true)).isOk());
        assertEquals(String.format("摘要 %s 已经存在，不允许重复建立！", subject),
                call("TAppTranAP.paidAppend", DataRow.of("Name_", subject, "AR_", true)).message());
    }
}
