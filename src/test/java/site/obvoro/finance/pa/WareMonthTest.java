/*
 * Follows one month of depreciation from start to finish on a month no earlier run has summed. The
 * test makes accounts, two classes and two stocked assets through WareFlowTest. It shows that
 * summing fails before depreciation, then runs depreciation, the summary and the voucher through
 * the web pages. It then checks the summary rows, the voucher lines and the ledger with direct
 * queries. Further tests compare the depreciation summary and the ledger check before and after
 * new cards, using differences, because the database is shared with other data.
 */
package site.obvoro.finance.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.pa.WareFlowTest.call;
import static site.obvoro.finance.pa.WareFlowTest.head;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** A month's depreciation: 计提本月折旧 -> 资产分摊汇总 -> 生成会计凭证, the reports of the month, and 固定资产与总账对账. */
class WareMonthTest {
    private final FormClient web = FormClient.start();

    /** The message the page shows after the action redirected to it. */
    private String after(String action, String page, String... params) {
        // Each action must redirect; the message is then read from the page it led to. A refused
        // action that redirects still passes here, and the caller checks the text.
        assertEquals(302, web.get(action, params).statusCode(), action);
        return FormClient.message(web.get(page).body());
    }

    /**
     * Opens a formatted query and returns it on its first row, so callers read single values
     * straight away.
     */
    private static MysqlQuery query(Handle h, String sql, Object... args) {
        MysqlQuery ds = new MysqlQuery(h);
        ds.add(sql, args).open();
        return ds;
    }

    static boolean shows(String page, String field, String value) {
        // The value is quoted and must be followed by '<'. This means "158.33" matches only a cell
        // that holds exactly that text, not "158.333".
        return Pattern.compile("data-field='" + field + "'[^>]*>" + Pattern.quote(value) + "<").matcher(page).find();
    }

