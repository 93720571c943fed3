/*
 * Builds a sales, receipts, payments and expense summary for the current company over a year, a
 * month or a single day, writing all result rows into dataOut(). The year and month entry points
 * first lay down a skeleton of empty rows (twelve months, or every day of the month). Private
 * queries then add their grouped sums into the row whose key matches, or append a new row when
 * none does. The day entry point has no skeleton: each query appends one row per document. After
 * the queries, each entry point walks dataOut() once to derive the receivable balance, cost,
 * profit and rates per row while summing totals, then appends one total row. All queries share the
 * company filter, the Final_ filter and the optional hide-history cutoff.
 */
package site.obvoro.finance.cost.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;

import java.text.ParseException;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;

/**
 * Spring component with prototype scope, so the container hands out a new instance per lookup;
 * parameters are read from dataIn().head() and results are left in dataOut().
 */
@Component
@Scope("prototype")
public class TAppYMDSale extends CustomService {

	/**
	 * Year report keyed by year-month, reading Year_ from the input head. The twelve skeleton rows
	 * must exist before the merging queries run, because those queries add into rows found by
	 * Year_ and only append when no row matches.
	 */
	public boolean download_ByYear() throws ParseException {
		// Running totals for the summary row, each summed from its column over every row present
		// after all queries have run.
		double TProfit = 0, TAmount = 0, TARAmount = 0, TAPAmount = 0, TFYAmount = 0, TRARBAmount = 0, TPAPBAmount = 0,
				TABBGAmount = 0, receiveAmount = 0;

		// The same switch is read again inside the sales query, where it decides whether Profit_
		// is merged into existing rows.
		boolean allowViewProfit = AllowViewProfit.isOn(this);
		String year = dataIn().head().getString("Year_");
		this.downloadDetailYear(year);
		// Both sales header tables merge into the same month rows, so a month's sales is the sum
		// across TranB1H and TranB2H.
		this.downloadDetail_ByYear("TranB1H");
		this.downloadDetail_ByYear("TranB2H");
		this.downloadDetail_ByABBGYear();
		this.downloadDetail_ByARYear(year);
		this.downloadDetail_ByRARBYear(year);
		this.downloadDetail_ByPAPBYear(year);
		this.downloadDetail_ByFYYear(year);
		this.downloadDetail_ByAPYear(year);
		// Rewind before fetching so the loop visits every row, including rows the queries appended
		// after the skeleton.
		dataOut().first();
		while (dataOut().fetch()) {
			// Receivable balance per row: sales plus net receivable adjustments minus money
			// received. Example: TOriAmount_ 1000, RARBAmount_ 200 and ARAmount_ 700 give 500.
			dataOut().setValue("ReceiveAmount",
					dataOut().getDouble("TOriAmount_") + dataOut().getDouble("RARBAmount_") - dataOut().getDouble("ARAmount_"));
			TProfit = TProfit + dataOut().getDouble("Profit_");
			TAmount = TAmount + dataOut().getDouble("TOriAmount_");
			TARAmount = TARAmount + dataOut().getDouble("ARAmount_");
			TAPAmount = TAPAmount + dataOut().getDouble("APAmount_");
			TFYAmount = TFYAmount + dataOut().getDouble("FYAmount_");
			TRARBAmount = TRARBAmount + dataOut().getDouble("RARBAmount_");
			TPAPBAmount = TPAPBAmount + dataOut().getDouble("PAPBAmount_");
			TABBGAmount = TABBGAmount + dataOut().getDouble("ABBGAmount_");
			receiveAmount += dataOut().getDouble("ReceiveAmount");
			// Numbers each data row with its current record number.
			dataOut().setValue("It", dataOut().recNo());
			// Cost, net profit and both rates are written only when the user may view profit;
			// otherwise these columns are left as they are.
			if (allowViewProfit) {
				dataOut().setValue("CostAmount_", dataOut().getDouble("TOriAmount_") - dataOut().getDouble("Profit_"));// 成本
				dataOut().setValue("NetProfit_", dataOut().getDouble("Profit_") - dataOut().getDouble("FYAmount_"));// 净利
				// Guard against division by zero, so a month with no net sales gets no rates.
				// Example: Profit_ 250 on TOriAmount_ 1000 gives ProfitRate_ 25; with FYAmount_
				// 50, NetProfit_ is 200 and NetProfitRate_ 20.
				if (dataOut().getDouble("TOriAmount_") != 0) {
					dataOut().setValue("ProfitRate_", dataOut().getDouble("Profit_") / dataOut().getDouble("TOriAmount_") * 100);// 销售利润率
					// Reads NetProfit_ back from the row, so it must stay after the line that
					// writes it.
					dataOut().setValue("NetProfitRate_",
							dataOut().getDouble("NetProfit_") / dataOut().getDouble("TOriAmount_") * 100);// 净利润率
				}

			}
		}

		// eof() straight after first() means dataOut() is empty, and then no total row is added;
		// in the year report the twelve skeleton rows mean a total row is appended.
		dataOut().first();
		if (!dataOut().eof()) {
			// Appended after the loop, so the total row is never counted into its own totals; its
			// label goes into Year_, the key column of this report.
			dataOut().append();
			dataOut().setValue("Year_", "合计：");
			dataOut().setValue("TOriAmount_", TAmount);
			dataOut().setValue("ReceiveAmount", receiveAmount);
			dataOut().setValue("ARAmount_", TARAmount);
			dataOut().setValue("APAmount_", TAPAmount);
			dataOut().setValue("FYAmount_", TFYAmount);
			dataOut().setValue("RARBAmount_", TRARBAmount);
			dataOut().setValue("PAPBAmount_", TPAPBAmount);
			dataOut().setValue("ABBGAmount_", TABBGAmount);
			// The total row continues the It numbering of the data rows.
			dataOut().setValue("It", dataOut().recNo());
			if (allowViewProfit) {
				dataOut().setValue("Profit_", TProfit);
				dataOut().setValue("CostAmount_", TAmount - TProfit);// 成本
				dataOut().setValue("NetProfit_", TProfit - TFYAmount);// 净利
				// Rates are recomputed from the totals, not summed from row rates. Example: months
				// of 1000 sales with 250 profit and 3000 with 300 give 550 / 4000 * 100 = 13.75,
				// not 25 + 10.
				if (TAmount != 0) {
					dataOut().setValue("ProfitRate_", TProfit / TAmount * 100);// 销售利润率
					dataOut().setValue("NetProfitRate_", (TProfit - TFYAmount) / TAmount * 100);// 净利润率
				}
			}
		}
		return true;
	}

