/*
 * Manages supply requisition documents of type BU, with one header entity per document number and
 * line rows in t_office_supply_b. Headers are created by append or appendBU (appendBU also adds
 * one line), and are read back through search and download. modify rewrites a draft header and its
 * lines. update_status routes a status code to the void, undo and confirm helpers. Confirming
 * lowers warehouse stock, raises class use counts and writes cost detail and cost summary rows.
 * Undoing reverses the stock change, deletes the line's cost detail and replays the later details
 * through updateDetail. searchBU lists lines of confirmed documents that no BL or AT line yet
 * points to.
 */
package site.obvoro.finance.charge.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.entity.ChargeOfficeCostCollectEntity;
import site.obvoro.common.finance.entity.ChargeOfficeCostDetail;
import site.obvoro.common.finance.entity.ChargeOfficeInitCost;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyBEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyClassEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyHEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyInfoEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.entity.DeptUserPermissionEntity;
import site.obvoro.mis.other.HistoryLevel;

@Description("物品领用单")
@Component
@LastModified(name = "王明", date = "2024-04-16")
public class SvrChargeTranBU implements IService {
    /**
     * Passes this class to ServiceSign.buildSourceCode. It runs as a standalone program and is not
     * reached by the service methods below.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeTranBU.class);
    }

    /**
     * Returns BU headers that match the optional filters in headIn, with department and person
     * names added to each row. The result is state 1 even when no row matches.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // 主表
        DataSet dataOut = EntityMany.open(handle,
                ChargeOfficeSupplyHEntity.class, where -> {
                    // TBDate_To is read only when TBDate_From is present, and both ends go into a
                    // single between condition.
                    if (headIn.hasValue("TBDate_From"))
                        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
                    where.eq("TB_", TBType.BU.name());

                    if (headIn.hasValue("TBNo_"))
                        where.like("TBNo_", headIn.getString("TBNo_"));

                    // Status_ greater than -2 matches exactly. -2 means every status above -1, so
                    // 0, 1 and 2 match but voided rows do not. Any value below -2 adds no status
                    // condition at all.
                    if (headIn.hasValue("Status_")) {
                        if (headIn.getInt("Status_") > -2)
                            where.eq("Status_", headIn.getInt("Status_"));
                        else if (headIn.getInt("Status_") == -2) {
                            where.gt("Status_", -1);
                        }
                    }

                    if (headIn.hasValue("DeptCode_"))
                        where.eq("DeptCode_", headIn.getString("DeptCode_"));

                    if (headIn.hasValue("HCode_"))
                        where.eq("HCode_", headIn.getString("HCode_"));

                    // The car_num__name input is matched against the header's TransferCode_
                    // column.
                    if (headIn.hasValue("car_num__name"))
                        where.eq("TransferCode_", headIn.getString("car_num__name"));

                    // The trimmed text is ANDed in as one group of four OR'ed like conditions, so
                    // a row matches when any one of Remark_, HCode_, TransferCode_ or TBNo_
                    // contains it.
                    if (headIn.hasValue("SearchText_")) {
                        String searchText = headIn.getString("SearchText_").trim();
                        where.AND().like("Remark_", searchText, SqlWhere.LinkOptionEnum.All)
                                .or().like("HCode_", searchText, SqlWhere.LinkOptionEnum.All)
                                .or().like("TransferCode_", searchText, SqlWhere.LinkOptionEnum.All)
                                .or().like("TBNo_", searchText, SqlWhere.LinkOptionEnum.All);
                    }
                }
        ).dataSet().disableStorage();

        //查询部门名称与人员姓名
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // Both lookups go through BatchCache, so repeated codes across rows share one cache
        // instead of one query per row.
        BatchCache<PhrEntity> findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);

        // The set was marked with disableStorage above, so DeptName_ and HrName_ are filled in
        // only as display columns. A code with no cache entry gets the getOrDefault fallback
        // rather than an error.
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            String workerName = findWorkerName.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("HrName_", workerName);
        }
        return dataOut.setState(1);
    }

    /**
     * Creates an empty draft BU header under a new number and returns only that number in the
     * head. When the isQFDeviceOperator check is false, the header's person and department come
     * from the login user. If the user has no person code, an active HR record with the same
     * mobile number is linked to the user through a remote call. When the check is true, HCode_
     * and DeptCode_ stay empty.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataException, UserNotFindException {
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.BU);
        boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);
        String deptCode = "", hCode = "";
        if (!isFPL) {
            UserInfoEntity userinfo = UserList.build().get(handle.getUserCode())
                    .orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
            hCode = userinfo.getPersonCode_();
            // At this point isFPL is always false. The mobile lookup runs only when the user
            // record carries no person code.
            if (!isFPL && Utils.isEmpty(hCode)) {
                // 反查人资表，若存在此用户则将未登记的人员信息直接写入
                String myUserMobile = userinfo.getMobile_();
                EntityOne<PhrEntity> entityHr = EntityOne.open(handle, PhrEntity.class, where -> {
                    where.eq("Mobile_", myUserMobile);
                    where.eq("WorkStatus_", 1);
                    where.sqlText().setMaximum(1);
                });
                // If no active HR record has the mobile number, hCode stays empty, and the header
                // is saved without a person or department.
                if (entityHr.isPresent()) {
                    hCode = entityHr.get().getCode_();
                    // 若存在此用户，则更新人资信息
                    ServiceSign svr = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(handle), DataRow.of(
                            "HCode_", hCode,
                            "Code_", handle.getUserCode())
                    );
                    // A failed remote update stops the append before any header is written.
                    if (svr.isFail())
                        throw new DataValidateException(svr.dataOut().message());
                }
            }

            if (!Utils.isEmpty(hCode)) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode)
                        .orElseThrow(() -> new DataValidateException("员工代码不存在！"))
                        .getDeptCode_();
            }
        }

        // Lambdas can capture only effectively final locals, so the values are copied after all
        // the reassignments above.
        String finalHCode = hCode, finalDeptCode = deptCode; // 不能改变内容，这步才能引用
        // A generated number that already exists raises an error instead of overwriting that
        // header. Only a fresh number reaches orElseInsert.
        EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isPresentThrow(() -> new DataValidateException(String.format("单号%s已经存在请重新尝试", tbNo)))
                .orElseInsert(item -> {
                    item.setTB_(TBType.BU.name());
                    item.setTBDate_(new FastDate());
                    item.setTBNo_(tbNo);
                    item.setType_(0);
                    item.setStatus_(0); // 默认未生效
                    item.setDeptCode_(finalDeptCode);
                    item.setFinal_(false);
                    item.setTOriAmount_(0D);
                    item.setHCode_(finalHCode);
                });

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    /**
     * Returns one BU document: the head holds the header fields plus resolved names, and the body
     * holds the lines with class and cost data. An unknown number raises TBNoNotFindException.
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, ServiceExecuteException, DataException {
        DataSet dataOut = new DataSet();
        String tbNo = headIn.getString("TBNo_");
        DataSet dsH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .dataSet().disableStorage();
        // 如果车牌号存在，表头返回车牌号代码和名称
        if (ObvoroCommon.isQFDeviceOperator(handle)) {
            String carNum = dsH.getString("TransferCode_");
            // The car registration lookup runs only for isQFDeviceOperator users with a non-blank
            // TransferCode_. If no registration row matches, car_no_ and car_num_ are simply left
            // out of the head.
            if (StringUtils.isNotBlank(carNum)) {
                // 从数据库查询车牌号“代码”和“名称”
                MysqlQuery dsB = new MysqlQuery(handle);
                dsB.add("select par.car_num_,par.car_no_ from %s par", "p_car_registration");
                dsB.addWhere().eq("par.corp_no_", handle.getCorpNo()).eq("par.car_num_", carNum).build();
                dsB.openReadonly();
                // 表头返回车牌号代码和名称
                if (!dsB.eof()) {
                    dataOut.head().setValue("car_no_", dsB.getValue("car_no_"));
                    dataOut.head().setValue("car_num_", carNum);
                }
            }
        }
        // The header fields are copied after the car values. The display names are set afterwards,
        // so they override any header column with the same name.
        dataOut.head().copyValues(dsH.current());

        String updateUser = UserList.getName(dsH.getString("UpdateUser_"));
        String appName = UserList.getName(dsH.getString("AppUser_"));
        Optional<DeptEntity> deptOption = EntityQuery.findOne(handle,
                DeptEntity.class, dsH.getString("DeptCode_"));
        String deptName = deptOption.isPresent() ? deptOption.get().getName_() : "";
        String hrName = "";

        // A header with an HCode_ that has no HR record raises an error, while an empty HCode_
        // just gives an empty HrName_.
        if (!Utils.isEmpty(dsH.getString("HCode_"))) {
            hrName = EntityQuery.findOne(handle, PhrEntity.class, dsH.getString("HCode_"))
                    .orElseThrow(() -> new DataValidateException("领用人员不存在!"))
                    .getName_();
        }
        dataOut.head().setValue("UpdateName_", updateUser);
        dataOut.head().setValue("AppName_", appName);
        dataOut.head().setValue("DeptName_", deptName);
        dataOut.head().setValue("HrName_", hrName);

        // The inner join drops any line whose ClassCode_ has no class row. The left join matches
        // the cost summary by ware name and spec, so CostUp_ is null when no summary exists.
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.*,wc.WareName_,wc.IsSerialNumber_,cc.cost_up_ as CostUp_ from %s b", "t_office_supply_b");
        dsB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        dsB.add("left join %s cc on b.CorpNo_=cc.corp_no_ and wc.WareName_=cc.desc_ and b.WareSpec_=cc.spec_", "t_office_cost_collect");
        dsB.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).build();
        dsB.add("order by b.TBNo_,b.It_");
        dsB.open();

        dataOut.appendDataSet(dsB);
        return dataOut.setState(1);
    }

    /**
     * Saves a draft BU document in one transaction. The header takes the input fields, the stored
     * lines are brought in line with dataIn by It_, the total is recomputed, and the lines are
     * renumbered 1..n. A confirmed document is rejected both from the input flag and from the
     * stored header.
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            final DataRow headIn = dataIn.head();
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }

            String tbNo = headIn.getString("TBNo_");
            boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);
            EntityOne<ChargeOfficeSupplyHEntity> cdsTranH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataValidateException(String.format("单号%s不存在", tbNo)));

            ChargeOfficeSupplyHEntity entityH = cdsTranH.get();
            if (entityH.getFinal_()) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }

            // For isQFDeviceOperator users a car number is required and stored in TransferCode_.
            // For other users HCode_ must be supplied.
            if (isFPL) {
                String carNum = headIn.getString("car_num_");
                DataValidateException.stopRun("车牌号不允许为空！", Utils.isEmpty(carNum));
                entityH.setTransferCode_(carNum);
            } else
                DataValidateException.stopRun("领用人不允许为空！", !headIn.hasValue("HCode_"));
            if (headIn.hasValue("TBDate_")) {
                entityH.setTBDate_(headIn.getFastDate("TBDate_"));
            }
            entityH.setType_(headIn.getInt("Type_"));
            entityH.setRemark_(headIn.getString("Remark_"));
            // The input DeptCode_ is kept for isQFDeviceOperator users. For everyone else it is
            // replaced by the department of the HCode_ employee, and an unknown code stops the
            // save.
            String deptCode = headIn.getString("DeptCode_");
            //根据领用人的 HCode_ 查询对应的部门信息
            if (!isFPL && headIn.hasValue("HCode_")) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_"))
                        .orElseThrow(() -> new DataValidateException("员工代码不存在！"))
                        .getDeptCode_();
            }
            entityH.setDeptCode_(deptCode);
            // HCode_ is always overwritten from the input, so an isQFDeviceOperator save that
            // sends no HCode_ stores an empty value.
            entityH.setHCode_(headIn.getString("HCode_"));

            // 更新从表
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from %s", "t_office_supply_b");
            cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();

            // 删除服务未提交过来的的明细记录
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                } else
                    cdsTranB.delete();
            }

            // The 500-line limit is checked against the submitted rows, after the stale stored
            // lines have already been deleted.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            double totalAmount = 0D;
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // A line with a known It_ is updated in place. A new It_ appends a row that takes
                // CorpNo_, TBNo_ and Final_ from the header so it belongs to the same document.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit(); // 已存在，紧接着做更新
                } else {
                    cdsTranB.append(); // 不存在，准备写入新纪录
                    cdsTranB.setValue("It_", it);
                    // 从表头带入公司别、单号与生效标识
                    cdsTranB.copyRecord(cdsTranH.current(), "CorpNo_,TBNo_,Final_".split(","));
                }
                cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                cdsTranB.setValue("WareCode_", dataIn.getString("WareCode_"));
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                // The line amount is Price_ times Num_ rounded to two decimals, so a price of
                // 1.333 and a quantity of 3 give 4.00.
                cdsTranB.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("Price_") * dataIn.getDouble("Num_"), -2));
                cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                cdsTranB.post();
                // The header total is the sum of the rounded line amounts, read back after post,
                // so it matches the stored lines.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }

            //更新到表头中
            entityH.setTOriAmount_(totalAmount);
            entityH.post();
            setBodyReindex(cdsTranB);

            DataSet dataOut = new DataSet();
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);
            // The commit happens only after the output is assembled. Any exception above leaves
            // the try block without a commit.
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Runs the void, undo or confirm helper inside one transaction, which is committed only if the
     * helper returns normally. Any other status code throws. The returned set can carry WorkFlow_
     * when confirmation was handed to a workflow.
     */
    public DataSet update_status(IHandle handle, DataRow headIn) throws ServiceException, DataException { // 控制单据状态：-1 作废、0 撤销、1 确认
        DataSet dataSet = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            switch (status) {
                case -1:// 作废
                    updateStatus3(tbNo, handle);
                    break;
                case 0://撤销
                    updateStatus0(tbNo, handle);
                    break;
                case 1://确认
                    updateStatus1(tbNo, handle, headIn, dataSet);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
            return dataSet.setOk();
        }
    }

