package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** 财务关帐设置: a month closed there is the month 损益结转 carries; opened again, it is not. */
class TFrmACLockedSetTest {
    private final FormClient web = FormClient.start();

    /** Follows the link in the 财务关帐 cell of the month on the list of the months given. */
    private String toggle(String ym) {
        // The months are in 2099, away from real data. The range 209901 to 209903 puts a row for
        // 209902 on the list.
        String page = web.get("TFrmACLockedSet", "submit", "submit", "YMFrom", "209901", "YMTo", "209903").body();
        // Only the link in the FinLocked_ cell of that month's row is taken.
        Matcher m = Pattern.compile("<td data-field='FinLocked_'>[^<]*<a href=\"(TFrmACLockedSet.modify\\?ym=" + ym + "[^\"]*)\"").matcher(page);
        assertTrue(m.find(), page);
        // The page writes & as &amp; in the href, so it is turned back before the link is
        // followed.
        assertEquals("TFrmACLockedSet", web.get(m.group(1).replace("&amp;", "&")).headers().firstValue("Location").orElse(""));
        // The result message shows on the next load of the list.
        return FormClient.message(web.get("TFrmACLockedSet").body());
    }

    private String carriedMonth() {
        Matcher m = Pattern.compile("name='YM_' value='(\\d*)'").matcher(web.get("FrmProfitLossCarry").body());
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void theLastClosedMonthIsCarried() {
        assertEquals("209902 关帐成功", toggle("209902"));
        assertEquals("209902", carriedMonth());
        assertTrue(web.get("FrmProfitLossCarry").body().contains("TFrmACLockedSet?YMFrom=209902"));
        assertEquals("209902 开帐成功", toggle("209902"));
        // Once 209902 is opened again, the carried month falls back to an earlier closed month or
        // to empty. Both sort before 209902.
        assertTrue(carriedMonth().compareTo("209902") < 0);
    }
}
