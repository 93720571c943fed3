/*
 * Builds subsidiary-ledger reports for accounting subjects. It lists the account codes a user can
 * pick: top-level accounts, child accounts, or auxiliary objects and items. It also produces
 * ledger rows: an opening balance, each voucher line with a running balance, and per-month period
 * and year-to-date totals. accCodeList keeps only subjects that have balance records in the chosen
 * months, and its auxiliary Code_ values ("account_object") are what subsidiaryLedger splits apart
 * again. subsidiaryLedger takes the opening balance and earlier months' totals from one of three
 * balance sources, then walks the voucher lines from detailData in date order; getExcelData
 * repeats it for each requested row. search covers a whole code range in one pass by bucketing
 * voucher lines per account, ancestor account and month before emitting rows.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.accounting.entity.AccoutingAmountEntity;
import site.obvoro.common.finance.accounting.entity.AccoutingObjAmountEntity;
import site.obvoro.common.finance.entity.AcAmount2Entity;
import site.obvoro.common.finance.entity.Acctype2Entity;

/**
 * Registered as a Spring bean with no fields, so no state is kept between calls; each public
 * method takes the caller's handle plus a request row and returns a DataSet.
 */
@Component
@LastModified(name = "王小明", date = "2023-09-25")
public class SvrSubsidiaryLedger implements IService {
    
    /**
     * Lists top-level accounts, optionally limited by StartCode_/EndCode_ compared on their first
     * four characters.
     */
    public DataSet accCodeList(IHandle handle, DataRow handIn) throws WorkingException, DataValidateException {

        return accCodeList(handle, handIn, true).setOk();
    }
    
    /**
     * Lists the direct children of AccCode_. When it has none, and IsObj is set on an
     * auxiliary-controlled account, it lists the account's objects or items instead.
     */
    public DataSet subAccCodeList(IHandle handle, DataRow handIn) throws WorkingException, DataValidateException {

        return accCodeList(handle, handIn, false).setOk();
    }
    
    private DataSet accCodeList(IHandle handle, DataRow handIn, boolean isBool) throws DataValidateException {
        String accCode = handIn.getString("AccCode_"), startCode = handIn.getString("StartCode_");
        // A start month before the accounting opening month is raised to the opening month, so
        // every balance lookup below begins there.
        String endCode = handIn.getString("EndCode_"), startYM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_"))
                ? AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_"), endYM = handIn.getString("EndYM_");
        boolean isObj = handIn.getBoolean("IsObj");
        
        // Child codes extend their parent by four characters (search strips four per level), so
        // cutting a bound to four keeps its top-level part; e.g. StartCode_ 10020001 becomes 1002.
        String StartCode = startCode.length() > 4 ? startCode.substring(0, 4) : startCode;
        String EndCode = endCode.length() > 4 ? endCode.substring(0, 4) : endCode;
        //获取科目列表
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_,Children_,AssistControl_,ObjType_ from %s", "AccType2");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        if (isBool) {// true 查询所有一级科目
            if (!Utils.isEmpty(startCode)) {
                where.gte("Code_", StartCode);
            }
            // The upper bound gets a trailing 9 so codes beginning with the bound still pass the
            // string comparison; e.g. bound 1002 is compared as 10029, which admits 1002 itself.
            if (!Utils.isEmpty(endCode)) {
                where.lte("Code_", EndCode + "9");
            }
            where.eq("PCode_", "");
        } else { // false 查询所有子级科目
            where.eq("PCode_", accCode);
            // A start bound applies only when it is a child of accCode, meaning the code minus its
            // last four characters equals accCode. E.g. accCode 1002 with StartCode_ 10020003
            // gives Code_ >= 10020003, while StartCode_ 1122 is ignored.
            if (!Utils.isEmpty(startCode) && startCode.length() > 4 && accCode.equals(startCode.substring(0, startCode.length() - 4))) {
                where.gte("Code_", startCode);
            }
            // Same parent test for the end bound, but no 9 is appended, so the bound is the exact
            // code.
            if (!Utils.isEmpty(endCode) && endCode.length() > 4 && accCode.equals(endCode.substring(0, endCode.length() - 4))) {
                where.lte("Code_", endCode);
            }
        }
        where.build();
        query.add("order by Code_");
        query.openReadonly();

