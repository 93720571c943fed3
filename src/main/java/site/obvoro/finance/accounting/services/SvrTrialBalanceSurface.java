/*
 * Builds a trial balance for one year-month: each account of the corporation with opening, debit,
 * credit and closing amounts, counts of voucher entries in that month, and a final totals row.
 * Balances come from the stored monthly amounts. When IsPosting is present, amounts from vouchers
 * not yet effective are added to each account and its ancestors, and closing amounts are
 * recomputed. The head carries the company name and the year-month actually used.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.finance.FinanceTools;

/**
 * 试算平衡表接口
 */
@Component
public class SvrTrialBalanceSurface implements IService {

    /**
     * A YM_ earlier than the accounting opening month is raised to the opening month, so the data
     * and the head's YM_ may differ from the input.
     */
    @DataValidate(value = "YM_", message = "年月不允许为空！")
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException, DataQueryException {
        // 允许查询的最小日期
        String curYear = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("YM_")) ?
                AccGeneralInitYearMonth.getYearMonth(handle) :
                handIn.getString("YM_");
        // 查询年月底月初金额
        MysqlQuery query = new MysqlQuery(handle);
        // The left join keeps accounts that have no amount row for the month; their amount columns
        // come back empty.
        query.add("select acc.Code_,acc.Name_,acc.Children_,acc.DrCr_,am.InitAmount_,am.DrAmount_,am.CrAmount_,am.EndAmount_ from %s acc",
                "AccType2");
        // The year-month is placed straight into the SQL text, so it is escaped first.
        query.add("left join %s am on acc.CorpNo_=am.CorpNo_ and acc.Code_=am.AccCode_ and am.YM_='%s'", "AC_Amount2",
                escapeSqlString("" + curYear));
        SqlWhere where = query.addWhere();
        where.eq("acc.CorpNo_", handle.getCorpNo());
        where.build();

        query.add("order by Code_");
        query.openReadonly();
        Datetime datetime = new Datetime(curYear);
        // 查询生效/未生效分录
        MysqlQuery query2 = new MysqlQuery(handle);
        query2.add("select ab.AccCode_ as Code_,ab.DrCr_,ab.Amount_,ah.Status_ from %s ah", "AC_TranH");
        query2.add("join %s ab on ah.CorpNo_=ab.CorpNo_ and ah.TBNo_=ab.TBNo_ and ah.It_=ab.PIt_", "AC_TranB");
        SqlWhere where2 = query2.addWhere();
        where2.eq("ah.CorpNo_", handle.getCorpNo());
        // Entries count only when their voucher date falls within the calendar month of curYear.
        where2.between("ah.TBDate_", datetime.toMonthBof(), datetime.toMonthEof());
        // 试算平衡表包含未过账 需包含状态为未生效的分录
        if (handIn.hasValue("IsPosting")) {
            // With IsPosting present, both not-yet-effective and effective vouchers are read;
            // otherwise only effective ones.
            where2.in("ah.Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        } else {
            where2.eq("ah.Status_", TBStatusEnum.已生效);
        }
        where2.build();
        query2.openReadonly();
        // Both maps key on the account code plus 1 when DrCr_ is true or 0 when false; counts are
        // kept only for the entry's own code.
        Map<String, Integer> numberMap = new HashMap<>();
        Map<String, Double> amountMap = new HashMap<>();
        while (query2.fetch()) {
            String code = query2.getString("Code_");
            if (query2.getBoolean("DrCr_")) {
                int number = numberMap.get(code + "1") == null ? 0 : numberMap.get(code + "1");
                numberMap.put(code + "1", number + 1);
            } else {
                int number = numberMap.get(code + "0") == null ? 0 : numberMap.get(code + "0");
                numberMap.put(code + "0", number + 1);
            }
            // 获取未过账的金额
            if (handIn.hasValue("IsPosting") && query2.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
                // Unposted amounts are added to the code and then to each ancestor, dropping four
                // characters at a time while at least four remain, e.g. 10010203 adds to 10010203
                // and then to 1001.
                do {
                    if (query2.getBoolean("DrCr_")) {
                        Double amount = amountMap.get(code + "1") == null ? 0 : amountMap.get(code + "1");
                        amountMap.put(code + "1", amount + query2.getDouble("Amount_"));
                    } else {
                        Double amount = amountMap.get(code + "0") == null ? 0 : amountMap.get(code + "0");
                        amountMap.put(code + "0", amount + query2.getDouble("Amount_"));
                    }
                    code = code.substring(0, code.length() - 4);
                } while (code.length() >= 4);
            }
        }
        double initAmount = 0, drAmount = 0, crAmount = 0, endAmount = 0, drNumber = 0, crNumber = 0;
        while (query.fetch()) {
            String code = query.getString("Code_");
            query.setValue("Name_", FinanceTools.GetAccName(handle, code));
            // Key suffix 0 feeds DrNumber_ and suffix 1 feeds CrNumber_; an account with no
            // entries gets no map value.
            query.setValue("DrNumber_", numberMap.get(code + "0"));
            query.setValue("CrNumber_", numberMap.get(code + "1"));
            // 如果模拟计算
            if (handIn.hasValue("IsPosting")) {
                Double crAmount2 = amountMap.get(code + "1") == null ? 0 : amountMap.get(code + "1");
                Double drAmount2 = amountMap.get(code + "0") == null ? 0 : amountMap.get(code + "0");
                query.setValue("DrAmount_", query.getDouble("DrAmount_") + drAmount2);
                query.setValue("CrAmount_", query.getDouble("CrAmount_") + crAmount2);
                // Closing is recomputed from the adjusted totals: with DrCr_ true it is opening
                // plus credit minus debit, otherwise opening minus credit plus debit, e.g. opening
                // 100, debit 30, credit 10 gives 120 when false.
                if (query.getBoolean("DrCr_")) {
                    query.setValue("EndAmount_", query.getDouble("InitAmount_") + query.getDouble("CrAmount_") - query.getDouble("DrAmount_"));
                } else {
                    query.setValue("EndAmount_", query.getDouble("InitAmount_") - query.getDouble("CrAmount_") + query.getDouble("DrAmount_"));
                }
            }
            // 只对一级科目统计金额
            if (query.getString("Code_").length() == 4) {
                initAmount += query.getDouble("InitAmount_");
                drAmount += query.getDouble("DrAmount_");
                crAmount += query.getDouble("CrAmount_");
                endAmount += query.getDouble("EndAmount_");
            }
            drNumber += query.getDouble("DrNumber_");
            crNumber += query.getDouble("CrNumber_");
        }
        // 统计合计
        DataRow dataRow = new DataRow();
        dataRow.setValue("Name_", "合计");
        dataRow.setValue("InitAmount_", initAmount);
        dataRow.setValue("DrAmount_", drAmount);
        dataRow.setValue("CrAmount_", crAmount);
        dataRow.setValue("EndAmount_", endAmount);
        dataRow.setValue("DrNumber_", drNumber);
        dataRow.setValue("CrNumber_", crNumber);
        // The totals row is appended after the last account row, so it comes last in the result.
        query.append();
        query.copyRecord(dataRow);
        // 获取单位名称
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        query.head().setValue("CorpName_", corpName);
        query.head().setValue("YM_", curYear);
        return query.setState(1);
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the reverse order the backslash just
     * added for a quote would be doubled too, e.g. a'b must become a\'b.
     */
    private static String escapeSqlString(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