    /**
     * Lists lines of confirmed BU documents whose class is enabled and visible to the user and
     * whose stock record has an out date and non-negative stock. Lines already referenced by any
     * BL or AT document are then removed from the result.
     */
    public DataSet searchBU(IHandle handle, DataRow headIn) throws DataException {
        DataSet dataOut = new DataSet();

        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("w.Disable_", 0);
        f.byField("h.TB_", TBType.BU.name());
        f.byField("h.Final_",true);
        f.byParam("wi.OutDate_<>'' and wi.OutDate_ is not null");

        boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);
        String hCode = headIn.getString("HCode_");
        String objCode = headIn.getString("ObjCode_");
        // 还库、报废时要求登记领用人
        if (TBType.AT.name().equals(headIn.getString("TB_")) || TBType.BL.name().equals(headIn.getString("TB_"))) {
            DataValidateException.stopRun(String.format("请选择领用%s后再执行查询！", isFPL ? "车牌号" : "人员"), Utils.isEmpty(objCode));
            if (TBType.AT.name().equals(headIn.getString("TB_")))
                f.byField("w.IsSerialNumber_", true);
        }

        // 查询部门信息
        String userDeptCode = UserList.build().get(handle.getUserCode())
                .map(UserInfoEntity::getDeptCode_)
                .orElse("");