        //判断 科目不存在，赋值为辅助用
        if (query.eof()) {
            //获取单个科目
            EntityOne<Acctype2Entity> accOne = EntityOne.open(handle, Acctype2Entity.class, accCode);
            // With no subject rows, accCode must name an existing account or the call stops here.
            DataValidateException.stopRun("会计科目不存在！", accOne.isEmpty());
            Acctype2Entity accEntity = accOne.get();
            //获取值到 object列表
            if (isObj && accEntity.getAssistControl_()) {
                //获取科目的对象类型
                Integer type = accEntity.getObjType_();
                //科目对象类型为-2时返回所有对象
                if (type == -2) {
                    // Type -2 loads every AccountingItemEntity instead of filtering by type.
                    EntityMany<AccountingItemEntity> objMany = EntityMany.open(handle, AccountingItemEntity.class);
                    if(objMany.isPresent()){
                        DataSet dataSet = objMany.dataSet().disableStorage();
                        
                        //辅助对象有类型的值sql
                        Set<String> objAcAmountSet = getItemAcAmount(handle, accCode, startYM, endYM);
                        while (dataSet.fetch()) {
                            if (!objAcAmountSet.contains(dataSet.getString("code_") + accCode)) {
                                dataSet.delete();
                                continue;
                            }
                            // Code_ becomes account_item, e.g. account 1122 and item A01 give
                            // 1122_A01. subsidiaryLedger splits on the underscore to recover 1122
                            // and uses ObjCode_ to pick the balance source.
                            dataSet.setValue("Code_", accCode + "_" + dataSet.getString("code_"));
                            dataSet.setValue("Name_", dataSet.getString("name_"));
                            dataSet.setValue("ObjCode_", dataSet.getString("code_"));
                        }
                        // The filtered list is the result. If no entities exist, control falls
                        // through and the empty subject query is returned.
                        return dataSet.setOk();
                    }
                }else if(type >= 0){
                    // Non-negative types load only the objects whose obj_type_ equals the
                    // account's type.
                    EntityMany<AccountingObjEntity> objMany = EntityMany.open(handle, AccountingObjEntity.class,(SqlWhere objWhere) -> {
                        objWhere.eq("obj_type_",accEntity.getObjType_());
                    });
                    if(objMany.isPresent()){
                        DataSet dataSet = objMany.dataSet().disableStorage();
                        
                        //辅助对象有类型的值sql
                        Set<String> objAcAmountSet = getObjAcAmount(handle, accCode, startYM, endYM);
                        while (dataSet.fetch()) {
                            if (!objAcAmountSet.contains(dataSet.getString("code_") + accCode)) {
                                dataSet.delete();
                                continue;
                            }
                            dataSet.setValue("Code_", accCode + "_" + dataSet.getString("code_"));
                            dataSet.setValue("Name_", dataSet.getString("name_"));
                            dataSet.setValue("ObjCode_", dataSet.getString("code_"));
                        }
                        return dataSet.setOk();
                    }
                }
            }
        } else {
            // One set of every account code with a balance row in the months, not limited to this
            // parent, used to drop idle subjects.
            Set<String> acAmountSet = getAcAmount(handle, startYM, endYM);
            while (query.fetch()) {
                if (!acAmountSet.contains(query.getString("Code_"))) {
                    query.delete();
                    continue;
                }
                //不是子级科目时，则需要判断该科目是否有下级
                if (query.getInt("Children_") > 0) {
                    query.setValue("isSuborder_", true);
                }
                if (isObj && query.getBoolean("AssistControl_")) {
                    query.setValue("isSuborder_", true);
                }
            }
        }

