/*
 * Builds a two-column balance sheet for the company in the handle, with assets on the left (suffix
 * 1) and liabilities and equity on the right (suffix 2), for a requested period and a comparison
 * period. search reads signed account balances from AC_Amount2 into a DataRow keyed "End"+code and
 * "LastEnd"+code. It then evaluates each displayed formula from t_assets_liabilities_formula
 * against that row through FunctionManage, Function_Row and Function_AC. The total rows are held
 * apart and appended last. getCarryForward and profitLossAmount supply the profit-and-loss
 * balances that are folded into the unallocated-profit account while they have not yet been
 * carried forward.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.FinanceUtils;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.func.FunctionManage;
import site.obvoro.common.func.Function_AC;
import site.obvoro.common.func.Function_Row;

@Component
public class SvrBalanceSheet implements IService {

    /**
     * Reads YM_ from handIn and returns a DataSet whose head carries CorpName_, YM_ and possibly
     * msgs, and whose body pairs one asset row with one liability/equity row per record, plus a
     * final totals row.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws ServiceException, DataException {
        // A requested period earlier than the account-opening period is replaced by the opening
        // period, so balances are never read from before the books start.
        String curYear = AccGeneralInitYearMonth.isLtAccOpening(handle,
                handIn.getString("YM_"))
                ? AccGeneralInitYearMonth.getYearMonth(handle)
                : handIn.getString("YM_");
        // 去年时间

        String lastYearPeriod = new Datetime(curYear).cut(Datetime.DateType.Month).getYearMonth();
        // The comparison period is clamped to the opening period in the same way as curYear.
        if (AccGeneralInitYearMonth.isLtAccOpening(handle, lastYearPeriod)) {
            lastYearPeriod = AccGeneralInitYearMonth.getYearMonth(handle);
        }

        // Only level-0 account types are mapped by code, so balances of any account code not in
        // this map are skipped in the loop below.
        Map<String, Acctype2Entity> accMap = EntityQuery
                .findMany(handle, Acctype2Entity.class, where -> where.eq("Level_", 0))
                .stream()
                .collect(Collectors.toMap(Acctype2Entity::getCode_, Function.identity()));

        MysqlQuery accQuery = new MysqlQuery(handle);
        accQuery.add("select AccCode_,YM_,EndAmount_,InitAmount_ from %s", "AC_Amount2");
        SqlWhere accWhere = accQuery.addWhere();
        accWhere.eq("CorpNo_", handle.getCorpNo());
        // When the comparison period is before opening, only the current period is loaded;
        // otherwise rows for both periods come back in one query and are told apart by YM_.
        if (AccGeneralInitYearMonth.isLtAccOpening(handle, lastYearPeriod)) {
            accWhere.eq("YM_", curYear);
        } else {
            accWhere.in("YM_", Arrays.asList(curYear, lastYearPeriod));
        }
        accWhere.build();
        accQuery.openReadonly();

        DataRow dataRow = new DataRow();
        String endKey = "End";
        String lastEndKey = "LastEnd";

        // Computed once before the loop because it decides how the unallocated-profit account is
        // valued for the current period.
        boolean profitLoss = isProfitLoss(handle, curYear);

        while (accQuery.fetch()) {
            String accCode = accQuery.getString("AccCode_");
            double amount = accQuery.getDouble("EndAmount_"); // 期末余额
            double initAmount = accQuery.getDouble("InitAmount_"); // 期初金额;
            Acctype2Entity entity = accMap.get(accCode);
            if (entity == null) {
                continue;
            }
            // Signs are normalised by account type and direction: a Type_ 0 account with DrCr_
            // true is negated, and so is a non-zero-type account with DrCr_ false. For example,
            // EndAmount_ 500 on a Type_ 0 debit account becomes -500.
            if (entity.getType_() == 0) {
                // 借方科目 借-贷=期末
                if (entity.getDrCr_()) {
                    amount = amount * -1;
                    initAmount = initAmount * -1;
                }
            } else {
                // 贷方科目 贷-借=期末
                if (!entity.getDrCr_()) {
                    amount = amount * -1;
                    initAmount = initAmount * -1;
                }
            }

            // For the comparison period the opening amount is stored, not the ending amount, under
            // "LastEnd"+code. For code 1001 that key is LastEnd1001.
            if (lastYearPeriod.equals(accQuery.getString("YM_"))) {
                dataRow.setValue(lastEndKey + accCode, initAmount); // 用期初金额代替
            }
            if (curYear.equals(accQuery.getString("YM_"))) {
                // The unallocated-profit account gets the pending profit-and-loss result added
                // while P&L accounts still hold balances. For example, 1000 + 250 = 1250, then
                // rounded with Utils.roundTo(-2).
                if (AccBaseFactory.get(handle).ACC_3100_1030().equals(accCode)) {
                    // 未分配利润
                    if (profitLoss) {
                        dataRow.setValue(endKey + accCode, amount);
                    } else {
                        dataRow.setValue(endKey + accCode, Utils.roundTo(amount + profitLossAmount(handle, curYear), -2));
                    }
                } else {
                    dataRow.setValue(endKey + accCode, amount);
                }
            }
        }
        accQuery.first();

        DataSet dataSet = new DataSet();
        DataRow formulas = new DataRow();
        MysqlQuery formulaQuery = new MysqlQuery(handle);
        formulaQuery.add("select AccName_,RowNo_,Formula_,It_,Display_,Type_,Level_ from %s",
                "t_assets_liabilities_formula");
        SqlWhere formulaWhere = formulaQuery.addWhere();
        formulaWhere.eq("CorpNo_", handle.getCorpNo());
        formulaWhere.build();
        formulaQuery.add("order by Type_,It_");
        formulaQuery.openReadonly();
        // With no formulas configured for the company, an empty set with state 1 is returned.
        if (formulaQuery.eof()) {
            return dataSet.setState(1); // 没有公式返回空
        }
        while (formulaQuery.fetch()) {
            // Rows with Type_ above 2 are removed, so they are neither registered as formulas nor
            // rendered. The rest are stored by RowNo_ so other formulas can reference them.
            if (formulaQuery.getInt("Type_") > 2) {
                formulaQuery.delete();
            } else {
                formulas.setValue(formulaQuery.getString("RowNo_"), formulaQuery.getString("Formula_"));
            }
        }
        // Rewinds the cursor so the rendering loop below fetches every remaining formula row from
        // the start.
        formulaQuery.first();

        FunctionManage fManage = new FunctionManage(handle); // 1、创建函数管理类实例

        Function_Row fRow = new Function_Row();
        fRow.setCurrent(formulas); // 初始化现有公述集

        Function_AC fAc = new Function_AC();
        fAc.setCurrent(dataRow); // 初始化 ac_amount2 数据集

        fManage.addFunction(fRow); // 2、加入主结栋用的函数实例类
        fManage.addFunction(fAc);

        DataRow summary = new DataRow();
        // Splits the formula rows into Type_ 0 (assets) and all other types (liabilities and
        // equity) so that each side's largest displayed It_ can be found.
        Map<Integer, List<DataRow>> groups = formulaQuery.records().stream().
                collect(Collectors.groupingBy(rec -> {
                    return rec.getInt("Type_") == 0 ? 0 : 1;
                }));
        // The displayed row holding the highest It_ on each side is treated as that side's total
        // row. If a side has no displayed rows, 1 is used.
        int max0It = groups.get(0).stream().filter(rec -> rec.getBoolean("Display_")).mapToInt(rec -> rec.getInt("It_")).max().orElse(1);
        int max1It = groups.get(1).stream().filter(rec -> rec.getBoolean("Display_")).mapToInt(rec -> rec.getInt("It_")).max().orElse(1);
        boolean removeLast = false;
        // Rows are ordered by Type_ then It_, so all asset rows are written first. The
        // liability/equity rows then walk the same records, filling the right-hand columns.
        while (formulaQuery.fetch()) {
            if (true == formulaQuery.getBoolean("Display_")) {
                String formula = formulaQuery.getString("Formula_");
                // 以=开头的公式改写为math()函数调用
                if (!"".equals(formula) && "=".equals(formula.substring(0, 1))) {
                    // A formula such as "=A+B" becomes "math(A+B)"; an empty formula is left
                    // unchanged.
                    formula = "math(" + formula.substring(1, formula.length()) + ")";
                }
                // 添加总计行公式
                if ((formulaQuery.getInt("Type_") == 0 && formulaQuery.getInt("It_") == max0It)
                        || (formulaQuery.getInt("Type_") >= 1 && max1It == formulaQuery.getInt("It_"))) {
                    // 总计行使用summary变量来接收
                    if (0 == formulaQuery.getInt("Type_")) {
                        summary.setValue("RowNo1_", formulaQuery.getString("RowNo_"));
                        summary.setValue("AccName1_", formulaQuery.getString("AccName_"));
                        summary.setValue("Level1_", formulaQuery.getInt("Level_"));
                        // Each formula is evaluated twice against the balance row, once with the
                        // End prefix for the current period and once with LastEnd for the
                        // comparison period.
                        String endValue = fAc.process(fManage, formula, endKey);
                        summary.setValue("EndAmount1_", FinanceUtils.scale(endValue));
                        String lastEndValue = fAc.process(fManage, formula, lastEndKey);
                        summary.setValue("LastEndAmount1_", FinanceUtils.scale(lastEndValue));
                    } else if (1 <= formulaQuery.getInt("Type_")) {
                        summary.setValue("RowNo2_", formulaQuery.getString("RowNo_"));
                        summary.setValue("AccName2_", formulaQuery.getString("AccName_"));
                        summary.setValue("Level2_", formulaQuery.getInt("Level_"));
                        String endValue = fAc.process(fManage, formula, endKey);
                        summary.setValue("EndAmount2_", FinanceUtils.scale(endValue));
                        String lastEndValue = fAc.process(fManage, formula, lastEndKey);
                        summary.setValue("LastEndAmount2_", FinanceUtils.scale(lastEndValue));
                    }
                    // Total rows are kept out of the body and written only as the last record
                    // after the loop.
                    continue;
                }

                // Each asset row opens a new record, with the left-hand columns filled.
                if (formulaQuery.getInt("Type_") == 0) {
                    // 资产
                    dataSet.append();

                    dataSet.setValue("RowNo1_", formulaQuery.getString("RowNo_"));
                    dataSet.setValue("AccName1_", formulaQuery.getString("AccName_"));
                    dataSet.setValue("Level1_", formulaQuery.getInt("Level_"));
                    String endValue = fAc.process(fManage, formula, endKey);
                    dataSet.setValue("EndAmount1_", FinanceUtils.scale(endValue)); // 期末余额

                    String lastEndValue = fAc.process(fManage, formula, lastEndKey);
                    dataSet.setValue("LastEndAmount1_", FinanceUtils.scale(lastEndValue)); // 上期期末余额
                } else if (formulaQuery.getInt("Type_") > 0) {
                    // 负债和权益
                    dataSet.fetch();

                    dataSet.setValue("RowNo2_", formulaQuery.getString("RowNo_"));
                    dataSet.setValue("AccName2_", formulaQuery.getString("AccName_"));
                    dataSet.setValue("Level2_", formulaQuery.getInt("Level_"));
                    String endValue = fAc.process(fManage, formula, endKey);
                    dataSet.setValue("EndAmount2_", FinanceUtils.scale(endValue)); // 期末余额

                    String lastEndValue = fAc.process(fManage, formula, lastEndKey);
                    dataSet.setValue("LastEndAmount2_", FinanceUtils.scale(lastEndValue)); // 上期期末余额

                    // 如果两边没有对齐，则添加一行，用来填写负债和权益
                    if (dataSet.recNo() == dataSet.size()) {
                        removeLast = true;
                        dataSet.append();
                    }
                }
            }
        }

        if (removeLast) {
            // Deletes the current record, the spare appended at the end of the right-hand side.
            dataSet.delete();
        }
        // 计算偏差值
        dataSet.append();
        // The totals row collected in summary becomes the final record of the body.
        dataSet.copyRecord(summary);
        if (summary.getDouble("PYAmount1_") != summary.getDouble("PYAmount2_")
                || summary.getDouble("EndAmount1_") != summary.getDouble("EndAmount2_")
                || summary.getDouble("InitAmount2_") != summary.getDouble("InitAmount2_")) {
            // The warning goes on the head, not on a body row, whenever the compared totals
            // differ.
            dataSet.head().setValue("msgs", "资产负债表不平，请检查资产负债表维护公式设置");
        }
        // 公司抬头
        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("YM_", curYear);
        return dataSet.setState(1);
    }

    /**
     * True when no profit-and-loss account has a non-zero ending balance for ym, meaning there is
     * nothing left to add to unallocated profit.
     */
    private boolean isProfitLoss(IHandle handle, String ym) throws DataValidateException, DataQueryException {
        return getCarryForward(handle, ym).eof();
    }

    /**
     * DrAmount 借方 损益类科目
     * CrAmount 贷方
     * Amount_ 未分配利润
     *
     * @return 未分配利润
     */
    public Double profitLossAmount(IHandle handle, String ym) throws ServiceException, DataException {
        // Sums only leaf rows (Children_ 0) with a non-zero Amount_, split by DrCr_, and returns
        // debit minus credit. For example, debits 300 + 200 and a credit of 450 give 50.
        DataSet dataIn = getCarryForward(handle, ym);
        double CrAmount = 0;
        double DrAmount = 0;
        while (!dataIn.eof()) {
            if (dataIn.getInt("Children_") == 0) {
                if (dataIn.getDouble("Amount_") != 0) {
                    // 借
                    if (dataIn.getBoolean("DrCr_")) {
                        DrAmount += dataIn.getDouble("Amount_");
                    } else {
                        CrAmount += dataIn.getDouble("Amount_");
                    }
                }
            }
            dataIn.next();
        }
        return Utils.roundTo(DrAmount - CrAmount, -2);
    }

    /**
     * 取结转科目本期发生额
     *
     * @param handle 服务处理接口
     * @param ym     年月
     * @return 数据集
     * @throws DataValidateException 数据验证错误
     */
    private DataSet getCarryForward(IHandle handle, String ym) throws DataValidateException, DataQueryException {
        // Joins period balances with account types to list every profit-and-loss account (PLAcc_)
        // with a non-zero ending amount for ym in the current company.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,am.InitAmount_,am.CrAmount_,am.DrAmount_,");
        query.add("am.EndAmount_ as Amount_,ac.Children_,ac.AssistControl_,ac.ObjType_");
        query.add("from %s am", "AC_Amount2");
        query.add("inner join %s ac on am.CorpNo_=ac.CorpNo_ and am.AccCode_=ac.Code_", "AccType2");
        SqlWhere where = query.addWhere();
        where.eq("am.CorpNo_", handle.getCorpNo());
        where.eq("am.YM_", ym);
        where.eq("ac.PLAcc_", true);
        where.neq("am.EndAmount_", 0);
        where.build();
        query.openReadonly().disableStorage();

        BatchCache<AccountingObjEntity> objFind = EntityQuery.findBatch(handle, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> itemFind = EntityQuery.findBatch(handle, AccountingItemEntity.class);

        // Accounts under assist control are expanded into detail rows from the object or project
        // amount tables; other accounts stay as they are.
        while (query.fetch()) {
            DataRow current = query.current();

            String accCode = query.getString("Code_");
            boolean drCr = query.getBoolean("DrCr_");
            boolean assistControl = query.getBoolean("AssistControl_");
            int objType = query.getInt("ObjType_");
            String accName = FinanceTools.GetAccName(handle, accCode);

            if (assistControl) {
                // 需要核算主体查看，包括未设置核算主体查看
                if (!current.hasValue("ObjType_") || objType == -1) {
                    continue;
                }
                // Removes the summary account row. Detail rows created from query carry Children_
                // 0, so profitLossAmount counts them as leaves.
                query.delete();
                MysqlQuery objAmountQuery = new MysqlQuery(handle);
                // ObjType_ -2 reads project amounts and fills ItemCode_/ItemName_; any other type
                // reads object amounts and fills ObjCode_/ObjName_.
                if (objType == -2) { //项目查询
                    objAmountQuery.add("select * from %s", "ac_accounting_amount");
                } else {
                    objAmountQuery.add("select * from %s", "ac_accounting_obj_amount");
                }
                SqlWhere amountWhere = objAmountQuery.addWhere();
                amountWhere.eq("corp_no_", handle.getCorpNo())
                        .eq("ym_", ym)
                        .eq("acc_code_", accCode)
                        .neq("end_amount_", 0);
                amountWhere.build();
                objAmountQuery.openReadonly().disableStorage();

                while (objAmountQuery.fetch()) {
                    String objCode = objAmountQuery.getString("code_");
                    DataRow dataRow = query.createDataRow()
                            .setValue("Code_", accCode)
                            .setValue("Name_", accName)
                            .setValue("CrAmount_", objAmountQuery.getDouble("cr_amount_"))
                            .setValue("DrAmount_", objAmountQuery.getDouble("dr_amount_"))
                            .setValue("InitAmount_", objAmountQuery.getDouble("init_amount_"))
                            .setValue("Amount_", objAmountQuery.getDouble("end_amount_"))
                            .setValue("DrCr_", drCr)
                            .setValue("Children_", 0);
                    if (objType == -2) { //项目
                        dataRow.setValue("ItemCode_", objCode);
                        // Names are looked up in batch caches created once before the loop rather
                        // than queried per row.
                        dataRow.setValue("ItemName_", itemFind.getOrDefault(AccountingItemEntity::getName_, objCode));
                    } else {
                        dataRow.setValue("ObjCode_", objCode);
                        dataRow.setValue("ObjName_", objFind.getOrDefault(AccountingObjEntity::getName_, objCode));
                    }
                }
            }
        }
        // Rewinds so callers start at the first row; an empty result is at eof, which isProfitLoss
        // relies on.
        query.first();
        return query;
    }

}
