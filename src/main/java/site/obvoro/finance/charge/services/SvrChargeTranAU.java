/*
 * Serves office-supply receipt bills of bill type AU: search and download read bills, append
 * creates a draft header, modify rewrites the header and body lines, and update_status moves a
 * bill between draft (0), confirmed (1) and voided (-1). Confirming a bill raises class stock,
 * adds the received quantity to the referenced request lines, updates per-item stock records and
 * the running cost tables, and can post the header total to accounts payable. Revoking a bill
 * applies the same quantities with the opposite sign and recalculates the later cost details. Each
 * status change runs inside one transaction opened by update_status, and the payable queue
 * requests are sent only after that commit.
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
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.RecognitionExpenditure;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.entity.ChargeOfficeCostCollectEntity;
import site.obvoro.common.finance.entity.ChargeOfficeCostDetail;
import site.obvoro.common.finance.entity.ChargeOfficeInitCost;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyBEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyClassEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyHEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyInfoEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.queue.QueueCP;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Service bean for receipt bills, reached by name through IService. The bill header is
 * ChargeOfficeSupplyHEntity with TB_ fixed to AU, and the body lines live in t_office_supply_b.
 */
@Description("物品入库单")
@Component
@LastModified(name = "王小明", date = "2024-04-16")
public class SvrChargeTranAU implements IService {

