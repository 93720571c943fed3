/*
 * Builds an account balance report for the current corporation, with opening, period, year-to-date
 * and closing figures for each account code. search runs one grouped query over AccType2
 * left-joined to AC_Amount2 and walks its rows, then appends a total row and a header with the
 * corp name and period label. Optional input flags add detail rows per accounting object or item
 * (IsObj), fold in vouchers with status TBStatusEnum.未生效 and opening entries (IsPosting), and drop
 * zero rows (IsMonth, IsYear, IsAmount). initAcc feeds opening entries into the voucher dataset,
 * getPosting folds those voucher lines into a row and returns the adjusted closing balance, and
 * getDrCrAmount splits signed balances into debit and credit columns.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.entity.AcGeneralInitEntity;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;

/**
 * Stateless service: every map and query lives inside a single search call, so no state is shared
 * between calls.
 */
@Component
@LastModified(name = "张三", date = "2024-02-03")
public class SvrAccBookAll implements IService {

    /**
     * Reads StartCode_, EndCode_, StartYM_, EndYM_, level and the flags IsMonth, IsYear, IsObj,
     * IsPosting and IsAmount from handIn. Returns the report rows followed by one total row, with
     * CorpName_ and YM_ in the head.
     */
    public DataSet search(IHandle handle, DataRow handIn)
            throws DataValidateException, DataQueryException {
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");
        // A start month earlier than the account-opening month, as judged by isLtAccOpening, is
        // replaced by the configured opening year-month, so the period columns never begin before
        // the books do.
        String startYM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : new Datetime(handIn.getString("StartYM_")).getYearMonth();
        // initYM is the lower bound of the year-to-date columns DrAmount2_ and CrAmount2_. It is
        // derived from startYM through cut and then adjusted by getAccOpening.
        String initYM = new Datetime(startYM).cut(Datetime.DateType.Month).getYearMonth();
        initYM = AccGeneralInitYearMonth.getAccOpening(handle, initYM);
        String endYM = new Datetime(handIn.getString("EndYM_")).getYearMonth();
        MysqlQuery query = new MysqlQuery(handle);
        // Each sum(if(...)) picks the rows of one month window, so a single grouped pass yields
        // all seven amount columns for each account code.
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,");
        // 本期发生额期初
        query.add("sum(if(YM_='%s',am.InitAmount_,0)) as InitAmount_,", startYM);
        // 本期发生额借方
        query.add("sum(if(YM_ between '%s' and '%s',am.DrAmount_,0)) as DrAmount_,", startYM, endYM);
        // 本期发生额贷方
        query.add("sum(if(YM_ between '%s' and '%s',am.CrAmount_,0)) as CrAmount_,", startYM, endYM);
        // 本期发生额(年累计)借方
        query.add("sum(if(YM_ between '%s' and '%s',am.DrAmount_,0)) as DrAmount2_,", initYM, endYM);
        // 本期发生额(年累计)贷方
        query.add("sum(if(YM_ between '%s' and '%s',am.CrAmount_,0)) as CrAmount2_,", initYM, endYM);
        // 本期发生额期末
        query.add("sum(if(YM_='%s',am.EndAmount_,0)) as EndAmount_,", endYM);
        // 标记是否存在明细
        query.add("if (am.CorpNo_ is null, true, false) as isBoolean," + "AssistControl_");
        // The left join keeps accounts that have no amount rows; for those, am.CorpNo_ is null and
        // isBoolean is true.
        query.add("from %s ac", "AccType2");
        query.add("left join %s am on ac.CorpNo_=am.CorpNo_ and ac.Code_=am.AccCode_", "AC_Amount2");
        SqlWhere where = query.addWhere();
        where.eq("ac.CorpNo_", handle.getCorpNo());
        // String comparison on the code. Appending "9" to endCode lets child codes of endCode
        // pass: with endCode "1001", "100101" <= "10019" holds, while "1002" > "10019" is
        // excluded.
        if (!Utils.isEmpty(startCode))
            where.gte("ac.Code_", startCode);
        if (!Utils.isEmpty(endCode))
            where.lte("ac.Code_", endCode + "9");
        where.build();
        // Added after where.build so the month window filters amount rows, while "or am.CorpNo_ is
        // null" still lets accounts with no amounts through.
        query.add("and (am.YM_ between '%s' and '%s' or am.CorpNo_ is null)", initYM, endYM);

        // level caps the code length. Level 4 keeps only the 4-character top accounts, and level 8
        // also keeps their 8-character children.
        query.add("and length(ac.Code_) <= %s", handIn.getInt("level"));
        query.add("group by ac.Code_");

        /*
         * 余额栏选项 IsMonth = 不显示本期没有发生额的 IsYear = 不显示本年累计没有发生额的
         * */
        String sql = "";
        // HAVING filters over the aggregated columns. When both IsMonth and IsYear are set, they
        // are joined with "and", so a row must move in both windows.
        String monthsql = "(DrAmount_ <> 0 or CrAmount_ <> 0)";
        String yearsql = "(DrAmount2_ <> 0 or CrAmount2_ <> 0)";
        if (handIn.hasValue("IsMonth")) {
            sql += Utils.isEmpty(sql) ? monthsql : (" and " + monthsql);
        }
        if (handIn.hasValue("IsYear")) {
            sql += (Utils.isEmpty(sql)) ? yearsql : (" and " + yearsql);
        }
        if (!Utils.isEmpty(sql))
            query.add("having " + sql);

        query.openReadonly();

        // objDataMap maps an account code to its detail rows (objects and items). objDataRowMap is
        // keyed by account code plus detail code, and the voucher loop uses it to avoid adding a
        // second row for the same pair.
        Map<String, List<DataRow>> objDataMap = new HashMap<>();
        Map<String, DataRow> objDataRowMap = new HashMap<>();

        // Detail amounts are loaded only for IsObj. They come from two tables with the same column
        // layout, one for accounting objects and one for accounting items.
        if (handIn.hasValue("IsObj")) {
            // 辅助核算发生额
            MysqlQuery objAmountQuery = new MysqlQuery(handle);
            // 科目编码 辅助核算编码 辅助核算名称
            objAmountQuery.add("select aao.code_,aao.name_,aoa.acc_code_,");
            // 每一行的本月期初 借贷方发生额以及期末
            objAmountQuery.add("sum(if(YM_ = '%s', aoa.init_amount_ , 0)) as InitAmount_,", startYM);
            objAmountQuery.add("sum(if(YM_ between '%s' and '%s', aoa.dr_amount_ , 0)) as DrAmount_,", startYM, endYM);
            objAmountQuery.add("sum(if(YM_ between '%s' and '%s', aoa.cr_amount_ , 0)) as CrAmount_,", startYM, endYM);
            // 每一行的本年累计发生额借方贷方
            objAmountQuery.add("sum(if(YM_ between '%s' and '%s', aoa.dr_amount_ , 0)) as DrAmount2_,", initYM, endYM);
            objAmountQuery.add("sum(if(YM_ between '%s' and '%s', aoa.cr_amount_ , 0)) as CrAmount2_,", initYM, endYM);
            objAmountQuery.add("sum(if(YM_ = '%s', aoa.end_amount_ , 0)) as EndAmount_", endYM);
            objAmountQuery.add("from %s aoa left join %s aao on aoa.corp_no_=aao.corp_no_ and aoa.code_=aao.code_",
                    "ac_accounting_obj_amount",
                    "ac_accounting_obj");
            objAmountQuery.add("left join %s ac on aoa.corp_no_=ac.CorpNo_ and aoa.acc_code_=ac.Code_",
                    "AccType2");
            // Only leaf accounts (Children_ = 0) get detail rows, grouped per account and detail
            // code.
            objAmountQuery.add("where aoa.corp_no_='%s' and ac.Children_ = 0 group by aoa.acc_code_,aoa.code_",
                    handle.getCorpNo());
            objAmountQuery.openReadonly();

            // 核算项目金额
            MysqlQuery itemAmountQuery = new MysqlQuery(handle);
            // 科目编码 核算项目编码 核算项目名称
            itemAmountQuery.add("select aao.code_,aao.name_,aoa.acc_code_,");
            // 每一行的本月期初 借贷方发生额以及期末
            itemAmountQuery.add("sum(if(YM_ = '%s', aoa.init_amount_ , 0)) as InitAmount_,", startYM);
            itemAmountQuery.add("sum(if(YM_ between '%s' and '%s', aoa.dr_amount_ , 0)) as DrAmount_,", startYM, endYM);
            itemAmountQuery.add("sum(if(YM_ between '%s' and '%s', aoa.cr_amount_ , 0)) as CrAmount_,", startYM, endYM);
            // 每一行的本年累计发生额借方贷方
            itemAmountQuery.add("sum(if(YM_ between '%s' and '%s', aoa.dr_amount_ , 0)) as DrAmount2_,", initYM, endYM);
            itemAmountQuery.add("sum(if(YM_ between '%s' and '%s', aoa.cr_amount_ , 0)) as CrAmount2_,", initYM, endYM);
            itemAmountQuery.add("sum(if(YM_ = '%s', aoa.end_amount_ , 0)) as EndAmount_", endYM);
            itemAmountQuery.add("from %s aoa left join %s aao on aoa.corp_no_=aao.corp_no_ and aoa.code_=aao.code_",
                    "ac_accounting_amount",
                    "ac_accounting_item");
            itemAmountQuery.add("left join %s ac on aoa.corp_no_=ac.CorpNo_ and aoa.acc_code_=ac.Code_",
                    "AccType2");
            itemAmountQuery.add("where aoa.corp_no_='%s' and ac.Children_ = 0 group by aoa.acc_code_,aoa.code_",
                    handle.getCorpNo());
            itemAmountQuery.openReadonly();

            // Object rows get the same IsMonth and IsYear filters as the main HAVING clause,
            // applied in Java. Object rows whose six amounts are all zero are still kept when
            // neither flag is set.
            while (objAmountQuery.fetch()) {
                if (handIn.hasValue("IsMonth")
                        && (objAmountQuery.getDouble("CrAmount_") == 0 && objAmountQuery.getDouble("DrAmount_") == 0)
                        || (handIn.hasValue("IsYear")
                        && (objAmountQuery.getDouble("CrAmount2_") == 0 && objAmountQuery.getDouble("DrAmount2_") == 0))) {
                    continue;
                }
                String accCode = objAmountQuery.getString("acc_code_");

                if (!objDataMap.containsKey(accCode)) {
                    objDataMap.put(accCode, new ArrayList<>());
                }
                objDataMap.get(accCode).add(objAmountQuery.current());
                // The key concatenates account code and detail code, for example "1122" + "C01"
                // gives "1122C01". The voucher loop checks this key before adding a placeholder
                // row.
                objDataRowMap.put(accCode + objAmountQuery.getString("code_"), objAmountQuery.current());
            }

            // Unlike object rows, item rows are also skipped when all six amounts are zero, even
            // when no filter flag is set.
            while (itemAmountQuery.fetch()) {
                if (itemAmountQuery.getDouble("InitAmount_") == 0 && itemAmountQuery.getDouble("DrAmount_") == 0
                        && itemAmountQuery.getDouble("CrAmount_") == 0 && itemAmountQuery.getDouble("DrAmount2_") == 0
                        && itemAmountQuery.getDouble("CrAmount2_") == 0 && itemAmountQuery.getDouble("EndAmount_") == 0
                        || (handIn.hasValue("IsMonth")
                        && (itemAmountQuery.getDouble("CrAmount_") == 0 && itemAmountQuery.getDouble("DrAmount_") == 0))
                        || (handIn.hasValue("IsYear")
                        && (itemAmountQuery.getDouble("CrAmount2_") == 0 && itemAmountQuery.getDouble("DrAmount2_") == 0))) {
                    continue;
                }
                String accCode = itemAmountQuery.getString("acc_code_");
                if (!objDataMap.containsKey(accCode)) {
                    objDataMap.put(accCode, new ArrayList<>());
                }
                objDataMap.get(accCode).add(itemAmountQuery.current());
                objDataRowMap.put(accCode + itemAmountQuery.getString("code_"), itemAmountQuery.current());
            }
        }

        Map<String, List<DataRow>> datasMap = new HashMap<>();
        Map<String, List<DataRow>> ObjDatasMap = new HashMap<>();

        // Created unconditionally, but queried and filled only under IsPosting.
        MysqlQuery postingQuery = new MysqlQuery(handle);
        if (handIn.hasValue("IsPosting")) {
            postingQuery.add("select b.* from %s h", "AC_TranH");
            postingQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_", "AC_TranB");
            SqlWhere postingWhere = postingQuery.addWhere();
            postingWhere.eq("h.CorpNo_", handle.getCorpNo());
            // The window covers the start month's first day through the last day of the end month,
            // matching the period columns.
            postingWhere.between("h.TBDate_", new Datetime(startYM), new Datetime(endYM).toMonthEof());
            postingWhere.eq("h.Status_", TBStatusEnum.未生效);
            postingWhere.build();
            postingQuery.add("order by AccCode_");
            postingQuery.openReadonly();

            // Appends opening entries flagged init=true to postingQuery's records, so they are
            // walked in the same loop as the voucher lines.
            initAcc(handle, postingQuery);

            while (postingQuery.fetch()) {
                String accCode = postingQuery.getString("AccCode_");
                String objCode = postingQuery.getString("ObjCode_");
                String itemCode = postingQuery.getString("ItemCode_");
                // Registers the line under its own account and every 4-character-shorter prefix.
                // For "10010001" it is listed under "10010001" and then "1001", after which the
                // empty remainder ends the loop. This lets each parent's getPosting see its
                // children's lines.
                do {
                    List<DataRow> datas = datasMap.get(accCode);
                    if (datas == null)
                        datasMap.put(accCode, (datas = new ArrayList<>()));
                    datas.add(postingQuery.current());
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
                // Object lines are listed only under the exact account code plus object code, not
                // under parent prefixes.
                if (!Utils.isEmpty(objCode)) {
                    List<DataRow> objDataList = ObjDatasMap.get(postingQuery.getString("AccCode_") + objCode);
                    if (objDataList == null)
                        ObjDatasMap.put(postingQuery.getString("AccCode_") + objCode, (objDataList = new ArrayList<>()));
                    objDataList.add(postingQuery.current());
                    if (!objDataMap.containsKey(postingQuery.getString("AccCode_"))) {
                        objDataMap.put(postingQuery.getString("AccCode_"), new ArrayList<>());
                    }
                    String key = postingQuery.getString("AccCode_") + postingQuery.getString("ObjCode_");
                    // With no detail row for this account and object yet, a placeholder holding
                    // only code_, name_ and acc_code_ is added. Its amounts then come from
                    // getPosting alone. The key is recorded so later lines for the same pair add
                    // no second placeholder.
                    if (!objDataRowMap.containsKey(key)) {
                        objDataMap.get(postingQuery.getString("AccCode_"))
                                .add(DataRow.of("code_", objCode, "name_", postingQuery.getString("ObjName_"), "acc_code_", postingQuery.getString("AccCode_")));
                        objDataRowMap.put(key, postingQuery.current());
                    }

                }
                // Same handling as object codes, keyed on ItemCode_ and named from ItemName_.
                if (!Utils.isEmpty(itemCode)) {
                    List<DataRow> objDataList = ObjDatasMap.get(postingQuery.getString("AccCode_") + itemCode);
                    if (objDataList == null)
                        ObjDatasMap.put(postingQuery.getString("AccCode_") + itemCode, (objDataList = new ArrayList<>()));
                    objDataList.add(postingQuery.current());

                    if (!objDataMap.containsKey(postingQuery.getString("AccCode_"))) {
                        objDataMap.put(postingQuery.getString("AccCode_"), new ArrayList<>());
                    }
                    String key = postingQuery.getString("AccCode_") + postingQuery.getString("ItemCode_");
                    if (!objDataRowMap.containsKey(key)) {
                        objDataMap.get(postingQuery.getString("AccCode_"))
                                .add(DataRow.of("code_", itemCode, "name_", postingQuery.getString("ItemName_"), "acc_code_", postingQuery.getString("AccCode_")));
                        objDataRowMap.put(key, postingQuery.current());
                    }
                }
            }
        }
        // Report totals sum only the 4-character top-level accounts, because child amounts are
        // already contained in their parents' figures; summing every level would count them twice.
        double initDrAmount = 0;
        double initCrAmount = 0;
        double drAmount = 0;
        double crAmount = 0;
        double drAmount2 = 0;
        double crAmount2 = 0;
        double endDrAmount = 0;
        double endCrAmount = 0;

        // Aliases the main query; Name_ and the split debit and credit columns are written
        // straight into its rows.
        DataSet dataSet = query;

        DataSet resultSet = new DataSet();
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            boolean drCr = dataSet.getBoolean("DrCr_");
            // Name_ from the SQL is overwritten with the name that FinanceTools.GetAccName builds
            // for the code.
            dataSet.setValue("Name_", FinanceTools.GetAccName(handle, code));
            double initAmount = dataSet.getDouble("InitAmount_");
            double endAmount = dataSet.getDouble("EndAmount_");
            // getPosting changes InitAmount_ on the row for opening entries and returns the new
            // closing balance, so initAmount must be read again after the call.
            if (handIn.hasValue("IsPosting")) {
                endAmount = getPosting(dataSet, datasMap, code, drCr, endAmount);
                initAmount = dataSet.getDouble("InitAmount_");
            }
            // Must run before the totals below, which read the InitDrAmount_, InitCrAmount_,
            // EndDrAmount_ and EndCrAmount_ columns it writes.
            getDrCrAmount(dataSet.current(), initAmount, endAmount, drCr);

            // The totals are taken before the zero-row check, so a top-level account that is
            // skipped below still adds its amounts to the totals.
            if (code.length() == 4) {
                initCrAmount += dataSet.getDouble("InitCrAmount_");
                initDrAmount += dataSet.getDouble("InitDrAmount_");
                crAmount += dataSet.getDouble("CrAmount_");
                drAmount += dataSet.getDouble("DrAmount_");
                crAmount2 += dataSet.getDouble("CrAmount2_");
                drAmount2 += dataSet.getDouble("DrAmount2_");
                endCrAmount += dataSet.getDouble("EndCrAmount_");
                endDrAmount += dataSet.getDouble("EndDrAmount_");
            }

            // isBoolean is 0 when amount rows existed or getPosting found voucher lines. Accounts
            // with neither never reach the result.
            if (dataSet.getInt("isBoolean") == 0) {
                List<DataRow> objEList = objDataMap.get(code);
                DataRow current = dataSet.current();
                // An account is kept when any of its six amounts is non-zero, or when it has
                // detail rows even if they are all zero.
                if (current.getDouble("InitAmount_") != 0 || current.getDouble("DrAmount_") != 0
                        || current.getDouble("CrAmount_") != 0 || current.getDouble("DrAmount2_") != 0
                        || current.getDouble("CrAmount2_") != 0 || current.getDouble("EndAmount_") != 0 || objEList != null) {

                } else {
                    continue;
                }
                resultSet.append();
                resultSet.copyRecord(current);
                // 生成分录 当且仅当 1. 打开了 IsObj 。2. 打开了 AssistControl_

                if (handIn.hasValue("IsObj") && dataSet.getBoolean("AssistControl_") && objEList != null) {

                    for (DataRow data : objEList) {
                        resultSet.append();
                        // Detail code and name join the account and the detail with "-", for
                        // example "1122-C01". Name1_ uses a backtick separator instead.
                        resultSet.setValue("Code_", code + "-" + data.getString("code_"));
                        resultSet.setValue("Name_", dataSet.getString("Name_") + "-" + data.getString("name_"));
                        resultSet.setValue("Name1_", dataSet.getString("Name_") + "`" + data.getString("name_"));

                        // getPosting writes into the new, empty result row: opening lines add to
                        // InitAmount_, and other lines add to the Dr and Cr columns. The closing
                        // balance starts from 0 and only reflects vouchers for the code plus
                        // detail key.
                        double amount = handIn.hasValue("IsPosting")
                                ? getPosting(resultSet, ObjDatasMap, code + data.getString("code_"), drCr, 0)
                                : 0;

                        /*
                         * 金额跟随账号，会使用动态的金额 因此需要算上前面的钱
                         * */
                        resultSet.setValue("DrAmount_", resultSet.getDouble("DrAmount_") + data.getDouble("DrAmount_"));
                        // Stored detail amounts are added on top of what getPosting wrote. A
                        // voucher debit of 100 plus a stored DrAmount_ of 50 gives 150.
                        resultSet.setValue("CrAmount_", resultSet.getDouble("CrAmount_") + data.getDouble("CrAmount_"));

                        resultSet.setValue("DrAmount2_", resultSet.getDouble("DrAmount2_") + data.getDouble("DrAmount2_"));
                        resultSet.setValue("CrAmount2_", resultSet.getDouble("CrAmount2_") + data.getDouble("CrAmount2_"));

                        // Opening is the stored detail opening plus the voucher-adjusted
                        // InitAmount_ of this row; closing is the voucher result plus the stored
                        // EndAmount_. Both are then split by the account's direction.
                        getDrCrAmount(resultSet.current(), data.getDouble("InitAmount_") + resultSet.getDouble("InitAmount_"), amount + data.getDouble("EndAmount_"), drCr);
                    }
                }
            }
        }
        dataSet.first();

        // Restarts the totals from the finished result. Rows with zero closing debit and credit,
        // detail rows included, are deleted, and only 4-character codes are summed; detail codes
        // such as "1001-C01" are longer, so they are never counted.
        if (handIn.hasValue("IsAmount")) {
            initCrAmount = 0;
            initDrAmount = 0;
            crAmount = 0;
            drAmount = 0;
            crAmount2 = 0;
            drAmount2 = 0;
            endCrAmount = 0;
            endDrAmount = 0;
            while (resultSet.fetch()) {
                if (resultSet.getDouble("EndDrAmount_") == 0 && resultSet.getDouble("EndCrAmount_") == 0) {
                    resultSet.delete();
                    continue;
                }
                if (resultSet.getString("Code_").length() == 4) {
                    initCrAmount += resultSet.getDouble("InitCrAmount_");
                    initDrAmount += resultSet.getDouble("InitDrAmount_");
                    crAmount += resultSet.getDouble("CrAmount_");
                    drAmount += resultSet.getDouble("DrAmount_");
                    crAmount2 += resultSet.getDouble("CrAmount2_");
                    drAmount2 += resultSet.getDouble("DrAmount2_");
                    endCrAmount += resultSet.getDouble("EndCrAmount_");
                    endDrAmount += resultSet.getDouble("EndDrAmount_");
                }
            }
        }

        // The total row comes last and has no Code_. Only the split columns and the period and
        // year-to-date amounts are filled.
        resultSet.append();
        resultSet.setValue("Name_", "合计");
        resultSet.setValue("InitDrAmount_", initDrAmount);
        resultSet.setValue("InitCrAmount_", initCrAmount);

        resultSet.setValue("DrAmount_", drAmount);
        resultSet.setValue("CrAmount_", crAmount);

        resultSet.setValue("DrAmount2_", drAmount2);
        resultSet.setValue("CrAmount2_", crAmount2);

        resultSet.setValue("EndDrAmount_", endDrAmount);
        resultSet.setValue("EndCrAmount_", endCrAmount);

        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        // Period label built from the year-month text: "202401" becomes "2024年01期". If it differs
        // from the end label, the two are joined as "2024年01期 至 2024年03期".
        String lastYM = startYM.substring(0, 4) + "年" + startYM.substring(4, startYM.length()) + "期";
        String nextYM = endYM.substring(0, 4) + "年" + endYM.substring(4, endYM.length()) + "期";
        String ym = lastYM;
        if (!lastYM.equals(nextYM)) {
            ym = lastYM + " 至 " + nextYM;
        }

        resultSet.head().setValue("CorpName_", corpName);
        resultSet.head().setValue("YM_", ym);
        return resultSet.setState(1);
    }

