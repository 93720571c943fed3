/*
 * Manages item return-to-stock documents of type AT. Each document is a header plus numbered body
 * lines in t_office_supply_b. append creates an empty draft header with a new number, and modify
 * rewrites the draft header and replaces its lines. download returns the header and lines with
 * display names, and search lists headers by filter. update_status voids a draft (status -1) or
 * confirms it (status 1, final); confirming adds each line's quantity back to an item stock record
 * and subtracts it from the class usage count. Users for whom ObvoroCommon.isQFDeviceOperator is
 * true are tracked by a vehicle code in TransferCode_, and all other users by an employee code in
 * HCode_.
 */
package site.obvoro.finance.charge.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyBEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyClassEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyHEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyInfoEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Each public method takes the caller's handle plus a head row or data set. Each returns a DataSet
 * marked with state 1 or throws; update_status instead returns true.
 */
@Description("物品还库单")
@Component
@LastModified(name = "张三", date = "2024-04-16")
public class SvrChargeTranAT implements IService {

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeTranAT.class);
    }


    /**
     * Lists AT headers matching the optional filters in headIn, then fills DeptName_ and HrName_
     * on each row from batched department and employee lookups. Storage is disabled on the result,
     * so these added values are not written back.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // 构建查询
        DataSet dataOut =
                EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, where -> {
                    // Only TBDate_From switches the date range on; TBDate_To is read as the upper
                    // bound whether or not it was supplied.
                    if (headIn.hasValue("TBDate_From")) {
                        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
                    }
                    where.eq("TB_", TBType.AT.name());
                    if (headIn.hasValue("TBNo_")) {
                        where.like("TBNo_", headIn.getString("TBNo_"));
                    }
                    if (headIn.hasValue("Status_")) {
                        // A Status_ of -1 or higher is an exact match, and -2 means every status
                        // above -1, such as 0 and 1. Any value below -2 adds no status filter.
                        if (headIn.getInt("Status_") > -2) {
                            where.eq("Status_", headIn.getInt("Status_"));
                        } else if (headIn.getInt("Status_") == -2) {
                            where.gt("Status_", -1);
                        }
                    }
                    if (headIn.hasValue("DeptCode_")) {
                        where.eq("DeptCode_", headIn.getString("DeptCode_"));
                    }
                    if (headIn.hasValue("HCode_")) {
                        where.eq("HCode_", headIn.getString("HCode_"));
                    }
                    // The car_num__name input filters TransferCode_, the column where modify
                    // stores device operators' vehicle codes.
                    if (headIn.hasValue("car_num__name")) {
                        where.eq("TransferCode_", headIn.getString("car_num__name"));
                    }
                    // The three like conditions are grouped under AND, so the ORs between them do
                    // not loosen the other filters.
                    if (headIn.hasValue("SearchText_")) {
                        where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                                .or().like("HCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                                .or().like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
                    }
                }).dataSet().disableStorage();

        // 获取部门/人员名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // Batch caches resolve names by code for the whole result instead of running a query per
        // row; getOrDefault falls back to a default when a code has no record.
        BatchCache<PhrEntity> findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            String workerName = findWorkerName.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("HrName_", workerName);
        }

        return dataOut.setState(1);
    }


    /**
     * Creates an empty draft header for the current user and returns only its new number, as TBNo_
     * in the head.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException, UserNotFindException {
        // 创建单号
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.AT);
        // 自动填充人员信息
        String hCode = UserList.build().get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode())).getPersonCode_();
        // When the user record has no employee code, an active employee (WorkStatus_ 1) with the
        // same mobile number is looked up. If found, its code is adopted and written back to the
        // user record through the remote admin service, so later calls skip this search. A failed
        // remote call throws before the header is inserted.
        if (Utils.isEmpty(hCode)) {
            String myUserMobile = UserList.build().get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode())).getMobile_();
            EntityOne<PhrEntity> entityHr = EntityOne.open(handle, PhrEntity.class, where -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            if (entityHr.isPresent()) {
                hCode = entityHr.get().getCode_();
                // 调用用户信息修改，修改用户员工代码数据
                ServiceSign svr = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(handle), DataRow.of("HCode_", hCode, "Code_", handle.getUserCode()));
                if (svr.isFail())
                    throw new WorkingException(svr.dataOut().message());
            }
        }
        // These effectively final copies are needed because the insert lambda below captures them.
        String localHcode = hCode;
        String deptCode = "";
        // An empty employee code leaves the department empty, while a code with no employee record
        // throws.
        if (!Utils.isEmpty(hCode)) {
            deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode)
                    .orElseThrow(() -> new WorkingException("员工代码不存在！")).getDeptCode_();
        }
        String deptCode1 = deptCode;

        // The number was just generated, so an existing header means a collision, which throws
        // instead of overwriting. New drafts start at status 0, not final, with a zero total.
        EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isPresentThrow(() -> new WorkingException(String.format("单号%s已经存在请重新尝试！", tbNo)))
                .orElseInsert(item -> {
                    item.setTB_(TBType.AT.name());
                    item.setTBDate_(new FastDate());
                    item.setTBNo_(tbNo);
                    item.setType_(0);
                    item.setStatus_(0);
                    item.setDeptCode_(deptCode1);
                    item.setFinal_(false);
                    item.setTOriAmount_(0.0);
                    item.setHCode_(localHcode);
                });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }


    /**
     * Returns one document: the header with display names goes in the head, and its body lines,
     * each joined to its item class, become the rows. Throws TBNoNotFindException when the header
     * is missing.
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException, TBNoNotFindException {
        DataSet dataOut = new DataSet();
        String tbNo = headIn.getString("TBNo_");

        DataSet dsH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo)).dataSet().disableStorage();

        // 当前用户是设备操作员
        boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);
        // For device operators, car_no_ is added from p_car_registration when TransferCode_
        // matches a registration of this company. No match leaves both car fields unset.
        if (isFPL) {
            String carNum = dsH.getString("TransferCode_");
            if (StringUtils.isNotBlank(carNum)) {
                MysqlQuery dsB = new MysqlQuery(handle);
                dsB.add("select par.car_num_,par.car_no_ from %s par", "p_car_registration");
                dsB.addWhere().eq("par.corp_no_", handle.getCorpNo()).eq("par.car_num_", carNum).build();
                dsB.openReadonly();
                if (!dsB.eof()) {
                    dataOut.head().setValue("car_no_", dsB.getValue("car_no_"));
                    dataOut.head().setValue("car_num_", carNum);
                }
            }
        }

        // 获取单据头数据
        dataOut.head().copyValues(dsH.current());

        // 根据UpdateUser_/AppUser_填充姓名
        String updateUser = UserList.getName(dsH.getString("UpdateUser_"));
        String appName = UserList.getName(dsH.getString("AppUser_"));
        Optional<DeptEntity> deptOption = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("DeptCode_"));
        String deptName = deptOption.isPresent() ? deptOption.get().getName_() : "";

        // 根据hCode查找离职/在职人员信息
        String hrName = "";
        // A non-empty HCode_ that matches no employee record throws rather than showing a blank
        // name. An empty HCode_ gives an empty HrName_.
        if (!Utils.isEmpty(dsH.getString("HCode_"))) {
            hrName = EntityQuery.findOne(handle, PhrEntity.class, dsH.getString("HCode_"))
                    .orElseThrow(() -> new DataValidateException("还库人员不存在!")).getName_();
        }

        dataOut.head().setValue("UpdateName_", updateUser);
        dataOut.head().setValue("AppName_", appName);
        dataOut.head().setValue("DeptName_", deptName);
        dataOut.head().setValue("HrName_", hrName);

        // b表数据
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.*,wc.WareName_,wc.IsSerialNumber_ from %s b", "t_office_supply_b");
        // The inner join drops any body line whose ClassCode_ has no class row, so such lines are
        // not returned.
        dsB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        dsB.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).build();
        dsB.add("order by b.TBNo_,b.It_");
        dsB.open();

        dataOut.appendDataSet(dsB);

        return dataOut.setState(1);
    }



    /**
     * Saves a draft in one transaction: it updates the header fields, deletes stored lines whose
     * It_ is absent from dataIn, edits or appends the rest, recomputes the total and renumbers the
     * lines. Any check that throws does so before commit().
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // This tests the Final_ flag sent by the caller, not the stored header; the stored
            // status is checked below.
            if (headIn.getBoolean("Final_"))
                throw new WorkingException("调用错误，不能保存已生效的数据！");

            String tbNo = headIn.getString("TBNo_");
            boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);
            EntityOne<ChargeOfficeSupplyHEntity> cdsTranH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo);
            ChargeOfficeSupplyHEntity entityH = cdsTranH.get();
            // Device operators must send car_num_, which is saved as TransferCode_; other users
            // must send HCode_.
            if (isFPL) {
                // 车牌号不能为空
                String carNum = headIn.getString("car_num_");
                DataValidateException.stopRun("车牌号不允许为空！", Utils.isEmpty(carNum));
                entityH.setTransferCode_(carNum);
            } else {
                // 还库人员不能为空
                DataValidateException.stopRun("还库人不允许为空！", !headIn.hasValue("HCode_"));
            }

            // This check runs after TransferCode_ is set on the entity, but the entity is only
            // posted near the end, so a rejected change is never posted.
            if (entityH.getStatus_() == 1)
                throw new WorkingException("已确认的单据不可以进行修改保存！");

            if (headIn.hasValue("TBDate_"))
                entityH.setTBDate_(headIn.getFastDate("TBDate_"));
            entityH.setRemark_(headIn.getString("Remark_"));
            // HCode_ is copied for every user kind, so an omitted value clears it. When HCode_ is
            // given, that employee's department overrides the DeptCode_ sent in the input.
            entityH.setHCode_(headIn.getString("HCode_"));
            String deptCode = headIn.getString("DeptCode_");
            if (headIn.hasValue("HCode_")) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_"))
                        .orElseThrow(() -> new WorkingException("员工代码不存在！")).getDeptCode_();
            }

            entityH.setDeptCode_(deptCode);


            // b表处理
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from %s", "t_office_supply_b");
            cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();

            // 删除提交数据中已不存在的单身记录
            for (cdsTranB.first(); !cdsTranB.eof(); ) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                cdsTranB.delete();
            }

            // The limit counts submitted rows and is checked after the deletions above but before
            // any line is written.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);

            double totalAmount = 0;
            for (dataIn.first(); dataIn.fetch(); ) {
                int it = dataIn.getInt("It_");
                // A line whose It_ is already stored is edited in place. Any other It_ becomes a
                // new row that copies CorpNo_, TBNo_ and Final_ from the header record.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), "CorpNo_", "TBNo_", "Final_");
                }
                cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                cdsTranB.setValue("WareCode_", dataIn.getString("WareCode_"));
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                // OriAmount_ is price times quantity rounded to two decimals; for example, 0.333 ×
                // 3 = 0.999 becomes 1.00. The header total adds up these rounded amounts, not the
                // raw products.
                cdsTranB.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("Price_") * dataIn.getDouble("Num_"), -2));
                cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                cdsTranB.setValue("BUNo_", dataIn.getString("BUNo_"));
                cdsTranB.setValue("BUIt_", dataIn.getInt("BUIt_"));
                cdsTranB.post();
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }

            entityH.setTOriAmount_(totalAmount);
            entityH.post();

            // Renumbering runs after the header is posted, and the returned body carries the new
            // It_ values, so clients must use these rather than the numbers they sent.
            setBodyReindex(cdsTranB);
            DataSet dataOut = new DataSet();
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);

            tx.commit();
            return dataOut.setState(1);
        }
    }


    /**
     * Applies the requested status change in one transaction: -1 voids and 1 confirms. Any other
     * value throws before anything changes.
     */
    public boolean update_status(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");

            switch (status) {
                // 作废
                case -1:
                    updateStatus3(tbNo, handle);
                    break;
                // 生效
                case 1:
                    updateStatus1(tbNo, handle);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
        }
        return true;
    }


    /**
     * Confirms a draft. It requires the finish permission, a status that is neither 1 nor -1, and
     * either the vehicle code or the employee code depending on the user kind. The header is
     * posted as status 1 and final before the lines are loaded. If the body is then empty this
     * throws, and update_status never reaches commit().
     */
    private void updateStatus1(String tbNo, IHandle handle) throws TBNoNotFindException, DataException {
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.at");
        DataValidateException.stopRun("您没有还库单生效权限，不允许生效单据！", !ps.isFinish());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        int status = entityH.getStatus_();
        if (status == 1)
            throw new DataValidateException("不可以重复确认单据！");
        if (status == -1)
            throw new DataValidateException("不可以确认已作废单据！");
        // 当前用户是设备操作员
        boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);
        if (isFPL) {
            if (Utils.isEmpty(entityH.getTransferCode_()))
                throw new DataValidateException("车牌号为空，请选择指定的车牌号！");
        } else {
            if (Utils.isEmpty(entityH.getHCode_()))
                throw new DataValidateException("还库人员不允许为空！");
        }
        entityH.setStatus_(1);
        entityH.setFinal_(true);
        entityH.post();

        EntityMany<ChargeOfficeSupplyBEntity> items = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new DataValidateException("单身记录为空，不允许确认单据！"));
        // Each line is marked final, and its quantity is then applied to stock and class usage,
        // with the header's employee and department recorded on the stock record.
        for (ChargeOfficeSupplyBEntity item : items) {
            item.setFinal_(true);
            item.post();
            updateWareStock(handle, item, entityH.getHCode_(), entityH.getDeptCode_());
        }

        String tempStr = String.format("%s 确认了草稿状态的物品还库单 %s", handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }


    /**
     * Voids a draft. It requires the recycle permission and rejects headers that are already
     * voided or final. Lines and stock are not touched; only the header status becomes -1.
     */
    private void updateStatus3(String tbNo, IHandle handle) throws TBNoNotFindException, WorkingException, DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.at");
        DataValidateException.stopRun("您没有还库单作废权限，不允许作废", !ps.isRecycle());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        int status = entityH.getStatus_();
        if (status == -1)
            throw new WorkingException("不可以重复作废单据！");
        if (entityH.getFinal_())
            throw new WorkingException("您不可以直接作废已生效的单据！");
        entityH.setStatus_(-1);
        entityH.post();

        String tempStr = String.format("%s 作废了草稿状态的物品还库单 %s", handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }


    /**
     * Returns one line's quantity to stock. num holds the negated quantity, so subtracting it adds
     * the quantity: Num_ 5 gives num -5, and a stock of 10 becomes 15. The stock record is found
     * through the source line referenced by BUNo_ and BUIt_, or through the line itself when BUIt_
     * is null.
     */
    private void updateWareStock(IHandle handle, ChargeOfficeSupplyBEntity cosB, String hCode, String deptCode) throws DataValidateException {
        final double num = -cosB.getNum_(); // 还库数量为负数
        final String cwCode = cosB.getCWCode_();

        ChargeOfficeSupplyBEntity sourceB = cosB.getBUIt_() == null ? null
                : EntityOne.open(handle, ChargeOfficeSupplyBEntity.class, cosB.getBUNo_(), cosB.getBUIt_().toString()).get();
        ChargeOfficeSupplyBEntity buB = sourceB != null ? sourceB : cosB;
        // The location counts as changed when this line's CWCode_ differs from the source line's.
        boolean isChangeCW = buB != null && !buB.getCWCode_().equals(cwCode);

        EntityOne<ChargeOfficeSupplyInfoEntity> cosi = EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, buB.getWareCode_(), buB.getCWCode_())
                .isEmptyThrow(() -> new DataValidateException(String.format("物品代码%s不存在", buB.getCWCode_())));
        ChargeOfficeSupplyInfoEntity cosInfo = cosi.get();
        // With an unchanged location, the source record's stock rises by the quantity. With a
        // changed location, its stock stays as it is and only its out date, employee and
        // department are updated.
        cosInfo.setStock_(isChangeCW ? cosInfo.getStock_() : cosInfo.getStock_() - num); // 还库数量为负数
        cosInfo.setOutDate_(null);
        cosInfo.setHCode_(hCode);
        cosInfo.setDeptCode_(deptCode);
        cosi.post(cosInfo);

        // UID_ is cleared so that, when the target location has no record, the copied source
        // values are posted under the new CWCode_ with stock set to the returned quantity, such as
        // 5. An existing target record instead gains the quantity.
        if (isChangeCW) { // 更新或新增目标仓位的库存
            cosInfo.setUID_(null);
            cosi = EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, cosB.getWareCode_(), cwCode);
            if (cosi.isPresent()) {
                cosInfo = cosi.get();
                cosInfo.setStock_(cosInfo.getStock_() - num); // 还库数量为负数
            } else {
                cosInfo.setStock_(-num); // 还库数量为负数
                cosInfo.setCWCode_(cwCode);
            }
            cosInfo.setOutDate_(null);
            cosInfo.setHCode_(hCode);
            cosInfo.setDeptCode_(deptCode);
            cosi.post(cosInfo);
        }
        // 更新物品类别表中的使用数量
        EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class, cosB.getClassCode_())
                .isEmptyThrow(() -> new DataValidateException(String.format("物品代码%s不存在", cosB.getClassCode_())))
                .update(item -> {
                    // The class usage count drops by the returned quantity and may not go below
                    // zero. For example, UseNum_ 8 with Num_ 3 becomes 5, while Num_ 10 throws.
                    if (-num > item.getUseNum_())
                        throw new RuntimeException("还库数量不允许大于领用数量");
                    item.setUseNum_(item.getUseNum_() + num);
                });    // 还库数量为负数
    }


    // 按当前顺序重新编排单身序号
    private void setBodyReindex(MysqlQuery cdsTranB) {
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            cdsTranB.edit();
            // recNo() is the row's position in the dataset, so gaps or out-of-order It_ values
            // from the client are replaced by the rows' positions.
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

}
