/*
 * Checks the voucher-class screen and its service. It covers listing the classes, refusing edits
 * that name no class, an unknown class or no sequence, and showing a source's template fields on
 * the page. It also checks the redirect after a template line is appended. Service calls go
 * through call, each in its own AppSession, while page requests go through the web field.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 凭证类别维护: the voucher classes of the book and the checks on editing them. */
class FrmSourceTemplateTest {
    private final FormClient web = FormClient.start();

    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    @Test
    void anUnknownOrMissingVoucherClassIsRefused() {
        assertEquals(200, web.get("FrmSourceTemplate").statusCode());
        assertTrue(call("SvrSourceTemplate.search", new DataRow()).isOk());
        // An empty head must be refused on the missing class before anything is looked up.
        assertEquals("凭证类不允许为空！", call("SvrSourceTemplate.typeModify", new DataRow()).message());
        assertEquals("凭证类：NONE 不存在 无法修改", call("SvrSourceTemplate.typeModify",
                DataRow.of("source_class_", "NONE", "title_", "X")).message());
        // Although NONE is not a known class, the expected refusal here is about the missing
        // sequence.
        assertEquals("序不允许为空！", call("SvrSourceTemplate.templateModify", DataRow.of("source_class_", "NONE")).message());
    }

    @Test
    void aVoucherSourceIsListedWithTheFieldsItsTemplatesName() {
        DataSet types = call("SvrSourceTemplate.search", new DataRow()).dataOut();
        // locate moves the current row to the match, so the title read next belongs to
        // AccSourceAP. The whole list is shown if the class is absent.
        assertTrue(types.locate("source_class_", "AccSourceAP"), types.toString());
        assertEquals("付款单", types.getString("title_"));
        String page = web.get("FrmSourceTemplate.templateExecute", "source_class_", "AccSourceAP").body();
        // The page is expected to show each field as "field: caption", and both of these pairs
        // must appear.
        assertTrue(page.contains("OriAmount_: 金额") && page.contains("ObjCode_: 供应商代码"), page);
    }

    /** 增加 of a template line opens the list on the line's group (默认, its name encoded once). */
    @Test
    void anAddedLineOpensTheListOnItsGroup() {
        var r = web.post("FrmSourceTemplate.appendModify", "source_class_", "AccSourceAP", "opera", "save", "temp_group_", "默认",
                "acc_code_", "2202", "subject_", "付款", "dr_amount_", "{OriAmount_}");
        // The expected Location carries 默认 percent-encoded as UTF-8 exactly once. Encoding it a
        // second time would turn each % into %25, and this comparison would fail.
        assertEquals("FrmSourceTemplate.templateExecute?source_class_=AccSourceAP&temp_group_=%E9%BB%98%E8%AE%A4",
                r.headers().firstValue("Location").orElse(""));
    }
}
