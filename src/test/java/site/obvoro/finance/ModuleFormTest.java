/*
 * Checks module pages over HTTP against the one shared running program: the menu links of three
 * modules, a menu entry followed to its action, and the current month on the cash module's monthly
 * card.
 */
package site.obvoro.finance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.YearMonth;

import org.junit.jupiter.api.Test;

/** The module pages: the menu lists the screens of the module and no entry of a screen this program lacks; the cards. */
class ModuleFormTest {
    private final FormClient web = FormClient.start();

    @Test
    void theMenuListsTheScreensOfTheModule() {
        String charge = web.get("FrmChargeManage").body();
        assertTrue(charge.contains("<a href='FrmChargeTranAU'>物品入库单</a>") && charge.contains("<a href='TFrmPaidFY'>"),
                charge);
        assertTrue(web.get("McProduceCost").body().contains("<a href='TFrmOrdCost'>订单成本表</a>"));
        String ap = web.get("FrmAPManage").body();
        // The check for FrmArrangeCarToCP fails if a menu entry points at a screen this program
        // lacks.
        assertTrue(ap.contains("<a href='TFrmPaidPA'>") && !ap.contains("FrmArrangeCarToCP"), ap);
    }

    @Test
    void anEntryWhoseScreenHasNoPageOpensItsAction() {
        // The import page is recognised by its 物品类别* caption.
        assertTrue(web.follow(web.get("FrmChargeManage").body(), "导入物品资料").body().contains("物品类别*"));
    }

    @Test
    void theMonthlyCardShowsTheMonthsOfTheYear() {
        String page = web.get("FrmCashManage").body();
        // The card is cut from its data-card attribute to its first </section>, so the month cell
        // is looked for only inside this card; YearMonth prints as yyyy-MM.
        String card = page.substring(page.indexOf("data-card='SvrCardCashARAPAmount'"));
        card = card.substring(0, card.indexOf("</section>"));
        assertTrue(card.contains("<td data-field='key_'>" + YearMonth.now() + "</td>"), card);
    }
}
