/*
 * Maintains two linked settings tables for preset accounts. Header rows (PresetFactorEntity) carry
 * a preset code, a name and flags saying which factors apply. Factor rows (PresetTargetEntity) map
 * one combination of factor values under a preset code to an account code, auxiliary object and
 * item. Each public method takes the request handle plus input fields and returns a DataSet marked
 * with state 1, or throws an exception carrying a user message. Read methods add display names for
 * stored codes, while write methods check whether the row exists before inserting, updating or
 * deleting.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.accounting.entity.PresetFactorEntity;
import site.obvoro.common.finance.accounting.entity.PresetTargetEntity;
import site.obvoro.common.finance.entity.ChargeTypeEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;

@Component
@LastModified(name = "王五", date = "2023-10-12")
public class SvrPresetFactor implements IService {

    // 获取预设科目
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException, DataQueryException {
        // Filters combine: an exact preset_code_ if given, and SearchText_ matched as a substring
        // against either the code or the name; when neither is given, no condition is added here.
        EntityMany<PresetFactorEntity> pfMany = EntityMany.open(handle, PresetFactorEntity.class, (SqlWhere where) -> {
            if (handIn.hasValue("preset_code_"))
                where.eq("preset_code_", handIn.getString("preset_code_"));
            if (handIn.hasValue("SearchText_")) {
                where.AND().like("preset_code_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("preset_name_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        });

        DataSet dataSet = pfMany.dataSet();
        // The opened dataset must be made writable, or the loop below could not write the
        // looked-up names into its rows.
        dataSet.setReadonly(false);

        while (dataSet.fetch()) {
            // Rows stored without a name show the name of the account whose code equals the preset
            // code; only the returned dataset changes and nothing is saved back.
            if (!dataSet.current().hasValue("preset_name_")) {
                String presetCode = dataSet.getString("preset_code_");
                dataSet.setValue("preset_name_", FinanceTools.GetAccName(handle, presetCode));
            }
        }

        return dataSet.setState(1);
    }

    // 查询因素信息
    public DataSet factorSearch(IHandle handle, DataRow handIn) throws DataValidateException, DataQueryException {
        // Either key is enough: code_ selects one factor row by its UID_, preset_code_ selects
        // every row under one header, and giving both narrows to rows matching both.
        if (!handIn.hasValue("preset_code_") && !handIn.hasValue("code_")) {
            throw new DataValidateException("预设科目不允许为空！");
        }

        EntityMany<PresetTargetEntity> pTMany = EntityMany.open(handle, PresetTargetEntity.class, (SqlWhere where) -> {
            if (handIn.hasValue("code_"))
                where.eq("UID_", handIn.getString("code_"));
            if (handIn.hasValue("preset_code_"))
                where.eq("preset_code_", handIn.getString("preset_code_"));
        });

        DataSet dataSet = pTMany.dataSet();
        dataSet.setReadonly(false);

        // 预先加载各名称缓存
        BatchCache<CusInfoEntity> phrBatch1 = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<SupInfoEntity> phrBatch2 = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<ReceiveDispatchEntity> phrBatch3 = EntityQuery.findBatch(handle, ReceiveDispatchEntity.class);
        BatchCache<AccountingItemEntity> phrBatch4 = EntityQuery.findBatch(handle, AccountingItemEntity.class);
        BatchCache<AccountingObjEntity> phrBatch5 = EntityQuery.findBatch(handle, AccountingObjEntity.class);
        BatchCache<DeptEntity> phrBatch6 = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<ObjectTypeEntity> phrBatch7 = EntityQuery.findBatch(handle, ObjectTypeEntity.class);
        BatchCache<ChargeTypeEntity> phrBatch8 = EntityQuery.findBatch(handle, ChargeTypeEntity.class);

        // A row gets a name column only for the factors it has values for; its other name columns
        // are left as loaded.
        while (dataSet.fetch()) {
            DataRow data = dataSet.current();
            // 查询客户简称
            if (data.hasValue("cus_value_")) {
                data.setValue("cus_name_", phrBatch1.getOrDefault(CusInfoEntity::getName_, data.getString("cus_value_")));
            }

            // 查询供应商简称
            if (data.hasValue("sup_value_")) {
                data.setValue("sup_name_", phrBatch2.getOrDefault(SupInfoEntity::getName_, data.getString("sup_value_")));
            }

            // 查询收发名称
            if (data.hasValue("receive_value_")) {
                data.setValue("receive_name_", phrBatch3.getOrDefault(ReceiveDispatchEntity::getName_, data.getString("receive_value_")));
            }

            // 拼接分类名称
            String classValue = "";
            // class_value_ joins the non-empty levels with "->": levels A, B, C give "A->B->C",
            // only B and C give "B->C", and no levels give an empty string, which is still
            // written.
            if (data.hasValue("class1_value_")) {
                classValue = data.getString("class1_value_");
            }

            if (data.hasValue("class2_value_")) {
                classValue += Utils.isEmpty(classValue) ? data.getString("class2_value_") : ("->" + data.getString("class2_value_"));
            }

            if (data.hasValue("class3_value_")) {
                classValue += Utils.isEmpty(classValue) ? data.getString("class3_value_") : ("->" + data.getString("class3_value_"));
            }
            data.setValue("class_value_", classValue);

            // 查询会计科目名称
            if (data.hasValue("acc_code_")) {
                // Account names come from the FinanceTools helper, called once for each row with
                // an account code, not from a preloaded cache.
                data.setValue("acc_name2_", FinanceTools.GetAccName(handle, data.getString("acc_code_")));
            }

            // 查询辅助核算名称
            if (data.hasValue("obj_code_")) {
                data.setValue("obj_name_", phrBatch5.getOrDefault(AccountingObjEntity::getName_, data.getString("obj_code_")));
            }

            // 查询项目核算名称
            if (data.hasValue("item_code_")) {
                data.setValue("item_name_", phrBatch4.getOrDefault(AccountingItemEntity::getName_, data.getString("item_code_")));
            }

            // 查询进出类型名称
            if (data.hasValue("tb_value_")) {
                // The displayed text is the stored code, a hyphen, then the title of the TBType
                // that the code parses to.
                data.setValue("tb_name_", data.getString("tb_value_") + "-" + TBType.of(data.getString("tb_value_")).title());
            }

            // 查询部门名称
            if (data.hasValue("dept_value_")) {
                data.setValue("dept_name_", phrBatch6.getOrDefault(DeptEntity::getName_, data.getString("dept_value_")));
            }

            // 查询车辆类型名称
            if (data.hasValue("car_value_")) {
                int carValue = data.getInt("car_value_");
                // -1 is the value factorAppend stores when no car type was given and shows as an
                // empty name; any other value is used as an ordinal into CarTypeEnum, so 0 shows
                // the first constant's name.
                if (carValue == -1) {
                    data.setValue("car_name_", "");
                } else {
                    data.setValue("car_name_", PresetTargetEntity.CarTypeEnum.values()[carValue].name());
                }
            }

            // 查询收款方名称
            if (data.hasValue("payee_value_")) {
                // Backslashes and single quotes are doubled so the value fits inside the quoted
                // literal of the formatted statement; for example O'Neil becomes O''Neil.
                String payeeValue = data.getString("payee_value_").replace("\\", "\\\\").replace("'", "''");
                // Unlike the cached lookups, a separate query against the payee register runs for
                // every row that has a payee, filtered by the caller's corporation.
                MysqlQuery query = new MysqlQuery(handle);
                query.add("select payee_name_ from %s where corp_no_='%s' and payee_no_='%s'", "p_payee_register", handle.getCorpNo(), payeeValue);
                query.openReadonly();

                data.setValue("payee_name_", query.getString("payee_name_"));
            }

            // 查询供应商类型名称
            if (data.hasValue("sup_group_value_")) {
                data.setValue("sup_group_name_", phrBatch7.getOrDefault(ObjectTypeEntity::getName_, data.getString("sup_group_value_")));
            }

            // 查询专属费用类型
            if (data.hasValue("cost_value_")) {
                int costValue = data.getInt("cost_value_");
                // Same -1 convention as the car type: -1 shows as empty, anything else indexes
                // PresetFactorEntity.CostEnum by ordinal.
                if (costValue == -1) {
                    data.setValue("cost_name_", "");
                } else {
                    data.setValue("cost_name_", PresetFactorEntity.CostEnum.values()[costValue].name());
                }
            }

            // 查询收费类型
            if (data.hasValue("charge_type_value_")) {
                data.setValue("charge_type_name_", phrBatch8.getOrDefault(ChargeTypeEntity::getName_, data.getString("charge_type_value_")));
            }
        }

        return dataSet.setState(1);
    }

    // 添加因素采集预设科目
    @DataValidate(value = "preset_code_", message = "预设科目不允许为空")
    public DataSet append(IHandle handle, DataRow handIn) throws WorkingException {

        // Header rows are opened by preset code alone, so a second append with the same code is
        // refused here with the code in the message.
        EntityOne<PresetFactorEntity> pfOne = EntityOne.open(handle, PresetFactorEntity.class, handIn.getString("preset_code_"));
        if (!pfOne.isEmpty()) {
            throw new WorkingException(String.format("预设科目：%s，已存在！", handIn.getString("preset_code_")));
        }

        pfOne.orElseInsert((PresetFactorEntity item) -> {
            item.setCorp_no_(handle.getCorpNo());

            item.setPreset_code_(handIn.getString("preset_code_"));
            item.setPreset_name_(handIn.getString("preset_name_"));

            // Every factor flag is copied from the matching boolean input field, so the header
            // records which factors its factor rows may use.
            item.setFactor_tb_(handIn.getBoolean("factor_tb_"));
            item.setFactor_class_(handIn.getBoolean("factor_class_"));
            item.setFactor_cus_(handIn.getBoolean("factor_cus_"));
            item.setFactor_bank_(handIn.getBoolean("factor_bank_"));
            item.setFactor_sup_(handIn.getBoolean("factor_sup_"));
            item.setFactor_receive_(handIn.getBoolean("factor_receive_"));
            item.setFactor_dept_(handIn.getBoolean("factor_dept_"));
            item.setFactor_car_(handIn.getBoolean("factor_car_"));
            item.setFactor_payee_(handIn.getBoolean("factor_payee_"));
            item.setFactor_cost_(handIn.getBoolean("factor_cost_"));
            item.setFactor_sup_group_(handIn.getBoolean("factor_sup_group_"));
            item.setFactor_charge_type_(handIn.getBoolean("factor_charge_type_"));
        });

        // The header row's own dataset is returned, so the caller sees the values as stored.
        return pfOne.dataSet().setState(1);
    }

    // 修改因素采集预设科目
    public DataSet modify(IHandle handle, DataRow handIn) throws WorkingException {
        String code = handIn.getString("preset_code_");
        // The preset code only locates the row; it is never updated, and only the name and the
        // factor flags are replaced.
        EntityOne<PresetFactorEntity> pfOne = EntityOne.open(handle, PresetFactorEntity.class, code);
        if (pfOne.isEmpty()) {
            throw new WorkingException(String.format("预设科目：%s，不存在！", code));
        }

        pfOne.update(item -> {
            item.setPreset_name_(handIn.getString("preset_name_"));

            item.setFactor_tb_(handIn.getBoolean("factor_tb_"));
            item.setFactor_class_(handIn.getBoolean("factor_class_"));
            item.setFactor_cus_(handIn.getBoolean("factor_cus_"));
            item.setFactor_bank_(handIn.getBoolean("factor_bank_"));
            item.setFactor_sup_(handIn.getBoolean("factor_sup_"));
            item.setFactor_receive_(handIn.getBoolean("factor_receive_"));
            item.setFactor_dept_(handIn.getBoolean("factor_dept_"));
            item.setFactor_car_(handIn.getBoolean("factor_car_"));
            item.setFactor_payee_(handIn.getBoolean("factor_payee_"));
            item.setFactor_cost_(handIn.getBoolean("factor_cost_"));
            item.setFactor_sup_group_(handIn.getBoolean("factor_sup_group_"));
            item.setFactor_charge_type_(handIn.getBoolean("factor_charge_type_"));
        });

        // No data is returned, only the success state.
        return new DataSet().setState(1);
    }

    // 添加因素信息
    @DataValidate(value = "preset_code_", message = "预设科目不允许为空")
    public DataSet factorAppend(IHandle handle, DataRow handIn) throws WorkingException {

        // 预设科目数据
        String presetCode = handIn.getString("preset_code_");
        String presetName = handIn.getString("preset_name_");
        String tbValue = handIn.getString("tb_value_");
        String class1value = handIn.getString("class1_value_");
        String class2value = handIn.getString("class2_value_");
        String class3value = handIn.getString("class3_value_");
        String bankValue = handIn.getString("bank_value_");
        String cusValue = handIn.getString("cus_value_");
        String deptValue = handIn.getString("dept_value_");
        String supValue = handIn.getString("sup_value_");
        String supGroupValue = handIn.getString("sup_group_value_");
        String receiveValue = handIn.getString("receive_value_");
        String payeeValue = handIn.getString("payee_value_");
        String chargeTypeValue = handIn.getString("charge_type_value_");

        // 科目数据
        String accCode = handIn.getString("acc_code_");
        String objCode = handIn.getString("obj_code_");
        String itemCode = handIn.getString("item_code_");

        // 没有专属费用类型，传-1
        int costValue = -1;
        if (handIn.hasValue("cost_value_")) {
            costValue = handIn.getInt("cost_value_");
        }

        // 车辆类型
        int carValue = -1;
        if (handIn.hasValue("car_value_")) {
            carValue = handIn.getInt("car_value_");
        }

        // costValue and carValue are reassigned above, so they are copied into single-assignment
        // locals that the insert lambda can capture.
        int cost = costValue;
        int car = carValue;

        // 判断存货分类是否为最低一阶
        if (handIn.hasValue("class_value_")) {
            // Counts the levels in the chosen class path: "A->B" splits into 2. A three-level path
            // is already the deepest and skips the check. For one level, any part with Class1_
            // equal to class1_value_ and a non-empty Class2_ proves a deeper level exists; for
            // two, the same test uses Class2_ and Class3_. The values compared come from
            // class1_value_ and class2_value_, not from the split text.
            int classSize = handIn.getString("class_value_").split("->").length;
            if (classSize < 3) {
                EntityMany<PartinfoEntity> infoMany = EntityMany.open(handle, PartinfoEntity.class, (SqlWhere where) -> {
                    if (classSize == 1) {
                        where.eq("Class1_", class1value);
                        where.neq("Class2_", "");
                    }

                    if (classSize == 2) {
                        where.eq("Class2_", class2value);
                        where.neq("Class3_", "");
                    }
                });

                if (!infoMany.isEmpty()) {

                    // Finding even one deeper part rejects the entry.
                    throw new WorkingException("存货分类不是最低价分类，请选择最低阶的分类！");
                }
            }
        }

        // 按因素组合打开实体
        EntityOne<PresetTargetEntity> pTOne = EntityOne.open(handle, PresetTargetEntity.class, presetCode, tbValue, class1value, class2value,
                class3value, cusValue, deptValue, bankValue, supValue, receiveValue, costValue + "", carValue + "", payeeValue, chargeTypeValue);

        // 验证重复性
        if (!pTOne.isEmpty()) {
            // The combination used to open the entity is preset code, tb, three class levels,
            // customer, department, bank, supplier, receive, cost and car as text (-1 becomes
            // "-1"), payee and charge type. Supplier group and the account, object and item codes
            // are not part of it, so a row that differs only in those counts as a duplicate.
            throw new WorkingException("因素对应科目已存在，不允许重复添加！");
        }

        // The stored factor values are the same ones used as the lookup key, and the account,
        // object and item codes are added alongside them.
        pTOne.orElseInsert(item -> {
            // 预设科目表数据
            item.setPreset_code_(presetCode);
            item.setPreset_name_(presetName);
            item.setTb_value_(tbValue);
            item.setClass1_value_(class1value);
            item.setClass2_value_(class2value);
            item.setClass3_value_(class3value);
            item.setCus_value_(cusValue);
            item.setDept_value_(deptValue);
            item.setBank_value_(bankValue);
            item.setSup_value_(supValue);
            item.setSup_group_value_(supGroupValue);
            item.setReceive_value_(receiveValue);
            item.setCost_value_(cost);
            item.setCar_value_(car);
            item.setPayee_value_(payeeValue);
            item.setCharge_type_value_(chargeTypeValue);

            //科目表数据
            item.setAcc_code_(accCode);
            item.setObj_code_(objCode);
            item.setItem_code_(itemCode);
            item.setCost_value_(cost);

        });

        DataSet dataSet = new DataSet();
        // The UID_ of the new row is read back after the insert and returned in head field code_,
        // the key that factorModify and factorDelete expect.
        dataSet.head().setValue("code_", pTOne.get().getUID_());

        return dataSet.setState(1);
    }

    // 修改因素信息
    public DataSet factorModify(IHandle handle, DataRow handIn) throws WorkingException {
        // code_ is the factor row's UID_, as returned by factorAppend.
        String uid = handIn.getString("code_");

        // 预设科目数据
        String presetCode = handIn.getString("preset_code_");
        String presetName = handIn.getString("preset_name_");
        String tbValue = handIn.getString("tb_value_");
        String class1value = handIn.getString("class1_value_");
        String class2value = handIn.getString("class2_value_");
        String class3value = handIn.getString("class3_value_");
        String bankValue = handIn.getString("bank_value_");
        String cusValue = handIn.getString("cus_value_");
        String deptValue = handIn.getString("dept_value_");
        String supGroupValue = handIn.getString("sup_group_value_");
        String supValue = handIn.getString("sup_value_");
        String receiveValue = handIn.getString("receive_value_");
        String payeeValue = handIn.getString("payee_value_");
        String chargeTypeValue = handIn.getString("charge_type_value_");

        // 科目数据
        String accCode = handIn.getString("acc_code_");
        String objCode = handIn.getString("obj_code_");
        String itemCode = handIn.getString("item_code_");

        // 没有专属费用类型，传-1
        int costValue = -1;
        if (handIn.hasValue("cost_value_")) {
            costValue = handIn.getInt("cost_value_");
        }

        // 车辆类型
        int carValue = -1;
        if (handIn.hasValue("car_value_")) {
            carValue = handIn.getInt("car_value_");
        }

        int cost = costValue;
        int car = carValue;

        // 判断存货分类是否为最低一阶
        if (handIn.hasValue("class_value_")) {
            // Same lowest-level class check as in factorAppend, with the same rules for one or two
            // levels.
            int classSize = handIn.getString("class_value_").split("->").length;
            if (classSize < 3) {
                EntityMany<PartinfoEntity> infoMany = EntityMany.open(handle, PartinfoEntity.class, (SqlWhere where) -> {
                    if (classSize == 1) {
                        where.eq("Class1_", class1value);
                        where.neq("Class2_", "");
                    }

                    if (classSize == 2) {
                        where.eq("Class2_", class2value);
                        where.neq("Class3_", "");
                    }
                });

                if (!infoMany.isEmpty()) {
                    throw new WorkingException("存货分类不是最低价分类，请选择最低阶的分类！");
                }
            }
        }

        // 按UID打开实体
        EntityOne<PresetTargetEntity> pTOne = EntityOne.open(handle, PresetTargetEntity.class, (SqlWhere where) -> {
            where.eq("UID_", uid);
        });

        // 验证是否存在
        if (pTOne.isEmpty()) {
            // Only existence by UID is checked; no combination check like factorAppend's runs
            // before the update.
            throw new WorkingException("因素对应科目不存在，不允许修改！");
        }

        // Every factor and account field, the preset code included, is replaced from the input, so
        // the caller must send the full row.
        pTOne.update(item -> {
            // 预设科目表数据
            item.setPreset_code_(presetCode);
            item.setPreset_name_(presetName);
            item.setTb_value_(tbValue);
            item.setClass1_value_(class1value);
            item.setClass2_value_(class2value);
            item.setClass3_value_(class3value);
            item.setCus_value_(cusValue);
            item.setDept_value_(deptValue);
            item.setBank_value_(bankValue);
            item.setSup_value_(supValue);
            item.setSup_group_value_(supGroupValue);
            item.setReceive_value_(receiveValue);
            item.setCost_value_(cost);
            item.setCar_value_(car);
            item.setPayee_value_(payeeValue);
            item.setCharge_type_value_(chargeTypeValue);

            //科目表数据
            item.setAcc_code_(accCode);
            item.setObj_code_(objCode);
            item.setItem_code_(itemCode);
            item.setCost_value_(cost);
        });

        DataSet dataSet = new DataSet();
        // The UID is echoed back in head field code_, the same shape factorAppend returns.
        dataSet.head().setValue("code_", uid);

        return dataSet.setState(1);
    }

    // 删除预设科目信息
    public DataSet delete(IHandle handle, DataRow handIn) throws WorkingException {
        String presetCode = handIn.getString("preset_code_");
        // Any factor row under the preset code blocks deletion. Because this test runs before the
        // existence test, a code with factor rows but no header gets the "has accounts" message.
        EntityMany<PresetTargetEntity> pTMany = EntityMany.open(handle, PresetTargetEntity.class, presetCode);
        if (!pTMany.isEmpty()) {
            throw new WorkingException("预设科目已存在对应的科目，无法删除！");
        }

        EntityOne<PresetFactorEntity> pFOne = EntityOne.open(handle, PresetFactorEntity.class, presetCode);
        if (pFOne.isEmpty()) {
            throw new WorkingException("预设科目不存在，无法删除！");
        }
        // Runs only when the header exists and has no factor rows.
        pFOne.delete();

        return new DataSet().setState(1);
    }

    // 删除因素
    public DataSet factorDelete(IHandle handle, DataRow handIn) throws WorkingException {
        // code_ is the factor row's UID_; the preset code plays no part in finding the row.
        String uid = handIn.getString("code_");

        EntityOne<PresetTargetEntity> pTOne = EntityOne.open(handle, PresetTargetEntity.class, (SqlWhere where) -> {
            where.eq("UID_", uid);
        });

        // 验证是否存在
        if (pTOne.isEmpty()) {
            throw new WorkingException("因素对应科目不存在，无法删除！");
        }

        pTOne.delete();

        return new DataSet().setState(1);
    }

    // 接续添加
    public DataSet suceesionAppend(IHandle handle, DataSet dataIn) throws DataValidateException, DataQueryException {
        // The preset code comes from the dataset head, while each body row supplies one class path
        // in Class1_, Class2_ and Class3_.
        String presetCode = dataIn.head().getString("preset_code_");

        BatchCache<PresetFactorEntity> phrBatch = EntityQuery.findBatch(handle, PresetFactorEntity.class);

        // The name comes from the header row; when it is empty, the account name for the code is
        // used, the same rule that search applies.
        String presetName = phrBatch.getOrDefault(PresetFactorEntity::getPreset_name_, presetCode);
        if (Utils.isEmpty(presetName)) {
            presetName = FinanceTools.GetAccName(handle, presetCode);
        }

        // presetName may be reassigned above, so it is copied into a single-assignment local for
        // the insert lambda.
        String name = presetName;

        while (dataIn.fetch()) {

            String class1value = dataIn.getString("Class1_");
            String class2value = dataIn.getString("Class2_");
            String class3value = dataIn.getString("Class3_");

            // The key uses empty strings for tb, customer, department, bank, supplier and receive,
            // so only class-only factor rows are matched.
            EntityOne<PresetTargetEntity> pTOne = EntityOne.open(handle, PresetTargetEntity.class, presetCode,
                    "", class1value, class2value, class3value, "", "", "", "",
                    "");

            // A class path that already has such a row is skipped, not rejected, so calling again
            // with overlapping rows adds only the new paths.
            if (!pTOne.isEmpty())
                continue;

            // New rows get the class levels and empty account, object and item codes; cost, car,
            // payee, charge type and supplier group are not set here.
            pTOne.orElseInsert(item -> {
                item.setPreset_code_(presetCode);
                item.setPreset_name_(name);

                item.setTb_value_("");
                item.setClass1_value_(class1value);
                item.setClass2_value_(class2value);
                item.setClass3_value_(class3value);
                item.setCus_value_("");
                item.setDept_value_("");
                item.setBank_value_("");
                item.setSup_value_("");
                item.setReceive_value_("");

                item.setAcc_code_("");
                item.setObj_code_("");
                item.setItem_code_("");
            });
        }

        return new DataSet().setState(1);
    }

    // 查询所有进出类型
    public DataSet searchTB(IHandle handle, DataRow handIn) {
        DataSet dataSet = new DataSet();

        TBType[] tbs = TBType.values();

        String text = handIn.getString("SearchText_");

        for (TBType tbType : tbs) {

            // The constant named NULL is never listed.
            if (!"NULL".equals(tbType.name())) {

                // With SearchText_, only an exact match on the code or the title is accepted. The
                // first match is appended and the loop stops, so at most one row is returned;
                // without SearchText_, every other constant is listed in declaration order.
                if (handIn.hasValue("SearchText_")) {
                    if (tbType.name().equals(text) || tbType.title().equals(text)) {
                        dataSet.append();
                        dataSet.setValue("TB_", tbType.name());
                        dataSet.setValue("TBName_", tbType.title());

                        break;
                    }
                } else {
                    dataSet.append();
                    dataSet.setValue("TB_", tbType.name());
                    dataSet.setValue("TBName_", tbType.title());
                }
            }
        }

        return dataSet.setState(1);
    }

    // 查询收款人: the payee (收款人登记) of payee_no_, named as factorSearch names it
    public DataSet searchPayee(IHandle handle, DataRow handIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select payee_no_,payee_name_ from %s", "p_payee_register");
        // Rows are limited to the caller's corporation and to the exact payee number given in
        // payee_no_.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("payee_no_", handIn.getString("payee_no_")).build();
        // The register rows are returned as read-only data with state 1.
        return query.openReadonly().setState(1);
    }
}