    /**
     * Running this class hands it to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeTranAU.class);
    }

    /**
     * Lists AU headers that match the optional filters in headIn. Each row is then given DeptName_
     * and HrName_, which are looked up through batch caches rather than one query per row.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // The lambda adds a condition only for each key that headIn carries, so an empty headIn
        // returns every AU bill of the company.
        DataSet dataOut = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, where -> {
            // Only TBDate_From is checked, but both From and To are passed to between, so a caller
            // that sends From must also send To.
            if (headIn.hasValue("TBDate_From")) {
                where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            }
            where.eq("TB_", TBType.AU.name()); // 强制条件
            if (headIn.hasValue("TBNo_")) {
                where.like("TBNo_", headIn.getString("TBNo_"));
            }
            if (headIn.hasValue("DeptCode_")) {
                where.eq("DeptCode_", headIn.getString("DeptCode_"));
            }
            if (headIn.hasValue("HCode_")) {
                where.eq("HCode_", headIn.getString("HCode_"));
            }
            if (headIn.hasValue("PayType_")) {
                where.eq("PayType_", headIn.getInt("PayType_"));
            }
            // Status_ has three cases. A value above -2 is an exact match, for example 0 for
            // drafts only. Exactly -2 becomes Status_ > -1, which means drafts and confirmed bills
            // but no voided ones. Any value below -2 adds no status condition at all.
            if (headIn.hasValue("Status_")) {
                if (headIn.getInt("Status_") > -2) {
                    where.eq("Status_", headIn.getInt("Status_"));
                } else if (headIn.getInt("Status_") == -2) {
                    where.gt("Status_", -1);
                }
            }
            // Opens one AND group whose four LIKE tests are joined by OR, so the search text may
            // match the remark, the supplier name, the employee code or the bill number.
            if (headIn.hasValue("SearchText_")) {
                where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("SupName_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("HCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        }).dataSet().disableStorage();
        // The caches are built once before the loop. getOrDefault then resolves each code,
        // including codes that repeat across rows.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<PhrEntity> findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            String workerName = findWorkerName.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("HrName_", workerName);
        }
        // State 1 marks success to the caller; the same holds for every other DataSet this service
        // returns.
        return dataOut.setState(1);
    }

    /**
     * 创建单据
     *
     * @return tbNo 单号
     */
    @DataValidate(value = "SupCode_", message = "供应商不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException, SupNotFindException, UserNotFindException {
        // 打开新单
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.AU);
        // 取用户对应的员工代码
        String hCode = UserList.build().get(handle.getUserCode()).orElseThrow(
                () -> new UserNotFindException(handle.getUserCode())).getPersonCode_();
        //是否存在员工代码
        if (Utils.isEmpty(hCode)) {
            //通过手机号更新员工
            String myUserMobile = UserList.build().get(handle.getUserCode()).orElseThrow(
                    () -> new UserNotFindException(handle.getUserCode())).getMobile_();
            // WorkStatus_ = 1 and setMaximum(1) pick at most one employee, so when several active
            // employees share the mobile number, one of them is taken.
            EntityOne<PhrEntity> entityHr = EntityOne.open(handle, PhrEntity.class, where -> {
                where.eq("Mobile_", myUserMobile);
                where.eq("WorkStatus_", 1);
                where.sqlText().setMaximum(1);
            });
            if (entityHr.isPresent()) {
                hCode = entityHr.get().getCode_();
                //更新用户员工代码
                DataRow headRef = DataRow.of("HCode_", hCode, "Code_", handle.getUserCode());
                // Stores the found employee code on the user account through a remote admin
                // service. A failure raises WorkingException before any bill row is inserted.
                ServiceSign svrUser = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(handle), headRef);
                if (svrUser.isFail()) {
                    throw new WorkingException(svrUser.dataOut().message());
                }
            }
        }

        // Stays empty when no employee is found. In that case the header is inserted with an empty
        // DeptCode_ and an empty HCode_, and confirming it later is rejected.
        String deptCode = "";
        if (!Utils.isEmpty(hCode)) {
            // 获取员工信息
            deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode).orElseThrow(
                            () -> new WorkingException("员工代码不存在！"))
                    .getDeptCode_();
        }

        // Effectively-final copies, so the orElseInsert lambda below can capture the values that
        // were reassigned above.
        String localHcode = hCode;
        String deptCode1 = deptCode;
        // 检查供应商是否存在
        String supCode = headIn.getString("SupCode_");
        String supName = EntityQuery.findOne(handle, SupInfoEntity.class, supCode).orElseThrow(
                        () -> new SupNotFindException(supCode))
                .getShortName_();
        // A freshly generated number that already exists raises WorkingException here instead of
        // overwriting an existing header.
        EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException(String.format("单号%s已经存在请重新尝试！", tbNo)))
                .orElseInsert(item -> {
                    item.setTB_(TBType.AU.name());
                    item.setTBNo_(tbNo);
                    item.setTBDate_(new FastDate());
                    // PayType_ 1 is the value that updateStatus0, updateStatus1 and update_status
                    // test before they touch accounts payable.
                    item.setPayType_(1); // 默认产生应付
                    item.setSupCode_(supCode);
                    item.setSupName_(supName);
                    item.setDeptCode_(deptCode1);
                    item.setHCode_(localHcode);
                    item.setType_(0);
                    // Status_ 0 with Final_ false is the draft state. Status_ 0 is the only state
                    // from which updateStatus1 can confirm a bill and updateStatus3 can void it.
                    item.setStatus_(0);
                    item.setFinal_(false);
                    item.setTOriAmount_(0.0);
                });
        // Only the new bill number is returned; the caller calls download to get the full header.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    /**
     * 获取单头/单身资料
     *
     * @param headIn 头格式
     * @return 单据
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException, TBNoNotFindException {
        // 获取单据
        String tbNo = headIn.getString("TBNo_");
        DataSet dsH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .dataSet().disableStorage();
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(dsH.current());
        // A missing department gives an empty name rather than an error. An HCode_ that is set but
        // unknown raises WorkingException below.
        Optional<DeptEntity> deptOption = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("DeptCode_"));
        String deptName = deptOption.isPresent() ? deptOption.get().getName_() : "";
        String updateName = UserList.getName(dsH.getString("UpdateUser_"));
        String appName = UserList.getName(dsH.getString("AppUser_"));
        String hrName = "";
        if (!Utils.isEmpty(dsH.getString("HCode_"))) {
            hrName = EntityQuery.findOne(handle, PhrEntity.class, dsH.getString("HCode_")).orElseThrow(
                    () -> new WorkingException("入库人员不存在!")).getName_();
        }
        dataOut.head().setValue("HrName_", hrName);
        dataOut.head().setValue("DeptName_", deptName);
        dataOut.head().setValue("UpdateName_", updateName);
        dataOut.head().setValue("AppName_", appName);

        // Because of the inner join, a body line whose ClassCode_ has no row in
        // t_office_supply_class is left out of the result.
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.*,wc.WareName_,wc.IsSerialNumber_ from %s b", "t_office_supply_b");
        dsB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_",
                "t_office_supply_class");
        // tbNo goes through escapeSql because it is placed inside a quoted SQL literal.
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), escapeSql(tbNo));
        dsB.add("order by b.TBNo_,b.It_");
        dsB.open();
        // 导出资料
        dataOut.appendDataSet(dsB);
        return dataOut.setState(1);
    }

    /**
     * 保存单据
     *
     * @param dataIn 单据
     * @return 保存后的单据
     */
    @DataValidates(value = {
            @DataValidate(value = "TBNo_", message = "单号不允许为空！"),
            @DataValidate(value = "HCode_", message = "入库人不允许为空！"),
            @DataValidate(value = "SupCode_", message = "供应商不允许为空！")
    })
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException, WorkingException, SupNotFindException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // Final_ is read from the client header here; the stored bill is checked again below.
            if (headIn.getBoolean("Final_")) {
                throw new WorkingException("调用错误，不能保存已生效的数据");
            }
            String tbNo = headIn.getString("TBNo_");
            EntityOne<ChargeOfficeSupplyHEntity> cdsTranH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new WorkingException(String.format("单号%s不存在", tbNo)));
            ChargeOfficeSupplyHEntity entityH = cdsTranH.get();
            // The stored Final_ flag is the one that blocks saving a confirmed bill, whatever the
            // client header says.
            if (entityH.getFinal_()) {
                throw new WorkingException("调用错误，不能保存已生效的数据");
            }
            if (headIn.hasValue("TBDate_")) {
                entityH.setTBDate_(headIn.getFastDate("TBDate_"));
            }
            if (headIn.hasValue("SupName_")) {
                entityH.setSupName_(headIn.getString("SupName_"));
            }
            entityH.setRemark_(headIn.getString("Remark_"));
            // HCode_ and PayType_ are overwritten without a hasValue test. An absent PayType_ is
            // read through getInt, which sets the bill's payable flag from whatever that returns.
            entityH.setHCode_(headIn.getString("HCode_"));
            entityH.setPayType_(headIn.getInt("PayType_"));

            String supCode = headIn.getString("SupCode_");
            String supName = EntityQuery.findOne(handle, SupInfoEntity.class, supCode).orElseThrow(
                            () -> new SupNotFindException(supCode))
                    .getShortName_();
            // This replaces any SupName_ set above from the header, so the stored name always
            // comes from the supplier master.
            entityH.setSupName_(supName);
            entityH.setSupCode_(supCode);

            String deptCode = headIn.getString("DeptCode_");
            // When HCode_ is given, the employee's own department wins over the DeptCode_ sent in
            // the header.
            if (headIn.hasValue("HCode_")) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_")).orElseThrow(
                                () -> new WorkingException("员工代码不存在！"))
                        .getDeptCode_();
            }
            entityH.setDeptCode_(deptCode);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_b", handle.getCorpNo(),
                    escapeSql(tbNo));
            cdsTranB.open();
            // 删除无效的单身记录
            cdsTranB.first();
            // There is no next() after delete, so the loop relies on delete leaving the cursor on
            // the following row.
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                } else {
                    cdsTranB.delete();
                }
            }
            // The limit is checked after the unmatched lines have been deleted, but nothing has
            // been committed at that point.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存!", dataIn.size() > 500);
            // 开始更新资料
            double totalAmount = 0;
            // 点击保存时，修改每个记录的金额
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // Stored lines found by It_ keep their WareCode_ and FCNo_/FCIt_. Only appended
                // lines take those values from dataIn, together with CorpNo_, TBNo_ and Final_
                // copied from the header.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), "CorpNo_", "TBNo_", "Final_");
                    cdsTranB.setValue("WareCode_", dataIn.getString("WareCode_"));
                    cdsTranB.setValue("FCNo_", dataIn.getString("FCNo_"));
                    cdsTranB.setValue("FCIt_", dataIn.getInt("FCIt_"));
                }
                cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                // The line amount is Price_ × Num_ passed through Utils.roundTo with -2, and the
                // running total below adds up these stored values.
                cdsTranB.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("Price_") * dataIn.getDouble("Num_"), -2));
                cdsTranB.post();
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }
            // 更新总金额
            entityH.setTOriAmount_(totalAmount);
            entityH.post();
            // Renumbering runs after the lines are saved, so the It_ values a client sent may come
            // back changed in the returned rows.
            setBodyReindex(cdsTranB);
            DataSet dataOut = new DataSet();
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * 传入的单据状态：
     * 0：撤销为草稿；
     * 1：生效；
     * -1：作废；
     *
     * @param headIn 单号
     * @return 是否修改成功
     */
    public boolean update_status(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            switch (status) {
                case -1:
                    updateStatus3(handle, headIn);
                    break;
                case 0:
                    updateStatus0(handle, headIn);
                    break;
                case 1:
                    updateStatus1(handle, headIn);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            // The commit comes before the queue requests, so the status change is already stored
            // when a request is sent.
            tx.commit();
            headIn.setValue("TB_", TBType.AU.name());
            // For statuses 0 and 1 the helper has already copied PayType_ and SupCode_ from the
            // stored bill into headIn. For -1 these are whatever the caller sent.
            int payType = headIn.getInt("PayType_");
            if (payType == 1) {
                if (status == 0) {
                    String billNo = headIn.getString("BillNo_");
                    // Revoking queues a void request only when verifyCP reports that the payable
                    // bill was not created by hand and the caller's Source_ is 0.
                    FinanceTools.CreateType createType = IBillSource.verifyCP(handle, billNo, tbNo, false, headIn.getString("SupCode_"));
                    if (createType != FinanceTools.CreateType.手动建立 && headIn.getInt("Source_") == 0) {
                        new QueueCP().request_作废(handle, headIn);
                    }
                } else if (status == 1) {
                    // Confirming queues a payable creation only for suppliers whose expenditure
                    // recognition is set to recognise on purchase.
                    if (FinanceTools.getSupIncome(handle, headIn.getString("SupCode_")) == RecognitionExpenditure.ExpenditureEnum.进货即确认支出) {
                        new QueueCP().request_创建(handle, headIn);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Builds printable data: a head with display names, the type label, the company name and the
     * printing user, plus body rows joined with the class names. A bill number that is not found
     * leaves the head empty, but the body query still runs.
     */
    public DataSet getDetailData(IHandle handle, DataRow headIn)
            throws WorkingException {
        DataSet dataOut = new DataSet();
        DataRow cdsTranH = dataOut.head();
        DataSet cdsTranB = dataOut;
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        //单头
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_h", handle.getCorpNo(),
                escapeSql(tbNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("SupName_"));
            cdsTranH.setValue("HCode_", cdsTmp.getString("HCode_"));
            // 单据类型转为中文
            switch (cdsTmp.getInt("Type_")) {
                case 0:
                    cdsTranH.setValue("TypeName_", "杂项费用");
                    break;
                case 1:
                    cdsTranH.setValue("TypeName_", "制造费用");
                    break;
                case 2:
                    cdsTranH.setValue("TypeName_", "管理费用");
                    break;
                case 3:
                    cdsTranH.setValue("TypeName_", "销售费用");
                    break;
                default:
                    break;
            }
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);
            ReportOptions app = new ReportOptions(handle);
            cdsTranH.setValue("CorpName_", app.getCorpName());
            //员工代码转员工名称
            String hrName = EntityQuery.findOne(handle, PhrEntity.class, cdsTmp.getString("HCode_")).orElseThrow(
                    () -> new WorkingException("入库人员不存在!")).getName_();
            cdsTranH.setValue("HrName_", hrName);
            String printUser = UserList.getName(handle.getUserCode());
            cdsTranH.setValue("PrintUser_", printUser);
            // AppUser_ is overwritten with the user's display name, so the head carries a name
            // where the table stores a code.
            String appName = UserList.getName(cdsTmp.getString("AppUser_"));
            cdsTranH.setValue("AppUser_", appName);
        }
        // Reuses the same query object for the body: clear() drops the header SQL and its rows
        // before new SQL is added.
        cdsTmp.clear();
        //单身
        cdsTmp.add("select b.*,wc.WareName_ from %s b", "t_office_supply_b");
        cdsTmp.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(),
                escapeSql(tbNo));
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current());
            cdsTranB.post();
        }
        return dataOut.setState(1);
    }

    // 撤销单据
    private void updateStatus0(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String tbNo = headIn.getString("TBNo_");

        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.au");
        DataValidateException.stopRun("您没有进库单撤销权限，不允许撤销单据！", ps.isCancel() == false);

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .get();
        // Only a bill that is neither draft (0) nor voided (-1) gets past these checks, which in
        // practice means a confirmed bill.
        if (entityH.getStatus_() == 0) {
            throw new WorkingException("不可以重复撤消单据！");
        } else if (entityH.getStatus_() == -1) {
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤消！", entityH.getUpdateDate_(), entityH.getUpdateUser_()));
        }
        // 读出表身检查是否领用
        DataSet db = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo).dataSet().disableStorage();
        // 判断有无领用
        if (existBU(db, handle)) {
            throw new WorkingException(String.format("此单据 %s 中存在已领用的物品，不允许撤消！", tbNo));
        }

        // 是否已抛转至财务
        ITransferAcc accBean = ITransferAcc.getBean(TBType.AU);
        // A missing transfer bean skips this check instead of failing.
        if (accBean != null && accBean.isToAccAP(handle, tbNo)) {
            throw new DataValidateException("此单已抛转至财务不允许撤销！");
        }

        // The header is posted as a draft before the body is reversed. Any failure in the loop
        // below still happens before update_status commits.
        entityH.setStatus_(0);
        entityH.setBillNo_("");
        entityH.setToBill_(IBillSource.ToBillTypeEnum.待抛转);
        entityH.setFinal_(false);
        entityH.post();
        EntityMany<ChargeOfficeSupplyBEntity> emptyThrow = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new WorkingException("单身记录为空，不允许确认单据！"));
        for (ChargeOfficeSupplyBEntity item : emptyThrow) {
            // 修改单身的确认信息
            item.setFinal_(false);
            item.post();
            // 更新实时库存
            updateWareStock(item.getClassCode_(), -item.getNum_(), handle);
            // 扣减对应仓别的库存资料
            updateWareInfo(item, handle);
            // 对应的单据更新入库的数量
            updateInNum(item.getFCNo_(), String.valueOf(item.getFCIt_()), -item.getNum_(), handle);
            //更新成本和成本明细以及该物品的所有已确认的单据的成本
            updateCostAndDetail(handle, item.getTBNo_(), item.getIt_());
        }
        // 抛转应付
        if (entityH.getPayType_() == 1) {
            UpdateManager um = new UpdateManager(handle);
            um.setBookMonth(entityH.getTBDate_().getYearMonth());
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(entityH.getSupCode_());
            data.setDate(entityH.getTBDate_());
            data.setCurrency(new CurrencyRate().DefaultCurrency());
            // The same total that confirmation posted, negated, so the supplier's payable balance
            // for that book month nets to zero.
            data.setAddAmount(entityH.getTOriAmount_() * -1);
            um.execute();
        }
        String tempStr = String.format("%s 撤消了已生效的物品进库单 %s", handle.getUserCode(),
                tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        // These values go back to update_status, which uses BillNo_, PayType_ and SupCode_ to
        // decide whether to queue a payable void.
        headIn.setValue("BillNo_", entityH.getBillNo_());
        headIn.setValue("TBNo_", entityH.getBillNo_());
        headIn.setValue("SrcNo_", entityH.getTBNo_());
        headIn.setValue("PayType_", entityH.getPayType_());
        headIn.setValue("SupCode_", entityH.getSupCode_());
    }

    /**
     * True as soon as any body line's WareCode_ appears on a non-voided BU bill. An empty body
     * returns false.
     */
    private boolean existBU(DataSet cdsTranB, IHandle handle) {
        boolean result = false;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            boolean isExists = getBUNo(cdsTranB.getString("WareCode_"), handle);
            if (isExists) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Limited to one row because only existence matters. Status_ > -1 counts both draft and
     * confirmed BU bills.
     */
    private boolean getBUNo(String wareCode, IHandle handle) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.setMaximum(1);
        ds.add("select * from %s b", "t_office_supply_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_office_supply_h");
        ds.add("where b.CorpNo_='%s' and b.WareCode_='%s' and h.TB_='BU' and h.Status_>-1",
                handle.getCorpNo(), escapeSql(wareCode));
        ds.open();
        return !ds.eof();
    }

    /**
     * Backslashes are doubled first so that the backslash added before each quote is not doubled
     * again. For example, a'b becomes a\'b. A null value is returned as null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // 生效操作
    private void updateStatus1(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String tbNo = headIn.getString("TBNo_");

        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.au");
        DataValidateException.stopRun("您没有进库单生效权限，不允许生效单据！", ps.isFinish() == false);

        // 更新H_单据资料
        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .get();
        int status = entityH.getStatus_();
        // A voided bill (-1) is rejected here and cannot be confirmed.
        if (status == 1) {
            throw new WorkingException("不可以重复确认单据！");
        }
        if (status == -1) {
            throw new WorkingException("此单据已作废，不允许确认！");
        }
        if (Utils.isEmpty(entityH.getHCode_())) {
            throw new WorkingException("入库人员不允许为空！");
        }

        // Header fields are set before the body checks. A zero-quantity line below still aborts
        // the whole transaction that update_status opened.
        entityH.setStatus_(1);
        entityH.setFinal_(true); // 单据生效
        entityH.setUpdateUser_(handle.getUserCode());
        entityH.setUpdateDate_(new Datetime());
        entityH.post();

        // 更新单身内容
        EntityMany<ChargeOfficeSupplyBEntity> entitys = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo)
                .isEmptyThrow(() -> new WorkingException("单身记录为空，不允许确认单据！"));
        for (ChargeOfficeSupplyBEntity item : entitys) {
            // A zero quantity is refused because it would change neither stock nor cost and would
            // still create a cost detail row.
            if (item.getNum_() == 0) {
                throw new WorkingException(String.format("序 %s 入库数量不允许为0", item.getIt_()));
            }
            //将表身的生效状态改为生效
            item.setFinal_(true);
            item.post();
            //更新物品的实时库存
            updateWareStock(item.getClassCode_(), item.getNum_(), handle);
            //对应的单据更新入库的数量
            updateInNum(item.getFCNo_(), String.valueOf(item.getFCIt_()), item.getNum_(), handle);
        }

        // 更新库存资料、部门、领用人、一些新的单据信息
        DataSet dataOutB = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo).dataSet().disableStorage();
        dataOutB.first();
        while (dataOutB.fetch()) {
            //更新库存资料的入库日期、部门、领用人、数量、单价等信息
            appendToWareInfo(dataOutB.current(), entityH.getDeptCode_(), entityH.getHCode_(), entityH.getTBDate_(), handle);
            //增加或者更新成本总表和成本明细 生效：数量相加、总金额相加、单价=总金额/总数量（除数=0时，单价均为0）
            appendCostAndDetail(handle, dataOutB.current());
        }

        String tempStr = String.format("%s 确认了草稿状态的物品进库单 %s", handle.getUserCode(),
                tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        // 抛转应付
        if (entityH.getPayType_() == 1) {
            UpdateManager um = new UpdateManager(handle);
            um.setBookMonth(entityH.getTBDate_().getYearMonth());
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(entityH.getSupCode_());
            data.setDate(entityH.getTBDate_());
            data.setCurrency(new CurrencyRate().DefaultCurrency());
            // Posts the header total, which modify computed as the sum of the line amounts, to the
            // supplier in the book month of the bill date.
            data.setAddAmount(entityH.getTOriAmount_());
            um.execute();
        }
        headIn.setValue("SupCode_", entityH.getSupCode_());
        headIn.setValue("PayType_", entityH.getPayType_());
    }

    /**
     * 增加或者更新成本总表和成本明细 生效：数量相加、总金额相加、单价=总金额/总数量（除数=0时，单价均为0）
     *
     * @param handle 连接上下文
     * @param headIn 单身记录
     */
    private void appendCostAndDetail(IHandle handle, DataRow headIn) {//数量  总金额  单价
        // The class row must exist, because get() is dereferenced right after this without a null
        // check.
        ChargeOfficeSupplyClassEntity classEntity = EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class, headIn.getString("ClassCode_")).get();
        EntityOne<ChargeOfficeCostCollectEntity> collectOne = EntityOne.open(handle, ChargeOfficeCostCollectEntity.class, classEntity.getWareName_(), headIn.getString("WareSpec_"));
        ChargeOfficeCostCollectEntity collectEntity = collectOne.get();
        double lastAmount = 0;
        double num = 0;
        if (collectEntity != null) {
            num = collectEntity.getNum_();
            lastAmount = collectEntity.getAmount_();
        } else {
            ChargeOfficeInitCost initCost = EntityOne.open(handle, ChargeOfficeInitCost.class, classEntity.getWareName_(), headIn.getString("WareSpec_")).get();
            if (initCost != null) {
                num = initCost.getStock_();
                lastAmount = (initCost.getInup_() * initCost.getStock_());
            }
        }
        double lastAmount1 = headIn.getDouble("Num_") * headIn.getDouble("Price_");
        double amount1 = lastAmount + lastAmount1;
        double num1 = num + headIn.getDouble("Num_");
        final double costUp1;
        if (num1 == 0) {
            costUp1 = 0;
        } else {
            costUp1 = Utils.roundTo(amount1 / num1, -2);
        }
        // orElseInsert writes a detail only when none exists for this bill and item, so an
        // existing detail is left unchanged.
        EntityOne<ChargeOfficeCostDetail> detailOne = EntityOne.open(handle, ChargeOfficeCostDetail.class, headIn.getString("TBNo_"), headIn.getString("It_"));
        detailOne.orElseInsert(itemDetail -> {
            itemDetail.setTb_date_(new Datetime());
            itemDetail.setTbno_(headIn.getString("TBNo_"));
            itemDetail.setIt_(headIn.getInt("It_"));
            itemDetail.setDesc_(classEntity.getWareName_());
            itemDetail.setSpec_(headIn.getString("WareSpec_"));
            itemDetail.setInup_(headIn.getDouble("Price_"));
            itemDetail.setAmount_(lastAmount1);
            itemDetail.setNum_(headIn.getDouble("Num_"));
            itemDetail.setLastup_(headIn.getDouble("Price_"));
            itemDetail.setCostup_(costUp1);
            itemDetail.setCost_amount_(amount1);
            itemDetail.setCost_stock_(num1);
        });
        // An existing summary is updated in place, and a missing one is inserted with the same
        // quantity, amount and cost price.
        collectOne.update(itemUpdate -> {
            itemUpdate.setCost_up_(costUp1);
            itemUpdate.setNum_(num1);
            itemUpdate.setAmount_(amount1);
        }).orElseInsert(item -> {
            item.setCost_up_(costUp1);
            item.setDesc_(classEntity.getWareName_());
            item.setSpec_(headIn.getString("WareSpec_"));
            item.setNum_(num1);
            item.setAmount_(amount1);
        });
    }

    /**
     * 更新本次入库单引用的请购单的入库数量
     *
     * @param fcNo   请购单号
     * @param fcIt   请购单单序
     * @param num    入库数量
     * @param handle 连接上下文
     * @throws WorkingException 单序不存在或进库数量大于请购数量
     */
    private void updateInNum(String fcNo, String fcIt, double num, IHandle handle) throws WorkingException {
        // fcNo and fcIt locate the referenced line in the same body table; the check then limits
        // its cumulative received quantity.
        ChargeOfficeSupplyBEntity entity = EntityOne.open(handle, ChargeOfficeSupplyBEntity.class, fcNo, fcIt)
                .isEmptyThrow(() -> new WorkingException(String.format("单号%s的单序%s不存在", fcNo, fcIt)))
                .get();
        // The limit compares the accumulated InNum_ plus this quantity with the requested
        // quantity. A negative num (reversal) only lowers the total.
        if (entity.getInNum_() + num > entity.getNum_()) {
            // For example, with Num_ 10 and InNum_ 8, a receipt of 3 is refused, while a receipt
            // of 2 brings InNum_ to 10.
            throw new WorkingException("进库数量不允许大于请购数量");
        }
        entity.setInNum_(entity.getInNum_() + num);
        entity.post();
    }

    /**
     * 更新库存资料的入库日期、部门、领用人、数量、单价等信息，不存在则新增
     *
     * @param record 单身记录
     * @param handle 连接上下文
     */
    private void appendToWareInfo(DataRow record, String deptCode, String hCode, Datetime tbDate, IHandle handle) {
        // Looked up by WareCode_ alone. Unlike updateWareInfo, which also matches CWCode_, this
        // sets Stock_ to the line quantity instead of adding to it.
        String wareCode = record.getString("WareCode_");
        EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, wareCode).update(itemUpdate -> {
            itemUpdate.setStock_(record.getDouble("Num_"));
            itemUpdate.setInDate_(tbDate);
            itemUpdate.setPrice_(record.getDouble("Price_"));
            itemUpdate.setRemark_(record.getString("Remark_"));
            itemUpdate.setWareSpec_(record.getString("WareSpec_"));
            itemUpdate.setDeptCode_(deptCode);
            itemUpdate.setHCode_(hCode);
            itemUpdate.setCWCode_(record.getString("CWCode_"));
        }).orElseInsert(item -> {
            item.setClassCode_(record.getString("ClassCode_"));
            item.setWareCode_(wareCode);
            item.setWareSpec_(record.getString("WareSpec_"));
            item.setUnit_(record.getString("Unit_"));
            item.setDeptCode_(deptCode);
            item.setHCode_(hCode);
            item.setPrice_(record.getDouble("Price_"));
            item.setStock_(record.getDouble("Num_"));
            item.setRemark_(record.getString("Remark_"));
            item.setInDate_(tbDate);
            item.setOutDate_(null);
            item.setScrapDate_(null);
            item.setCWCode_(record.getString("CWCode_"));
        });
    }

    /**
     * 按物品与仓别扣减库存资料的库存，若库存不存在或不足中断程序执行
     *
     * @param handle 连接上下文
     * @throws WorkingException 库存不存在或扣减后为负数
     */
    private void updateWareInfo(ChargeOfficeSupplyBEntity entity, IHandle handle) throws WorkingException {
        String wareCode = entity.getWareCode_();
        String cwCode = entity.getCWCode_();
        // The class row is read only to put the ware name in the error messages.
        ChargeOfficeSupplyClassEntity entity1 = EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class, entity.getClassCode_()).get();
        EntityOne<ChargeOfficeSupplyInfoEntity> entity2 = EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, where -> {
            where.eq("WareCode_", wareCode);
            where.eq("CWCode_", cwCode);
        }).isEmptyThrow(() -> new WorkingException(String.format("物品 %s 在仓别 %s 不存在库存，请确认！", entity1.getWareName_(), cwCode)));
        ChargeOfficeSupplyInfoEntity charge = entity2.get();
        if ((charge.getStock_() - entity.getNum_()) < 0) {
            throw new WorkingException(String.format("物品 %s 在仓别 %s 扣减库存后为负数！", entity1.getWareName_(), cwCode));
        }
        charge.setStock_(charge.getStock_() - entity.getNum_());
        charge.post();
    }

    // 更新实时库存
    private void updateWareStock(String classCode, double num, IHandle handle) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "t_office_supply_class");
        ds.add("where CorpNo_='%s' and ClassCode_='%s'", handle.getCorpNo(), escapeSql(classCode));
        ds.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("Stock_", ds.getDouble("Stock_") + num);
            ds.post();
        }
    }

    /**
     * Removes the cost detail of one revoked line and rebuilds the running cost of later details.
     * The starting point is the last detail dated before the removed one, or the initial cost
     * record, or zeros. Each later detail then updates the running figures in date order, and the
     * item's cost summary ends with the last values.
     */
    private void updateCostAndDetail(IHandle handle, String tbNo, int it) {
        double costStock = 0;
        double costUp = 0;
        double costAmount = 0;
        double LastUp = 0;
        // 撤销的单据的明细
        EntityOne<ChargeOfficeCostDetail> entityOne = EntityOne.open(handle, ChargeOfficeCostDetail.class, tbNo, "" + it);
        if (entityOne.isPresent()) {
            ChargeOfficeCostDetail entity = entityOne.get();
            String desc = entity.getDesc_();
            String spec = entity.getSpec_();
            // 删除撤销单据的明细
            entityOne.delete();
            // 最后一条有效的明细
            BuildQuery f = new BuildQuery(handle);
            f.add("select * from %s", "t_office_cost_detail");
            f.add("where corp_no_='%s' and desc_='%s' and spec_='%s' and tb_date_ < '%s'", handle.getCorpNo(), escapeSql(desc),
                    escapeSql(spec), entity.getTb_date_());
            f.add("order by tb_date_ DESC");
            f.setMaximum(1);
            DataSet beforeDataSet = f.openReadonly();

            // 在这条明细之后的所有明细
            BuildQuery f2 = new BuildQuery(handle);
            f2.add("select * from %s", "t_office_cost_detail");
            f2.add("where corp_no_='%s' and desc_='%s' and spec_='%s' and tb_date_ > '%s'", handle.getCorpNo(), escapeSql(desc),
                    escapeSql(spec), entity.getTb_date_());
            f2.add("order by tb_date_");
            DataSet afterDataSet = f2.openReadonly();
            ChargeOfficeInitCost entityInit = EntityOne.open(handle, ChargeOfficeInitCost.class, desc, spec).get();
            // With no earlier detail, the run starts from the initial stock and price. For
            // example, 10 units at 10 give costAmount 100.
            if (beforeDataSet.eof()) {
                if (entityInit != null) {
                    costStock = entityInit.getStock_();
                    costUp = entityInit.getInup_();
                    LastUp = entityInit.getInup_();
                    costAmount = costStock * costUp;
                }//else 设为0 无处理
            } else {
                costStock = beforeDataSet.getDouble("cost_stock_");
                costUp = beforeDataSet.getDouble("costup_");
                LastUp = beforeDataSet.getDouble("costup_");
                costAmount = beforeDataSet.getDouble("cost_amount_");
            }
            if (!afterDataSet.eof()) {
                while (afterDataSet.fetch()) {
                    // The first two characters of the bill number decide the direction. AU rows
                    // add their quantity and amount and record their own unit price as LastUp. Any
                    // other prefix removes quantity valued at the current cost price.
                    if (TBType.AU.name().equals(afterDataSet.getString("tbno_").substring(0, 2))) {
                        costStock = costStock + afterDataSet.getDouble("num_");
                        costAmount = costAmount + afterDataSet.getDouble("amount_");
                        // Zero running stock gives a zero cost price, as in appendCostAndDetail.
                        costUp = costStock == 0 ? 0 : costAmount / costStock;
                        LastUp = afterDataSet.getDouble("inup_");
                    } else {
                        costStock = costStock - afterDataSet.getDouble("num_");
                        // For example, with 15 units worth 160 and an issue of 3, the amount
                        // becomes 160 minus 3 × (160 / 15), which is 128, for 12 units, and the
                        // unit cost stays the same.
                        costAmount = costAmount - afterDataSet.getDouble("num_") * costUp;
                        costUp = costStock == 0 ? 0 : costAmount / costStock;
                    }

                    // Copies kept for the lambda, because the running variables change on every
                    // row.
                    double fcostStock = costStock;
                    double fcostAmount = costAmount;
                    double fcostUp = costUp;
                    double fLastUp = LastUp;
                    EntityOne<ChargeOfficeCostDetail> afterDetail = EntityOne.open(handle, ChargeOfficeCostDetail.class, afterDataSet.getString("tbno_"), afterDataSet.getString("it_"));
                    afterDetail.update(item -> {
                        item.setCost_amount_(fcostAmount);
                        item.setCostup_(fcostUp);
                        item.setCost_stock_(fcostStock);
                        item.setLastup_(fLastUp);
                        // For AU rows the amount is the row's own unit price times its quantity.
                        // For other rows LastUp still holds the cost price from the previous step,
                        // so the amount is that price times the quantity.
                        item.setAmount_(fLastUp * afterDataSet.getDouble("num_"));
                    });
                    LastUp = costUp;
                }
            }
            double finalCostStock = costStock;
            double finalCostAmount = costAmount;
            double finalCostUp = costUp;
            // Only an existing summary is updated here. When none exists, nothing is inserted.
            EntityOne.open(handle, ChargeOfficeCostCollectEntity.class, desc, spec)
                    .update(item -> {
                        item.setNum_(finalCostStock);
                        item.setAmount_(finalCostAmount);
                        item.setCost_up_(finalCostUp);
                    });
        }
    }

    /**
     * Voids a draft bill after checking the recycle permission. A bill whose Final_ flag is set
     * must be revoked first, so voiding never touches stock, cost or payable records.
     */
    private void updateStatus3(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.au");
        DataValidateException.stopRun("您没有进库单作废权限，不允许作废！", ps.isRecycle() == false);

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .get();
        int status = entityH.getStatus_();
        if (status == -1) {
            throw new WorkingException("不可以重复作废单据！");
        }
        //生效的单据不允许作废
        if (entityH.getFinal_()) {
            throw new WorkingException("您不可以直接作废已生效的单据！");
        }
        // 作废单据
        entityH.setStatus_(-1);
        entityH.post();
        String tempStr = String.format("%s 作废了草稿状态的物品入库单 %s", handle.getUserCode(),
                tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * Gives each body row It_ equal to its recNo, so the line numbers follow the current row
     * order, for example after lines were deleted in modify.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // 按记录顺序重排项次
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }
}