        // This builds a quoted, comma-separated department list from the user's own department and
        // every LinkDeptCode_ permission. For example, D01 plus linked D02 gives 'D01','D02',
        // after the trailing comma is cut off below.
        StringBuilder stringBuilder = new StringBuilder("");

        if (!Utils.isEmpty(userDeptCode)) {
            stringBuilder.append("'");
            stringBuilder.append(userDeptCode);
            stringBuilder.append("'");
            stringBuilder.append(",");
        }
        DataSet dataOutDept = EntityMany.open(handle, DeptUserPermissionEntity.class,
                handle.getUserCode()).dataSet();
        dataOutDept.first();
        while (dataOutDept.fetch()) {
            stringBuilder.append("'");
            stringBuilder.append(dataOutDept.getString("LinkDeptCode_"));
            stringBuilder.append("'");
            stringBuilder.append(",");
        }
        // With no departments, only classes with IsVisible_ = 1 qualify. Otherwise a class also
        // qualifies when the permission table grants it to one of the listed departments.
        if (Utils.isEmpty(stringBuilder.toString())) {
            f.byParam("w.IsVisible_ = 1");
        } else {
            String dept = stringBuilder.substring(0, stringBuilder.length() - 1);
            f.byParam(String.format("w.IsVisible_ = 1 or exists(select * from %s where CorpNo_=%s and DeptCode_ in (%s) and ClassCode_=w.ClassCode_)", "t_office_supply_permission", handle.getCorpNo(), dept));
        }
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (!"".equals(hCode))
            f.byField("h.HCode_", hCode);
        // ObjCode_ filters by car number for isQFDeviceOperator users and by person code for
        // others. It can be combined with the HCode_ filter above.
        if (headIn.hasValue("ObjCode_")) {
            if (isFPL)
                f.byField("h.TransferCode_", objCode);
            else
                f.byField("h.HCode_", objCode);
        }

        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));

        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getInt("It_"));

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.WareSpec_", "b.WareCode_", "w.WareName_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select h.HCode_,b.TBNo_,b.It_,b.ClassCode_,b.WareCode_,w.WareName_,b.WareSpec_,b.Unit_,b.Num_,w.UseNum_,");
        f.add("b.Price_,b.OriAmount_,b.Remark_,b.CWCode_,b.TBNo_,b.It_ from %s b", "t_office_supply_b");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "t_office_supply_h");
        f.add("inner join %s w on b.CorpNo_=w.CorpNo_ and b.ClassCode_=w.ClassCode_", "t_office_supply_class");

        // Lines with no stock record for their ware and warehouse code, or with negative stock,
        // are dropped by this inner join.
        f.add("inner join %s wi on b.CorpNo_=wi.CorpNo_ and b.WareCode_=wi.WareCode_ and b.CWCode_=wi.CWCode_ and wi.Stock_>=0", "t_office_supply_info");

        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        DataSet dataSet = f.openReadonly();

        // 排除已被还库、报废单引用的单身记录
        List<Object[]> tbNoIts = dataSet.records().stream()
                .map(item -> new Object[]{item.getString("TBNo_"), item.getString("It_")})
                .collect(Collectors.toList());
        // When no lines matched, an empty result is returned before the reference query, which
        // would otherwise get an empty IN group.
        if (Utils.isEmpty(tbNoIts))
            return dataOut.setOk();

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.UID_,BUNo_,BUIt_ from %s b", "t_office_supply_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_h");
        // Each (TBNo_, It_) pair of the candidate lines is matched against BUNo_ and BUIt_ on BL
        // and AT lines of any status.
        ds.addWhere().eq("b.CorpNo_", handle.getCorpNo())
                .in("h.TB_", Arrays.asList(TBType.BL.name(), TBType.AT.name()))
                .inGroup(Arrays.asList("BUNo_", "BUIt_"), tbNoIts)
                .build();
        ds.openReadonly().disableStorage();

        while (dataSet.fetch()) {
            String buNo = dataSet.getString("TBNo_");
            String buIt = dataSet.getString("It_");
            // Only lines with no matching BL or AT reference are copied to the output.
            if (!ds.locate("BUNo_;BUIt_", buNo, buIt))
                dataOut.append().copyRecord(dataSet.current());
        }
        return dataOut.setState(1);
    }

    /**
     * Undoes a confirmed BU document. The caller needs cancel permission, the status must not be 0
     * or -1, the document needs lines, and no line may be referenced by a confirmed BL or AT
     * document. Each line's stock is then restored and its cost detail is removed and replayed.
     */
    private void updateStatus0(String tbNo, IHandle handle) throws TBNoNotFindException, DataException {
        // 查询撤销权限
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.bu");
        DataValidateException.stopRun("您没有领用单撤销权限，不允许撤销单据！", !ps.isCancel());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .get();

        boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);
        // A status of 2, set when confirmation went to a workflow, passes these checks and is also
        // reset to 0.
        if (entityH.getStatus_() == 0)
            throw new DataValidateException("不可以重复撤消单据！");
        if (entityH.getStatus_() == -1)
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤消！",
                    entityH.getUpdateDate_(),
                    entityH.getUpdateUser_()));
        EntityMany<ChargeOfficeSupplyBEntity> entityB = EntityMany.open(handle,
                        ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new DataValidateException("单身记录为空，不允许确认单据"));
        DataSet cdsTranB = entityB.dataSet();

        // 存在已报废或已还库的物品时不允许撤销
        if (existBLOrAT(cdsTranB, TBType.BL.name(), handle))
            throw new DataValidateException(
                    String.format("此单据 %s 中存在已报废的物品，不允许撤消", tbNo));

        if (existBLOrAT(cdsTranB, TBType.AT.name(), handle))
            throw new DataValidateException(
                    String.format("此单据 %s 中存在已还库的物品，不允许撤消！", tbNo));

        entityH.setStatus_(0);
        entityH.setFinal_(false);
        entityH.post();

        // Passing the negated quantity makes updateWareStock add stock back and lower the use
        // count. For example, Num_ 3 on stock 7 gives 10, and OutDate_ is cleared.
        for (ChargeOfficeSupplyBEntity item : entityB) {
            item.setFinal_(false);
            item.post();
            String objCode = isFPL ? entityH.getTransferCode_() : entityH.getHCode_();
            String deptCode = isFPL ? "" : entityH.getDeptCode_();
            this.updateWareStock(item.getClassCode_(), item.getWareCode_(),
                    entityH.getTBDate_(), objCode, deptCode, -item.getNum_(), item.getCWCode_(), handle);
            // Each line's cost detail is deleted and all later details for the same ware and spec
            // are recomputed.
            updateDetail(handle, item.getTBNo_(), item.getIt_());
        }
        String tempStr = String.format("%s 撤消了已生效的物品领用单 %s", handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Returns true as soon as any line of the document is referenced by a confirmed document of
     * the given type. That means one query per line until the first hit.
     */
    private boolean existBLOrAT(DataSet cdsTranB, String tb, IHandle handle) {
        boolean result = false;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 判断还库/报废单是否已生效，若已生效，则禁止执行撤消动作
            boolean isExists = getBLOrATNo(cdsTranB.current(), tb, handle);
            if (isExists) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Looks for at most one line on a status-1 document of type tb whose BUNo_ and BUIt_ point at
     * the given BU line.
     */
    private boolean getBLOrATNo(DataRow dsB, String tb, IHandle handle) { // tb : BL or AT
        MysqlQuery ds = new MysqlQuery(handle);
        ds.setMaximum(1);
        ds.add("select b.UID_ from %s b", "t_office_supply_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_h");
        ds.addWhere().eq("b.CorpNo_", handle.getCorpNo())
                .eq("h.TB_", tb)
                .eq("h.Status_", 1)
                .eq("BUNo_", dsB.getString("TBNo_"))
                .eq("BUIt_", dsB.getInt("It_"))
                .build();
        ds.open();
        return !ds.eof();
    }

    /**
     * Confirms a BU document. It checks permission, the holder and the current status, may hand
     * the document to a workflow, and otherwise marks the header and lines final. For each line it
     * then lowers stock, raises use counts and records the cost. Only draft (0) and
     * workflow-pending (2) documents get past the status checks.
     */
    private void updateStatus1(String tbNo, IHandle handle, DataRow headIn, DataSet dataSet) throws ServiceException, DataException {
        boolean isAuto = headIn.getBoolean("isAuto");
        // 查询权限
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.bu");
        DataValidateException.stopRun("您没有领用单生效权限，不允许生效单据！", !ps.isFinish());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .get();

        boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);
        if (isFPL) {
            if (StringUtils.isBlank(entityH.getTransferCode_()))
                throw new WorkingException("车牌号为空，请选择指定的车牌号！");
        } else if (Utils.isEmpty(entityH.getHCode_())) {
            throw new WorkingException("领用人员不允许为空！");
        }

        int status = entityH.getStatus_();
        // 重复确认根据status进行处理，不累加Stock数值
        if (status == 1) {
            throw new WorkingException("不可以重复确认单据！");
        }
        if (status == -1) {
            throw new WorkingException("不可以确认已作废单据！");
        }

        TBType tb = TBType.ofElseThrow(entityH.getTB_());
        // With isAuto false and workflow enabled for the type, a failed check only moves the
        // header to status 2 and sets WorkFlow_ in the output, leaving stock and cost untouched.
        // With isAuto true this step is skipped entirely.
        if (!isAuto) {
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(handle, DataRow.of("tb", tb.name()))
                    .getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) { //若开启，则走流程
                String flowClass = WorkflowConfig.getFlowClass(handle, tb);
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
                var dataRow = new DataRow().loadFromEntity(entityH);
                if (!obj.check(dataRow)) {
                    entityH.setStatus_(2);
                    entityH.post();
                    dataSet.head().setValue("WorkFlow_", true);
                    return;
                }
            }
        }

        // The header is posted as final before the lines are checked. A missing or zero-quantity
        // line throws out of update_status before tx.commit, so that header change is never
        // committed.
        entityH.setStatus_(1);
        entityH.setFinal_(true);
        entityH.post();

        // 单身为空时不允许确认
        EntityMany<ChargeOfficeSupplyBEntity> items = EntityMany
                .open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new WorkingException("单身记录为空，不允许确认单据！"));
        for (ChargeOfficeSupplyBEntity item : items) {
            if (item.getNum_() == 0D) {
                throw new WorkingException(String.format("序%s领用数量不能为零！", item.getIt_()));
            }
            item.setFinal_(true);
            item.post();
            // The holder written to the stock record is the car number for isQFDeviceOperator
            // users, with an empty department, and the person code plus header department
            // otherwise.
            String objCode = isFPL ? entityH.getTransferCode_() : entityH.getHCode_();
            String deptCode = isFPL ? "" : entityH.getDeptCode_();
            updateWareStock(item.getClassCode_(), item.getWareCode_(),
                    entityH.getTBDate_(), objCode, deptCode, item.getNum_(), item.getCWCode_(), handle);
            updateCostAndAppendDetail(handle, item);
        }
        String tempStr = String.format("%s 确认了草稿状态的物品领用单 %s", handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Voids a BU document that has not been confirmed. The caller needs recycle permission. Since
     * only documents that are not final are allowed, no stock or cost records need reversing.
     */
    private void updateStatus3(String tbNo, IHandle handle) throws TBNoNotFindException, WorkingException, DataValidateException {
        // 查询权限
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.bu");
        DataValidateException.stopRun("您没有领用单作废权限，不允许作废！", !ps.isRecycle());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .get();

        int status = entityH.getStatus_();
        if (status == -1) {
            throw new WorkingException("不可以重复作废单据！");
        }
        if (entityH.getFinal_())
            throw new WorkingException("您不可以直接作废已生效的单据！");
        entityH.setStatus_(-1);
        entityH.post();
        String tempStr = String.format("%s 作废了草稿状态的物品领用单 %s", handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * 增加明细账记录信息，并更新成本汇总
     */
    private void updateCostAndAppendDetail(IHandle handle, ChargeOfficeSupplyBEntity headIn) {

        ChargeOfficeSupplyClassEntity entity1 = EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class,
                headIn.getClassCode_()).get();

        EntityOne<ChargeOfficeCostCollectEntity> entity2 = EntityOne.open(handle,
                ChargeOfficeCostCollectEntity.class, entity1.getWareName_(), headIn.getWareSpec_());

        double lastAmount = 0.00, num = 0.00, lastUp = 0.00;
        ChargeOfficeCostCollectEntity collectEntity = entity2.get();
        if (collectEntity != null) {
            num = collectEntity.getNum_();
            lastAmount = collectEntity.getAmount_();
            lastUp = collectEntity.getCost_up_();
        } else {
            // Without a summary row, the starting amount is the initial unit price times the
            // initial stock. For example, 20 units at 3.00 give 60.00.
            ChargeOfficeInitCost entity4 = EntityOne.open(handle, ChargeOfficeInitCost.class,
                    entity1.getWareName_(), headIn.getWareSpec_()).get();
            if (entity4 != null) {
                num = entity4.getStock_();
                lastAmount = entity4.getInup_() * entity4.getStock_();
                lastUp = entity4.getInup_();
            }
        }

        // Worked example: a summary of 100 units worth 500.00 at 5.00 and an issue of 10 give a
        // value of 50.00. That leaves 90 units worth 450.00 at a unit cost of 5.00.
        double lastAmount1 = headIn.getNum_() * lastUp;
        double amount1 = lastAmount - lastAmount1;
        double num1 = num - headIn.getNum_();
        double costUp1;
        // Issuing the whole remaining quantity leaves zero stock, and the unit cost is set to 0
        // instead of dividing by zero.
        if (num1 == 0) {
            costUp1 = 0;
        } else {
            costUp1 = Utils.roundTo(amount1 / num1, -2);
        }

        double lastUp1 = lastUp;
        EntityOne<ChargeOfficeCostDetail> entity3 = EntityOne.open(handle,
                ChargeOfficeCostDetail.class, headIn.getTBNo_(), headIn.getIt_() + "");
        // The detail row is keyed by document number and line number as text. It is inserted only
        // when absent, so a row already present keeps its old values.
        entity3.orElseInsert(itemDetail -> {
            itemDetail.setTb_date_(new Datetime());
            itemDetail.setTbno_(headIn.getTBNo_());
            itemDetail.setIt_(headIn.getIt_());
            itemDetail.setDesc_(entity1.getWareName_());
            itemDetail.setSpec_(headIn.getWareSpec_());
            // The detail keeps the line's own price in inup_, the cost value in amount_, and the
            // unit cost before the issue in lastup_.
            itemDetail.setInup_(headIn.getPrice_());
            itemDetail.setAmount_(lastAmount1);
            itemDetail.setNum_(headIn.getNum_());
            itemDetail.setLastup_(lastUp1);
            itemDetail.setCostup_(costUp1);
            itemDetail.setCost_amount_(amount1);
            itemDetail.setCost_stock_(num1);
        });

        entity2.update(item -> {
            item.setCost_up_(costUp1);
            item.setNum_(num1);
            item.setAmount_(amount1);
        });
    }

    /**
     * Moves num units out of the stock record for one ware and warehouse: a positive num is an
     * issue and a negative num a reversal. The class use count changes by the same num. Either
     * record missing raises DataValidateException.
     */
    private void updateWareStock(String classCode, String wareCode, Datetime tbDate, String hCode, String deptCode, double num, String cwCode, IHandle handle) throws DataValidateException {
        // 检查物品是否存在、库存是否足够，修改库存，同时更新最后出库日期
        EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, wareCode, cwCode)
                .isEmptyThrow(() -> new DataValidateException(String.format("当前%s物品代码不存在", wareCode)))
                .update(item -> {
                    // 先拿系统的品名代码，再拿出品名
                    String wareName = EntityQuery.findOne(handle, ChargeOfficeSupplyClassEntity.class, item.getClassCode_()).get().getWareName_();
                    // Only an issue can fail this check. For example, stock 5 and num 8 raise an
                    // error, while num -3 always passes and makes the stock 8.
                    if (item.getStock_() < num)
                        throw new RuntimeException(String.format("%s,%s,领用数量%s大于库存数量%s",
                                wareName, item.getWareSpec_(), num, item.getStock_()));
                    item.setStock_(item.getStock_() - num);
                    // An issue stamps the document date as the out date. A reversal clears it,
                    // which also removes the stock record from searchBU, since that method
                    // requires a non-empty OutDate_.
                    if (num > 0D) {
                        item.setOutDate_(tbDate);
                    } else {
                        item.setOutDate_(null);
                    }
                    // The holder fields are overwritten on both issue and reversal, so an undo
                    // writes the same holder back rather than clearing it.
                    item.setHCode_(hCode);
                    item.setDeptCode_(deptCode);
                });

        // 累加使用次数
        EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class, classCode)
                .isEmptyThrow(() -> new DataValidateException(String.format("当前%s物品代码不存在", classCode)))
                .update(item -> item.setUseNum_(item.getUseNum_() + num));
    }

    /**
     * Deletes the cost detail of one line and rebuilds the running cost from that point on. The
     * start is the latest earlier detail for the same ware and spec, or the initial cost, and
     * every later detail is then replayed in date order. The final running values go to the cost
     * summary. Nothing happens when the line has no detail.
     */
    private void updateDetail(IHandle handle, String tbNo, int it) {
        double costStock = 0D;
        double costUp = 0D;
        double costAmount = 0D;
        double LastUp=0D; // 最后购进价格
        EntityOne<ChargeOfficeCostDetail> entityOne = EntityOne.open(handle, ChargeOfficeCostDetail.class, tbNo, it + "");
        if (entityOne.isPresent()) {
            ChargeOfficeCostDetail entity = entityOne.get();
            String desc = entity.getDesc_();
            String spec = entity.getSpec_();

            // 删除本笔明细
            entityOne.delete();

            MysqlQuery f = new MysqlQuery(handle);
            f.add("select * from %s", "t_office_cost_detail");
            f.addWhere().eq("corp_no_", handle.getCorpNo())
                    .eq("desc_", desc)
                    .eq("spec_", spec)
                    .lt("tb_date_", entity.getTb_date_())
                    .build();
            f.add("order by tb_date_ DESC");// 倒序取最近的一笔
            f.setMaximum(1); // 减少数据的查询
            DataSet beforeDataSet = f.openReadonly();  // 生效日期小于当前日期

            MysqlQuery f2 = new MysqlQuery(handle);
            f2.add("select * from %s", "t_office_cost_detail");
            f2.addWhere().eq("corp_no_", handle.getCorpNo())
                    .eq("desc_", desc)
                    .eq("spec_", spec)
                    .gt("tb_date_", entity.getTb_date_())
                    .build();
            // The later details are replayed in date order.
            f2.add("order by tb_date_");
            DataSet afterDataSet = f2.openReadonly(); // 生效日期大于当前日期

            ChargeOfficeInitCost entityInit = EntityOne.open(handle, ChargeOfficeInitCost.class, desc, spec).get();

            // 前面没有数据的情况，从最基础的初始成本开始计算
            if (beforeDataSet.eof()) {
                if (entityInit!=null){
                    costStock = entityInit.getStock_();  // 当前成本共有多少的剩余库存
                    costUp = entityInit.getInup_();      // 当前月加权平均价格
                    LastUp = entityInit.getInup_();      // 最后一次交易价格
                    costAmount = costStock * costUp;     // 库存余额合计
                }
            } else {
                costStock = beforeDataSet.getDouble("cost_stock_");    // 当前成本共有多少的剩余库存
                costUp = beforeDataSet.getDouble("costup_");           // 当前月加权平均价格
                // The last price starts from the earlier detail's running unit cost, not from its
                // lastup_ value.
                LastUp = beforeDataSet.getDouble("costup_");
                costAmount = beforeDataSet.getDouble("cost_amount_");   // 库存余额合计
            }

            // afterDataSet 为之后生效的明细，需要重新计算
            if (!afterDataSet.eof()) {
                while (afterDataSet.fetch()) {

                    // The first two characters of the detail's document number decide the
                    // direction: AU rows add their num_ and amount_, and every other row subtracts
                    // them.
                    if (TBType.AU.name().equals(afterDataSet.getString("tbno_").substring(0, 2))) {   // AU 单号为购进，增加库存，其余减少库存
                        costStock += afterDataSet.getDouble("num_");          // 当前行的出入库情况
                        costAmount += afterDataSet.getDouble("amount_");
                        // Each step recalculates the weighted unit cost. For example, 90 units
                        // worth 450.00 plus a purchase of 10 worth 60.00 gives 510.00 / 100 =
                        // 5.10. Zero running stock gives a zero cost price.
                        costUp = costStock == 0 ? 0 : costAmount / costStock;
                        LastUp = afterDataSet.getDouble("inup_");  // 购进数据则更新最后购进价格为当前价格
                    } else {
                        // Outgoing example: a start of 90 units worth 450.00 and a later issue of
                        // 10 worth 50.00 give 80 units worth 400.00, still 5.00 each.
                        costStock -= afterDataSet.getDouble("num_");          // 当前行的出入库情况
                        costAmount -= afterDataSet.getDouble("amount_");
                        costUp = costStock == 0 ? 0 : costAmount / costStock;
                    }

                    double costStock1 = costStock;   // 当前成本共有多少的剩余库存
                    double costAmount1 = costAmount; // 库存余额合计
                    double costUp1 = costUp;         // 月加权平均单价
                    double LastUp1 = LastUp;         // 最后购进价格

                    EntityOne<ChargeOfficeCostDetail> entity2 = EntityOne.open(handle, ChargeOfficeCostDetail.class, afterDataSet.getString("tbno_"), afterDataSet.getString("it_"));
                    entity2.update(item -> {
                        item.setCost_amount_(costAmount1);
                        item.setCostup_(costUp1);
                        item.setCost_stock_(costStock1);
                        item.setLastup_(LastUp1);  // 当前行最后购进价格，最后一次购进或初始化的价格
                        // The running totals above use amount_ as stored before this update, while
                        // the row itself is given LastUp1 times num_ as its new amount.
                        item.setAmount_(LastUp1 * afterDataSet.getDouble("num_"));
                    });

                    // After each row the last price becomes the running unit cost, so the next
                    // row's rewritten amount is priced at it, unless that next row is AU and sets
                    // its own price.
                    LastUp = costUp;
                }
            }

            double costStock2 = costStock;
            double costAmount2 = costAmount;
            double costUp2 = costUp;
            EntityOne.open(handle, ChargeOfficeCostCollectEntity.class, desc, spec)
                    .update(item -> {
                        item.setNum_(costStock2);
                        item.setAmount_(costAmount2);
                        item.setCost_up_(costUp2);
                    });
        }

    }

    /**
     * 重新编排从表序号
     * @param cdsTranB MysqlQuery
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Adds one line to a BU document in a transaction and creates the header first when the number
     * is not yet stored. The holder is resolved as in append, except that an HCode_ in the input
     * takes priority. The head returns the number and the UID_ of the new line.
     */
    @Description("添加单据")
    public DataSet appendBU(IHandle handle, DataRow headIn) throws DataException, UserNotFindException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            String wareCode = headIn.getString("WareCode_");
            String cwCode = headIn.getString("CWCode_");

            boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);
            String hCode = "", deptCode = "";
            if (!isFPL) {
                UserInfoEntity userinfo = UserList.build().get(handle.getUserCode())
                        .orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
                hCode = userinfo.getPersonCode_();
                if (headIn.hasValue("HCode_")) {
                    hCode = headIn.getString("HCode_");
                }
                if (Utils.isEmpty(hCode)) {
                    // 反查人资表，若存在此用户则将未登记的人员信息直接写入
                    String myUserMobile = userinfo.getMobile_();
                    EntityOne<PhrEntity> entityHr = EntityOne.open(handle, PhrEntity.class, where -> {
                        where.eq("Mobile_", myUserMobile);
                        where.eq("WorkStatus_", 1);
                        where.sqlText().setMaximum(1);
                    });
                    if (entityHr.isPresent()) {
                        hCode = entityHr.get().getCode_();
                        // 若存在此用户，则更新人资信息
                        ServiceSign svr = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(handle), DataRow.of(
                                "HCode_", hCode,
                                "Code_", handle.getUserCode())
                        );
                        if (svr.isFail())
                            throw new DataValidateException(svr.dataOut().message());
                    }
                }

                if (!Utils.isEmpty(hCode)) {
                    deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode)
                            .orElseThrow(() -> new DataValidateException("员工代码不存在！"))
                            .getDeptCode_();
                }
            }

            String finalHCode = hCode;
            String finalDeptCode = deptCode;
            // An existing header is left as it is. The input header fields below are used only
            // when the header is created here.
            EntityOne<ChargeOfficeSupplyHEntity> entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo);
            // 表头不存在时新增
            if (entityH.isEmpty())
                entityH.orElseInsert(item -> {
                    item.setTB_(TBType.BU.name());
                    if (headIn.hasValue("TBDate_")) {
                        item.setTBDate_(headIn.getFastDate("TBDate_"));
                    } else {
                        item.setTBDate_(new FastDate());
                    }
                    item.setTBNo_(tbNo);
                    if (headIn.hasValue("Type_")) {
                        item.setType_(headIn.getInt("Type_"));
                    } else {
                        item.setType_(0);
                    }
                    item.setStatus_(0);
                    if (headIn.hasValue("DeptCode_")) {
                        item.setDeptCode_(headIn.getString("DeptCode_"));
                    } else {
                        item.setDeptCode_(finalDeptCode);
                    }
                    item.setFinal_(false);
                    // A given TOriAmount_ only seeds a new header. This line's amount is still
                    // added to it below, so 100.00 given plus a line of 20.00 totals 120.00.
                    if (headIn.hasValue("TOriAmount_")) {
                        item.setTOriAmount_(headIn.getDouble("TOriAmount_"));
                    } else {
                        item.setTOriAmount_(0D);
                    }
                    if(isFPL){
                        item.setTransferCode_(headIn.getString("CarNum_"));
                    }else
                        item.setHCode_(finalHCode);
                    if (headIn.hasValue("HRemark_"))
                        item.setRemark_(headIn.getString("HRemark_"));
                });


            // 新增从表记录，同一物品与仓别不允许重复
            EntityMany<ChargeOfficeSupplyBEntity> entityB = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class,
                    where -> where.eq("TBNo_", tbNo));
            // A document may hold a given ware and warehouse pair only once. A repeat raises an
            // error that names the ware and warehouse.
            if (entityB.isPresent()) {
                DataSet cdsTranB = entityB.dataSet();
                if (cdsTranB.locate("WareCode_;CWCode_;", wareCode, cwCode))
                    throw new DataValidateException(String.format("物品 [%s,%s]%s, 仓别：%s 已存在！"
                            , headIn.getString("WareName_"),headIn.getString("WareSpec_"), wareCode, cwCode));
            }
            double oriAmount = Utils.roundTo(headIn.getDouble("Price_") * headIn.getDouble("Num_"), -2);
            entityB.insert(item -> {
                item.setTBNo_(tbNo);
                // The new line number is the current line count plus one. For example, three
                // existing lines give It_ 4, which assumes the numbering has no gaps, as
                // setBodyReindex ensures after modify.
                item.setIt_(entityB.size() + 1);
                item.setClassCode_(headIn.getString("ClassCode_"));
                item.setWareCode_(wareCode);
                item.setWareSpec_(headIn.getString("WareSpec_"));
                item.setUnit_(headIn.getString("Unit_"));
                if (headIn.hasValue("BRemark_")) {
                    item.setRemark_(headIn.getString("BRemark_"));
                } else {
                    item.setRemark_(headIn.getString("Remark_"));
                }
                item.setNum_(headIn.getDouble("Num_"));
                item.setPrice_(headIn.getDouble("Price_"));
                item.setOriAmount_(oriAmount);
                item.setCWCode_(headIn.getString("CWCode_"));
                item.setFinal_(false);
            });

            //更新到表头中
            entityH.update(item -> item.setTOriAmount_(oriAmount + item.getTOriAmount_()));
            DataSet data = new DataSet();
            data.head().setValue("TBNo_", tbNo);
            // The UID_ is read from the last entity in the list, taken as the line inserted just
            // above.
            data.head().setValue("UID_", entityB.get(entityB.size() - 1).getUID_());
            tx.commit();
            return data.setState(1);
        }
    }

    /**
     * Returns a BU document that is not confirmed to draft. The workflow header and body are
     * updated through WorkflowConfig, then the status is set to 0. An empty number or status 1 is
     * rejected, while any other status, including -1 and 2, becomes 0.
     */
    public DataSet updateFlowH_B(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        //首先判断 headIn中是否有tbNo 没有的话抛出异常 不允许为空
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }
        EntityOne<ChargeOfficeSupplyHEntity> entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        if (entityH.get().getStatus_() == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        //更新工作流的表头，表身
        WorkflowConfig.updateFlowH_B(handle, tbNo);

        entityH.update(item -> item.setStatus_(0));
        return new DataSet().setState(1);
    }
}