    /**
     * Writes one column of each pair for opening and closing balances. When drCr is true, a
     * positive balance goes to credit and any other value, negated, to debit; when drCr is false,
     * the reverse. For example, drCr false with initAmount -200 sets InitCrAmount_ to 200. The
     * column not chosen is left untouched.
     */
    private void getDrCrAmount(DataRow dataRow, double initAmount, double endAmount, boolean drCr) {
        if (drCr) {
            if (initAmount > 0) {
                dataRow.setValue("InitCrAmount_", initAmount);
            } else {
                dataRow.setValue("InitDrAmount_", -initAmount);
            }
            if (endAmount > 0) {
                dataRow.setValue("EndCrAmount_", endAmount);
            } else {
                dataRow.setValue("EndDrAmount_", -endAmount);
            }
        } else {
            if (initAmount > 0) {
                dataRow.setValue("InitDrAmount_", initAmount);
            } else {
                dataRow.setValue("InitCrAmount_", -initAmount);
            }
            if (endAmount > 0) {
                dataRow.setValue("EndDrAmount_", endAmount);
            } else {
                dataRow.setValue("EndCrAmount_", -endAmount);
            }
        }
    }

    /**
     * Applies every voucher line listed under code to the current row of dataSet and returns
     * endAmount adjusted by all of them. An unknown code leaves the row as is and returns
     * endAmount unchanged.
     */
    private double getPosting(DataSet dataSet, Map<String, List<DataRow>> datasMap, String code, boolean drCr, double endAmount) {

        List<DataRow> datas = datasMap.get(code);

        if (datas == null) {
            datas = new ArrayList<>();
        }
        if (datas.size() > 0) {
            // Marks the row as having data so the caller keeps the account even when it has no
            // stored amounts.
            dataSet.setValue("isBoolean", 0);
        }
        for (int i = 0; i < datas.size(); i++) {
            DataRow data = datas.get(i);
            boolean drCr2 = data.getBoolean("DrCr_");
            // Opening lines change InitAmount_ only: they add when the line's DrCr_ matches the
            // account's direction and subtract otherwise. Other lines add to the period and
            // year-to-date columns, credit when DrCr_ is true and debit when it is false.
            if (data.getBoolean("init")) {
                if (drCr) {
                    if (drCr2) {
                        dataSet.setValue("InitAmount_", dataSet.getDouble("InitAmount_") + data.getDouble("Amount_"));
                    } else {
                        dataSet.setValue("InitAmount_", dataSet.getDouble("InitAmount_") - data.getDouble("Amount_"));
                    }
                } else {
                    if (drCr2) {
                        dataSet.setValue("InitAmount_", dataSet.getDouble("InitAmount_") - data.getDouble("Amount_"));
                    } else {
                        dataSet.setValue("InitAmount_", dataSet.getDouble("InitAmount_") + data.getDouble("Amount_"));
                    }
                }
            } else {
                if (drCr2) {
                    dataSet.setValue("CrAmount_", dataSet.getDouble("CrAmount_") + data.getDouble("Amount_"));
                    dataSet.setValue("CrAmount2_", dataSet.getDouble("CrAmount2_") + data.getDouble("Amount_"));
                } else {
                    dataSet.setValue("DrAmount_", dataSet.getDouble("DrAmount_") + data.getDouble("Amount_"));
                    dataSet.setValue("DrAmount2_", dataSet.getDouble("DrAmount2_") + data.getDouble("Amount_"));
                }
            }
            // Every line, opening or not, moves the closing balance: up when its direction matches
            // the account's, down otherwise. With drCr false and a balance of 500, a debit of 100
            // gives 600, and a following credit of 30 gives 570.
            if (drCr) {
                if (drCr2) {
                    endAmount += data.getDouble("Amount_");
                } else {
                    endAmount -= data.getDouble("Amount_");
                }
            } else {
                if (drCr2) {
                    endAmount -= data.getDouble("Amount_");
                } else {
                    endAmount += data.getDouble("Amount_");
                }
            }

        }
        return endAmount;
    }