	/**
	 * Month report keyed by calendar day, reading YM_ from the input head. It builds one row per
	 * day of the month first, and the queries then fill those rows by matching TBDate_.
	 */
	public boolean download_ByMonth() throws ParseException {
		double TProfit = 0, TAmount = 0, TARAmount = 0, TAPAmount = 0, TFYAmount = 0, TRARBAmount = 0, TPAPBAmount = 0,
				TABBGAmount = 0, receiveAmount = 0;

		boolean allowViewProfit = AllowViewProfit.isOn(this);
		String ym = dataIn().head().getString("YM_");// 年月
		this.downloadDetailMonth(ym);
		this.downloadDetail_ByMonth("TranB1H");
		this.downloadDetail_ByMonth("TranB2H");
		this.downloadDetail_ByABBGMonth();
		this.downloadDetail_ByARMonth(ym);
		this.downloadDetail_ByRARBMonth(ym);
		this.downloadDetail_ByPAPBMonth(ym);
		this.downloadDetail_ByFYMonth(ym);
		this.downloadDetail_ByAPMonth(ym);
		dataOut().first();
		while (dataOut().fetch()) {
			// Same receivable-balance formula as the year report, applied to each day row.
			dataOut().setValue("ReceiveAmount",
					dataOut().getDouble("TOriAmount_") + dataOut().getDouble("RARBAmount_") - dataOut().getDouble("ARAmount_"));
			TProfit = TProfit + dataOut().getDouble("Profit_");
			TAmount = TAmount + dataOut().getDouble("TOriAmount_");
			TARAmount = TARAmount + dataOut().getDouble("ARAmount_");
			TAPAmount = TAPAmount + dataOut().getDouble("APAmount_");
			TFYAmount = TFYAmount + dataOut().getDouble("FYAmount_");
			TRARBAmount = TRARBAmount + dataOut().getDouble("RARBAmount_");
			TPAPBAmount = TPAPBAmount + dataOut().getDouble("PAPBAmount_");
			TABBGAmount = TABBGAmount + dataOut().getDouble("ABBGAmount_");
			receiveAmount += dataOut().getDouble("ReceiveAmount");
			// As in the year report, derived profit columns are written only when profit may be
			// viewed.
			if (allowViewProfit) {
				dataOut().setValue("CostAmount_", dataOut().getDouble("TOriAmount_") - dataOut().getDouble("Profit_"));// 成本
				dataOut().setValue("NetProfit_", dataOut().getDouble("Profit_") - dataOut().getDouble("FYAmount_"));// 净利
				if (dataOut().getDouble("TOriAmount_") != 0) {
					dataOut().setValue("ProfitRate_", dataOut().getDouble("Profit_") / dataOut().getDouble("TOriAmount_") * 100);// 销售利润率
					dataOut().setValue("NetProfitRate_",
							dataOut().getDouble("NetProfit_") / dataOut().getDouble("TOriAmount_") * 100);// 净利润率
				}

			}
		}

		// Only a non-empty result gets a total row.
		dataOut().first();
		if (!dataOut().eof()) {
			dataOut().append();
			// The label goes into TBDate_, the key column here; unlike the year report, no It
			// numbering is set.
			dataOut().setValue("TBDate_", "合计：");
			dataOut().setValue("TOriAmount_", TAmount);
			dataOut().setValue("ReceiveAmount", receiveAmount);
			dataOut().setValue("ARAmount_", TARAmount);
			dataOut().setValue("APAmount_", TAPAmount);
			dataOut().setValue("FYAmount_", TFYAmount);
			dataOut().setValue("RARBAmount_", TRARBAmount);
			dataOut().setValue("PAPBAmount_", TPAPBAmount);
			dataOut().setValue("ABBGAmount_", TABBGAmount);
			if (allowViewProfit) {
				dataOut().setValue("Profit_", TProfit);
				dataOut().setValue("CostAmount_", TAmount - TProfit);// 成本
				dataOut().setValue("NetProfit_", TProfit - TFYAmount);// 净利
				// Totals-based rates, guarded against a month with zero net sales.
				if (TAmount != 0) {
					dataOut().setValue("ProfitRate_", TProfit / TAmount * 100);// 销售利润率
					dataOut().setValue("NetProfitRate_", (TProfit - TFYAmount) / TAmount * 100);// 净利润率
				}
			}
		}
		return true;
	}

