/*
 * Maintains each company's opening balances per account and opening month, with optional object
 * and item codes on each row. The download path builds display codes and names, splits each amount
 * into a debit or credit column and totals assets against liabilities and equity. Rows come from
 * single entry, import of named rows or stock quantities, and stay unposted until generalSave
 * checks the whole month, posts the unposted rows to the account books and flags them final. The
 * delete paths and stockImport call posting with -1 before removing rows, and posting only
 * reverses rows already flagged final. calTotalAssetDept reads the records already in dataOut(),
 * so each caller appends its dataset first.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.FinanceUtils;
import site.obvoro.common.finance.accounting.entity.AcGeneralInitEntity;
import site.obvoro.common.finance.accounting.entity.AcSuccessionEntity;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.entity.Acctype2Entity;

/**
 * Prototype scope gives each lookup its own instance, so the dataIn() and dataOut() that
 * calTotalAssetDept reads belong to the current call only.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-02-01")
public class SvrAcGeneralInit extends CustomService {

    // 生效期初
    public boolean downloadAcGeneralInit() throws DataValidateException, DataQueryException {
        SqlWhere searchCondition_ = new SqlWhere();
        if (dataIn().head().hasValue("SearchText_")) {
            searchCondition_.like("ac.ObjCode_",
                    dataIn().head().getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            searchCondition_.or().like("ac.Name_",
                    dataIn().head().getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        var cdsTmp = new MysqlQuery(this);

        // MaxRecord_ limits how many rows the query reads.
        if (dataIn().head().hasValue("MaxRecord_")) {
            cdsTmp.setMaximum(dataIn().head().getInt("MaxRecord_"));
        }

        // The left join keeps opening rows even when no account matches. The account's own DrCr_
        // is aliased to DrCr1_ so it does not overwrite the row's DrCr_, which drives the debit or
        // credit split and the totals.
        cdsTmp.add("select ai.*,ac.Type_,ac.DrCr_ as DrCr1_");
        cdsTmp.add("from %s ai left join %s ac", "ac_general_init", "AccType2");
        cdsTmp.add("on ai.CorpNo_=ac.CorpNo_ and ai.AccCode_=ac.Code_");
        // YM_ and AccCode_ are given no value here and take it from the request head row; the
        // company number is always applied.
        cdsTmp.addWhere().setDataRow(dataIn().head())
                .eq("ai.CorpNo_", getCorpNo())
                .eq("ai.YM_")
                .eq("ai.AccCode_").build();
        if (searchCondition_.size() > 0) {
            cdsTmp.add("and (%s)", searchCondition_);
        }
        cdsTmp.open();

        // Batch lookups resolve object and item names by code while the rows are walked; codes
        // starting with "P" are looked up as items.
        var accBatch = EntityQuery.findBatch(this, AccountingObjEntity.class);
        var accBatch2 = EntityQuery.findBatch(this, AccountingItemEntity.class);

        var objtypeMap = EntityMany.open(this, AccountingObjEntity.class,
                        cond -> cond.eq("used_", AccountingObjEntity.ObjUsedEnum.使用中))
                .dataSet()
                .toMap("code_", "obj_type_");
        var enums = AccountingObjEntity.ObjTypeEnum.values();


        while (cdsTmp.fetch()) {
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", UserList.getName(appUser));

            String accCode = cdsTmp.getString("AccCode_");
            String accName = FinanceTools.GetAccName(this, (cdsTmp.getString("AccCode_")));
            var current = cdsTmp.current();
            // When no typed object code is set but ObjCode_ is, that generic code is appended to
            // the display code and name instead. Example: account 1001 with ObjCode_ C01 shows as
            // "1001/C01" and "account name/object name".
            if (!current.hasValue("CusObjCode_") && !current.hasValue("SupObjCode_")
                    && !current.hasValue("BankObjCode_") && !current.hasValue("DeptObjCode_")
                    && !current.hasValue("HrObjCode_") && !current.hasValue("ItemObjCode_")
                    && current.hasValue("ObjCode_")) {
                String ObjCode = cdsTmp.getString("ObjCode_");
                if (ObjCode.startsWith("P")) {
                    accCode = accCode + "/" + current.getString("ObjCode_");
                    accName = accName + "/" + accBatch2.getOrDefault(AccountingItemEntity::getName_, current.getString("ObjCode_"));
                } else {
                    accCode = accCode + "/" + current.getString("ObjCode_");
                    accName = accName + "/" + accBatch.getOrDefault(AccountingObjEntity::getName_, current.getString("ObjCode_"));
                }
            }
            // Typed codes are appended in a fixed order: customer, supplier, bank, department,
            // staff, item. Example: account 1122 with CusObjCode_ C01 and ItemObjCode_ P01 becomes
            // "1122/C01/P01".
            if (current.hasValue("CusObjCode_")) {
                accCode = accCode + "/" + current.getString("CusObjCode_");
                accName = accName + "/" + accBatch.getOrDefault(AccountingObjEntity::getName_, current.getString("CusObjCode_"));
            }
            if (current.hasValue("SupObjCode_")) {
                accCode = accCode + "/" + current.getString("SupObjCode_");
                accName = accName + "/" + accBatch.getOrDefault(AccountingObjEntity::getName_, current.getString("SupObjCode_"));
            }
            if (current.hasValue("BankObjCode_")) {
                accCode = accCode + "/" + current.getString("BankObjCode_");
                accName = accName + "/" + accBatch.getOrDefault(AccountingObjEntity::getName_, current.getString("BankObjCode_"));
            }
            if (current.hasValue("DeptObjCode_")) {
                accCode = accCode + "/" + current.getString("DeptObjCode_");
                accName = accName + "/" + accBatch.getOrDefault(AccountingObjEntity::getName_, current.getString("DeptObjCode_"));
            }
            if (current.hasValue("HrObjCode_")) {
                accCode = accCode + "/" + current.getString("HrObjCode_");
                accName = accName + "/" + accBatch.getOrDefault(AccountingObjEntity::getName_, current.getString("HrObjCode_"));
            }
            if (current.hasValue("ItemObjCode_")) {
                accCode = accCode + "/" + current.getString("ItemObjCode_");
                accName = accName + "/" + accBatch2.getOrDefault(AccountingItemEntity::getName_, current.getString("ItemObjCode_"));
            }
            // AccCode_ in the output is replaced by the composite display code, so output rows no
            // longer carry the plain account code.
            cdsTmp.setValue("AccCode_", accCode);
            cdsTmp.setValue("Name", accName);

            // 如生效期初里存在对应对象或项目，则将其名称一并输出
            String ObjCode = cdsTmp.getString("ObjCode_");
            // An item code ("P" prefix) first gets type "项目". If the same code is also an object
            // in use, the object's name and type overwrite it.
            if (!Utils.isEmpty(ObjCode)) {
                String objType = objtypeMap.get(ObjCode);
                if (ObjCode.startsWith("P")) {
                    cdsTmp.setValue("ObjName", accBatch2.getOrDefault(AccountingItemEntity::getName_, ObjCode));
                    cdsTmp.setValue("ObjType", "项目");
                }
                if (!Utils.isEmpty(objType)) {

                    cdsTmp.setValue("ObjName", accBatch.getOrDefault(AccountingObjEntity::getName_, ObjCode));
                    cdsTmp.setValue("ObjType", enums[Integer.parseInt(objType)].name());
                }
            }

            // Only one of DrAmount_ and CrAmount_ is filled for each row, chosen by the row's own
            // DrCr_. The other column is left unset.
            if (cdsTmp.getBoolean("DrCr_")) {
                cdsTmp.setValue("DrAmount_", cdsTmp.getDouble("Amount_"));
            } else {
                cdsTmp.setValue("CrAmount_", cdsTmp.getDouble("Amount_"));
            }
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", UserList.getName(updateUser));
        }
        dataOut().appendDataSet(cdsTmp);

        // The totals go into the dataOut() head and are computed over every record in dataOut(),
        // which at this point holds the rows just appended.
        calTotalAssetDept();
        return true;
    }

    /**
     * Assets (Type_ 0) count positive when DrCr_ is false, and liabilities and equity (Type_ 1 or
     * 2) count positive when DrCr_ is true. Any other Type_ adds 0. Example: an asset row of 100
     * with DrCr_ false and a liability row of 100 with DrCr_ true give TotalAssets 100 and
     * TotalDept 100.
     */
    private void calTotalAssetDept() {
        // 计算资产类（Type_=0）、负债及权益类（Type_=1或2）的汇总金额
        double totalAssets = dataOut().records().stream().mapToDouble(row -> {
            if (row.getInt("Type_") == 0) {
                return row.getBoolean("DrCr_") ? -row.getDouble("Amount_") : row.getDouble("Amount_");
            }
            return 0d;
        }).sum();

        double totalDept = dataOut().records().stream().mapToDouble(row -> {
            if (row.getInt("Type_") == 1 || row.getInt("Type_") == 2) {
                return row.getBoolean("DrCr_") ? row.getDouble("Amount_") : -row.getDouble("Amount_");
            }
            return 0d;
        }).sum();


        dataOut().head().setValue("TotalAssets", totalAssets);
        dataOut().head().setValue("TotalDept", totalDept);

    }

    /**
     * Adds one unposted opening row after checking that the account exists, is a leaf account and
     * agrees with its assist-control setting. It does not post, and it returns an empty dataset
     * with state 1.
     */
    public DataSet appendAcGeneralInit(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        final String ym = headIn.getString("YM_");
        final String accCode = headIn.getString("Code_");

        // 查找会计科目信息
        Acctype2Entity entity = EntityQuery.findOne(this, Acctype2Entity.class, accCode)
                .orElseThrow(() -> new DataValidateException("科目代码不存在！"));
        // 判断是否为底阶科目
        if (entity.getChildren_() > 0) {
            // Children_ above zero means the account has sub-accounts, and opening balances are
            // only kept on leaf accounts.
            throw new DataValidateException(String.format("科目代码%s不是最底阶科目，不允许增加！", accCode));
        }

        // 判断是否有核算无对象
        boolean empty = FinanceUtils.isEmpty(headIn.getString("CusObjCode_"),
                headIn.getString("SupObjCode_"),
                headIn.getString("BankObjCode_"),
                headIn.getString("DeptObjCode_"),
                headIn.getString("HrObjCode_"),
                headIn.getString("ItemObjCode_"),
                headIn.getString("ObjCode_"));

        // stopRun raises its message when the condition is true. An account under assist control
        // needs at least one object or item code.
        DataValidateException.stopRun(String.format("会计科目：%s，科目代码：%s，，已启用辅助核算，对象代码或项目代码不允许为空！",
                entity.getPName_(), accCode), entity.getAssistControl_() && empty);

        // The reverse rule applies here: an account without assist control may carry no object or
        // item code at all.
        DataValidateException.stopRun(
                String.format("会计科目：%s，科目代码：%s，还未开启辅助核算，不允许选择对象核算或科目核算！",
                        entity.getPName_(), accCode), !entity.getAssistControl_() && !empty);

        // 判断对象
        Integer objType = entity.getObjType_();

        // Opens the rows already held for this month and account. The insert adds one more, so one
        // account can hold several rows with different objects.
        var many = EntityMany.open(this, AcGeneralInitEntity.class, ym, accCode);
        many.insert(item -> {
            item.setCorpNo_(getCorpNo());
            item.setYM_(ym);
            item.setAccCode_(accCode);
            item.setAmount_(headIn.getDouble("Amount_"));
            // A typed code is copied only when the account's ObjType_ equals that type's ordinal
            // or the account's per-type calculate flag is set. Otherwise that column stays unset
            // even if the request filled it. In this file, -2 denotes items.
            if (objType == AccountingObjEntity.ObjTypeEnum.银行.ordinal() || entity.getBankCalculate_()) {
                item.setBankObjCode_(headIn.getString("BankObjCode_"));
            }
            if (objType == AccountingObjEntity.ObjTypeEnum.客户.ordinal() || entity.getCusCalculate_()) {
                item.setCusObjCode_(headIn.getString("CusObjCode_"));
            }
            if (objType == AccountingObjEntity.ObjTypeEnum.部门.ordinal() || entity.getDeptCalculate_()) {
                item.setDeptObjCode_(headIn.getString("DeptObjCode_"));
            }
            if (objType == AccountingObjEntity.ObjTypeEnum.员工.ordinal() || entity.getHrCalculate_()) {
                item.setHrObjCode_(headIn.getString("HrObjCode_"));
            }
            if (objType == -2 || entity.getItemCalculate_()) {
                item.setItemObjCode_(headIn.getString("ItemObjCode_"));
            }
            if (objType == AccountingObjEntity.ObjTypeEnum.供应商.ordinal() || entity.getSupCalculate_()) {
                item.setSupObjCode_(headIn.getString("SupObjCode_"));
            }
            item.setDrCr_(headIn.getBoolean("DrCr_"));
            item.setRemark_(headIn.getString("Remark_"));
            // New rows start unposted; generalSave selects rows with Final_ 0, posts them and
            // flags them final.
            item.setFinal_(false);

            // ObjCode_ ends up as the last present value in this order: bank, customer,
            // department, staff, item, supplier, then the request's own ObjCode_. Example:
            // CusObjCode_ C01 and ItemObjCode_ P01 give ObjCode_ P01.
            if (headIn.hasValue("BankObjCode_")) {
                item.setObjCode_(headIn.getString("BankObjCode_"));
            }
            if (headIn.hasValue("CusObjCode_")) {
                item.setObjCode_(headIn.getString("CusObjCode_"));
            }
            if (headIn.hasValue("DeptObjCode_")) {
                item.setObjCode_(headIn.getString("DeptObjCode_"));
            }
            if (headIn.hasValue("HrObjCode_")) {
                item.setObjCode_(headIn.getString("HrObjCode_"));
            }
            if (headIn.hasValue("ItemObjCode_")) {
                item.setObjCode_(headIn.getString("ItemObjCode_"));
            }
            if (headIn.hasValue("SupObjCode_")) {
                item.setObjCode_(headIn.getString("SupObjCode_"));
            }
            if (headIn.hasValue("ObjCode_")) {
                item.setObjCode_(headIn.getString("ObjCode_"));
            }
        });

        return new DataSet().setState(1);
    }

    /**
     * Within one transaction, this validates every opening row of the month, requires the assets
     * total to equal the liabilities and equity total, then posts the unposted rows and flags them
     * final.
     */
    public boolean generalSave() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            String ym = dataIn().head().getString("YM_");

            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select ai.Amount_,ai.DrCr_,ac.Type_,ac.DrCr_ as DrCr1_,ac.AssistControl_,ac.ObjType_");
            cdsTmp.add(",ai.CusObjCode_,ai.SupObjCode_,ai.BankObjCode_,ai.DeptObjCode_,ai.HrObjCode_");
            cdsTmp.add(",ai.ItemObjCode_,ai.ObjCode_,ai.AccCode_,ac.Children_");
            // The inner join drops rows whose account no longer exists, so those rows are neither
            // checked nor counted in the totals.
            cdsTmp.add("from %s ai inner join %s ac", "ac_general_init", "AccType2");
            cdsTmp.add("on ai.CorpNo_=ac.CorpNo_ and ai.AccCode_=ac.Code_");
            cdsTmp.addWhere().eq("ai.CorpNo_", getCorpNo())
                    .eq("ai.YM_", ym)
                    .build();
            cdsTmp.open();
            // A month with no rows cannot be made effective.
            if (cdsTmp.eof()) {
                throw new DataValidateException("没有需要生效的期初明细！");
            }

            // 逐笔校验期初明细的科目及辅助核算设置
            for (DataRow dataRow : cdsTmp) {
                String accCode = dataRow.getString("AccCode_");
                // 判断是否为底阶科目
                DataValidateException.stopRun(String.format("会计科目：%s，不是底阶科目！", accCode),
                        dataRow.getInt("Children_") > 0);

                // ObjCode_ is left out of the object check when it equals ItemObjCode_, because
                // appendAcGeneralInit can store the item code there. Example: ObjCode_ P01 and
                // ItemObjCode_ P01 contribute "", so an item-only row still counts as having no
                // object.
                boolean empty = FinanceUtils.isEmpty(dataRow.getString("CusObjCode_"),
                        dataRow.getString("SupObjCode_"),
                        dataRow.getString("BankObjCode_"),
                        dataRow.getString("DeptObjCode_"),
                        dataRow.getString("HrObjCode_"),
                        dataRow.getString("ObjCode_").equals(dataRow.getString("ItemObjCode_")) ? "" : dataRow.getString("ObjCode_"));

                // 判断辅助核算是否开启
                if (dataRow.getBoolean("AssistControl_")) {
                    // A non-negative ObjType_ requires an object, -2 requires an item, and an
                    // account under assist control may not carry both an object and an item.
                    int objType = dataRow.getInt("ObjType_");
                    DataValidateException.stopRun("会计科目：" + accCode + "，已启用辅助核算，对象代码不允许为空！",
                            objType >= 0 && objType != -3 && empty);
                    DataValidateException.stopRun("会计科目：" + accCode + "，已启用辅助核算，项目代码不允许为空！",
                            objType == -2 && Utils.isEmpty(dataRow.getString("ItemObjCode_")));

                    DataValidateException.stopRun("会计科目：" + accCode + "，不能同时选择辅助核算的对象和项目！",
                            !empty && Utils.isNotEmpty(dataRow.getString("ItemObjCode_")));
                } else {
                    DataValidateException.stopRun("会计科目：" + accCode + "，还未开启辅助核算，不允许选择对象核算或科目核算！",
                            !empty);
                }
            }

            // All rows of the month are appended, including rows already final, so the balance
            // check covers the whole month and the caller also receives the rows and totals.
            dataOut().appendDataSet(cdsTmp);
            calTotalAssetDept();


            double totalAssets = dataOut().head().getDouble("TotalAssets");
            double totalDept = dataOut().head().getDouble("TotalDept");
            // 判断资产类的合计期初余额和负债及权益合计期初余额是否相等
            if (new BigDecimal(totalAssets).setScale(2, RoundingMode.HALF_UP).compareTo(new BigDecimal(totalDept).setScale(2, RoundingMode.HALF_UP)) != 0) {
                throw new DataValidateException(String.format("资产类期初余额汇总：%s，负债及权益汇总：%s，二者不一致，无法生效！",
                        Utils.formatFloat("#.##", totalAssets),
                        Utils.formatFloat("#.##", totalDept)));
            }

            // 更新明细的Final标识
            var many = EntityMany.open(this, AcGeneralInitEntity.class,
                    where -> where.eq("YM_", ym).eq("Final_", 0));
            // Only rows with Final_ 0 are posted with factor 1 and then flagged final. A second
            // save therefore finds nothing new to post, and all of it runs inside the same
            // transaction.
            posting(many, 1);
            many.updateAll(item -> item.setFinal_(true));
            tx.commit();
        }
        return true;
    }

    /**
     * Deletes one row by UID_. YM_ and AccCode_ only feed the error message. The posting is
     * reversed first, which has an effect only if the row was final.
     */
    public boolean deleteAcGeneralInit() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            String ym = dataIn().head().getString("YM_");
            String accCode = dataIn().head().getString("AccCode_");
            String uid = dataIn().head().getString("UID_");
            var one = EntityOne.open(this, AcGeneralInitEntity.class, where -> where.eq("UID_", uid))
                    .isEmptyThrow(() -> new DataValidateException(String.format("开账年月%s-会计科目%s不存在，无法执行删除动作！", ym, accCode)));
            posting(List.of(one.get()), -1);
            one.delete();
            tx.commit();
            return true;
        }
    }

    /**
     * Removes every row of the month, reversing the posted ones first. An empty month is reported
     * as an error.
     */
    public boolean deleteAllAcGeneralInit() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            String ym = dataIn().head().getString("YM_");

            var many = EntityMany.open(this, AcGeneralInitEntity.class, ym)
                    .isEmptyThrow(() -> new DataValidateException(String.format("开账年月：%s，没有数据可以删除！", ym)));
            posting(many, -1);
            many.deleteAll();
            tx.commit();
            return true;
        }
    }

    /**
     * Puts the rows into the account books as openings of their month, on their side, with their object or item
     * (FinanceTools.openingPosting): factor 1 posts them, -1 takes the effective ones back out. 科目余额表 reads the
     * effective rows there and the others from here (SvrAccBookAll.initAcc).
     */
    private void posting(Iterable<AcGeneralInitEntity> rows, int factor) {
        // This works from each row alone, so callers may pass either loaded entities or new ones.
        for (AcGeneralInitEntity item : rows) {
            // A null item code becomes "", so the filter below can compare against it.
            String itemCode = Utils.isEmpty(item.getItemObjCode_()) ? "" : item.getItemObjCode_();
            // The object code is the first non-empty code other than the item code, checked in
            // this order: ObjCode_, customer, supplier, department, staff, bank. Example: ObjCode_
            // P01, ItemObjCode_ P01 and CusObjCode_ C01 give object C01 and item P01.
            String objCode = Stream.of(item.getObjCode_(), item.getCusObjCode_(), item.getSupObjCode_(), item.getDeptObjCode_(),
                    item.getHrObjCode_(), item.getBankObjCode_()).filter(code -> !Utils.isEmpty(code) && !code.equals(itemCode))
                    .findFirst().orElse("");
            // A positive factor always posts. A negative factor only reverses rows whose Final_ is
            // TRUE, since unposted rows never reached the books; a null Final_ counts as not
            // final.
            if (factor > 0 || Boolean.TRUE.equals(item.getFinal_()))
                FinanceTools.openingPosting(this, item.getYM_(), item.getAccCode_(), Boolean.TRUE.equals(item.getDrCr_()),
                        factor * item.getAmount_(), objCode, itemCode);
        }
    }

    /**
     * Builds an import template from all accounts. DrCr_ becomes text ("贷" for true, "借" for
     * false), Children_ is overwritten with "是" and Amount_ with 0. setReadonly(false) is needed
     * before these values can be written.
     */
    public DataSet exportDownload(IHandle handle, DataRow headIn) {
        var many = EntityMany.open(handle, Acctype2Entity.class);
        var dataSet = many.dataSet();
        dataSet.setReadonly(false);
        while (dataSet.fetch()) {
            dataSet.setValue("DrCr_", dataSet.getBoolean("DrCr_") ? "贷" : "借");
            dataSet.setValue("Children_", "是");
            dataSet.setValue("Amount_", 0);
        }
        return dataSet.setState(1);

    }

    /**
     * Exports the opening rows with text debit or credit sides, the account name and, when
     * ObjCode_ is set, the object or item name chosen by the "P" prefix.
     */
    public DataSet exportData(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        var many = EntityMany.open(handle, AcGeneralInitEntity.class);
        var dataSet = many.dataSet();
        var phrBatch1 = EntityQuery.findBatch(this, AccountingObjEntity.class);
        var phrBatch2 = EntityQuery.findBatch(this, AccountingItemEntity.class);
        dataSet.setReadonly(false);

        while (dataSet.fetch()) {
            dataSet.setValue("DrCr_", dataSet.getBoolean("DrCr_") ? "贷" : "借");
            dataSet.setValue("Children_", "是");

            if (dataSet.current().hasValue("ObjCode_")) {
                String objCode = dataSet.getString("ObjCode_");
                if (objCode.startsWith("P")) {
                    dataSet.setValue("ObjName_", phrBatch2.getOrDefault(AccountingItemEntity::getName_, objCode));
                } else {
                    dataSet.setValue("ObjName_", phrBatch1.getOrDefault(AccountingObjEntity::getName_, objCode));
                }
            }
            dataSet.setValue("AccName_", FinanceTools.GetAccName(handle, (dataSet.getString("AccCode_"))));
        }
        return dataSet.setState(1);
    }

    /**
     * Imports one row given by account code and object or item names. The names are resolved to
     * codes, checked against the account's assist settings and stored as a new row.
     */
    public DataSet exportAppend(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("Code_");
        Double amount = headIn.getDouble("Amount_");

        if (!headIn.hasValue("DrCr_")) {
            throw new DataValidateException("借贷属性不允许为空！");
        }

        var query = new MysqlQuery(this);
        query.add("select * from %s", "AccType2");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();

        if (query.eof()) {
            throw new DataValidateException(String.format("会计科目: %s 不存在！", code));
        }
        // 判断是否为底阶科目
        if (query.getInt("Children_") > 0) {
            throw new DataValidateException(String.format("会计科目：%s，不是最底阶科目！", code));
        }
        // 判断金额是否为0
        if (amount == 0) {
            // A zero amount writes nothing and returns the account's own row as the result.
            return query.setState(1);
        }

        // 判断对象代码
        String cusObjCode = "", supObjCode = "", bankObjCode = "";
        String deptObjCode = "", hrObjCode = "", itemObjCode = "";
        String accCode = query.getString("Code_");
        boolean assistControl = query.getBoolean("AssistControl_");

        // Each name is resolved with the object type passed here: 0 customer, 2 supplier, 1 bank,
        // 4 department, 3 staff, -2 item. searchObjCode rejects a name whose type is not enabled
        // on the account.
        if (headIn.hasValue("CusObjName_")) {
            cusObjCode = searchObjCode(handle, 0, headIn.getString("CusObjName_"), accCode,
                    query.getBoolean("CusCalculate_") || assistControl, "客户");
        }

        if (headIn.hasValue("SupObjName_")) {
            supObjCode = searchObjCode(handle, 2, headIn.getString("SupObjName_"), accCode,
                    query.getBoolean("SupCalculate_") || assistControl, "供应商");
        }

        if (headIn.hasValue("BankObjName_")) {
            bankObjCode = searchObjCode(handle, 1, headIn.getString("BankObjName_"), accCode,
                    query.getBoolean("BankCalculate_") || assistControl, "银行");
        }

        if (headIn.hasValue("DeptObjName_")) {
            deptObjCode = searchObjCode(handle, 4, headIn.getString("DeptObjName_"), accCode,
                    query.getBoolean("DeptCalculate_") || assistControl, "部门");
        }

        if (headIn.hasValue("HrObjName_")) {
            hrObjCode = searchObjCode(handle, 3, headIn.getString("HrObjName_"), accCode,
                    query.getBoolean("HrCalculate_") || assistControl, "员工");
        }

        if (headIn.hasValue("ItemObjName_")) {
            itemObjCode = searchObjCode(handle, -2, headIn.getString("ItemObjName_"), accCode,
                    query.getBoolean("ItemCalculate_") || assistControl, "项目");
        }

        // These are the same assist-control rules as in generalSave, with the object check made
        // over the typed object codes only.
        if (assistControl) {
            int objType = query.getInt("ObjType_");
            boolean empty = FinanceUtils.isEmpty(cusObjCode, supObjCode,
                    bankObjCode, deptObjCode, hrObjCode);
            DataValidateException.stopRun("会计科目：" + code + "，已启用辅助核算，对象代码不允许为空！",
                    objType >= 0 && objType != -3 && empty);
            DataValidateException.stopRun("会计科目：" + code + "，已启用辅助核算，项目代码不允许为空！",
                    objType == -2 && Utils.isEmpty(itemObjCode));
            DataValidateException.stopRun("会计科目：" + code + "，不能同时选择辅助核算的对象和项目！",
                    !empty && Utils.isNotEmpty(itemObjCode));
        }

        // Effectively final copies are needed so the insert lambda can capture the resolved codes.
        String finalCusObjCode = cusObjCode;
        String finalSupObjCode = supObjCode;
        String finalBankObjCode = bankObjCode;
        String finalDeptObjCode = deptObjCode;
        String finalHrObjCode = hrObjCode;
        String finalItemObjCode = itemObjCode;

        // The new row's month comes from the company's opening-month option, not from the request.
        // The open condition selects this account's final rows in that month before the insert
        // adds one.
        var entity = EntityMany.open(handle, AcGeneralInitEntity.class, where -> {
            where.eq("Ym_", AccGeneralInitYearMonth.getYearMonth(handle));
            where.eq("AccCode_", code);
            where.eq("Final_", 1);
        });
        entity.insert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setYM_(AccGeneralInitYearMonth.getYearMonth(handle));
            item.setAccCode_(code);
            item.setCusObjCode_(finalCusObjCode);
            item.setSupObjCode_(finalSupObjCode);
            item.setBankObjCode_(finalBankObjCode);
            item.setDeptObjCode_(finalDeptObjCode);
            item.setHrObjCode_(finalHrObjCode);
            item.setItemObjCode_(finalItemObjCode);
            // DrCr_ is false only for the exact text "借"; "贷" or any other text gives true.
            item.setDrCr_(!"借".equals(headIn.getString("DrCr_")));
            item.setAmount_(amount);
        });

        return entity.dataSet().setState(1);
    }

    // 查找对应对象编码
    private String searchObjCode(IHandle handle, int objType, String objName,
                                 String accCode, boolean isCalculate, String typeName) throws DataValidateException {
        if (!isCalculate) {
            throw new DataValidateException(String.format("会计科目: %s 没有关联 %s 的辅助类型", accCode, typeName));
        }
        if (objType == -2) {
            var entityMany = EntityMany.open(handle, AccountingItemEntity.class, where -> {
                where.eq("name_", objName);
                where.eq("used_", AccountingItemEntity.ItemUsedEnum.使用中);
            });
            entityMany.isEmptyThrow(() -> new DataValidateException(String.format("没有找到项目名称为 %s 的对象代码", objName)));
            if (entityMany.size() > 1) {
                throw new DataValidateException(String.format("项目：%s，存在重复！", objName));
            }
            return entityMany.get(0).getCode_();
        } else {
            var entityMany = EntityMany.open(handle, AccountingObjEntity.class, where -> {
                where.eq("name_", objName);
                where.eq("used_", AccountingObjEntity.ObjUsedEnum.使用中);
                where.eq("obj_type_", objType);
            });
            entityMany.isEmptyThrow(() -> new DataValidateException(String.format("没有找到对象名称为 %s 的对象代码", objName)));
            if (entityMany.size() > 1) {
                throw new DataValidateException(String.format("对象：%s，存在重复！", objName));
            }
            return entityMany.get(0).getCode_();
        }
    }

    // 导入期初场景
    @DataValidate(value = "YM_", message = "期初年月不允许为空！")
    public DataSet stockImport(IHandle handle, DataRow headIn) throws DataValidateException {
        // Replaces the opening rows of the accounts mapped from product classes with amounts
        // computed from the month's initial stock at each part's cost price.
        String ym = headIn.getString("YM_");
        // 通过库存查询期初汇总金额
        MysqlQuery query = new MysqlQuery(handle);
        // Initial stock is summed per part. Parts with zero stock or zero cost, and parts whose
        // Used_ is 2, are excluded.
        query.add("select sn.YM_,p.CostUP_,sum(sn.InitStock_) as InitStock_,p.Class1_,p.Class2_,p.Class3_");
        query.add("from %s sn inner join %s p on sn.CorpNo_ = p.CorpNo_ and sn.PartCode_ = p.Code_", "StockNum", "PartInfo");
        var where = query.addWhere();
        where.eq("sn.CorpNo_", handle.getCorpNo());
        where.eq("sn.YM_", ym);
        where.neq("sn.InitStock_", 0);
        where.neq("p.CostUP_", 0);
        where.neq("p.Used_", 2);
        where.build();
        query.add("group by sn.PartCode_");
        query.openReadonly();

        // 获取产品类别的科目映射
        var many = EntityMany.open(handle, AcSuccessionEntity.class);
        List<Object> codeList = new ArrayList<>();
        Map<String, String> accMap = new HashMap<>();
        var acDataSet = many.dataSet();
        while (acDataSet.fetch()) {
            codeList.add(acDataSet.getString("acc_code_"));
            String class1 = acDataSet.getString("class1_");
            String class2 = acDataSet.getString("class2_");
            String class3 = acDataSet.getString("class3_");
            // The key is class1, class2 and class3 joined without a separator. A later mapping
            // with the same key replaces an earlier one, while codeList keeps every mapped
            // account.
            accMap.put(class1 + class2 + class3, acDataSet.getString("acc_code_"));
        }

        // This selects the month's rows on every mapped account, including accounts that will
        // receive no stock amount, so all of them are cleared below.
        var entityMany = EntityMany.open(handle, AcGeneralInitEntity.class, cond -> {
            cond.eq("YM_", ym);
            cond.in("AccCode_", codeList);
        });

        try (Transaction tx = new Transaction(handle)) {
        // The posted rows are reversed before deletion, so the books no longer hold openings for
        // rows that are being replaced.
        posting(entityMany, -1);
        entityMany.deleteAll();

        List<AcGeneralInitEntity> acGeneralList = new ArrayList<>();
        Map<String, AcGeneralInitEntity> acGeneralMap = new HashMap<>();
        while (query.fetch()) {
            String class1 = query.getString("Class1_");
            String class2 = query.getString("Class2_");
            String class3 = query.getString("Class3_");
            // Example: 10 units at cost 2.5 give an opening amount of 25.
            double initAmount = query.getDouble("InitStock_") * query.getDouble("CostUP_");
            String code = accMap.get(class1 + class2 + class3); // 对应科目
            // 查询科目信息
            if (Utils.isEmpty(class1) || initAmount == 0 || Utils.isEmpty(code)) {
                continue;
            }
            var accEntity = EntityOne.open(handle, Acctype2Entity.class, code);
            if (accEntity.isEmpty()) {
                continue;
            }
            // 判断科目是否为明细
            if (accEntity.get().getChildren_() > 0) {
                throw new DataValidateException(String.format("会计科目：%s，不是明细科目！", code));
            }
            // 判断集合中是否已有相同科目，有则累加金额
            boolean codeKey = acGeneralMap.containsKey(code);
            if (codeKey) {
                AcGeneralInitEntity acGeneral = acGeneralMap.get(code);
                acGeneral.setAmount_(acGeneral.getAmount_() + initAmount);
                continue;
            }

            AcGeneralInitEntity acGeneral = new AcGeneralInitEntity();
            acGeneral.setCorpNo_(handle.getCorpNo());
            acGeneral.setYM_(ym);
            acGeneral.setAccCode_(code);
            acGeneral.setAmount_(initAmount);
            // The side is taken from the account's DrCr_. Final_ is not set here, so the new rows
            // wait for generalSave to be posted.
            acGeneral.setDrCr_(accEntity.get().getDrCr_());
            acGeneralList.add(acGeneral);
            acGeneralMap.put(code, acGeneral);
        }
        // All merged rows are inserted in one call and committed together with the deletion above.
        entityMany.insert(acGeneralList);
        tx.commit();
        }
        return new DataSet().setState(1);
    }

}