    /**
     * Appends the not-final opening balances (Final_ = 0) of the configured opening year-month to
     * dataSet as lines flagged init=true, so getPosting treats them as opening adjustments.
     */
    private void initAcc(IHandle handle, DataSet dataSet) {
        String ym = AccGeneralInitYearMonth.getYearMonth(handle);
        // No opening month configured means there are no opening entries to add.
        if (Utils.isEmpty(ym)) {
            return;
        }
        EntityMany<AcGeneralInitEntity> hanMany = EntityMany.open(handle, AcGeneralInitEntity.class, where -> {
            where.eq("YM_", ym);
            where.eq("Final_", 0);
        });
        if (hanMany.isEmpty()) {
            return;
        }

        // Batch caches resolve object and item names for the appended lines.
        BatchCache<AccountingObjEntity> accBatch = EntityQuery.findBatch(handle, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> accBatch2 = EntityQuery.findBatch(handle, AccountingItemEntity.class);
        hanMany.forEach(item -> {
            String accCode = item.getAccCode_();
            Double amount = item.getAmount_();
            dataSet.append();
            dataSet.setValue("AccCode_", accCode);
            dataSet.setValue("DrCr_", item.getDrCr_());
            dataSet.setValue("init", true);
            dataSet.setValue("Amount_", amount);
            // Only the first non-empty code is used, in this order: object, customer, supplier,
            // department, staff, bank, then item. An item code is set only when no object-type
            // code exists, so a line never carries both.
            if (!Utils.isEmpty(item.getObjCode_())) {
                dataSet.setValue("ObjCode_", item.getObjCode_());
            } else if (!Utils.isEmpty(item.getCusObjCode_())) {
                dataSet.setValue("ObjCode_", item.getCusObjCode_());
            } else if (!Utils.isEmpty(item.getSupObjCode_())) {
                dataSet.setValue("ObjCode_", item.getSupObjCode_());
            } else if (!Utils.isEmpty(item.getDeptObjCode_())) {
                dataSet.setValue("ObjCode_", item.getDeptObjCode_());
            } else if (!Utils.isEmpty(item.getHrObjCode_())) {
                dataSet.setValue("ObjCode_", item.getHrObjCode_());
            } else if (!Utils.isEmpty(item.getBankObjCode_())) {
                dataSet.setValue("ObjCode_", item.getBankObjCode_());
            } else if (!Utils.isEmpty(item.getItemObjCode_())) {
                dataSet.setValue("ItemCode_", item.getItemObjCode_());
            }
            if (dataSet.current().hasValue("ObjCode_")) {
                // The name comes from the matching entity through the cache's getOrDefault.
                dataSet.setValue("ObjName_", accBatch.getOrDefault(AccountingObjEntity::getName_, dataSet.getString("ObjCode_")));
            }
            if (dataSet.current().hasValue("ItemCode_")) {
                dataSet.setValue("ItemName_", accBatch2.getOrDefault(AccountingItemEntity::getName_, dataSet.getString("ItemCode_")));
            }
        });
    }
}