    @Test
    void aMonthsDepreciationIsSummedAndBooked() {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            // a month no earlier run has summed: two months before the earliest summed one
            MysqlQuery done = query(h, "select min(YearMonth_) as YM from ware_month_to_acc where CorpNo_='%s'", h.getCorpNo());
            // An empty minimum means nothing has been summed yet, so 201601 is used. Otherwise,
            // for example, an earliest month of 202003 gives 202001.
            String ym = done.getString("YM").isEmpty() ? "201601"
                    : new Datetime(done.getString("YM")).inc(Datetime.DateType.Month, -2).getYearMonth();
            String fa = WareFlowTest.account(h, "固定资产"), cr = WareFlowTest.account(h, "累计折旧"),
                    dr = WareFlowTest.account(h, "折旧费用"), mr = WareFlowTest.account(h, "减值准备");
            String classCode = WareFlowTest.assetClass(h, "FAAccCode_", fa, "CrAccCode_", cr, "DrAccCode_", dr, "MrAccCode_", mr);
            // Nine days after the first day of the month before ym, so the asset is stocked within
            // the month before the depreciated one.
            String inDate = new Datetime(ym).inc(Datetime.DateType.Month, -1).inc(Datetime.DateType.Day, 9).getDate();
            String assetNo = WareFlowTest.stocked(h, classCode, inDate, head("CheckDate_", inDate)).getString("AssetNo_");

            // Summing before depreciation has run fails and names the asset and month that were
            // not depreciated.
            assertTrue(after("FrmWareTotalTypeDept.yearMonthTotal", "FrmWareTotalTypeDept", "YearMonth", ym)
                    .startsWith(ym + " 分摊汇总失败，原因：资产编号 " + assetNo + " 年月 " + ym + " 未进行"));
            // an asset of a class with accounts of its own, stocked the same day: the month sums into a row per account pair
            String other = WareFlowTest.assetClass(h, "FAAccCode_", fa, "CrAccCode_", WareFlowTest.account(h, "累计折旧"),
                    "DrAccCode_", WareFlowTest.account(h, "折旧费用"), "MrAccCode_", mr);
            // The second class shares the fixed-asset and reserve accounts but has its own credit
            // and debit accounts, so the month gives two summary rows.
            WareFlowTest.stocked(h, other, inDate, head("CheckDate_", inDate));
            // The post starts depreciation for ym; the page reached by the following get shows the
            // result message.
            assertEquals(302, web.post("FrmWareShareTotal.shareProcess", "opera", "modify", "YM_", ym).statusCode());
            assertEquals("计提折旧年月 " + ym + " 执行成功！", FormClient.message(web.get("FrmWareShareTotal.shareProcess").body()));
            assertEquals("分摊汇总成功", after("FrmWareTotalTypeDept.yearMonthTotal", "FrmWareTotalTypeDept", "YearMonth", ym));
            assertEquals("生成会计凭证成功", after("FrmWareTotalTypeDept.totalCreateAcc", "FrmWareTotalTypeDept", "YearMonth", ym));
            String page = web.get("FrmWareTotalTypeDept").body();
            // The grid's row shows one asset's monthly depreciation and the flag that it was
            // carried to a voucher.
            assertTrue(shows(page, "Amount_", "158.33") && shows(page, "ToAcc_", "已结转"), page);

            // the summary row, its voucher (debit the expense, credit the accumulated depreciation) and the ledger
            MysqlQuery sum = query(h, "select * from ware_month_to_acc where CorpNo_='%s' and YearMonth_='%s'", h.getCorpNo(), ym);
            // The cursor stays on the first row, which is the one read below.
            assertEquals(2, sum.size()); // both booked on the one voucher
            assertEquals(1, sum.getInt("ToAcc_"));
            assertEquals(158.33, sum.getDouble("Amount_"), 0.001);
            String accNo = sum.getString("AccNo_");
            // Only the lines of the first class's debit and credit accounts are read, in line
            // order, so the debit comes first and then the credit.
            MysqlQuery lines = query(h, "select b.AccCode_,b.DrAmount_,b.CrAmount_,h.Subject_,h.TBDate_ from ac_tranb b inner join ac_tranh h"
                    + " on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ where b.CorpNo_='%s' and b.TBNo_='%s' and b.AccCode_ in ('%s','%s') order by b.It_",
                    h.getCorpNo(), accNo, dr, cr);
            assertEquals(2, lines.size());
            assertEquals("分摊汇总", lines.getString("Subject_"));
            assertEquals(ym, lines.getDatetime("TBDate_").getYearMonth());
            assertEquals(dr, lines.getString("AccCode_"));
            assertEquals(158.33, lines.getDouble("DrAmount_"), 0.001);
            lines.next();
            assertEquals(cr, lines.getString("AccCode_"));
            assertEquals(158.33, lines.getDouble("CrAmount_"), 0.001);
            // The asset's share-detail row for the month, with Trans_ 1, carries the same voucher
            // number as the summary.
            assertEquals(accNo, query(h, "select AccNo_ from ware_share_detail where CorpNo_='%s' and AssetNo_='%s' and YearMonth_='%s'"
                    + " and Trans_=1", h.getCorpNo(), assetNo, ym).getString("AccNo_"));
            // The credit account was made for this test, so its ledger credit for ym is just this
            // voucher's 158.33.
            assertEquals(158.33, query(h, "select CrAmount_ from ac_amount2 where CorpNo_='%s' and YM_='%s' and AccCode_='%s'",
                    h.getCorpNo(), ym, cr).getDouble("CrAmount_"), 0.001);
            // 固定资产明细账 of the asset's class (资产类别): the voucher credits 累计折旧
            String record = query(h, "select Code_ from ware_class where CorpNo_='%s' and ClassCode_='%s'", h.getCorpNo(), classCode)
                    .getString("Code_");
            page = web.post("FrmWareDetailAccount", "submit", "search", "ClassName_", record, "StartDate", ym, "EndDate", ym).body();
            // An empty message means the search raised no error. Depreciation is credited while
            // the original value has no credit.
            assertTrue(FormClient.message(page).isEmpty() && page.contains(accNo) && shows(page, "DeprecationCrAmount_", "158.33")
                    && shows(page, "OriginalCrAmount_", "0"), page);
            // a booked month is neither summed nor booked again
            assertEquals(ym + "已生成会计凭证不允许重新汇总", after("FrmWareTotalTypeDept.yearMonthTotal", "FrmWareTotalTypeDept", "YearMonth", ym));
            assertEquals("没有待生成会计凭证的记录", after("FrmWareTotalTypeDept.totalCreateAcc", "FrmWareTotalTypeDept", "YearMonth", ym));

            // the month in the reports: 折旧明细, 资产清单, 处理情况 and the asset side of 与总账对账
            String[] search = { "submit", "search", "YearMonth", ym, "SearchText_", assetNo, "OnDetai_", "true", "MaxRecord_", "500" };
            page = web.post("FrmWareShareDetailInfo", search).body();
            // The closing balance is 6000 - 158.33 = 5841.67.
            assertTrue(shows(page, "AmountMonth", "158.33") && shows(page, "EndBalance", "5841.67")
                    && shows(page, "AssetType_", "固定资产"), page);
            page = web.post("FrmWareShareList", search).body();
            assertTrue(shows(page, "EndAmount", "158.33") && shows(page, "LastDeprecation", "35"), page);
            page = web.post("FrmWareHandleSituationInfo", search).body();
            assertTrue(shows(page, "OriginalValue_", "6000") && shows(page, "LastMonth", "35"), page);
            // Row 1 of the ledger check is the asset-management side, and its
            // accumulated-depreciation credit covers both assets: 2 × 158.33 = 316.66.
            DataSet diff = call(h, "SvrAccDiffPA.execute", "ym_", ym);
            assertEquals("资产管理", diff.records().get(1).getString("system_name_"));
            assertEquals(316.66, diff.records().get(1).getDouble("ad_cr_amount_"), 0.001); // both assets
        }
    }

    /** The number that the page's (one-row) grid shows in the field. */
    private static double number(String page, String field) {
        // Takes the text of the first cell for the field; an empty cell counts as 0, and commas
        // are removed, so "1,234.50" gives 1234.5.
        Matcher m = Pattern.compile("data-field='" + field + "'[^>]*>([^<]*)<").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1).isEmpty() ? 0 : Double.parseDouble(m.group(1).replace(",", ""));
    }

    @Test
    void theSummaryTotalsTheDepreciationUpToNow() {
        String[] fields = { "OriginalDeprecationAmount_", "AmountYear_", "EndAmount" };
        String page = web.get("FrmWareShareCollectInfo").body(); // 固定资产折旧汇总表
        // A snapshot taken before the new asset, so only the differences are checked.
        double[] before = { number(page, fields[0]), number(page, fields[1]), number(page, fields[2]) };
        try (AppSession session = new AppSession()) {
            // stocked two months ago and checked today: last month is depreciated by 158.33
            Datetime last = new Datetime().toMonthBof().inc(Datetime.DateType.Month, -1);
            WareFlowTest.stocked(new Handle(session), last.inc(Datetime.DateType.Month, -1).getDate(),
                    head("CheckDate_", new Datetime().getDate()));
            page = web.get("FrmWareShareCollectInfo").body();
            boolean thisYear = last.getYear().equals(new Datetime().getYear());
            // The year-to-date column grows only when last month falls in the current year; in
            // January, last month is in the previous year and adds 0.
            double[] added = { 158.33, thisYear ? 158.33 : 0, 158.33 };
            for (int i = 0; i < 3; i++)
                assertEquals(added[i], number(page, fields[i]) - before[i], 0.001, fields[i]);
        }
    }

    @Test
    void theCardsOfTheMonthAreTheAssetSideOfTheLedgerCheck() {
        // A search with an empty month is refused before any ledger check runs.
        assertEquals("年月不允许为空！", FormClient.message(web.post("FrmAccDiffPA", "submit", "search", "ym_", "").body()));
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            String ym = new Datetime().getYearMonth();
            DataSet before = call(h, "SvrAccDiffPA.execute", "ym_", ym);
            DataRow card = WareFlowTest.stocked(h);
            WareFlowTest.raised(h, card, "6000", "7200");
            WareFlowTest.sold(h, card, 5000, 200);
            DataSet now = call(h, "SvrAccDiffPA.execute", "ym_", ym);
            // 资产管理: this month's debit is the new card's 6000 and the raise of 1200 once, its credit the card sold
            // at 7200; 差异 = ledger - assets
            String[] fields = { "fa_dr_amount_", "fa_cr_amount_", "fa_end_amount_" };
            double[] moved = { 7200, 7200, 0 };
            for (int i = 0; i < 3; i++) {
                // Row 2 is the difference, ledger minus assets; the ledger side does not move
                // here, so it changes by the opposite of the asset side.
                assertEquals(moved[i], now.records().get(1).getDouble(fields[i]) - before.records().get(1).getDouble(fields[i]), 0.001, fields[i]);
                assertEquals(-moved[i], now.records().get(2).getDouble(fields[i]) - before.records().get(2).getDouble(fields[i]), 0.001, fields[i]);
            }
            assertEquals("差异", now.records().get(2).getString("system_name_"));
            String page = web.post("FrmAccDiffPA", "submit", "search", "ym_", ym).body();
            // The page shows the same asset-side debit as the service, as the service formats it.
            assertTrue(shows(page, "fa_dr_amount_", now.records().get(1).getString("fa_dr_amount_")), page);
        }
    }
}
