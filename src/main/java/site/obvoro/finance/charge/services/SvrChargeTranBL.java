/*
 * Runs the item scrap document (document type BL) from draft to voided or in effect. search lists
 * headers with department and worker names filled in, and append creates a draft header under a
 * newly generated number. download returns one header with its body lines, and modify rewrites the
 * header and lines in a transaction, recomputing amounts and renumbering lines. update_status
 * sends the request to one of three private transitions. These transitions check permission and
 * current status, set Final_ on the header and lines, and update each item's info record through
 * updateWareStock. Status values used throughout are -1 voided, 0 draft and 1 in effect.
 */
package site.obvoro.finance.charge.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import site.obvoro.common.finance.entity.ChargeOfficeSupplyHEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyInfoEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.mis.other.HistoryLevel;

@Description("物品报废单")
@Component
@LastModified(name = "李明", date = "2024-04-15")
public class SvrChargeTranBL implements IService {

    /**
     * Standalone entry point that only passes this class to ServiceSign.buildSourceCode; none of
     * the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeTranBL.class);
    }

    /**
     * Builds the header query from whichever optional fields headIn carries, always limited to BL
     * documents, then fills in department and worker display names row by row.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, where -> {
            // The date range is applied only when TBDate_From is present; TBDate_To is read in
            // that case even if the caller left it empty.
            if (headIn.hasValue("TBDate_From")) {
                where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            }
            where.eq("TB_", TBType.BL.name());
            if (headIn.hasValue("TBNo_")) {
                where.like("TBNo_", headIn.getString("TBNo_"));
            }
            if (headIn.hasValue("Status_")) {
                // Any value above -2 matches that status exactly. -2 selects every status above
                // -1, which excludes voided documents. Values below -2 add no status filter.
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
            // The car number arrives under car_num__name but is stored on the header as
            // TransferCode_.
            if (headIn.hasValue("car_num__name")) {
                where.eq("TransferCode_", headIn.getString("car_num__name"));
            }
            // The search text is matched as a LIKE against four columns joined with OR, and the
            // group is ANDed with the other filters.
            if (headIn.hasValue("SearchText_")) {
                where.AND()
                        .like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or()
                        .like("HCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or()
                        .like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or()
                        .like("TransferCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        }).dataSet().disableStorage();
        /** 读取快照 */
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // The batch caches resolve codes to names inside the loop, so each row does not need its
        // own query.
        BatchCache<PhrEntity> findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            // If a code is not found, getOrDefault supplies the name, so an unknown or empty code
            // does not stop the listing.
            String workerName = findWorkerName.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_"));
            // 填充返回值
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("HrName_", workerName);
        }
        return dataOut.setState(1);
    }

    /**
     * The document number is generated before the user's person code is resolved, so a failure
     * below does not give the number back.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException, UserNotFindException {
        var tbNo = BuildTBNo.CreateOfTB(handle, TBType.BL);

        // Throws UserNotFindException if the logged-in user is not in the user list.
        String hCode = UserList.build().get(handle.getUserCode())
                .orElseThrow(() -> new UserNotFindException(handle.getUserCode()))
                .getPersonCode_();
        // When the user has no person code, the first active worker (WorkStatus_ 1) with the same
        // mobile number is used, and the match is written back to the user record.
        if (Utils.isEmpty(hCode)) {
            String myUserMobile = UserList.build().get(handle.getUserCode())
                    .orElseThrow(() -> new UserNotFindException(handle.getUserCode()))
                    .getMobile_();
            EntityOne<PhrEntity> entityHr = EntityOne.open(handle, PhrEntity.class, where -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            if (entityHr.isPresent()) {
                hCode = entityHr.get().getCode_();
                //修改人员信息中的员工代码
                var svr2 = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(handle),
                        DataRow.of("HCode_", hCode, "Code_", handle.getUserCode()));
                // If the remote update of the user record fails, the document is not created and
                // the remote message is passed on.
                if (svr2.isFail()) {
                    throw new WorkingException(svr2.dataOut().message());
                }
            }
        }
        // Copies into effectively final locals are needed because the insert lambda below cannot
        // capture the reassigned hCode and deptCode.
        String localHcode = hCode;
        String deptCode = "";
        // With no person code the draft is created with an empty department code; with a code that
        // has no worker record, append fails.
        if (!Utils.isEmpty(hCode)) {
            deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode).orElseThrow(() -> new WorkingException("员工代码不存在！")).getDeptCode_();
        }
        String deptCode1 = deptCode;
        // If the generated number is already present, append throws instead of overwriting.
        // Otherwise it inserts a draft dated today with status 0, Final_ false and a zero total.
        EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isPresentThrow(() -> new WorkingException(String.format("单号%s已经存在请重新尝试！", tbNo))).orElseInsert(item -> {
            item.setTB_(TBType.BL.name());
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setType_(0);
            item.setStatus_(0);
            item.setDeptCode_(deptCode1);
            item.setFinal_(false);
            item.setTOriAmount_(0D);
            item.setHCode_(localHcode);
        });
        // Only the new number is returned; the caller loads the rest of the document with
        // download.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataException {
        String tbNo = headIn.getString("TBNo_");
        // Throws TBNoNotFindException when no header has this number.
        DataSet dsH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .dataSet()
                .disableStorage();

        DataSet dataOut = new DataSet();

        // Device operators work with a car number in TransferCode_ instead of a worker, so the
        // plate number is looked up in the car registration table.
        if (ObvoroCommon.isQFDeviceOperator(handle)) {
            String carNum = dsH.getString("TransferCode_");
            if(StringUtils.isNotBlank(carNum)) {
                //根据车辆信息表获取车牌号
                MysqlQuery dsB = new MysqlQuery(handle);
                dsB.add("select par.car_num_,par.car_no_ from %s par", "p_car_registration");
                dsB.add("where par.corp_no_='%s' and par.car_num_='%s'", handle.getCorpNo(), Utils.safeString(carNum));
                dsB.openReadonly();
                // Car fields are set only when a registration row is found for this company and
                // car number; otherwise they are left out of the head.
                if (!dsB.eof()) {
                    dataOut.head().setValue("car_no_", dsB.getValue("car_no_"));
                    dataOut.head().setValue("car_num_", carNum);
                }
            }
        }

        dataOut.head().copyValues(dsH.current());
        //获取制单人名称
        String updateUser = UserList.getName(dsH.getString("UpdateUser_"));
        //获取审核人名称
        String appName = UserList.getName(dsH.getString("AppUser_"));
        //获取部门名称
        Optional<DeptEntity> deptOption = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("DeptCode_"));
        var deptName = "";
        if (deptOption.isPresent()) {
            deptName = deptOption.get().getName_();
        }
        //获取还库人名称
        String hrName = "";
        // An empty HCode_ gives an empty worker name. A code that no longer matches a worker
        // record makes the whole download fail.
        if (!Utils.isEmpty(dsH.getString("HCode_"))) {
            hrName = EntityQuery
                    .findOne(handle, PhrEntity.class, dsH.getString("HCode_"))
                    .orElseThrow(() -> new DataValidateException("报废人员不存在!"))
                    .getName_();
        }
        dataOut.head().setValue("UpdateName_", updateUser);
        dataOut.head().setValue("AppName_", appName);
        dataOut.head().setValue("DeptName_", deptName);
        dataOut.head().setValue("HrName_", hrName);

        // Because of the inner join, a body line whose ClassCode_ has no row in the class table is
        // not returned. Lines come back ordered by It_.
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.*,wc.WareName_ from %s b", "t_office_supply_b");
        dsB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), Utils.safeString(tbNo));
        dsB.add("order by b.TBNo_,b.It_");
        dsB.open();

        dataOut.appendDataSet(dsB);
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataException {
        // All header and body writes become permanent only at tx.commit at the end, so any
        // exception thrown before that point leaves the stored document as it was.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();

            // Final_ is read from the caller's header here; the stored record is checked again
            // below.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据");
            }
            String tbNo = headIn.getString("TBNo_");
            // Device operators must supply a car number, while other users must supply a worker
            // code; the same split is applied again on confirmation.
            boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);

            // The Final_ flag sent by the caller and the stored flag are checked separately, so a
            // stale client header cannot bypass the stored state.
            var cdsTranH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataValidateException(String.format("单号%s不存在", tbNo)));
            var entityH = cdsTranH.get();
            if (entityH.getFinal_()) {
                throw new DataValidateException("调用错误，不能保存已生效的数据");
            }

            if (isFPL) {
                String carNum = headIn.getString("car_num_");
                DataValidateException.stopRun("车牌号不允许为空！", Utils.isEmpty(carNum));
                entityH.setTransferCode_(carNum);
            } else {
                DataValidateException.stopRun("还库人不允许为空！", !headIn.hasValue("HCode_"));
            }

            if (headIn.hasValue("TBDate_")) {
                entityH.setTBDate_(headIn.getFastDate("TBDate_"));
            }

            entityH.setRemark_(headIn.getString("Remark_"));
            // HCode_ is written from the input in both branches, including for device operators.
            entityH.setHCode_(headIn.getString("HCode_"));
            //根据员工获取部门代码
            var deptCode = headIn.getString("DeptCode_");
            // When a worker code is given, the department comes from that worker's record and
            // replaces any DeptCode_ sent by the caller.
            if (headIn.hasValue("HCode_")) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_")).orElseThrow(() -> new DataValidateException("员工代码不存在！")).getDeptCode_();
            }
            entityH.setDeptCode_(deptCode);

            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_b", handle.getCorpNo(),
                    Utils.safeString(tbNo));
            cdsTranB.open();

            cdsTranB.first();
            // Stored lines whose It_ no longer appears in dataIn are deleted. delete() already
            // moves the cursor to the following row, so next() is called only for rows that are
            // kept.
            while (!cdsTranB.eof()) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.delete();
                } else {
                    cdsTranB.next();
                }
            }

            // 单身记录不允许超过500条
            DataValidateException.stopRun("单身记录超500笔，不允许保存，请您分多张单据保存", dataIn.size() > 500);
            //报废总金额
            double totalAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // A line whose It_ already exists is updated in place. A new line gets its It_
                // from the input, and CorpNo_, TBNo_ and Final_ are copied from the header record.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), "CorpNo_", "TBNo_", "Final_");
                }
                cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                cdsTranB.setValue("WareCode_", dataIn.getString("WareCode_"));
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                //金额等于数量和单价相乘
                cdsTranB.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("Price_") * dataIn.getDouble("Num_"), -2));
                cdsTranB.setValue("BUNo_", dataIn.getString("BUNo_"));
                cdsTranB.setValue("BUIt_", dataIn.getInt("BUIt_"));
                cdsTranB.post();
                // The header total is the sum of the rounded line amounts as stored, not a
                // rounding of the unrounded sum.
                totalAmount = totalAmount + cdsTranB.getDouble("OriAmount_");
            }
            entityH.setTOriAmount_(totalAmount);
            // The header is posted only after every line is written, so its total matches the
            // lines being saved.
            entityH.post();

            setBodyReindex(cdsTranB);

            DataSet dataOut = new DataSet();
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);

            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * 根据输入的值更新状态值
     *
     * @param handle 服务句柄
     * @param headIn -1作废 0撤销 1生效
     * @throws TBNoNotFindException
     * @throws WorkingException
     */
    public boolean update_status(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");


            switch (status) {
                case -1: //作废
                    updateStatus3(tbNo, handle);
                    break;
                case 0: //撤销
                    updateStatus0(tbNo, handle);
                    break;
                case 1: //生效
                    updateStatus1(tbNo, handle);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }

            tx.commit();
            return true;
        }
    }

    /**
     * Returns a document that is in effect to draft, clears Final_ on the header and every line,
     * and resets each item's info record.
     */
    private void updateStatus0(String tbNo, IHandle handle) throws TBNoNotFindException, WorkingException, DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.bl");
        // Requires the cancel right on the scrap document permission key.
        DataValidateException.stopRun("您没有报废单撤销权限，不允许撤销单据", !ps.isCancel());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();

        // Draft and voided documents are refused, so in practice only a document in effect is
        // reverted.
        if (entityH.getStatus_().intValue() == 0) {
            throw new WorkingException("不可以重复撤销单据！");
        }

        if (entityH.getStatus_().intValue() == -1) {
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", entityH.getUpdateDate_(), entityH.getUpdateUser_()));
        }

        entityH.setStatus_(0);
        entityH.setFinal_(false);
        entityH.post();

        // The header is already posted when an empty body throws here. The error stops the
        // transaction from committing, so that header change is not kept.
        EntityMany<ChargeOfficeSupplyBEntity> items = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo).isEmptyThrow(() -> new WorkingException("单身记录为空，不允许确认单据"));
        for (ChargeOfficeSupplyBEntity item : items) {
            item.setFinal_(false);
            item.post();

            // The line quantity is passed unchanged, while confirmation passes it negated.
            // updateWareStock looks only at the sign, so a positive quantity clears the scrap date
            // here, and a zero quantity clears it on both paths.
            updateWareStock(item.getClassCode_(), item.getWareCode_(), item.getCWCode_(), entityH.getTBDate_(), entityH.getHCode_(), entityH.getDeptCode_(), item.getNum_(), handle);
        }
        // 记录日志
        String tempStr = String.format("%s 撤销了已生效的物品报废单 %s", handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

    }

    /**
     * Puts a draft document into effect, sets Final_ on the header and every line, and stamps each
     * item's info record with the document date, worker and department.
     */
    private void updateStatus1(String tbNo, IHandle handle) throws TBNoNotFindException, DataException {
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.bl");
        DataValidateException.stopRun("您没有报废单生效权限，不允许生效单据！", !ps.isFinish());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();

        int status = entityH.getStatus_();
        // Only a draft (0) document passes these checks; documents in effect (1) and voided (-1)
        // documents are refused.
        if (status == 1) {
            throw new DataValidateException("不可以重复确认单据！");
        }
        if (status == -1) {
            throw new DataValidateException("此单据已作废，不允许确认单据！");
        }

        // This repeats the device-operator rule from modify against the stored header, so a draft
        // saved without a car number or worker cannot be confirmed.
        boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);
        if (isFPL) {
            if (Utils.isEmpty(entityH.getTransferCode_())) {
                throw new DataValidateException("车牌号为空，请选择指定的车牌号！");
            }
        } else {
            if (Utils.isEmpty(entityH.getHCode_())) {
                throw new DataValidateException("还库人员不允许为空！");
            }
        }
        entityH.setStatus_(1);
        entityH.setFinal_(true);
        entityH.post();

        // A document with no body lines cannot be confirmed; the exception stops the transaction
        // from committing the header change above.
        EntityMany<ChargeOfficeSupplyBEntity> items = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo).isEmptyThrow(() -> new DataValidateException("单身记录为空，不允许确认单据！"));
        for (ChargeOfficeSupplyBEntity item : items) {
            item.setFinal_(true);
            item.post();

            // 数量取负值，表示登记报废日期
            updateWareStock(item.getClassCode_(), item.getWareCode_(), item.getCWCode_(), entityH.getTBDate_(), entityH.getHCode_(), entityH.getDeptCode_(), -item.getNum_(), handle);
        }
        // 记录日志
        String tempStr = String.format("%s 确认了草稿状态的物品报废单 %s", handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Voids a draft. Body lines and item info records are left untouched, because a draft never
     * changed them.
     */
    private void updateStatus3(String tbNo, IHandle handle) throws TBNoNotFindException, WorkingException, DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.bl");
        DataValidateException.stopRun("您没有报废单作废权限，不允许作废！", !ps.isRecycle());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();

        int status = entityH.getStatus_();
        if (status == -1) {
            throw new WorkingException("不可以重复作废单据！");
        }
        // A document in effect must first be cancelled back to draft through status 0 before it
        // can be voided.
        if (entityH.getFinal_()) {
            throw new WorkingException("您不可以直接作废已生效的单据！");
        }
        entityH.setStatus_(-1);
        entityH.post();
        // 记录日志
        String tempStr = String.format("%s 作废了草稿状态的物品报废单 %s", handle.getUserCode(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Finds the info record by ware code and CW code and throws if none exists. The sign of num
     * sets or clears the scrap date. Worker and department are overwritten on both paths.
     */
    private void updateWareStock(String classCode, String wareCode, String cwCode, Datetime tbDate, String hCode, String deptCode, double num, IHandle handle)
            throws DataValidateException {
        EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, wareCode, cwCode).isEmptyThrow(() -> new DataValidateException(String.format("当前%s物品代码不存在", wareCode))).update(item -> {
            if (num < 0) {
                item.setScrapDate_(tbDate);
            } else {
                item.setScrapDate_(null);
            }
            item.setHCode_(hCode);
            item.setDeptCode_(deptCode);
        });
    }

    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }
}
