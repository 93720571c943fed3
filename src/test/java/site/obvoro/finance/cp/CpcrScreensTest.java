/*
 * Opens each payable and receivable screen with a GET and checks for status 200 and its title in
 * the body. The two statement screens are skipped while their classes are not in the build.
 */
package site.obvoro.finance.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import site.obvoro.finance.FormClient;

/** Every payable/receivable screen opens from the start with its title. */
class CpcrScreensTest {
    private final FormClient web = FormClient.start();

    @ParameterizedTest
    @CsvSource({ "FrmAPSourceToCP,应付对账作业", "FrmAcCpInit,应付期初录入", "FrmAcCpPerInit,个人应付期初录入",
            "FrmCPInvoiceApply,进项发票申请", "FrmCRYearReport,应收年报统计", "FrmCheckCPInvoice,进项发票汇总表",
            "FrmCpBillType,应付类型维护", "FrmCpChange,应付变更单", "FrmTranCPBill,应付对账单", "FrmTranCPInvoice,进项发票管理",
            "FrmARSourceToCR,应收对账作业", "FrmAcCrInit,应收期初录入", "FrmCPYearReport,应付年报统计",
            "FrmCRInvoiceApply,销项发票申请审核", "FrmChangeAll,变更记录查询", "FrmCheckCRInvoice,销项发票汇总表",
            "FrmCrBillType,应收类型维护", "FrmCrChange,应收变更单", "FrmCusARBill,客户应收账款对账单",
            "FrmTranCRBill,应收对账单", "FrmTranCRInvoice,销项发票管理" })
    void theScreenOpens(String form, String title) {
        // Only FrmTranCPBill and FrmTranCRBill match here. substring(7, 9) takes CP or CR and
        // lowers it to the package name, giving for example
        // site.obvoro.finance.cp.forms.FrmTranCPBill.
        if (form.startsWith("FrmTranC") && form.endsWith("Bill"))
            CpcrTestData.assumeBuilt("site.obvoro.finance." + form.substring(7, 9).toLowerCase() + ".forms." + form);
        var response = web.get(form);
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains(title), response.body());
    }
}