        return query.setOk();
    }

    /**
     * Needs AccCode_, StartYM_ and EndYM_ as yyyyMM within one calendar year. Output is an
     * opening-balance row, then voucher lines with running balances, then a period-total and
     * year-to-date pair after each month that had lines and after the last one.
     */
    public DataSet subsidiaryLedger(IHandle handle, DataRow handIn) throws WorkingException, DataValidateException {
        String startYM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_"))
                ? AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");
        String endYM = handIn.getString("EndYM_");
        // Only the year part is compared: 202403 to 202406 passes, while 202312 to 202401 stops.
        DataValidateException.stopRun("不允许跨年月查询！", !startYM.substring(0, 4).equals(endYM.substring(0, 4)));
        Datetime startDate = new Datetime(startYM).toMonthBof();
        Datetime endDate = new Datetime(handIn.getString("EndYM_")).toMonthEof();
        String code = handIn.getString("AccCode_");
        boolean isObj = handIn.getBoolean("IsObj");

        // In auxiliary mode AccCode_ has the account_object form built by accCodeList, so only the
        // part before the first underscore is the account.
        if (isObj) {
            code = code.split("_")[0];
        }
        String accCode = code;

        //获取科目信息
        EntityOne<Acctype2Entity> accOne = EntityOne.open(handle, Acctype2Entity.class, accCode);
        DataValidateException.stopRun("会计科目不存在！", accOne.isEmpty());
        Acctype2Entity accEntity = accOne.get();
        String accName = accEntity.getName_();
        // True marks a credit-side account: its balance is labelled 贷 and debits lower it. False
        // is debit-side (借).
        boolean drCr = accEntity.getDrCr_();

        String drCrName = drCr ? "贷" : "借";

        DataSet dataSet = new DataSet();
        double initAmount = 0, thisYearDr = 0, thisYearCr = 0;

        //查询科目或对象科目余额信息
        DataSet amountData = new DataSet();
        //是否启用了辅助核算
        if (isObj && handIn.hasValue("ObjCode_")) {
            // Object codes starting with O read the object balance table, and any other code reads
            // the item table. Each source throws when it has no rows for the range.
            if (handIn.getString("ObjCode_").startsWith("O")) {
                amountData = objAcAmountData(handle, accCode, handIn.getString("ObjCode_"), startYM, endYM);
            } else {
                amountData = itemAcAmountData(handle, accCode, handIn.getString("ObjCode_"), startYM, endYM);
            }
        } else {
            amountData = acAmountData(handle, accCode, startYM, endYM);
        }

        while (amountData.fetch()) {
            // AcAmount2 rows name the month YM_, while the object and item tables use ym_, so the
            // lower-case field is the fallback.
            String ym = amountData.getString("YM_");
            if (Utils.isEmpty(ym)) {
                ym = amountData.getString("ym_");
            }
            //如果查询期初余额的同时，判断当前期初余额是否等于所选期初余额等于才加入
            if (startYM.equals(ym)) {
                // Both column spellings are added so one line serves all three sources; only the
                // startYM row sets the opening balance.
                initAmount = amountData.getDouble("InitAmount_") + amountData.getDouble("init_amount_");
            }
            //判断月份是否小于查询月份
            if (Integer.parseInt(ym) < Integer.parseInt(startYM)) {
                thisYearDr += amountData.getDouble("DrAmount_") + amountData.getDouble("dr_amount_");
                thisYearCr += amountData.getDouble("CrAmount_") + amountData.getDouble("cr_amount_");
            }
        }
        dataSet.append();
        dataSet.setValue("TBDate_", startDate);
        dataSet.setValue("Desc_", "期初余额");
        dataSet.setValue("Code_", accCode);
        dataSet.setValue("CodeName_", accName);
        // A zero balance is labelled 平; otherwise the label is the account's own side.
        dataSet.setValue("DrCr_", initAmount == 0 ? "平" : drCrName);
        dataSet.setValue("Amount_", initAmount);

        //查询单据信息
        DataSet detailData = detailData(handle, handIn, accCode, startDate, endDate);
        
        // temporaryYM holds the month of the previous line, so a month change can close that month
        // first.
        String temporaryYM = startYM; 
        Double endAmount = initAmount;
        double currentDramount = 0, currentCrAmount = 0;
        double thisYearDrAmount = thisYearDr, thisYearCrAmount = thisYearCr;
        
        while (detailData.fetch()) {
            FastDate tbDate = detailData.getFastDate("TBDate_");
            String ym = tbDate.getYearMonth();
            double drAmount = detailData.getDouble("DrAmount_");
            double crAmount = detailData.getDouble("CrAmount_");
            String desc = detailData.getString("Desc_");
            String tbNo = detailData.getString("TBNo_");
            // This label is the side of the line itself, unlike the total rows, which show the
            // side of the balance.
            String drCrStr = detailData.getDouble("DrAmount_") != 0 ? "借" : "贷";
            // Entering a new month emits the finished month's totals, dated at its month end;
            // months without lines get no total rows. Year-to-date sums are not reset, as all
            // lines fall in one year.
            if (!ym.equals(temporaryYM)) {
                appendData(dataSet, "本期合计", "", accCode, accName, currentDramount, currentCrAmount, 
                        endAmount == 0 ? "平" : drCrName, new FastDate(temporaryYM).toMonthEof(), endAmount);
                appendData(dataSet, "本年累计", "", accCode, accName, thisYearDrAmount, thisYearCrAmount, 
                        endAmount == 0 ? "平" : drCrName, new FastDate(temporaryYM).toMonthEof(), endAmount);
                currentCrAmount = 0;
                currentDramount = 0;
            }

            //按科目借贷方向计算余额
            if (drCr) {
                if (drAmount != 0) {
                    endAmount -= drAmount;
                } else {
                    endAmount += crAmount;
                }
            } else {
                if (drAmount != 0) {
                    endAmount += drAmount;
                } else {
                    endAmount -= crAmount;
                }
            }
            appendData(dataSet, desc, tbNo, accCode, accName, drAmount, crAmount, drCrStr, tbDate, endAmount);
            currentCrAmount += crAmount;
            currentDramount += drAmount;
            thisYearCrAmount += crAmount;
            thisYearDrAmount += drAmount;
            temporaryYM = ym;
        }
        
        // Closes the last month seen. With no lines at all, this still emits zero period totals
        // and the opening balance, dated at the end of startYM.
        appendData(dataSet, "本期合计", "", accCode, accName, currentDramount, currentCrAmount, 
                endAmount == 0 ? "平" : drCrName, new FastDate(temporaryYM).toMonthEof(), endAmount);
        appendData(dataSet, "本年累计", "", accCode, accName, thisYearDrAmount, thisYearCrAmount, 
                endAmount == 0 ? "平" : drCrName, new FastDate(temporaryYM).toMonthEof(), endAmount);
        
        return dataSet.setOk();
    }
    
    /**
     * Appends one ledger row with amounts rounded to two decimals, and keeps only the first ten
     * characters of the date text, the date part.
     */
    private void appendData(DataSet dataSet, String desc, String tbNo, String accCode, String accName, 
            double drAmount, double crAmount, String drCr, Datetime time, double amount) {
        dataSet.append();
        dataSet.setValue("Desc_", desc);
        dataSet.setValue("Code_", accCode);
        dataSet.setValue("TBNo_", tbNo);
        dataSet.setValue("CodeName_", accName);
        dataSet.setValue("DrAmount_", Utils.roundTo(drAmount, -2));
        dataSet.setValue("CrAmount_", Utils.roundTo(crAmount, -2));
        dataSet.setValue("DrCr_", drCr);
        dataSet.setValue("TBDate_",time.toString().substring(0,10));
        dataSet.setValue("Amount_", Utils.roundTo(amount, -2));
    }

    /**
     * 获取指定月份范围内有余额数据的科目代码。
     *
     * @param handle 数据库连接句柄
     * @param startYM  查询的开始月份，格式为 "yyyyMM"
     * @param endYM   查询的结束月份，格式为 "yyyyMM"
     * @return Set<String> 有余额数据的科目代码
     */
    private Set<String> getAcAmount(IHandle handle, String startYM, String endYM) {
        Set<String> accSet = new HashSet<>();
        EntityMany<AcAmount2Entity> acAmountMany = EntityMany.open(handle, AcAmount2Entity.class, where -> {
            where.between("YM_", startYM, endYM);
        });
        // An empty set makes accCodeList drop every subject row.
        if (acAmountMany.isEmpty()) {
            return accSet;
        }
        acAmountMany.forEach(item -> accSet.add(item.getAccCode_()));
        return accSet;
    }

    /**
     * Keys join object code and account code with no separator, e.g. O01 and 1122 give O011122;
     * accCodeList builds the same key to test membership.
     */
    private Set<String> getObjAcAmount(IHandle handle, String accCode, String startYM, String endYM) {
        Set<String> accSet = new HashSet<>();
        EntityMany<AccoutingObjAmountEntity> acAmountMany = EntityMany.open(handle, AccoutingObjAmountEntity.class, where -> {
            where.between("ym_", startYM, endYM);
            where.eq("acc_code_", accCode);
        });
        if (acAmountMany.isEmpty()) {
            return accSet;
        }
        acAmountMany.forEach(item -> accSet.add(item.getCode_() + item.getAcc_code_()));
        return accSet;
    }

    /**
     * Same key form as getObjAcAmount, taken from the item-level balance table.
     */
    private Set<String> getItemAcAmount(IHandle handle, String accCode, String startYM, String endYM) {
        Set<String> accSet = new HashSet<>();
        EntityMany<AccoutingAmountEntity> acAmountMany = EntityMany.open(handle, AccoutingAmountEntity.class, where -> {
            where.between("ym_", startYM, endYM);
            where.eq("acc_code_", accCode);
        });
        if (acAmountMany.isEmpty()) {
            return accSet;
        }
        acAmountMany.forEach(item -> accSet.add(item.getCode_() + item.getAcc_code_()));
        return accSet;
    }

    /**
     * Loads voucher body lines joined to their headers (header It_ matching body PIt_) for the
     * date range, sorted by date and then voucher number, the order the running balance in
     * subsidiaryLedger depends on.
     */
    private DataSet detailData(IHandle handle, DataRow headIn, String accCode, Datetime startDate, Datetime endDate) {
        boolean isPosting = headIn.getBoolean("IsPosting");
        boolean isObj = headIn.getBoolean("IsObj");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,b.TBNo_,b.DrCr_,b.AccCode_,b.Desc_,b.DrAmount_,b.CrAmount_,b.ObjCode_,b.ItemCode_ from %s h", "AC_TranH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.PIt_", "AC_TranB");
        // AccCode_ is matched with a right-side wildcard, so lines booked on sub-accounts count
        // toward the account.
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", startDate.toMonthBof(), endDate);
        where.like("b.AccCode_", accCode, SqlWhere.LinkOptionEnum.Right);
        // With an object code, lines narrow to that object (codes starting with O) or else that
        // item, chosen the same way as the balance source.
        if (isObj && headIn.hasValue("ObjCode_")) {
            String objCode = headIn.getString("ObjCode_");
            where.eq(objCode.startsWith("O") ? "ObjCode_" : "ItemCode_", objCode);
        }
        // IsPosting adds vouchers that are not yet effective to the effective ones.
        if (isPosting) {
            where.in("Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        } else {
            where.eq("Status_", TBStatusEnum.已生效);
        }
        where.build();
        query.add("order by h.TBDate_,b.TBNo_");
        query.openReadonly();
        return query;
    }

    /**
     * Returns one account's balance rows from startYM cut at month level, the start of its year
     * (search relies on this cut giving January), through endYM. subsidiaryLedger needs the
     * earlier months for its year-to-date start. Throws when no rows exist.
     */
    private DataSet acAmountData(IHandle handle, String accCode, String startYM, String endYM) throws DataValidateException {
        EntityMany<AcAmount2Entity> acAmountMany = EntityMany.open(handle, AcAmount2Entity.class, where -> {
            where.eq("AccCode_", accCode);
            where.between("YM_", new FastDate(startYM).cut(Datetime.DateType.Month).getYearMonth(), endYM);
        });
        DataValidateException.stopRun("查询不到科目余额数据！", acAmountMany.isEmpty());
        return acAmountMany.dataSet();
    }

    /**
     * Same range as acAmountData for one object of the account; throws when no rows exist.
     */
    private DataSet objAcAmountData(IHandle handle, String accCode, String objCode, String startYM, String endYM) throws DataValidateException {
        EntityMany<AccoutingObjAmountEntity> acObjAmountMany = EntityMany.open(handle, AccoutingObjAmountEntity.class, where -> {
            where.between("ym_", new FastDate(startYM).cut(Datetime.DateType.Month).getYearMonth(), endYM);
            where.eq("code_", objCode);
            where.eq("acc_code_", accCode);
        });
        DataValidateException.stopRun("查询不到对象科目余额数据！", acObjAmountMany.isEmpty());
        return acObjAmountMany.dataSet();
    }

    /**
     * Same range for one item of the account; throws when no rows exist.
     */
    private DataSet itemAcAmountData(IHandle handle, String accCode, String itemCode, String startYM, String endYM) throws DataValidateException {
        EntityMany<AccoutingAmountEntity> acObjAmountMany = EntityMany.open(handle, AccoutingAmountEntity.class, where -> {
            where.between("ym_", new FastDate(startYM).cut(Datetime.DateType.Month).getYearMonth(), endYM);
            where.eq("code_", itemCode);
            where.eq("acc_code_", accCode);
        });
        DataValidateException.stopRun("查询不到对象科目余额数据！", acObjAmountMany.isEmpty());
        return acObjAmountMany.dataSet();
    }

    /**
     * Builds the ledger for every account in the code range at once. A grouped balance query gives
     * each account's opening balance and prior year-to-date sums, a voucher query gives all lines,
     * and rows are then emitted account by account and month by month.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException, DataQueryException {
        String YM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");
        Datetime startDate = new Datetime(YM).toMonthBof();
        Datetime endDate = new Datetime(handIn.getString("EndYM_")).toMonthEof();
        String startCode = handIn.getString("StartCode_");
        String endCode = handIn.getString("EndCode_");
        boolean isObj = handIn.getBoolean("IsObj");
        //查询所有 科目所有 月初 月末 金额
        MysqlQuery query = new MysqlQuery(handle);
        // startYM becomes the first month of YM's year and endYM the month before YM. E.g. YM
        // 202404 gives 202401 to 202403, while YM 202401 gives 202401 and 202312, which sets
        // yearStart.
        String startYM = new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth();
        String endYM = new Datetime(YM).inc(Datetime.DateType.Month, -1).getYearMonth();
        boolean yearStart = Integer.parseInt(startYM) > Integer.parseInt(endYM);
        // In January there is no earlier month this year, so the window shrinks to the previous
        // December alone; its sums are later replaced by zero.
        if (yearStart) {
            startYM = endYM;
        }
        boolean ltAccOpening = AccGeneralInitYearMonth.isLtAccOpening(handle, endYM);
        // If the month before YM is before the accounting opening, its initial amount serves as
        // the opening balance; otherwise its closing amount does.
        String initEnd = ltAccOpening ? "InitAmount_" : "EndAmount_";
        startYM = AccGeneralInitYearMonth.getAccOpening(handle, startYM);
        endYM = AccGeneralInitYearMonth.getAccOpening(handle, endYM);

        // 开始时间 ， 终止时间，当年累计、
        query.add("select Code_ as AccCode_,DrCr_,Name_,sum(if(YM_ = '%s', %s, 0)) as EndAmount_,", endYM, initEnd);
        query.add("sum(if(YM_ between '%s' and '%s', DrAmount_, 0)) as DrAmount_,", startYM, endYM);
        query.add("sum(if(YM_ between '%s' and '%s', CrAmount_, 0)) as CrAmount_,", startYM, endYM);
        query.add("if (ac.CorpNo_ is null, true, false) as isBoolean from %s acc", "AccType2");
        query.add("left join %s ac on acc.CorpNo_=ac.CorpNo_ and acc.Code_=ac.AccCode_", "AC_Amount2");
        SqlWhere where = query.addWhere();
        where.eq("acc.CorpNo_", handle.getCorpNo());
        if (!Utils.isEmpty(startCode)) {
            where.gte("acc.Code_", startCode);
        }
        if (!Utils.isEmpty(endCode)) {
            where.lte("acc.Code_", endCode + "9");
        }
        where.build();
        // Appended after build so it extends the generated where clause. Rows with a null CorpNo_
        // keep accounts that have no balance rows, and these later survive only if they have
        // voucher lines.
        query.add("and (ac.YM_ between '%s' and '%s' or ac.CorpNo_ is null)", startYM, endDate.getYearMonth());
        query.add("group by Code_");
        query.openReadonly();

        //查询数据详情
        MysqlQuery detailQuery = new MysqlQuery(handle);
        detailQuery.add("select h.TBDate_,b.TBNo_,b.DrCr_,b.AccCode_,b.Desc_,b.DrAmount_,b.CrAmount_,b.ObjCode_,b.ItemCode_ from %s h", "AC_TranH");
        detailQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.PIt_", "AC_TranB");
        SqlWhere detailWhere = detailQuery.addWhere();
        detailWhere.eq("h.CorpNo_", handle.getCorpNo());
        detailWhere.between("TBDate_", startDate, endDate);
        if (!Utils.isEmpty(startCode)) {
            detailWhere.gte("AccCode_", startCode);
        }
        if (!Utils.isEmpty(endCode)) {
            detailWhere.lte("AccCode_", endCode + "9");
        }
        // Here IsPosting widens the status filter whenever it is present, whatever its value.
        if (handIn.hasValue("IsPosting")) {
            detailWhere.in("Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        } else {
            detailWhere.eq("Status_", TBStatusEnum.已生效);
        }
        detailWhere.build();
        detailQuery.add("order by h.TBDate_");
        detailQuery.openReadonly();

        DataSet dataSet = new DataSet();
        Datetime timeMin = new Datetime(YM);
        int timeMax = Integer.parseInt(new Datetime(handIn.getString("EndYM_")).getYearMonth());
        Map<String, List<DataRow>> dataRowMap = new HashMap<>();
        Map<String, List<DataRow>> dataObjRowMap = new HashMap<>();

        // 通过遍历， 按照年月和科目进行分类
        for (; Integer.parseInt(timeMin.getYearMonth()) <= timeMax; timeMin = timeMin.inc(Datetime.DateType.Month, 1)) {
            while (query.fetch()) {
                String accCode = query.getString("AccCode_");
                do {
                    dataRowMap.put(accCode + timeMin.getYearMonth(), new ArrayList<>());
                    accCode = accCode.substring(0, accCode.length() - 4);
                } while (accCode.length() >= 4);
            }
            // Moves back to the first record so the next month walks every account again.
            query.first();
        }
        timeMin = new Datetime(YM);
        //记录有明细数据的科目
        Map<String, Boolean> isMap = new HashMap<>();
        while (detailQuery.fetch()) {
            String time = detailQuery.getDatetime("TBDate_").getYearMonth();
            String accCode = detailQuery.getString("AccCode_");
            // Each line goes into its own account's list and into every ancestor list that exists,
            // so a parent's month includes its sub-accounts' lines. Codes outside the queried
            // accounts have no list and are skipped.
            do {
                List<DataRow> list = dataRowMap.get(accCode + time);
                if (list != null) {
                    list.add(detailQuery.current());
                    isMap.put(accCode, true);
                }
                accCode = accCode.substring(0, accCode.length() - 4);
            } while (accCode.length() >= 4);

            // In auxiliary mode, lines are also grouped by exact account, month and object code,
            // falling back to the item code; lines with neither are left out.
            if (isObj) {
                String itemObjCode = detailQuery.getString("ObjCode_");
                if (Utils.isEmpty(itemObjCode)) {
                    itemObjCode = detailQuery.getString("ItemCode_");
                }
                if (!Utils.isEmpty(itemObjCode)) {
                    List<DataRow> objList = dataObjRowMap.get(detailQuery.getString("AccCode_") + time + itemObjCode);
                    if (objList != null) {
                        objList.add(detailQuery.current());
                    } else {
                        ArrayList<DataRow> newList = new ArrayList<>();
                        newList.add(detailQuery.current());
                        dataObjRowMap.put(detailQuery.getString("AccCode_") + time + itemObjCode, newList);
                    }
                }
            }
        }

        // 将数据加入dataSet
        BatchCache<AccountingObjEntity> objBatch = EntityQuery.findBatch(handle, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> itemBatch = EntityQuery.findBatch(handle, AccountingItemEntity.class);

        while (query.fetch()) {
            String accCode = query.getString("AccCode_");
            // Accounts with neither a balance row nor voucher lines are left out of the report.
            if (query.getInt("isBoolean") != 0 && isMap.get(accCode) == null) {
                continue;
            }
            // The year-to-date start is zero when YM is January or the accounting opening month,
            // since the window's sums then belong to no earlier month of this year.
            double crAmount = ltAccOpening || yearStart ? 0.00 : query.getDouble("CrAmount_");
            double drAmount = ltAccOpening || yearStart ? 0.00 : query.getDouble("DrAmount_");
            double initAmount = query.getDouble("EndAmount_");
            String accName = FinanceTools.GetAccName(handle, accCode);
            boolean drCr = query.getBoolean("DrCr_");
            String drCrName = drCr ? "贷" : "借";

            dataSet.append();
            dataSet.setValue("TBDate_", startDate);
            dataSet.setValue("Desc_", "期初余额");
            dataSet.setValue("Code_", accCode);
            dataSet.setValue("CodeName_", accName);
            dataSet.setValue("DrCr_", initAmount == 0 ? "平" : drCrName);
            dataSet.setValue("Amount_", initAmount);

            // Reuses timeMin, which is reset to YM after each account.
            for (; Integer.parseInt(timeMin.getYearMonth()) <= timeMax; timeMin = timeMin.inc(Datetime.DateType.Month, 1)) {
                double crAmount1 = 0.00;
                double drAmount1 = 0.00;
                //跨年时本年累计清零
                if (timeMin.getYearMonth().endsWith("01")) {
                    crAmount = 0.00;
                    drAmount = 0.00;
                }
                // Never null, because the bucket pass created a list for every queried account and
                // month.
                List<DataRow> dataList = dataRowMap.get(accCode + timeMin.getYearMonth());
                // Auxiliary rows run their own balance, starting from the account balance before
                // this month's lines.
                double isObjInitAmount = initAmount;
                for (int k = 0; k < dataList.size(); k++) {
                    DataRow data = dataList.get(k);
                    dataSet.append();
                    // Each copied line is relabelled with this account, so sub-account lines
                    // appear under the parent with the parent's running balance, which moves one
                    // side per line as in subsidiaryLedger.
                    dataSet.current().copyValues(data);
                    if (drCr) {
                        if (dataSet.getDouble("DrAmount_") != 0) {
                            initAmount -= dataSet.getDouble("DrAmount_");
                        } else {
                            initAmount += dataSet.getDouble("CrAmount_");
                        }
                    } else {
                        if (dataSet.getDouble("DrAmount_") != 0) {
                            initAmount += dataSet.getDouble("DrAmount_");
                        } else {
                            initAmount -= dataSet.getDouble("CrAmount_");
                        }
                    }
                    crAmount += dataSet.getDouble("CrAmount_");
                    drAmount += dataSet.getDouble("DrAmount_");
                    crAmount1 += dataSet.getDouble("CrAmount_");
                    drAmount1 += dataSet.getDouble("DrAmount_");
                    dataSet.setValue("Code_", accCode);
                    dataSet.setValue("CodeName_", accName);
                    dataSet.setValue("DrCr_", initAmount == 0 ? "平" : drCrName);
                    dataSet.setValue("Amount_", initAmount);
                }

                // The object or item code is read from the record just appended, that is the
                // month's last copied line, or the preceding summary row when the month had none;
                // only that code's grouped lines are added.
                if (isObj) {
                    //是否为辅助项目
                    boolean bool = false;
                    String itemObjCode = dataSet.getString("ObjCode_");
                    if (Utils.isEmpty(itemObjCode)) {
                        itemObjCode = dataSet.getString("ItemCode_");
                        bool = true;
                    }
                    if (!Utils.isEmpty(itemObjCode)) {
                        List<DataRow> objList = dataObjRowMap.get(accCode + timeMin.getYearMonth() + itemObjCode);
                        if (objList != null) {
                            for (int k = 0; k < objList.size(); k++) {
                                DataRow data = objList.get(k);
                                dataSet.append();
                                dataSet.current().copyValues(data);
                                // Auxiliary rows use the account code and object code joined by a
                                // hyphen. Names come from the item cache when ItemCode_ was used,
                                // and from the object cache otherwise.
                                dataSet.setValue("Code_", accCode + "-" + itemObjCode);
                                if (bool) {
                                    dataSet.setValue("CodeName_", accName + "-" + itemBatch.getOrDefault(AccountingItemEntity::getName_, itemObjCode));
                                } else {
                                    dataSet.setValue("CodeName_", accName + "-" + objBatch.getOrDefault(AccountingObjEntity::getName_, itemObjCode));
                                }
                                if (drCr) {
                                    if (dataSet.getDouble("DrAmount_") != 0) {
                                        isObjInitAmount -= dataSet.getDouble("DrAmount_");
                                    } else {
                                        isObjInitAmount += dataSet.getDouble("CrAmount_");
                                    }
                                } else {
                                    if (dataSet.getDouble("DrAmount_") != 0) {
                                        isObjInitAmount += dataSet.getDouble("DrAmount_");
                                    } else {
                                        isObjInitAmount -= dataSet.getDouble("CrAmount_");
                                    }
                                }
                                dataSet.setValue("DrCr_", isObjInitAmount == 0 ? "平" : drCrName);
                                dataSet.setValue("Amount_", isObjInitAmount);
                            }
                        }
                    }
                }

                // Period total for the month. Unlike subsidiaryLedger, these totals appear for
                // every month, even one without lines, and the amounts are not rounded.
                dataSet.append();
                dataSet.setValue("Desc_", "本期合计");
                dataSet.setValue("Code_", accCode);
                dataSet.setValue("CodeName_", accName);
                dataSet.setValue("DrAmount_", drAmount1);
                dataSet.setValue("CrAmount_", crAmount1);
                dataSet.setValue("DrCr_", initAmount == 0 ? "平" : drCrName);
                dataSet.setValue("TBDate_", new Datetime("" + timeMin.getYearMonth()).toMonthEof().toString().substring(0, 10));
                dataSet.setValue("Amount_", initAmount);

                dataSet.append();
                dataSet.setValue("Desc_", "本年累计");
                dataSet.setValue("Code_", accCode);
                dataSet.setValue("CodeName_", accName);
                dataSet.setValue("DrAmount_", drAmount);
                dataSet.setValue("CrAmount_", crAmount);
                dataSet.setValue("DrCr_", initAmount == 0 ? "平" : drCrName);
                dataSet.setValue("TBDate_", new Datetime("" + timeMin.getYearMonth()).toMonthEof().toString().substring(0, 10));
                dataSet.setValue("Amount_", initAmount);
            }
            // Reset so the next account starts again at the first month.
            timeMin = new Datetime(YM);
        }

        ReportOptions reportOptions = new ReportOptions(handle);
        String corpName = reportOptions.getCorpName();
        // 生成期间标题
        String lastYM = YM;
        // Period title; e.g. 202404 to 202406 gives 2024年04期 至 2024年06期, while a single month
        // shows just one period.
        lastYM = lastYM.substring(0, 4) + "年" + lastYM.substring(4, lastYM.length()) + "期";
        String nextYM = handIn.getString("EndYM_");
        nextYM = nextYM.substring(0, 4) + "年" + nextYM.substring(4, nextYM.length()) + "期";
        String ym = lastYM;
        if (!lastYM.equals(nextYM)) {
            ym = lastYM + " 至 " + nextYM;
        }
        dataSet.head().setValue("CorpName_", corpName);
        dataSet.head().setValue("YM_", ym);
        return dataSet.setState(1);
    }

    /**
     * Runs subsidiaryLedger once per input row, writing that row's Code_ and ObjCode_ into the
     * shared head, and concatenates the results. The head keeps its other fields, so every row
     * uses the same months and flags, and each row's ObjCode_ replaces the previous one, even when
     * empty.
     */
    public DataSet getExcelData(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        DataSet data = new DataSet();
        DataRow headIn = dataIn.head();
        while (dataIn.fetch()) {
            headIn.setValue("AccCode_", dataIn.getString("Code_"));
            headIn.setValue("ObjCode_", dataIn.getString("ObjCode_"));
            data.appendDataSet(subsidiaryLedger(handle, headIn));
        }
        return data.setOk();
    }

}
