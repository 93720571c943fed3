/*
 * Handles fixed-asset check records: searching them, importing one record at a time, and turning
 * saved records into a chain of asset documents. append resolves or creates the department,
 * supplier and class record, and checks the three account codes. It then saves a WareCheckEntity
 * and calls wareCheckFinal inside the same transaction. wareCheckFinal runs each record through
 * createClass, then createFB, createDC and createAF in that order, and optionally createBD, each
 * step feeding the next one's output. clearCheckData lets a super user wipe all asset tables for
 * the current company.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.WareClassDefaultCRAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultDRAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultFAAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultMRAcc;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.WareCheckEntity;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.finance.pa.core.AssetTypeEnum;
import site.obvoro.common.finance.pa.core.DeprecationMethodEnum;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.finance.entity.WareClassRecordEntity;

/**
 * Registered as a Spring component. The private create helpers are reached only through
 * wareCheckFinal, which must call createClass first because the others read the ClassCode_ it
 * writes into the row.
 */
@Component
@LastModified(main = "张三", name = "张三", date = "2024-03-13")
public class SvrWareCheck implements IService {

    /**
     * Only calls ServiceSign.buildSourceCode on this class; it is not part of service handling.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrWareCheck.class);
    }

    /**
     * 按条件搜索盘点数据
     *
     * @param handle 上下文
     */
    public DataSet search(IHandle handle, DataRow headIn) throws IOException {
        // The company filter is always applied, so results never cross companies; every other
        // filter below is added only when its bound field has a value.
        var where = SqlWhere.create(handle, WareCheckEntity.class);
        where.eq("CorpNo_", handle.getCorpNo());

        // 资产类别
        var className = headIn.bind("ClassName_");
        if (className.hasValue()) {
            where.eq(className.key(), className.getString());
        }
        // 资产名称
        var wareName = headIn.bind("WareName_");
        if (wareName.hasValue()) {
            where.like(wareName.key(), wareName.getString(), SqlWhere.LinkOptionEnum.All);
        }
        // 部门
        var deptCode = headIn.bind("DeptCode_");
        if (deptCode.hasValue()) {
            where.eq(deptCode.key(), deptCode.getString());
        }
        // 高级搜索
        var searchText = headIn.bind("SearchText_");
        // The text is grouped with AND() so that the OR between WareSpec_ and Remark_ stays inside
        // one condition. Both sides are exact equality, so partial text finds nothing.
        if (searchText.hasValue()) {
            where.AND().eq("WareSpec_", searchText.getString())
                    .or().eq("Remark_", searchText.getString());
        }
        var sqlText = where.build();
        EntityMany<WareCheckEntity> entity = EntityMany.open(handle, WareCheckEntity.class, sqlText);
        // disableStorage is called before the loop overwrites code columns with display text, so
        // the returned set carries names rather than the stored codes.
        var dataOut = entity.dataSet().disableStorage();
        // Department and HR names are loaded as batches once, so each row's lookup below reads the
        // cache instead of querying per record.
        var dept = EntityQuery.findBatch(handle, DeptEntity.class);
        var hr = EntityQuery.findBatch(handle, PhrEntity.class);
        while (dataOut.fetch()) {
            // The stored int is turned into a string key for the TypeSet map. For example,
            // AssetType_ 1 is looked up as "1" and the column then holds the mapped name instead
            // of the number.
            dataOut.setValue("AssetType_", TypeSet.getAssetType().get(String.valueOf(dataOut.getInt("AssetType_"))));
            dataOut.setValue("UseStatus_", AssetStatus.getName(dataOut.getInt("UseStatus_")));
            dataOut.setValue("DeprecationMethod_", TypeSet.getDeprecationMethod().get(String.valueOf(dataOut.getInt("DeprecationMethod_"))));
            String updateCode = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName_", UserList.getName(updateCode));
            String appCode = dataOut.getString("AppUser_");
            dataOut.setValue("AppName_", UserList.getName(appCode));
            dataOut.setValue("UserName_", hr.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_")));
            dataOut.setValue("DeptName_", dept.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_")));
        }
        // State 1 marks a successful call for the caller.
        return dataOut.setState(1);
    }

    /**
     * 资产盘点数据录入，并转为日常单据
     *
     * @param handle 上下文
     * @param headIn 年度、期间、盘点日期、资产编号、资产类别、资产名称、部门名称、供应商等
     */
    @DataValidates({
            // The department check uses the key DeptName without an underscore, which is the same
            // key the method body reads.
            @DataValidate(value = "ClassName_", name = "资产类别", message = "%s不允许为空!"),
            @DataValidate(value = "WareName_", name = "资产名称", message = "%s不允许为空!"),
            @DataValidate(value = "DeptName", name = "部门", message = "%s不允许为空!"),
            @DataValidate(value = "Supplier_", name = "供应商", message = "%s不允许为空!"),
    })
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // Every write below, including the documents made by wareCheckFinal, runs in this
        // transaction; tx.commit is reached only if no step throws.
        try (Transaction tx = new Transaction(handle)) {
            String deptCode = "";
            String supCode = "";
            String deptName = headIn.getString("DeptName");
            // 从资产导入获取的供应商名称，待判断：系统编号是否存在、不存在则创建
            String supplier = headIn.getString("Supplier_");

            // 如果部门名称找不到则新增该部门
            var deptEntity = EntityMany.open(handle, DeptEntity.class, where -> {
                where.eq("Name_", deptName);
            });
            // Lookup is by exact department name; when several match, the first one's code is
            // used, and when none match a department is created with just that name.
            if (deptEntity.isEmpty()) {
                var svr = PdmServices.TAppDept.Append.callLocal(handle, DataRow.of("Name_", deptName));
                if (svr.isFail()) {
                    throw new DataQueryException("获取部门代码为空！");
                }
                deptCode = svr.dataOut().head().getString("Code_");
            } else {
                deptCode = deptEntity.get(0).getCode_();
            }

            // A supplier matches on either its short name or its full name. A new supplier gets
            // the imported text as both names, and its generated Code_ is what the record stores.
            var supEntity = EntityOne.open(handle, SupInfoEntity.class, where -> {
                where.AND().eq("ShortName_", supplier).or().eq("Name_", supplier);
            });
            if(supEntity.isEmpty()){
                var svr = ScmServices.TAppSupInfo.Append.callLocal(handle, DataRow.of("ShortName_" , supplier, "Name_" , supplier));
                if(svr.isFail()){
                    throw new DataQueryException("获取供应商代码失败，失败原因：%s", svr.message());
                }
                supCode = svr.dataOut().head().getString("Code_");
            }else{
                supCode = supEntity.get().getCode_();
            }

            // Each account code comes from the input when present, otherwise from the company's
            // default option. All three must end up non-empty before any account lookup is made.
            var drAccCode = headIn.hasValue("DrAccCode_") ? headIn.getString("DrAccCode_") : WareClassDefaultDRAcc.getAccCode(handle);
            var crAccCode = headIn.hasValue("CrAccCode_") ? headIn.getString("CrAccCode_") : WareClassDefaultCRAcc.getAccCode(handle);
            var faAccCode = headIn.hasValue("FAAccCode_") ? headIn.getString("FAAccCode_") : WareClassDefaultFAAcc.getAccCode(handle);
            if (Utils.isEmpty(crAccCode) || Utils.isEmpty(drAccCode) || Utils.isEmpty(faAccCode)) {
                throw new DataValidateException("固定资产科目、累计折旧科目、折旧费用科目都不能为空，可以在系统参数设置中设置默认科目代码");
            }
            // One query fetches whichever of the three codes exist. Each code must appear in the
            // result, otherwise the matching message stops the import.
            var accList = EntityQuery.findMany(handle, Acctype2Entity.class, where -> {
                        where.in("Code_", Arrays.asList(crAccCode, drAccCode, faAccCode));
                    })
                    .stream().map(m -> m.getCode_()).collect(Collectors.toList());

            DataValidateException.stopRun("固定资产科目代码不存在，导入失败", !accList.contains(faAccCode));
            DataValidateException.stopRun("累计折旧科目代码不存在，导入失败", !accList.contains(crAccCode));
            DataValidateException.stopRun("折旧费用科目代码不存在，导入失败", !accList.contains(drAccCode));

            // This query finds accounts whose parent is one of the three codes. If a code shows up
            // as a parent it has child accounts and is not a bottom-level account. For example, a
            // fixed-asset code 1601 with a child 160101 puts 1601 in pList and stops the import.
            var pList = EntityQuery.findMany(handle, Acctype2Entity.class, where -> {
                        where.in("PCode_", Arrays.asList(crAccCode, drAccCode, faAccCode));
                    })
                    .stream().map(m -> m.getPCode_()).collect(Collectors.toList());
            DataValidateException.stopRun("固定资产科目代码不是底阶科目代码，导入失败", pList.contains(faAccCode));
            DataValidateException.stopRun("累计折旧科目代码不是底阶科目代码，导入失败", pList.contains(crAccCode));
            DataValidateException.stopRun("折旧费用科目代码不是底阶科目代码，导入失败", pList.contains(drAccCode));

            // The class record is keyed by ClassName_ alone. In both branches its four account
            // codes are overwritten with the ones just validated, and the MR account always comes
            // from the company default.
            EntityOne<WareClassRecordEntity> classRecordEntity = EntityOne.open(handle, WareClassRecordEntity.class, where -> {
                where.eq("ClassName_", headIn.getString("ClassName_"));
            });
            String code = "";
            if(classRecordEntity.isEmpty()){
                DataRow dataRow = new DataRow();
                dataRow.setValue("ClassName_", headIn.getString("ClassName_"));
                dataRow.setValue("DrAccCode_", drAccCode);
                dataRow.setValue("CrAccCode_", crAccCode);
                dataRow.setValue("FAAccCode_", faAccCode);
                dataRow.setValue("MrAccCode_", WareClassDefaultMRAcc.getAccCode(handle));
                var svr = FinanceServices.SvrWareClassRecord.append.callLocal(handle, dataRow);
                if(svr.isFail()){
                    throw new DataValidateException("无法添加新资产类别！");
                }
                code = svr.dataOut().getString("Code_");
            }else{
                // The existing code and Used_ flag are passed back unchanged so modify keeps them
                // while updating the accounts.
                code = classRecordEntity.get().getCode_();
                DataRow dataRow = new DataRow();
                dataRow.setValue("Code_", code);
                dataRow.setValue("ClassName_", headIn.getString("ClassName_"));
                dataRow.setValue("DrAccCode_", drAccCode);
                dataRow.setValue("CrAccCode_", crAccCode);
                dataRow.setValue("FAAccCode_", faAccCode);
                dataRow.setValue("MrAccCode_", WareClassDefaultMRAcc.getAccCode(handle));
                dataRow.setValue("Used_", classRecordEntity.get().getUsed_());
                var svr = FinanceServices.SvrWareClassRecord.modify.callLocal(handle, dataRow);
                if(svr.isFail()){
                    throw new DataValidateException("无法修改资产类别！");
                }
            }

            // 数量必须大于0，后续生成单据时按数量计算单价
            double num = headIn.getDouble("Num_");
            // This check comes after department, supplier and class writes, so a bad quantity
            // throws inside the open transaction before commit.
            if (num <= 0) {
                throw new DataValidateException(String.format("数量%s不正确！", num));
            }
            EntityMany<WareCheckEntity> sql = EntityMany.open(handle, WareCheckEntity.class);
            // Most fields are copied straight from the input; the ones below that are computed or
            // fixed are the ones the document chain depends on.
            WareCheckEntity entity = sql.newEntity();
            entity.setYear_(headIn.getString("Year_"));
            entity.setBetween_(headIn.getString("Between_"));
            entity.setActionTime_(headIn.getFastDate("ActionTime_"));
            entity.setAssetNo_(headIn.getString("AssetNo_"));
            // Code_ is the class record code obtained above, not an input value; createClass later
            // copies it into the asset class.
            entity.setCode_(code);
            entity.setClassName_(headIn.getString("ClassName_"));
            entity.setWareName_(headIn.getString("WareName_"));
            entity.setWareSpec_(headIn.getString("WareSpec_"));
            entity.setUnit_(headIn.getString("Unit_"));
            entity.setDeptCode_(deptCode);
            entity.setSupCode_(supCode);
            // Asset type is always fixed asset here, whatever the input says.
            entity.setAssetType_(AssetTypeEnum.固定资产.getKey());
            // Action_ text maps 购入 to 0 and 出售 to 1. Anything else, including an empty value,
            // becomes 2.
            entity.setAction_("购入".equals(headIn.getString("Action_")) ? 0 : "出售".equals(headIn.getString("Action_")) ? 1 : 2);
            // Money fields go through Utils.roundTo with scale -2; Rate_ and the depreciation
            // change fields are stored as given.
            entity.setPrice_(Utils.roundTo(headIn.getDouble("Price_"), -2));
            entity.setNum_(num);
            entity.setProducer_(headIn.getString("Producer_"));
            entity.setProducerArea_(headIn.getString("ProducerArea_"));
            entity.setSupplier_(headIn.getString("Supplier_"));
            entity.setDocumentStaff_(headIn.getString("DocumentStaff_"));
            entity.setVerify_(headIn.getString("Verify_"));
            entity.setAccessEquip_(headIn.getString("AccessEquip_"));
            entity.setWorkUnit_(headIn.getString("WorkUnit_"));
            entity.setEconomicUse_(headIn.getString("EconomicUse_"));
            entity.setLocation_(headIn.getString("Location_"));
            entity.setInDate_(headIn.getFastDate("InDate_"));
            entity.setRate_(headIn.getDouble("Rate_"));
            entity.setOriginalValue_(Utils.roundTo(headIn.getDouble("OriginalValue_"), -2));
            entity.setOriginalChange_(Utils.roundTo(headIn.getDouble("OriginalChange_"), -2));
            entity.setReadyDec_(headIn.getDouble("ReadyDec_"));
            entity.setReadyDecChange_(headIn.getDouble("ReadyDecChange_"));
            // Depreciation method and use status are fixed for imported records. wareCheckFinal
            // therefore finds DeprecationMethod_ set and skips its fallback for rows saved here.
            entity.setDeprecationMethod_(DeprecationMethodEnum.平均折旧.getCode());
            entity.setUseStatus_(AssetStatus.可领用.ordinal());
            entity.setBuyDeprecationTotal_(headIn.getDouble("BuyDeprecationTotal_"));
            entity.setTotalDeprecationMonth_(headIn.getDouble("TotalDeprecationMonth_"));
            entity.setDeprecationMonth_(headIn.getDouble("DeprecationMonth_"));
            entity.setNetSalvage_(Utils.roundTo(headIn.getDouble("NetSalvage_"), -2));
            entity.setOriginalDeprecationAmount_(Utils.roundTo(headIn.getDouble("OriginalDeprecationAmount_"), -2));
            entity.setDeprecationChange_(headIn.getDouble("DeprecationChange_"));
            entity.setCrAccCode_(crAccCode);
            entity.setDrAccCode_(drAccCode);
            entity.setFAAccCode_(faAccCode);
            // A missing check date falls back to a new FastDate.
            entity.setCheckDate_(headIn.hasValue("CheckDate_") ? headIn.getFastDate("CheckDate_") : new FastDate());
            entity.setRemark_(headIn.getString("Remark_"));
            sql.post(entity);
            // Only the UID of the row just posted is passed, so wareCheckFinal processes exactly
            // this record within the same transaction.
            wareCheckFinal(handle, DataRow.of("uids", sql.dataSet().current().getValue("UID_")));
            tx.commit();
            // Returns the saved record with storage disabled and state 1.
            return sql.dataSet().disableStorage().setState(1);
        }
    }

    /**
     * 盘点数据转为日常单据
     *
     * @param handle 上下文
     * @param headIn uids, 盘点数据uid
     */
    public DataSet wareCheckFinal(IHandle handle, DataRow headIn) throws DataValidateException {
        // uids is passed as one string to an in condition; append supplies a single UID value.
        String uids = headIn.getString("uids");
        SqlQuery ds = EntityMany.open(handle, WareCheckEntity.class, where -> {
            where.in("UID_", uids);
        }).dataSet();
        // The query set is made writable because rows are changed in memory: DeprecationMethod_
        // here and ClassCode_ in createClass. Those values feed the document helpers.
        ds.setReadonly(false);
        while (ds.fetch()) {
            DataRow current = ds.current();
            // When no method is stored, the first key of the TypeSet map is used, so the choice
            // follows that map's iteration order.
            if (!current.hasValue("DeprecationMethod_")) {
                Map<String, String> dm = TypeSet.getDeprecationMethod();
                current.setValue("DeprecationMethod_", dm.keySet().toArray()[0]);
            }
            // 生成资产类别
            createClass(handle, current);
            // 是否有采购数量
            var num = current.getInt("Num_");
            // 是否有部门信息
            var hasDept = current.hasValue("DeptCode_");
            // 是否有供应商信息
            var hasSup = current.hasValue("SupCode_");

            // 只有有采购数量、有部门信息、有供应商信息才会生成日常单据
            if (num > 0 && hasDept && hasSup) {
                // 自动生成待分配
                var dsFB = createFB(handle, current);
                // 自动生成待调入
                var dsDC = createDC(handle, current, dsFB);
                // 自动生成待入账
                createAF(handle, current, dsDC);
                // Without a user code the chain stops after the AF document, so no transfer
                // document is made for this row.
                if(!current.hasValue("UserCode_")){
                    continue;
                }
                // 自动生成调拨单
                createBD(handle, current, dsFB.getString("TBNo_"), dsFB.getInt("It_"));
            }

        }
        // Returns an empty set with state 1; the created document numbers are not returned.
        return new DataSet().setState(1);
    }

    /**
     * Builds the transfer document from the FB document line. It downloads that line, gets a new
     * number from append, adds one line per unit, saves with modify, and then sets Status_ 1
     * through update_status.
     */
    private void createBD(IHandle handle, DataRow dr, String fbNo, int fbIt) throws DataValidateException {
        var svr1 = FinanceServices.SvrWareTranBD.downloadFB.callLocal(handle, DataRow.of("TBNo_" , fbNo, "It_", fbIt));
        if(svr1.isFail()){
            throw new DataValidateException(svr1.message());
        }
        var dsFB = svr1.dataOut();
        var svr2 = FinanceServices.SvrWareTranBD.append.callLocal(handle);
        if(svr2.isFail()){
            throw new DataValidateException(svr2.message());
        }
        var bdNo = svr2.dataOut().head().getString("TBNo_");

        var hasNum = dr.getDouble("UseNum_") > 0;
        // UseNum_ is used when positive, otherwise Num_. With UseNum_ 0 and Num_ 3, three lines
        // are made.
        var num = hasNum ? dr.getDouble("UseNum_") : dr.getDouble("Num_");
        // 资产调拨单数量默认是1
        var dataBD = new DataSet();
        dataBD.head().setValue("TBNo_",  bdNo);
        dataBD.head().setValue("UserCode_", dr.getString("UserCode_"));
        dataBD.head().setValue("TBDate_", dr.getFastDate("UseDate_"));
        dataBD.head().setValue("DeptCode_", dr.getString("DeptCode_"));
        // Line i takes its spec, unit, asset number and price from row i of the downloaded FB
        // data. The count of rows that data holds therefore sets how far i can go. WareCode_ and
        // Remark_ come from its head instead.
        for(int i = 1; i <= num; i++){
            dsFB.setRecNo(i);
            dataBD.append();
            dataBD.setValue("CorpNo_", handle.getCorpNo());
            dataBD.setValue("TBNo_" , bdNo);
            // It_ follows the line's position, so lines are numbered 1, 2, 3 in append order.
            dataBD.setValue("It_", dataBD.recNo());
            dataBD.setValue("ClassCode_" , dr.getString("ClassCode_"));
            dataBD.setValue("WareCode_" , dsFB.head().getString("WareCode_"));
            dataBD.setValue("WareSpec_" , dsFB.getString("WareSpec_"));
            dataBD.setValue("Unit_" , dsFB.getString("Unit_"));
            dataBD.setValue("DeprecationMethod_", dr.getString("DeprecationMethod_"));
            dataBD.setValue("AssetType_", dr.getInt("AssetType_"));
            dataBD.setValue("AssetNo_" , dsFB.getString("AssetNo_"));
            dataBD.setValue("Num_" , 1);
            dataBD.setValue("Price_" , dsFB.getDouble("Price_"));
            // Each line is a single unit, so its amount equals its price.
            dataBD.setValue("OriAmount_" , 1 * dsFB.getDouble("Price_"));
            dataBD.setValue("Remark_" , dsFB.head().getString("Remark_"));
            dataBD.setValue("Final_" , false);
            // The head already carries UseDate_; a line gets TBDate_ only when UseDate_ has a
            // value.
            if(dr.hasValue("UseDate_")){
                dataBD.setValue("TBDate_" , dr.getFastDate("UseDate_"));
            }
            dataBD.setValue("FBNo_", fbNo);
            dataBD.setValue("FBIt_", fbIt);
        }
        // 保存
        var svr3 = FinanceServices.SvrWareTranBD.modify.callLocal(handle, dataBD);
        if(svr3.isFail()){
            throw new DataValidateException(svr3.message());
        }
        // Status_ 1 is set on the head only after modify succeeds, and update_status then receives
        // that head.
        dataBD.head().setValue("Status_", 1);
        var svr4 = FinanceServices.SvrWareTranBD.update_status.callLocal(handle, dataBD.head());
        if(svr4.isFail()){
            throw new DataValidateException(svr4.message());
        }
    }

    /**
     * Creates the AF document from the current DC line. It follows the same steps as the other
     * helpers: append for a number, modify to save head and line, update_status with Status_ 1,
     * and download to return the saved document.
     */
    private DataSet createAF(IHandle handle, DataRow dr, DataSet dc) throws DataValidateException {
        var svr1 = FinanceServices.SvrWareTranAF.append.callLocal(handle, DataRow.of("SupCode_", dr.getString("SupCode_")));
        if (svr1.isFail()) {
            throw new DataValidateException(svr1.message());
        }
        String afNo = svr1.dataOut().head().getString("TBNo_");
        var dataAF = new DataSet();
        dataAF.head().setValue("TBNo_", afNo);
        // Depreciation totals, net salvage and check date go on the head from the check record,
        // and IsInit_ marks the document as initial.
        dataAF.head().setValue("Remark_", dr.getString("Remark_"));
        dataAF.head().setValue("DeptCode_", dr.getString("DeptCode_"));
        dataAF.head().setValue("CheckDate_", dr.getFastDate("CheckDate_"));
        dataAF.head().setValue("OriginalDeprecationAmount_", dr.getDouble("OriginalDeprecationAmount_"));
        dataAF.head().setValue("NetSalvage_", dr.getDouble("NetSalvage_"));
        dataAF.head().setValue("IsInit_", true);
        dataAF.append();
        dataAF.setValue("TBNo_", afNo);
        dataAF.setValue("It_", dataAF.recNo());
        // Class, ware, quantity, price and amount come from the DC line so the AF line matches the
        // document before it. Dates and asset type still come from the check record.
        dataAF.setValue("ClassCode_", dc.getString("ClassCode_"));
        dataAF.setValue("InDate_", dr.getFastDate("InDate_"));
        dataAF.setValue("WareCode_", dc.getString("WareCode_"));
        dataAF.setValue("WareSpec_", dc.getString("WareSpec_"));
        dataAF.setValue("Unit_", dc.getString("Unit_"));
        dataAF.setValue("AssetType_", dr.getInt("AssetType_"));
        dataAF.setValue("DeprecationMethod_", dr.getInt("DeprecationMethod_"));
        dataAF.setValue("Num_", dc.getDouble("Num_"));
        dataAF.setValue("Price_", dc.getDouble("Price_"));
        dataAF.setValue("OriAmount_", dc.getDouble("OriAmount_"));
        dataAF.setValue("Final_", false);
        dataAF.setValue("Remark_", dr.getString("Remark_"));
        // DCNo_ and DCIt_ link this line back to the DC line it came from.
        dataAF.setValue("DCNo_", dc.getString("TBNo_"));
        dataAF.setValue("DCIt_", dc.getInt("It_"));

        var svr2 = FinanceServices.SvrWareTranAF.modify.callLocal(handle, dataAF);
        if (svr2.isFail()) {
            throw new DataValidateException(svr2.message());
        }
        dataAF.head().setValue("Status_", 1);

        var svr3 = FinanceServices.SvrWareTranAF.update_status.callLocal(handle, dataAF.head());
        if (svr3.isFail()) {
            throw new DataValidateException(svr3.message());
        }
        var svr4 = FinanceServices.SvrWareTranAF.download.callLocal(handle, dataAF.head());
        if (svr4.isFail()) {
            throw new DataValidateException(svr4.message());
        }
        return svr4.dataOut();
    }

    /**
     * Creates the DC document from the current FB line. The supplier goes on append, and FBNo_ and
     * FBIt_ link the line back to its FB line.
     */
    private DataSet createDC(IHandle handle, DataRow dr, DataSet fb) throws DataValidateException {
        var svr1 = FinanceServices.SvrWareTranDC.append.callLocal(handle, DataRow.of("SupCode_" , dr.getString("SupCode_")));
        if (svr1.isFail()) {
            throw new DataValidateException(svr1.message());
        }
        String dcNo = svr1.dataOut().head().getString("TBNo_");
        var dataDC = new DataSet();
        dataDC.head().setValue("TBNo_", dcNo);
        dataDC.head().setValue("Remark_", dr.getString("Remark_"));
        dataDC.append();
        dataDC.setValue("CorpNo_", handle.getCorpNo());
        dataDC.setValue("TBNo_", dcNo);
        dataDC.setValue("It_", dataDC.recNo());
        dataDC.setValue("ClassCode_", fb.getString("ClassCode_"));
        dataDC.setValue("WareCode_", fb.getString("WareCode_"));
        dataDC.setValue("WareSpec_", fb.getString("WareSpec_"));
        dataDC.setValue("Unit_", fb.getString("Unit_"));
        dataDC.setValue("AssetType_", dr.getInt("AssetType_"));
        dataDC.setValue("DeprecationMethod_", dr.getString("DeprecationMethod_"));
        // Quantity is what the FB line still has not bought. For example, Num_ 5 with BuyNum_ 0
        // gives 5.
        dataDC.setValue("Num_", fb.getDouble("Num_") - fb.getDouble("BuyNum_"));
        dataDC.setValue("Price_", fb.getDouble("Price_"));
        dataDC.setValue("OriAmount_", fb.getDouble("OriAmount_"));
        dataDC.setValue("Final_", false);
        dataDC.setValue("Remark_", dr.getString("Remark_"));
        dataDC.setValue("FBNo_", fb.getString("TBNo_"));
        dataDC.setValue("FBIt_", fb.getInt("It_"));

        var svr2 = FinanceServices.SvrWareTranDC.modify.callLocal(handle, dataDC);
        if (svr2.isFail()) {
            throw new DataValidateException(svr2.message());
        }
        dataDC.head().setValue("Status_", 1);

        var svr3 = FinanceServices.SvrWareTranDC.update_status.callLocal(handle, dataDC.head());
        if (svr3.isFail()) {
            throw new DataValidateException(svr3.message());
        }

        var svr4 = FinanceServices.SvrWareTranDC.download.callLocal(handle, dataDC.head());
        if (svr4.isFail()) {
            throw new DataValidateException(svr4.message());
        }
        // The downloaded document is returned so createAF can read its current line, including the
        // TBNo_ and It_ it links to.
        return svr4.dataOut();
    }


    /**
     * Creates the FB document for the record's department and returns its downloaded form.
     * createDC reads the current line of that result and createBD reads its TBNo_ and It_.
     */
    private DataSet createFB(IHandle handle, DataRow dr) throws DataValidateException {
        var svr1 = FinanceServices.SvrWareTranFB.append.callLocal(handle, DataRow.of("DeptCode_" ,dr.getString("DeptCode_")));
        if (svr1.isFail()) {
            throw new DataValidateException(svr1.message());
        }
        String tbNo = svr1.dataOut().head().getString("TBNo_");
        var dsFB = new DataSet();
        dsFB.head().setValue("TBNo_", tbNo);
        dsFB.head().setValue("Remark_", dr.getString("Remark_"));
        dsFB.append();
        dsFB.setValue("TBNo_", tbNo);
        dsFB.setValue("It_", dsFB.recNo());
        // ClassCode_ is read from the row, so createClass must have run on it first.
        dsFB.setValue("ClassCode_", dr.getString("ClassCode_"));
        dsFB.setValue("Unit_", dr.getString("Unit_"));
        dsFB.setValue("WareSpec_", dr.getString("WareSpec_"));
        dsFB.setValue("Num_", dr.getDouble("Num_"));
        // The record's Price_ is treated as the total. The line price is that total over the
        // quantity, rounded: 1000 over 3 gives 333.33. OriAmount_ keeps the unrounded 1000.
        dsFB.setValue("Price_", Utils.roundTo(dr.getDouble("Price_") / dr.getDouble("Num_"), -2));
        dsFB.setValue("Final_", false);
        dsFB.setValue("Remark_", dr.getString("Remark_"));
        dsFB.setValue("OriAmount_", dr.getDouble("Price_"));

        var svr2 = FinanceServices.SvrWareTranFB.modify.callLocal(handle, dsFB);
        if (svr2.isFail()) {
            throw new DataValidateException(svr2.message());
        }
        dsFB.head().setValue("Status_", 1);
        var svr3 = FinanceServices.SvrWareTranFB.update_status.callLocal(handle, dsFB.head());
        if (svr3.isFail()) {
            throw new DataValidateException(svr3.message());
        }

        var svr4 = FinanceServices.SvrWareTranFB.download.callLocal(handle, dsFB.head());
        if (svr4.isFail()) {
            throw new DataValidateException(svr4.message());
        }
        return svr4.dataOut();
    }

    /**
     * Finds the asset class by company, class name and ware name, then creates or updates it.
     * Either way the resulting ClassCode_ is written back into the given row.
     */
    private void createClass(IHandle handle, DataRow dr) throws DataValidateException {
        SqlWhere where = SqlWhere.create(WareClassEntity.class);
        where.eq("CorpNo_", handle.getCorpNo()).eq("ClassName_", dr.getValue("ClassName_")).eq("WareName_", dr.getValue("WareName_"));
        SqlText build = where.build();
        EntityOne<WareClassEntity> entity = EntityOne.open(handle, WareClassEntity.class, build);
        String classCode = "";
        if (entity.isEmpty()) {
            DataRow headIn = new DataRow();
            // The same field list is copied in both branches; Code_ here is the class record code
            // that append stored on the check record.
            headIn.copyValues(dr, "Code_", "ClassName_", "WareName_", "Unit_", "AssetType_", "DeptCode_", "OriginalDeprecationAmount_", "Producer_", "Supplier_", "ProducerArea_", "DocumentStaff_", "AccessEquip_", "WorkUnit_", "EconomicUse_", "Location_", "Rate_", "Verify_", "Remark_");
            // Salvage percent is net salvage over price: 50 over 1000 gives 0.05. With a zero
            // price the double division gives Infinity or NaN rather than throwing.
            headIn.setValue("SalvageValuePercent_", dr.getDouble("NetSalvage_") / dr.getDouble("Price_"));
            headIn.setValue("DrAccCode_", dr.hasValue("DrAccCode_") ? dr.getString("DrAccCode_") : WareClassDefaultDRAcc.getAccCode(handle));
            headIn.setValue("CrAccCode_", dr.hasValue("CrAccCode_") ? dr.getString("CrAccCode_") : WareClassDefaultCRAcc.getAccCode(handle));
            headIn.setValue("FAAccCode_", dr.hasValue("FAAccCode_") ? dr.getString("FAAccCode_") : WareClassDefaultFAAcc.getAccCode(handle));
            headIn.setValue("MrAccCode_", WareClassDefaultMRAcc.getAccCode(handle));
            // Service life takes the total depreciation months from the record.
            headIn.setValue("ServiceLife_", dr.getDouble("TotalDeprecationMonth_"));
            headIn.setValue("DeprecationMethod_", dr.getInt("DeprecationMethod_"));
            var svr = FinanceServices.SvrWareClass.append.callLocal(handle, headIn);
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            var headOut = svr.dataOut().head();
            // A new class's code comes from the head returned by the append service.
            classCode = headOut.getString("ClassCode_");
        } else {
            // For an existing class the code is kept, and modify gets it so the same class is
            // updated rather than duplicated.
            classCode = entity.dataSet().getString("ClassCode_");
            DataRow headIn = new DataRow();
            headIn.copyValues(dr, "Code_", "ClassName_", "WareName_", "Unit_", "AssetType_", "DeptCode_", "OriginalDeprecationAmount_", "Producer_", "Supplier_", "ProducerArea_", "DocumentStaff_", "AccessEquip_", "WorkUnit_", "EconomicUse_", "Location_", "Rate_", "Verify_", "Remark_");
            headIn.setValue("ClassCode_", classCode);
            headIn.setValue("SalvageValuePercent_", dr.getDouble("NetSalvage_") / dr.getDouble("Price_"));
            headIn.setValue("DrAccCode_", dr.hasValue("DrAccCode_") ? dr.getString("DrAccCode_") : WareClassDefaultDRAcc.getAccCode(handle));
            headIn.setValue("CrAccCode_", dr.hasValue("CrAccCode_") ? dr.getString("CrAccCode_") : WareClassDefaultCRAcc.getAccCode(handle));
            headIn.setValue("FAAccCode_", dr.hasValue("FAAccCode_") ? dr.getString("FAAccCode_") : WareClassDefaultFAAcc.getAccCode(handle));
            headIn.setValue("MrAccCode_", WareClassDefaultMRAcc.getAccCode(handle));
            headIn.setValue("ServiceLife_", dr.getDouble("TotalDeprecationMonth_"));
            headIn.setValue("DeprecationMethod_", dr.getInt("DeprecationMethod_"));
            var svr = FinanceServices.SvrWareClass.modify.callLocal(handle, headIn);
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
        }
        // This write is what later helpers read, since dr is the current row of wareCheckFinal's
        // query set.
        dr.setValue("ClassCode_", classCode);
    }

    /**
     * Deletes all asset data for the current company in one transaction. Only a super user may
     * call it, and the headIn values are not read.
     */
    public DataSet clearCheckData(IHandle handle,  DataRow headIn) throws DataValidateException, ServiceExecuteException, UserNotFindException {
        try (Transaction tx = new Transaction(handle)) {
            // An unknown user code throws UserNotFindException before the permission check.
            var user = UserList.build().get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
            var superUser = user.getSuperUser_();
            DataValidateException.stopRun("你不是超级用户，没有权限进行此操作！", !superUser);
            // These 21 tables are filtered on CorpNo_, so only the caller's company rows are
            // deleted.
            List<String> DBList = Arrays.asList("ware_fbh", "ware_fbb", "ware_bdh", "ware_bdb", "ware_dch", "ware_dcb", "ware_ajh", "ware_ajb", "ware_bfh", "ware_bfb", "ware_afh", "ware_afb", "ware_check", "ware_share_detail", "ware_share_total", "ware_month_to_acc", "ware_info_logs", "ware_info", "ware_class", "ware_basic", "ware_class_record");
            var script = new BatchScript(handle);
            for (String list : DBList) {
                script.add("delete from %s where CorpNo_='%s';", list, handle.getCorpNo());
            }
            // The two voucher tables name the company column corp_no_, so they are added
            // separately from the list.
            script.add("delete from %s where corp_no_='%s';", "ware_pzh", handle.getCorpNo());
            script.add("delete from %s where corp_no_='%s';", "ware_pzb", handle.getCorpNo());
            // All statements run in one exec call and are committed together, so a failure before
            // commit leaves nothing committed.
            script.exec();
            tx.commit();
            return new DataSet().setState(1);
        }
    }

}