	/**
	 * Day report with no skeleton: every source query appends one row per document dated TBDate_,
	 * giving a document list with the document type turned into a readable label in TB_.
	 */
	public boolean download_ByDay() {
		double TProfit = 0, TAmount = 0, TARAmount = 0, TAPAmount = 0, TFYAmount = 0, TRARBAmount= 0, TPAPBAmount = 0,
				TABBGAmount = 0, receiveAmount = 0;
		boolean allowViewProfit = AllowViewProfit.isOn(this);
		// 根据日取数
		String tbDate = dataIn().head().getString("TBDate_");
		// Sales rows come first, then purchases, receipts, receivable and payable adjustments,
		// expenses and payments, so rows are grouped by source in this order.
		this.downloadDetail_ByDay("TranB1H");
		this.downloadDetail_ByDay("TranB2H");
		this.downloadDetail_ByABBGDay();
		this.downloadDetail_ByARDay(tbDate);
		this.downloadDetail_ByRARBDay(tbDate);
		this.downloadDetail_ByPAPBDay(tbDate);
		this.downloadDetail_ByFYDay(tbDate);
		this.downloadDetail_ByAPDay(tbDate);
		dataOut().first();
		// Each document row carries only the amount columns its own query wrote, so the derived
		// values describe that single document.
		while (dataOut().fetch()) {
			dataOut().setValue("ReceiveAmount",
					dataOut().getDouble("TOriAmount_") + dataOut().getDouble("RARBAmount_") - dataOut().getDouble("ARAmount_"));
			TProfit = TProfit + dataOut().getDouble("Profit_");
			TAmount = TAmount + dataOut().getDouble("TOriAmount_");
			TARAmount = TARAmount + dataOut().getDouble("ARAmount_");
			TAPAmount = TAPAmount + dataOut().getDouble("APAmount_");
			TFYAmount = TFYAmount + dataOut().getDouble("FYAmount_");
			TRARBAmount = TRARBAmount + dataOut().getDouble("RARBAmount_");
			TPAPBAmount = TPAPBAmount + dataOut().getDouble("PAPBAmount_");
			TABBGAmount = TABBGAmount + dataOut().getDouble("ABBGAmount_");
			receiveAmount += dataOut().getDouble("ReceiveAmount");
			if (allowViewProfit) {
				dataOut().setValue("CostAmount_", dataOut().getDouble("TOriAmount_") - dataOut().getDouble("Profit_"));// 成本
				dataOut().setValue("NetProfit_", dataOut().getDouble("Profit_") - dataOut().getDouble("FYAmount_"));// 净利
				// Rates are written only for rows whose TOriAmount_ reads as non-zero.
				if (dataOut().getDouble("TOriAmount_") != 0) {
					dataOut().setValue("ProfitRate_", dataOut().getDouble("Profit_") / dataOut().getDouble("TOriAmount_") * 100);// 销售利润率
					dataOut().setValue("NetProfitRate_",
							dataOut().getDouble("NetProfit_") / dataOut().getDouble("TOriAmount_") * 100);// 净利润率
				}

			}
		}

		dataOut().first();
		if (!dataOut().eof()) {
			dataOut().append();
			// The label goes into TB_, the column that names the document type in this report.
			dataOut().setValue("TB_", "合计：");
			dataOut().setValue("TOriAmount_", TAmount);
			dataOut().setValue("ReceiveAmount", receiveAmount);
			dataOut().setValue("ARAmount_", TARAmount);
			dataOut().setValue("APAmount_", TAPAmount);
			dataOut().setValue("FYAmount_", TFYAmount);
			dataOut().setValue("RARBAmount_", TRARBAmount);
			dataOut().setValue("PAPBAmount_", TPAPBAmount);
			dataOut().setValue("ABBGAmount_", TABBGAmount);
			if (allowViewProfit) {
				dataOut().setValue("Profit_", TProfit);
				dataOut().setValue("CostAmount_", TAmount - TProfit);// 成本
				dataOut().setValue("NetProfit_", TProfit - TFYAmount);// 净利
				// Totals-based rates, skipped when net sales for the day sum to zero.
				if (TAmount != 0) {
					dataOut().setValue("ProfitRate_", TProfit / TAmount * 100);// 销售利润率
					dataOut().setValue("NetProfitRate_", (TProfit - TFYAmount) / TAmount * 100);// 净利润率
				}
			}
		}
		return true;
	}

	/**
	 * Appends twelve rows whose Year_ is the year-month of January of the given year advanced by i
	 * months, from January at i = 0 to December at i = 11.
	 */
	private void downloadDetailYear(String year) throws ParseException {
		for (int i = 0; i < 12; i++) {
			dataOut().append();
			dataOut().setValue("Year_", new FastDate(year + "01").inc(Datetime.DateType.Month, i).getYearMonth());
		}
	}

