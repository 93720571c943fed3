/*
 * Walks one adjustment of a new supplier through its screens: it is opened, given one line, put
 * into effect, printed and set back. Taking effect also makes a statement in cpbillh/cpbillb. The
 * test waits for that statement, checks that the statement screen alone leaves it in force, and
 * checks that undoing the adjustment takes it to status 2. Last, an EC document's page must link
 * to its own list.
 */
package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;
import site.obvoro.finance.cp.CpcrTestData;

/**
 * 应付调整单 (TFrmPaidPA on the TFrmPaid base): a document of a supplier gets a line, takes effect, prints and is
 * undone together with the statement made for it.
 */
class TFrmPaidTest {
    private final FormClient web = FormClient.start();

    @Test
    void anAdjustmentIsEnteredConfirmedPrintedAndUndoneWithItsStatement() throws InterruptedException {
        String sup = FormClient.uniqueCode("供");
        String supCode;
        // The session closes once the new supplier's Code_ has been read from the service's output
        // head.
        try (AppSession session = new AppSession()) {
            DataSet in = new DataSet();
            in.head().copyValues(DataRow.of("ShortName_", sup, "Name_", sup));
            ServiceSign svr = new ServiceSign("TAppSupInfo.Append").callLocal(new Handle(session), in);
            assertTrue(svr.isOk(), svr.message());
            supCode = svr.dataOut().head().getString("Code_");
        }
        HttpResponse<String> head = web.get("TFrmPaidPA.appendHead", "code", supCode);
        // The new document number comes from the redirect's Location header, or from the body when
        // there is no such header.
        String location = head.headers().firstValue("Location").orElse(head.body());
        Matcher no = Pattern.compile("tbNo=(\\w+)").matcher(location);
        assertTrue(no.find(), location);
        String tbNo = no.group(1);
        // appendBody below passes no tbNo, so it relies on this opening of the document in the
        // same web session.
        assertEquals(200, web.get("TFrmPaidPA.modify", "tbNo", tbNo).statusCode());
        web.post("TFrmPaidPA.appendBody", "subject", "运费补差", "amount", "120.5", "remark", "");
        String page = web.get("TFrmPaidPA.modify", "tbNo", tbNo).body();
        assertTrue(page.contains("运费补差") && page.contains("120.5"), page);
        // The reply is JSON. The regex keeps only the msg value, and the same success text is
        // expected for status 1 and for status 0.
        assertEquals("单据生效成功!", web.get("TFrmPaidPA.updateStatus", "tbNo", tbNo, "status", "1").body()
                .replaceAll(".*\"msg\":\"([^\"]*)\".*", "$1"));
        HttpResponse<String> pdf = web.get("TFrmPaidPA.exportPdf_PY02_A4", "tbNo", tbNo);
        assertTrue(pdf.body().startsWith("%PDF"), pdf.body());

        // 生效 made its statement (随单生成); that one is undone with the adjustment, not by hand
        DataSet line = CpcrTestData.rows("cpbillb", "SrcNo_='" + tbNo + "'");
        // The statement line appears with a delay, so it is read again every 100 ms, 50 times at
        // most, five seconds in all.
        for (int i = 0; i < 50 && line.eof(); i++) {
            Thread.sleep(100);
            line = CpcrTestData.rows("cpbillb", "SrcNo_='" + tbNo + "'");
        }
        String cp = line.getString("TBNo_");
        web.post("FrmTranCPBill.modify", "tbNo", cp, "status", "0");
        // The statement screen's request for status 0 leaves the statement at 1, because a
        // statement made with its adjustment is not undone by hand.
        assertEquals(1, CpcrTestData.rows("cpbillh", "TBNo_='" + cp + "'").getInt("Status_"));
        assertEquals("单据生效成功!", web.get("TFrmPaidPA.updateStatus", "tbNo", tbNo, "status", "0").body()
                .replaceAll(".*\"msg\":\"([^\"]*)\".*", "$1"));
        assertEquals(0, CpcrTestData.rows("apdepth", "TBNo_='" + tbNo + "'").getInt("Status_"));
        // The statement reaches status 2 only some time after the adjustment is undone, so it is
        // polled again for up to five seconds.
        for (int i = 0; i < 50 && CpcrTestData.rows("cpbillh", "TBNo_='" + cp + "'").getInt("Status_") != 2; i++)
            Thread.sleep(100);
        assertEquals(2, CpcrTestData.rows("cpbillh", "TBNo_='" + cp + "'").getInt("Status_"));

        // a 预付调整单 leads back to its own list, not to 预收调整单's
        head = web.get("TFrmPaidEC.appendHead", "code", supCode);
        no = Pattern.compile("tbNo=(\\w+)").matcher(head.headers().firstValue("Location").orElse(head.body()));
        assertTrue(no.find());
        page = web.get("TFrmPaidEC.modify", "tbNo", no.group(1)).body();
        assertTrue(page.contains("<a href='TFrmPaidEC'>预付调整单</a>"), page);
    }
}
