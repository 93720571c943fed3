package site.obvoro.finance.bank.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.bank.BankTestData.call;
import static site.obvoro.finance.bank.BankTestData.newBank;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import site.obvoro.finance.FormClient;

/** 银行存款余额: the opening balance entered in 资金期初录入 listed by month, exported to Excel, with its detail printed as PDF. */
class TSchAccBook1300Test {
    private final FormClient web = FormClient.start();

    @Test
    void aBankBalanceIsListedAndItsDetailPrinted() {
        String bank = newBank();
        assertTrue(call("SvrAcBankInit.append", DataRow.of("bank_name_", bank, "amount_", 777)).isOk());
        assertTrue(call("SvrAcBankInit.takeEffect", new DataRow()).isOk());
        String ym = call("SvrAcBankInit.search", DataRow.of("bank_name_", bank)).dataOut().getString("ym_");

        String list = web.get("TSchAccBook1300", "submit", "search", "YM_", ym, "YMFrom", ym, "YMTo", ym).body();
        assertTrue(list.contains(bank) && list.contains("777.00"), list);

        var excel = web.get("TSchAccBook1300.export");
        assertTrue(excel.headers().firstValue("Content-Type").orElse("").contains("excel"), excel.headers().toString());

        String detail = web.get("TSchAccBook1300.detail", "YM", ym, "bankCode", bank).body();
        assertTrue(detail.contains("（期初数据）"), detail);
        Matcher link = Pattern.compile("TSchAccBook1300\\.printDetailPDF\\?([^'\"]+)").matcher(detail);
        assertTrue(link.find(), detail);
        String[] params = link.group(1).replace("&amp;", "&").split("&");
        String[] pairs = new String[params.length * 2];
        for (int i = 0; i < params.length; i++) {
            String[] kv = params[i].split("=", 2);
            pairs[i * 2] = kv[0];
            pairs[i * 2 + 1] = java.net.URLDecoder.decode(kv.length > 1 ? kv[1] : "", java.nio.charset.StandardCharsets.UTF_8);
        }
        String pdf = web.get("TSchAccBook1300.printDetailPDF", pairs).body();
        assertTrue(pdf.startsWith("%PDF"), pdf.substring(0, Math.min(300, pdf.length())));
    }
}