	/**
	 * Adds per-month sales totals from the header table named by TabelHName into the month rows.
	 * The name is spliced into the SQL through the %s in add, and the caller passes only the two
	 * fixed table names.
	 */
	private void downloadDetail_ByYear(String TabelHName) {
		boolean allowViewProfit = AllowViewProfit.isOn(this);
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		// The year filter applies only when Year_ is in the head; without it, rows from every year
		// pass and group by year-month.
		if (dataIn().head().exists("Year_"))
			f.byField("extract(year from TBDate_)", dataIn().head().getString("Year_"));
		// Only these four document codes count; the case expressions below add codes starting with
		// B and subtract the rest.
		f.byParam("TB_ in ('BC', 'AG', 'BE', 'AI')");
		Variant ADay = new Variant();
		// When hiding history is on, the day count carried in ADay sets a cutoff back from today.
		// Example: ADay 90 keeps only documents dated within the last 90 days, even inside the
		// requested year.
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		// Only documents whose Final_ flag is true are summed.
		f.byField("Final_", true);
		f.add("select extract(year_month from TBDate_) as Year_,");
		// Example of the sign rule within one month: a BC document of 100 and an AG document of 30
		// give TOriAmount_ 70.
		f.add("sum(case when left(TB_,1) = 'B' then TOriAmount_ else -TOriAmount_ end) as TOriAmount_,");
		// Cash, bank and FastAmount_ are summed separately and later added together into ARAmount_
		// for the row.
		f.add("sum(case when left(TB_,1) = 'B' then CashAmount_ else -CashAmount_ end) as CashAmount_,");
		f.add("sum(case when left(TB_,1) = 'B' then BankAmount_ else -BankAmount_ end) as BankAmount_,");
		f.add("sum(case when left(TB_,1) = 'B' then FastAmount_ else -FastAmount_ end) as FastAmount_,");
		f.add("sum(Profit_) as Profit_ from %s ", TabelHName);
		// The group by goes in as order text so it follows the where conditions BuildQuery
		// assembles; order by 1 sorts by the year-month column.
		f.setOrderText("group by extract(year_month from TBDate_) order by 1");
		MysqlQuery cdsAmount = f.open();
		cdsAmount.first();
		while (cdsAmount.fetch()) {
			// A month row that already exists gets this table's amounts added to it; a month not
			// found is appended with the query row's columns copied as they stand.
			if (!dataOut().locate("Year_", cdsAmount.getString("Year_"))) {
				dataOut().append().current().copyValues(cdsAmount.current());
			} else {
				dataOut().setValue("TOriAmount_", dataOut().getDouble("TOriAmount_") + cdsAmount.getDouble("TOriAmount_"));
				// Money received in the month is cash plus bank plus FastAmount_, each already
				// signed by the query.
				dataOut().setValue("ARAmount_", dataOut().getDouble("ARAmount_") + cdsAmount.getDouble("CashAmount_")
						+ cdsAmount.getDouble("BankAmount_") + cdsAmount.getDouble("FastAmount_"));
				// Profit_ is merged into existing rows only when the user may view profit.
				if (allowViewProfit) {
					dataOut().setValue("Profit_", dataOut().getDouble("Profit_") + cdsAmount.getDouble("Profit_"));
				}
			}
		}

	}

