/*
 * Checks that the request number on the FrmWareTranFB.createDC page links to a page of that
 * request.
 */
package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** An asset document's number in a list links to that document's own page. */
class AssetLinksTest {
    private final FormClient web = FormClient.start();

    @Test
    void theRequestNumberOnCreateDCOpensTheRequest() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            // Appends a request for department D01 and takes its number from the returned head.
            String fb = WareFlowTest.call(h, "SvrWareTranFB.append", "DeptCode_", "D01").head().getString("TBNo_");
            DataSet in = WareFlowTest.head("TBNo_", fb);
            // One line: quantity 1 at price 10, for an asset class from WareFlowTest.
            in.append().setValue("It_", 1).setValue("ClassCode_", WareFlowTest.assetClass(h)).setValue("Unit_", "台")
                    .setValue("Num_", 1).setValue("Price_", 10).setValue("OriAmount_", 10);
            WareFlowTest.call(h, "SvrWareTranFB.modify", in);
            // Captures the href of the anchor whose text is the request number.
            Matcher link = Pattern.compile("href='([^']*)'>" + fb + "</a>").matcher(web.get("FrmWareTranFB.createDC", "tbNo", fb).body());
            assertTrue(link.find());
            // The href comes from HTML, so &amp; is turned back into & before it is requested.
            HttpResponse<String> page = web.get(link.group(1).replace("&amp;", "&"));
            assertEquals(200, page.statusCode(), link.group(1));
            // The linked page must carry a TBNo_ input holding this number.
            assertTrue(page.body().contains("name='TBNo_' value='" + fb + "'"), page.body());
        }
    }
}