	/**
	 * Adds per-month sums of AR documents from ARCashH onto ARAmount_, on top of what the sales
	 * queries already put there.
	 */
	private void downloadDetail_ByARYear(String year) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		// Unlike the sales query, the year filter here is always applied, using the argument
		// rather than the head.
		f.byField("extract(year from TBDate_)", year);// 年
		f.byField("TB_", TBType.AR.name());
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select extract(year_month from TBDate_) as Year_,");
		// The sum is named ARAmount_ so a newly appended row gets it in the right column by
		// copyValues.
		f.add("sum(OriAmount_) as ARAmount_ from %s ", "ARCashH");
		f.setOrderText("group by extract(year_month from TBDate_) order by 1");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			if (!dataOut().locate("Year_", ds.getString("Year_"))) {
				dataOut().append().current().copyValues(ds.current());
			} else {
				// Existing rows accumulate, so a month's ARAmount_ is sales-document payments plus
				// these documents.
				dataOut().setValue("ARAmount_", dataOut().getDouble("ARAmount_") + ds.getDouble("ARAmount_"));
			}
		}

	}

	/**
	 * Adds the net of AB and BG documents in TranA2H per month; AB starts with A and counts
	 * positive, BG negative. Example: AB 500 and BG 80 in one month give 420.
	 */
	private void downloadDetail_ByABBGYear() {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		if (dataIn().head().exists("Year_"))
			f.byField("extract(year from TBDate_)", dataIn().head().getString("Year_"));
		// The year filter below and this code filter follow the same head-dependent rule as the
		// sales query.
		f.byParam("TB_ in ('AB', 'BG')");
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select extract(year_month from TBDate_) as Year_,");
		f.add("sum(case when left(TB_,1) = 'A' then TOriAmount_ else -TOriAmount_ end) as TOriAmount_ from %s ",
				"TranA2H");
		f.setOrderText("group by extract(year_month from TBDate_) order by 1");
		MysqlQuery cdsAmount = f.open();
		cdsAmount.first();
		while (cdsAmount.fetch()) {
			if (!dataOut().locate("Year_", cdsAmount.getString("Year_"))) {
				dataOut().append().current().copyValues(cdsAmount.current());
			} else {
				// The query names its sum TOriAmount_, but on an existing row only ABBGAmount_
				// receives it, leaving sales untouched.
				dataOut().setValue("ABBGAmount_", dataOut().getDouble("ABBGAmount_") + cdsAmount.getDouble("TOriAmount_"));
			}
		}

	}

	/**
	 * Net of RA minus RB documents from APDeptH per month into RARBAmount_, which later raises
	 * ReceiveAmount. Example: RA 300 and RB 100 give 200.
	 */
	private void downloadDetail_ByRARBYear(String year) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("extract(year from TBDate_)", year);
		f.byParam("TB_ in ('RA', 'RB')");
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select extract(year_month from TBDate_) as Year_,");
		// APDeptH also holds the PA, PB and FY documents; the code filter keeps the sets apart.
		f.add("sum(case when TB_='RA' then OriAmount_ else -OriAmount_ end) as RARBAmount_ from %s ",
				"APDeptH");
		f.setOrderText("group by extract(year_month from TBDate_) order by 1");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			if (!dataOut().locate("Year_", ds.getString("Year_"))) {
				dataOut().append().current().copyValues(ds.current());
			} else {
				dataOut().setValue("RARBAmount_", dataOut().getDouble("RARBAmount_") + ds.getDouble("RARBAmount_"));
			}
		}

	}

	/**
	 * Net of PA minus PB documents from APDeptH per month into PAPBAmount_. Example: PA 400 and PB
	 * 150 give 250. The column only feeds the totals.
	 */
	private void downloadDetail_ByPAPBYear(String year) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("extract(year from TBDate_)", year);
		f.byParam("TB_ in ('PA', 'PB')");
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select extract(year_month from TBDate_) as Year_,");
		f.add("sum(case when TB_='PA' then OriAmount_ else -OriAmount_ end) as PAPBAmount_ from %s ",
				"APDeptH");
		f.setOrderText("group by extract(year_month from TBDate_) order by 1");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			if (!dataOut().locate("Year_", ds.getString("Year_"))) {
				dataOut().append().current().copyValues(ds.current());
			} else {
				dataOut().setValue("PAPBAmount_", dataOut().getDouble("PAPBAmount_") + ds.getDouble("PAPBAmount_"));
			}
		}

	}

	/**
	 * Per-month sum of FY documents from APDeptH into FYAmount_, which later lowers NetProfit_ and
	 * NetProfitRate_.
	 */
	private void downloadDetail_ByFYYear(String year) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("extract(year from TBDate_)", year);
		f.byField("TB_", TBType.FY.name());
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select extract(year_month from TBDate_) as Year_,");
		f.add("sum(OriAmount_) as FYAmount_ from %s ", "APDeptH");
		f.setOrderText("group by extract(year_month from TBDate_) order by 1");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			if (!dataOut().locate("Year_", ds.getString("Year_"))) {
				dataOut().append().current().copyValues(ds.current());
			} else {
				dataOut().setValue("FYAmount_", dataOut().getDouble("FYAmount_") + ds.getDouble("FYAmount_"));
			}
		}

	}

	/**
	 * Per-month sum of AP documents from APCashH into APAmount_; the column is summed into the
	 * total row and used in no derived value.
	 */
	private void downloadDetail_ByAPYear(String year) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("extract(year from TBDate_)", year);
		f.byField("TB_", TBType.AP.name());
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select extract(year_month from TBDate_) as Year_,");
		f.add("sum(OriAmount_) as APAmount_ from %s ", "APCashH");
		f.setOrderText("group by extract(year_month from TBDate_) order by 1");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			if (!dataOut().locate("Year_", ds.getString("Year_"))) {
				dataOut().append().current().copyValues(ds.current());
			} else {
				dataOut().setValue("APAmount_", dataOut().getDouble("APAmount_") + ds.getDouble("APAmount_"));
			}
		}
	}

	/**
	 * Appends one row per calendar day of the month named by ym. Calendar gives the number of days
	 * in that month, e.g. 30 for a 30-day month or 29 for February of a leap year, and row i gets
	 * the date parsed from ym advanced by i days.
	 */
	private void downloadDetailMonth(String ym) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new FastDate(ym).asBaseDate());// 设定时间
		int MaxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);// 获取当前年，月的最后一天
		// The loop runs MaxDay times, so no row spills into the next month.
		for (int i = 0; i < MaxDay; i++) {
			dataOut().append();
			dataOut().setValue("TBDate_", new FastDate(ym).inc(Datetime.DateType.Day, i).toString());
		}

	}

	/**
	 * Same merge as the yearly sales query, grouped by calendar day and matched to the day rows
	 * through TBDate_. Amounts land in a skeleton row only when the text from date(TBDate_) equals
	 * the FastDate text written by downloadDetailMonth; otherwise a new row is appended.
	 */
	private void downloadDetail_ByMonth(String TabelHName) {
		boolean allowViewProfit = AllowViewProfit.isOn(this);
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		// Limited to the requested month only when YM_ is present in the head.
		if (dataIn().head().exists("YM_"))
			f.byField("extract(year_month from TBDate_)", dataIn().head().getString("YM_"));
		// Same four sales codes and sign rule as the yearly query.
		f.byParam("TB_ in ('BC', 'AG', 'BE', 'AI')");
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select date(TBDate_) as TBDate_,");
		f.add("sum(case when left(TB_,1) = 'B' then TOriAmount_ else -TOriAmount_ end) as TOriAmount_,");
		f.add("sum(case when left(TB_,1) = 'B' then CashAmount_ else -CashAmount_ end) as CashAmount_,");
		f.add("sum(case when left(TB_,1) = 'B' then BankAmount_ else -BankAmount_ end) as BankAmount_,");
		f.add("sum(case when left(TB_,1) = 'B' then FastAmount_ else -FastAmount_ end) as FastAmount_,");
		f.add("sum(Profit_) as Profit_ from %s ", TabelHName);
		// Grouping by date(TBDate_) collapses all documents of a day into one row, whatever their
		// time of day.
		f.setOrderText("group by date(TBDate_) order by 1");
		MysqlQuery cdsAmount = f.open();
		cdsAmount.first();
		while (cdsAmount.fetch()) {
			if (!dataOut().locate("TBDate_", cdsAmount.getString("TBDate_"))) {
				dataOut().append().current().copyValues(cdsAmount.current());
			} else {
				dataOut().setValue("TOriAmount_", dataOut().getDouble("TOriAmount_") + cdsAmount.getDouble("TOriAmount_"));
				// Money received on the day is cash plus bank plus FastAmount_, already signed by
				// the query.
				dataOut().setValue("ARAmount_", dataOut().getDouble("ARAmount_") + cdsAmount.getDouble("CashAmount_")
						+ cdsAmount.getDouble("BankAmount_") + cdsAmount.getDouble("FastAmount_"));
				if (allowViewProfit) {
					dataOut().setValue("Profit_", dataOut().getDouble("Profit_") + cdsAmount.getDouble("Profit_"));
				}
			}
		}

	}

	/**
	 * Net of AB and BG documents from TranA2H per day into ABBGAmount_, with AB positive and BG
	 * negative.
	 */
	private void downloadDetail_ByABBGMonth() {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		// As in the sales query, the month filter applies only when YM_ is in the head.
		if (dataIn().head().exists("YM_"))
			f.byField("extract(year_month from TBDate_)", dataIn().head().getString("YM_"));
		f.byParam("TB_ in ('AB', 'BG')");
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select date(TBDate_) as TBDate_,");
		f.add("sum(case when left(TB_,1) = 'A' then TOriAmount_ else -TOriAmount_ end) as TOriAmount_ from %s ",
				"TranA2H");
		f.setOrderText("group by date(TBDate_) order by 1");
		MysqlQuery cdsAmount = f.open();
		cdsAmount.first();
		while (cdsAmount.fetch()) {
			if (!dataOut().locate("TBDate_", cdsAmount.getString("TBDate_"))) {
				dataOut().append().current().copyValues(cdsAmount.current());
			} else {
				// Only ABBGAmount_ receives the sum on an existing day row; the query's
				// TOriAmount_ name does not touch sales.
				dataOut().setValue("ABBGAmount_", dataOut().getDouble("ABBGAmount_") + cdsAmount.getDouble("TOriAmount_"));
			}
		}

	}

	/**
	 * Per-day sum of AR documents from ARCashH added onto ARAmount_, after the sales queries'
	 * payments.
	 */
	private void downloadDetail_ByARMonth(String ym) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("extract(year_month from TBDate_)", ym);// 年月
		f.byField("TB_", TBType.AR.name());
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select date(TBDate_) as TBDate_,");
		f.add("sum(OriAmount_) as ARAmount_ from %s ", "ARCashH");
		f.setOrderText("group by date(TBDate_) order by 1");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			if (!dataOut().locate("TBDate_", ds.getString("TBDate_"))) {
				dataOut().append().current().copyValues(ds.current());
			} else {
				dataOut().setValue("ARAmount_", dataOut().getDouble("ARAmount_") + ds.getDouble("ARAmount_"));
			}
		}

	}

	/**
	 * Net of RA minus RB documents from APDeptH per day into RARBAmount_. Example: RA 120 and RB
	 * 20 on one day give 100.
	 */
	private void downloadDetail_ByRARBMonth(String ym) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("extract(year_month from TBDate_)", ym);
		f.byParam("TB_ in ('RA', 'RB')");
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select date(TBDate_) as TBDate_,");
		f.add("sum(case when TB_='RA' then OriAmount_ else -OriAmount_ end) as RARBAmount_ from %s ",
				"APDeptH");
		f.setOrderText("group by date(TBDate_) order by 1");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			if (!dataOut().locate("TBDate_", ds.getString("TBDate_"))) {
				dataOut().append().current().copyValues(ds.current());
			} else {
				dataOut().setValue("RARBAmount_", dataOut().getDouble("RARBAmount_") + ds.getDouble("RARBAmount_"));
			}
		}

	}

	/**
	 * Net of PA minus PB documents from APDeptH per day into PAPBAmount_.
	 */
	private void downloadDetail_ByPAPBMonth(String ym) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("extract(year_month from TBDate_)", ym);
		f.byParam("TB_ in ('PA', 'PB')");
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select date(TBDate_) as TBDate_,");
		f.add("sum(case when TB_='PA' then OriAmount_ else -OriAmount_ end) as PAPBAmount_ from %s ",
				"APDeptH");
		f.setOrderText("group by date(TBDate_) order by 1");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			if (!dataOut().locate("TBDate_", ds.getString("TBDate_"))) {
				dataOut().append().current().copyValues(ds.current());
			} else {
				dataOut().setValue("PAPBAmount_", dataOut().getDouble("PAPBAmount_") + ds.getDouble("PAPBAmount_"));
			}
		}

	}

	/**
	 * Per-day sum of FY documents from APDeptH into FYAmount_, which later lowers the day's net
	 * profit.
	 */
	private void downloadDetail_ByFYMonth(String ym) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("extract(year_month from TBDate_)", ym);
		f.byField("TB_", TBType.FY.name());
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select date(TBDate_) as TBDate_,");
		f.add("sum(OriAmount_) as FYAmount_ from %s ", "APDeptH");// 费用
		f.setOrderText("group by date(TBDate_) order by 1");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			if (!dataOut().locate("TBDate_", ds.getString("TBDate_"))) {
				dataOut().append().current().copyValues(ds.current());
			} else {
				dataOut().setValue("FYAmount_", dataOut().getDouble("FYAmount_") + ds.getDouble("FYAmount_"));
			}
		}

	}

	/**
	 * Per-day sum of AP documents from APCashH into APAmount_.
	 */
	private void downloadDetail_ByAPMonth(String ym) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("extract(year_month from TBDate_)", ym);
		f.byField("TB_", TBType.AP.name());
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select date(TBDate_) as TBDate_,");
		f.add("sum(OriAmount_) as APAmount_ from %s ", "APCashH");
		f.setOrderText("group by date(TBDate_) order by 1");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			if (!dataOut().locate("TBDate_", ds.getString("TBDate_"))) {
				dataOut().append().current().copyValues(ds.current());
			} else {
				dataOut().setValue("APAmount_", dataOut().getDouble("APAmount_") + ds.getDouble("APAmount_"));
			}
		}

	}

	/**
	 * Appends one row per sales document on the requested day in TBNo_ order, with amounts signed
	 * by code: B-prefixed codes positive, the others negative. Nothing is merged; each document
	 * stands as its own row.
	 */
	private void downloadDetail_ByDay(String TabelHName) {
		boolean allowViewProfit = AllowViewProfit.isOn(this);
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		// The date filter applies only when TBDate_ is present in the head.
		if (dataIn().head().exists("TBDate_"))
			f.byField("TBDate_", dataIn().head().getString("TBDate_"));
		f.byParam("TB_ in ('BC', 'AG', 'BE', 'AI')");
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		// No sum or group by here, so each header row of the table yields one result row.
		f.add("select TBNo_,CusCode_,TB_,");
		f.add("(case when left(TB_,1) = 'B' then TOriAmount_ else -TOriAmount_ end) as TOriAmount_,");
		f.add("(case when left(TB_,1) = 'B' then CashAmount_ else -CashAmount_ end) as CashAmount_,");
		f.add("(case when left(TB_,1) = 'B' then BankAmount_ else -BankAmount_ end) as BankAmount_,");
		f.add("(case when left(TB_,1) = 'B' then FastAmount_ else -FastAmount_ end) as FastAmount_,");
		f.add("Profit_ from %s ", TabelHName);
		f.setOrderText("order by TBNo_");
		MysqlQuery cdsAmount = f.open();
		dataOut().first();
		while (cdsAmount.fetch()) {
			dataOut().append();
			// Maps the code to a readable label; any code other than BC, BE and AG, which under
			// the filter above can only be AI, is labelled 零售退回单.
			if (cdsAmount.getString("TB_").equals(TBType.BC.name())) {
				dataOut().setValue("TB_", "销售单");
			} else if (cdsAmount.getString("TB_").equals(TBType.BE.name())) {
				dataOut().setValue("TB_", "零售单");
			} else if (cdsAmount.getString("TB_").equals(TBType.AG.name())) {
				dataOut().setValue("TB_", "销售退回单");
			} else {
				dataOut().setValue("TB_", "零售退回单");
			}
			dataOut().setValue("TOriAmount_", cdsAmount.getDouble("TOriAmount_"));
			// Money received on the document is cash plus bank plus FastAmount_, each already
			// signed by the query.
			dataOut().setValue("ARAmount_", cdsAmount.getDouble("CashAmount_") + cdsAmount.getDouble("BankAmount_")
					+ cdsAmount.getDouble("FastAmount_"));

			// The customer batch cache looks up the short name for the document's customer code,
			// so CusCode_ holds that name in this report.
			BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
			dataOut().setValue("CusCode_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsAmount.getString("CusCode_")));

			// Profit_ is written only when the user may view profit.
			if (allowViewProfit) {
				dataOut().setValue("Profit_", cdsAmount.getDouble("Profit_"));
			}
			dataOut().setValue("TBNo_", cdsAmount.getString("TBNo_"));// TAB单号
		}

	}

	/**
	 * Appends one row per AB or BG document of the day from TranA2H, AB positive and BG negative;
	 * the supplier code is turned into a short name and stored in CusCode_, so every document kind
	 * shares one name column.
	 */
	private void downloadDetail_ByABBGDay() {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		if (dataIn().head().exists("TBDate_"))
			f.byField("TBDate_", dataIn().head().getString("TBDate_"));
		f.byParam("TB_ in ('AB', 'BG')");
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select TBNo_,SupCode_,TB_,");
		f.add("(case when left(TB_,1) = 'A' then TOriAmount_ else -TOriAmount_ end) as TOriAmount_ from %s ",
				"TranA2H");
		f.setOrderText("order by TBNo_");
		MysqlQuery ds = f.open();
		// The supplier cache is created once, before the loop, and reused for every row.
		BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
		ds.first();
		while (ds.fetch()) {
			dataOut().append();
			dataOut().setValue("CusCode_", supList.getOrDefault(SupInfoEntity::getShortName_, ds.getString("SupCode_")));
			dataOut().setValue("TBNo_", ds.getString("TBNo_"));// TAB单号
			dataOut().setValue("ABBGAmount_", ds.getDouble("TOriAmount_"));
			// Only AB is labelled 进货单; every other row, which under the filter is BG, becomes
			// 进货退回单.
			if (ds.getString("TB_").equals(TBType.AB.name())) {
				dataOut().setValue("TB_", "进货单");
			} else {
				dataOut().setValue("TB_", "进货退回单");
			}
		}

	}

	/**
	 * Appends one row per AR document of the day from ARCashH, taking the name column straight
	 * from ObjName_ without a cache lookup.
	 */
	private void downloadDetail_ByARDay(String tbDate) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		// The date comes from the tbDate argument with no exists check, whereas the sales and
		// purchase queries filter by date only when TBDate_ is in the head.
		f.byField("TBDate_", tbDate);
		f.byField("TB_", TBType.AR.name());
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select TBNo_,ObjName_,TB_,");
		f.add("OriAmount_ as ARAmount_ from %s ", "ARCashH");
		f.setOrderText("order by TBNo_");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			dataOut().append();
			dataOut().setValue("CusCode_", ds.getString("ObjName_"));
			dataOut().setValue("TBNo_", ds.getString("TBNo_"));// TAB单号
			dataOut().setValue("ARAmount_", ds.getDouble("ARAmount_"));
			dataOut().setValue("TB_", "收款单");
		}

	}

	/**
	 * Appends one row per RA or RB document of the day from APDeptH, with RA positive and RB
	 * negative in RARBAmount_.
	 */
	private void downloadDetail_ByRARBDay(String tbDate) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("TBDate_", tbDate);
		f.byParam("TB_ in ('RA', 'RB')");
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select TBNo_,DeptCode_,TB_,");
		f.add("(case when TB_='RA' then OriAmount_ else -OriAmount_ end) as RARBAmount_ from %s ",
				"APDeptH");
		f.setOrderText("order by TBNo_");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			dataOut().append();
			// RA is labelled 应收增加; anything else, which under the filter is RB, becomes 应收减少.
			if (ds.getString("TB_").equals(TBType.RA.name())) {
				dataOut().setValue("TB_", "应收增加");
			} else {
				dataOut().setValue("TB_", "应收减少");
			}
			// DeptCode_ 按客户代码从客户表取简称
			BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
			dataOut().setValue("CusCode_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("DeptCode_")));
			dataOut().setValue("TBNo_", ds.getString("TBNo_"));// TAB单号
			dataOut().setValue("RARBAmount_", ds.getDouble("RARBAmount_"));

		}

	}

	/**
	 * Appends one row per PA or PB document of the day from APDeptH, PA positive and PB negative,
	 * naming the counterparty through the supplier cache.
	 */
	private void downloadDetail_ByPAPBDay(String tbDate) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("TBDate_", tbDate);// 日
		f.byParam("TB_ in ('PA', 'PB')");
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select TBNo_,DeptCode_,TB_,");
		f.add("(case when TB_='PA' then OriAmount_ else -OriAmount_ end) as PAPBAmount_ from %s ",
				"APDeptH");
		f.setOrderText("order by TBNo_");
		MysqlQuery ds = f.open();
		BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
		ds.first();
		while (ds.fetch()) {
			dataOut().append();
			// PA is labelled 应付增加; anything else, which under the filter is PB, becomes 应付减少.
			if (ds.getString("TB_").equals(TBType.PA.name())) {
				dataOut().setValue("TB_", "应付增加");
			} else {
				dataOut().setValue("TB_", "应付减少");
			}
			dataOut().setValue("CusCode_", supList.getOrDefault(SupInfoEntity::getShortName_, ds.getString("DeptCode_")));
			dataOut().setValue("TBNo_", ds.getString("TBNo_"));// TAB单号
			dataOut().setValue("PAPBAmount_", ds.getDouble("PAPBAmount_"));
		}

	}

	/**
	 * Appends one row per FY document of the day from APDeptH, copying DeptCode_ into CusCode_ as
	 * it stands and the unsigned OriAmount_ into FYAmount_.
	 */
	private void downloadDetail_ByFYDay(String tbDate) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("TBDate_", tbDate);
		f.byField("TB_", TBType.FY.name());
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select TBNo_,DeptCode_,TB_,");
		f.add("OriAmount_ from %s ", "APDeptH");
		f.setOrderText("order by TBNo_");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			dataOut().append();
			dataOut().setValue("CusCode_", ds.getString("DeptCode_"));
			dataOut().setValue("TBNo_", ds.getString("TBNo_"));// TAB单号
			dataOut().setValue("FYAmount_", ds.getDouble("OriAmount_"));
			dataOut().setValue("TB_", "营业费用");
		}

	}

	/**
	 * Appends one row per AP document of the day from APCashH, with ObjName_ as the name and
	 * OriAmount_ as APAmount_, labelled 付款单.
	 */
	private void downloadDetail_ByAPDay(String tbDate) {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", this.getCorpNo());
		f.byField("TBDate_", tbDate);
		f.byField("TB_", TBType.AP.name());
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));// 隐藏历史数据
		f.byField("Final_", true);
		f.add("select TBNo_,ObjName_,TB_,");
		f.add("OriAmount_ from %s ", "APCashH");
		MysqlQuery ds = f.open();
		ds.first();
		while (ds.fetch()) {
			dataOut().append();
			dataOut().setValue("CusCode_", ds.getString("ObjName_"));
			dataOut().setValue("TBNo_", ds.getString("TBNo_"));// TAB单号
			dataOut().setValue("APAmount_", ds.getDouble("OriAmount_"));
			dataOut().setValue("TB_", "付款单");
		}

	}

}
