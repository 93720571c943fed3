/*
 * Serves the office-supply handover document of type RM: searching heads with filters, creating a
 * draft head, loading a head with its detail rows, saving edits, and confirming or voiding. Heads
 * are read from t_office_supply_h and detail rows from t_office_supply_b, both matched on CorpNo_
 * and TBNo_, and detail rows are numbered by It_. appendHead creates an empty draft, modify fills
 * it while it is still a draft, and update_status moves it to confirmed (1) or void (-1).
 * Confirming hands the linked document named by BUNo_ (the requisition in the code's comments) and
 * its item records to the receiving person and department, either in place or by splitting the
 * moved rows into a new requisition.
 */
package site.obvoro.finance.charge.services;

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
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyBEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyHEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyInfoEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Registered as a Spring component; each public method is a service entry point that receives the
 * handle plus a request row or data set and marks its output with state 1 on success.
 */
@Description("物品交接单")
@Component
@LastModified(name = "李明", date = "2024-04-15")
public class SvrChargeTranRM implements IService {

    //生成服务签名代码
    public static void main(String[] args) {
        // Generates the service signature source for this class; it is run by hand for code
        // generation and is not part of request handling.
        ServiceSign.buildSourceCode(SvrChargeTranRM.class);
    }

    /**
     * Storage is disabled on the result, so the name columns added in the loop below stay in
     * memory and are not written back to the head table.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, where -> {
            // The date range is applied only when TBDate_From is given; TBDate_To is read as it
            // stands in the same call.
            if (headIn.hasValue("TBDate_From")) {
                where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            }
            where.eq("TB_", TBType.RM.name());
            // Partial match on the document number through like, combined with the other filters
            // by AND.
            if (headIn.hasValue("TBNo_")) {
                where.like("TBNo_", headIn.getString("TBNo_"));
            }
            // Status_ above -2 is matched exactly, for example 0 for draft, 1 for confirmed, -1
            // for void; -2 turns into Status_ > -1, which returns drafts and confirmed documents
            // but no void ones; any value below -2 adds no status filter.
            if (headIn.hasValue("Status_")) {
                // Example: Status_ = -2 fails the first test and takes the second branch, so the
                // query gets Status_ > -1.
                if (headIn.getInt("Status_") > -2) {
                    where.eq("Status_", headIn.getInt("Status_"));
                } else if (headIn.getInt("Status_") == -2) {
                    where.gt("Status_", -1);
                }
            }
            if (headIn.hasValue("HCode_")) {
                where.eq("HCode_", headIn.getString("HCode_"));
            }
            if (headIn.hasValue("TransferCode_")) {
                where.eq("TransferCode_", headIn.getString("TransferCode_"));
            }
            if (headIn.hasValue("DeptCode_")) {
                where.eq("DeptCode_", headIn.getString("DeptCode_"));
            }
            if (headIn.hasValue("TransferDept_")) {
                where.eq("TransferDept_", headIn.getString("TransferDept_"));
            }
            // SearchText_ opens its own AND group in which Remark_ or TBNo_ may match, so one hit
            // in either column is enough while all other filters still apply.
            if (headIn.hasValue("SearchText_")) {
                where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        }).dataSet().disableStorage();

        // Both batch caches are created once and reused for every row, and getOrDefault supplies a
        // fallback when a code is not found instead of throwing.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<PhrEntity> findWorkerName = EntityQuery.findBatch(handle, PhrEntity.class);
        // Adds four display names per row; callers must use the exact keys set here, including
        // TransferDeptName and transferName, which differ in form from DeptName_ and HrName_.
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            String transferDept = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("TransferDept_"));
            String workerName = findWorkerName.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_"));
            String transferName = findWorkerName.getOrDefault(PhrEntity::getName_, dataOut.getString("TransferCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("TransferDeptName", transferDept);
            dataOut.setValue("HrName_", workerName);
            dataOut.setValue("transferName", transferName);
        }
        return dataOut.setState(1);
    }

    //新增物品交接单单头
    @DataValidates({
            @DataValidate(value = "TransferCode_", message = "接收人员不允许为空！"),
            @DataValidate(value = "HCode_", message = "交接人员不允许为空！")
    })
    public DataSet appendHead(IHandle handle, DataRow headIn) throws SupNotFindException, WorkingException {
        // Only the head of this data set is filled, with the new document number, so the caller
        // opens the document afterwards through download.
        DataSet dataOut = new DataSet();
        // The head insert and the number generation run in one transaction; any exception below
        // leaves the block before commit.
        try (Transaction tx = new Transaction(handle)) {
            //带出交接部门，接收部门
            String deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_")).orElseThrow(() -> new WorkingException("交接人员代码不存在！")).getDeptCode_();
            // Both persons must exist, and their current departments are copied onto the head as
            // the handing and receiving departments.
            String deptCodeTransfer = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("TransferCode_")).orElseThrow(() -> new WorkingException("接收人员代码不存在！")).getDeptCode_();
            //交接人员与接收人员不能相同
            if (headIn.getString("HCode_").equals(headIn.getString("TransferCode_"))) {
                // This check runs after the two lookups, so an unknown person code is reported
                // before a same-person error.
                throw new WorkingException("交接人员不能与接收人员相同");
            }
            //新生成单号
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.RM);
            //检查单号是否重复
            EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isPresentThrow(() -> {
                // Guards the freshly generated number: if a head with it already exists the call
                // fails and nothing is inserted, otherwise orElseInsert writes the new head.
                return new WorkingException(String.format("【%s】办公物品交接单单号已经存在，不允许重复登记，请重试", tbNo));
            }).orElseInsert(item -> {
                // A new head starts as a draft: today's date, Type_ 0, Status_ 0, Final_ false and
                // a zero total, with no detail rows yet.
                item.setTB_(TBType.RM.name());
                item.setTBNo_(tbNo);
                item.setTBDate_(new FastDate());
                item.setDeptCode_(deptCode);
                item.setTransferDept_(deptCodeTransfer);
                item.setHCode_(headIn.getString("HCode_"));
                item.setTransferCode_(headIn.getString("TransferCode_"));
                item.setType_(0);
                item.setStatus_(0);
                item.setFinal_(false);
                item.setTOriAmount_(0.0);
            });
            dataOut.head().setValue("TBNo_", tbNo);
            // Commit happens only after the insert succeeds and the number is placed in the
            // output.
            tx.commit();
        }
        return dataOut.setState(1);
    }

    //打开主单和子单
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException, TBNoNotFindException {
        DataSet dataOut = new DataSet();
        String tbNo = headIn.getString("TBNo_");
        // An unknown document number throws TBNoNotFindException, and the head is loaded into
        // memory only.
        DataSet dsH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .dataSet().disableStorage();
        // Every stored head column is copied first; the name columns below are then added beside
        // the codes.
        dataOut.head().copyValues(dsH.current());
        //更新人名称
        String updateUser = UserList.getName(dsH.getString("UpdateUser_"));
        //审核人名称
        String appName = UserList.getName(dsH.getString("AppUser_"));
        //部门名称
        Optional<DeptEntity> deptOption = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("DeptCode_"));
        // A missing department gives an empty name, while a missing handing or receiving person
        // below throws instead.
        String deptName = deptOption.isPresent() ? deptOption.get().getName_() : "";
        //接收部门名称
        Optional<DeptEntity> transferDeptOption = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("TransferDept_"));
        String transferDeptName = transferDeptOption.isPresent() ? transferDeptOption.get().getName_() : "";
        //交接人员名称
        String hrName = EntityQuery.findOne(handle, PhrEntity.class, dsH.getString("HCode_")).orElseThrow(() -> new WorkingException("交接人员不存在!")).getName_();
        // Unlike the department lookups, both person lookups are mandatory, so a head whose person
        // record was removed cannot be opened here.
        String TransferName = EntityQuery.findOne(handle, PhrEntity.class, dsH.getString("TransferCode_")).orElseThrow(() -> new WorkingException("接收人员不存在!")).getName_();
        //更新人名称
        dataOut.head().setValue("UpdateName_", updateUser);
        //审核人名称
        dataOut.head().setValue("AppName_", appName);
        //部门名称
        dataOut.head().setValue("DeptName_", deptName);
        //接收部门名称
        dataOut.head().setValue("TransferDeptName", transferDeptName);
        //交接人名称
        dataOut.head().setValue("HrName_", hrName);
        //接收人名称
        dataOut.head().setValue("TransferCodeName_", TransferName);
        //明细
        MysqlQuery dsB = new MysqlQuery(handle);
        // Detail rows are joined to t_office_supply_class on CorpNo_ and ClassCode_ to get
        // WareName_; being an inner join, rows whose class is missing are left out of the result.
        dsB.add("select b.*,wc.WareName_ from %s b", "t_office_supply_b");
        dsB.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        // The document number goes through sqlString before it is placed inside the quoted
        // literal; the corp number is inserted as given.
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), sqlString(tbNo));
        // Rows come back in It_ order within the document.
        dsB.add("order by b.TBNo_,b.It_");
        dsB.open();
        // The detail rows become the body of the output, under the head built above.
        dataOut.appendDataSet(dsB);
        return dataOut.setState(1);
    }

    //获取明细数据
    public DataSet getDetailData(IHandle handle, DataRow headIn) throws WorkingException {

        // 返回主单与子单
        DataSet dataOut = new DataSet();
        // The head row and the body are parts of the same output set, so rows appended to cdsTranB
        // become the returned body.
        DataRow cdsTranH = dataOut.head();
        DataSet cdsTranB = dataOut;

        //读取主单
        String tbNo = headIn.getString("TBNo_");
        // The head is read with plain SQL; when no head matches, the output head stays empty and
        // no error is raised, yet the detail query below still runs.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "t_office_supply_h", handle.getCorpNo(), sqlString(tbNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("SupName_"));
            cdsTranH.setValue("HCode_", cdsTmp.getString("HCode_"));
            // 转换类型名称
            switch (cdsTmp.getInt("Type_")) {

                // Type_ is turned into a display name for values 0 to 3; any other value leaves
                // TypeName_ unset.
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

            //部门名称
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
            // The handing department name comes from a batch cache, while the receiving department
            // is looked up once and becomes empty when missing.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            Optional<DeptEntity> transferDeptOption = EntityQuery.findOne(handle, DeptEntity.class, cdsTmp.getString("TransferDept_"));
            String transferDeptName = transferDeptOption.isPresent() ? transferDeptOption.get().getName_() : "";
            // 赋值部门名称
            cdsTranH.setValue("DeptName_", deptName);
            cdsTranH.setValue("TransferDeptName", transferDeptName);
            // 商家名称
            ReportOptions app = new ReportOptions(handle);
            // The company name for printing is taken from the report options of the current
            // handle.
            cdsTranH.setValue("CorpName_", app.getCorpName());
            // 交接人员与接收人员名称
            String hrName = EntityQuery.findOne(handle, PhrEntity.class, cdsTmp.getString("HCode_")).orElseThrow(() -> new WorkingException("入库人员不存在!")).getName_();
            // Both person lookups throw when the code is unknown, which aborts the whole read.
            String TransferName = EntityQuery.findOne(handle, PhrEntity.class, cdsTmp.getString("TransferCode_")).orElseThrow(() -> new WorkingException("接收人员不存在!")).getName_();

            // 打印人名称
            String printUser = UserList.getName(handle.getUserCode());
            // 审核人名称
            String appName = UserList.getName(cdsTmp.getString("AppUser_"));
            // 赋值 负责人名称
            cdsTranH.setValue("HrName_", hrName);
            cdsTranH.setValue("TransferCodeName_", TransferName);
            // PrintUser_ is the name of the user making this call, not of anyone stored on the
            // document.
            cdsTranH.setValue("PrintUser_", printUser);
            // The AppUser_ key in the output carries the approver's name, not the stored user
            // code.
            cdsTranH.setValue("AppUser_", appName);
        }

        //读取明细
        cdsTmp.clear();
        // Same join as in download but without an ORDER BY, so the body rows arrive in whatever
        // order the database returns them.
        cdsTmp.add("select b.*,wc.WareName_ from %s b", "t_office_supply_b");
        cdsTmp.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "t_office_supply_class");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), sqlString(tbNo));
        cdsTmp.open();

        //将明细拷贝到返回的数据集中
        while (cdsTmp.fetch()) {
            // Each detail row is copied field by field into a new body row of the output.
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current());
            cdsTranB.post();
        }

        return dataOut.setState(1);
    }

    //保存主单与子单修改
    @DataValidates({
            @DataValidate(value = "TBNo_", message = "单号不允许为空！"),
            @DataValidate(value = "HCode_", message = "交接人员不允许为空！"),
            @DataValidate(value = "TransferCode_", message = "接收人员不允许为空！")
    })
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException, WorkingException {
        // Deletions, inserts, updates and the head save all belong to this one transaction and are
        // committed together at the end.
        try (Transaction tx = new Transaction(handle)) {
            //主单字段
            DataRow headIn = dataIn.head();
            //不允许保存已生效的单据
            if (headIn.getBoolean("Final_")) {
                // Rejects a request whose own head claims the document is final, before anything
                // is read from the database.
                throw new WorkingException("调用错误，不能保存已生效的数据！");
            }
            //读取单号
            String tbNo = headIn.getString("TBNo_");
            //读取主单
            EntityOne<ChargeOfficeSupplyHEntity> cdsTranH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new WorkingException(String.format("单号%s不存在", tbNo)));
            ChargeOfficeSupplyHEntity entityH = cdsTranH.get();
            // The stored state decides too: final, confirmed (1) and void (-1) heads are refused,
            // so only drafts can be edited.
            if (entityH.getFinal_() || entityH.getStatus_() == 1 || entityH.getStatus_() == -1) {
                throw new WorkingException("调用错误，不能保存已生效的数据！");
            }
            //写入单据日期
            if (headIn.hasValue("TBDate_")) {
                // The date is replaced only when the request carries one; otherwise the stored
                // date is kept.
                entityH.setTBDate_(headIn.getFastDate("TBDate_"));
            }
            //交接人员与接收人员不能相同
            if (headIn.getString("HCode_").equals(headIn.getString("TransferCode_"))) {
                // The same-person rule is checked again on every save, not only at creation.
                throw new WorkingException("交接人员不能与接收人员相同");
            }
            //写入单据类型
            entityH.setType_(headIn.getInt("Type_"));
            //写入备注
            entityH.setRemark_(headIn.getString("Remark_"));
            //交接、接收部门
            String deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_")).orElseThrow(() -> new WorkingException("交接人员不存在！")).getDeptCode_();
            // Departments are recomputed from the current person records on every save, so a
            // person's department change shows up the next time the draft is saved.
            String transferDept = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("TransferCode_")).orElseThrow(() -> new WorkingException("接收人员不存在！")).getDeptCode_();
            entityH.setDeptCode_(deptCode);
            entityH.setTransferDept_(transferDept);
            //交接人代码
            entityH.setHCode_(headIn.getString("HCode_"));
            //接收人代码
            entityH.setTransferCode_(headIn.getString("TransferCode_"));

            //读取单号的历史明细，准备对此历史明细更新数据
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            // Loads every stored detail row of the document, so they can be compared with the
            // request body by It_.
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_b", handle.getCorpNo(), sqlString(tbNo));
            cdsTranB.open();

            //删除多余的历史明细
            cdsTranB.first();
            // A stored row whose It_ is absent from the request is deleted; next is called only
            // when a row is kept, because the delete takes the current row away.
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                } else {
                    cdsTranB.delete();
                }
            }

            //插入、更新明细
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            double totalAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // An existing It_ is updated in place; a new It_ gets an appended row that also
                // takes CorpNo_, TBNo_ and Final_ from the head.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    //写入明细的It_字段
                    cdsTranB.setValue("It_", it);
                    //写入主单其它信息
                    cdsTranB.copyRecord(cdsTranH.current(), "CorpNo_", "TBNo_", "Final_");
                }
                cdsTranB.setValue("ClassCode_", dataIn.getString("ClassCode_"));
                cdsTranB.setValue("WareCode_", dataIn.getString("WareCode_"));
                cdsTranB.setValue("WareSpec_", dataIn.getString("WareSpec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Price_", dataIn.getDouble("Price_"));
                // The line amount is price times quantity rounded to two decimals, for example
                // Price_ 0.333 and Num_ 3 give 0.999, stored as 1.00.
                cdsTranB.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("Price_") * dataIn.getDouble("Num_"), -2));
                cdsTranB.setValue("BUNo_", dataIn.getString("BUNo_"));
                cdsTranB.setValue("BUIt_", dataIn.getInt("BUIt_"));
                cdsTranB.post();
                // The total adds the rounded line amounts read back from the posted row, so the
                // head total always equals the sum of the stored lines.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }

            //更新主单的总金额
            entityH.setTOriAmount_(totalAmount);
            // The head is posted before renumbering, with its new persons, departments, type,
            // remark and total.
            entityH.post();

            //重新设置It_字段的值
            setBodyReindex(cdsTranB);

            //返回主单与子单的数据
            DataSet dataOut = new DataSet();
            // The output is built after renumbering, so the It_ values returned can differ from
            // the ones sent, for example rows 1, 3 and 4 come back as 1, 2 and 3.
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);

            //提交数据库操作
            tx.commit();

            //返回服务调用结果
            return dataOut.setState(1);
        }
    }

    //更新单据状态
    public boolean update_status(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataValidateException {

        // Status change and every write done by the confirm or void step share this transaction.
        try (Transaction tx = new Transaction(handle)) {
            //单据状态
            int status = headIn.getInt("Status_");
            //单据单号
            String tbNo = headIn.getString("TBNo_");
            //1 确认，-1 作废
            switch (status) {
                // Status 1 confirms the document, -1 voids it, and any other value throws with the
                // value in the message.
                case 1:
                    updateStatus1(tbNo, handle);
                    break;
                case -1:
                    updateStatus3(tbNo, handle);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }

            // Commit happens only after the chosen step has finished without an exception; the
            // method then reports true.
            tx.commit();
            return true;
        }
    }

    //单据生效
    private void updateStatus1(String tbNo, IHandle handle) throws TBNoNotFindException, WorkingException, DataValidateException {
        // Both the permission check and the status checks below run before any write.
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.rm");
        // The user needs the finish right on acc.tran.charge.rm to confirm.
        DataValidateException.stopRun("您没有交接单生效权限，不允许生效单据！", !ps.isFinish());
        ChargeOfficeSupplyHEntity entityRMH = EntityOne.open(handle,
                ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        int status = entityRMH.getStatus_();
        // Ends up holding the requisition number whose rows are handed to the receiver: the
        // original one when it moves whole, or the newly created one after a split.
        String selectBuNo = "";
        //状态判断
        if (status == 1) {
            // A document already confirmed or already void cannot be confirmed.
            throw new WorkingException("不可以重复确认单据！");
        }
        if (status == -1) {
            throw new WorkingException("不可以确认已作废的单据！");
        }
        //交接人员
        if (Utils.isEmpty(entityRMH.getHCode_())) {
            // The handing and receiving persons are checked on the stored head, not on the
            // request.
            throw new WorkingException("交接人员不允许为空！");
        }
        //接收人员
        if (Utils.isEmpty(entityRMH.getTransferCode_())) {
            throw new WorkingException("接收人员不允许为空");
        }
        //状态变为确认
        entityRMH.setStatus_(1);
        //单据生效
        entityRMH.setFinal_(true);
        // The handover head is marked confirmed and final first; a later failure still undoes
        // this, because the caller commits only after the whole step.
        entityRMH.post();
        //重新获取接收人员的部门
        String deptCode = EntityQuery.findOne(handle, PhrEntity.class, entityRMH.getTransferCode_()).orElseThrow(() -> new WorkingException("交接人员不存在！")).getDeptCode_();
        //获取当前交接单明细
        EntityMany<ChargeOfficeSupplyBEntity> entityRMB = EntityMany.open(handle,
                ChargeOfficeSupplyBEntity.class, tbNo).isEmptyThrow(() -> new WorkingException("单身记录为空，不允许确认单据！"));
        //领料单号
        String oldBUNo = EntityQuery.findOne(handle, ChargeOfficeSupplyBEntity.class, tbNo, "1").orElseThrow(() -> new WorkingException("交接单号不存在")).getBUNo_();
        //领料单头信息
        ChargeOfficeSupplyHEntity entityOldBUH = EntityOne.open(handle,
                ChargeOfficeSupplyHEntity.class, oldBUNo).get();
        //交接单明细数量
        int transferLength = entityRMB.size();
        //领用单明细数量
        int length = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, oldBUNo).dataSet().size();
        //获取领料单子表对象
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        //数量一致时直接更新原领用单信息
        if (length == transferLength) {
            // The branch compares detail counts: when the handover has as many rows as the
            // requisition named by the BUNo_ of handover row It_ 1, the whole requisition passes
            // to the receiver in place; otherwise the moved rows are split off, for example a
            // five-row requisition with a two-row handover gets a new two-row requisition and
            // keeps three rows.
            entityOldBUH.setHCode_(entityRMH.getTransferCode_());
            entityOldBUH.setDeptCode_(deptCode);
            // In the in-place case no detail row moves, and only the head's person and department
            // change.
            selectBuNo = oldBUNo;
        } else {
            //插入领料单头信息
            ServiceSign svr = FinanceServices.SvrChargeTranBU.append.callLocal(handle, DataRow.of(
                    "HCode_", entityRMH.getHCode_()));
            // The new requisition head is created through a local call to the requisition service
            // with the handing person; a failed call throws and rolls back the confirmation.
            if (svr.isFail()) {
                throw new WorkingException("新增领用单时出错");
            }
            //单号
            String newBuNo = svr.dataOut().head().getString("TBNo_");
            //新领料单单头
            ChargeOfficeSupplyHEntity entityNewBUH = EntityOne.open(handle,
                    ChargeOfficeSupplyHEntity.class, newBuNo).get();
            //重新写入部门
            entityNewBUH.setDeptCode_(deptCode);
            // The new requisition is confirmed at once and given the receiver's department.
            entityNewBUH.setStatus_(1);
            //将交接的原领用单明细转到新领用单
            entityRMB.forEach(item -> {
                // Each handover row becomes final and is then used to find its source row by BUNo_
                // and BUIt_.
                item.setFinal_(true);
                ChargeOfficeSupplyBEntity entityOldBUB = EntityOne.open(handle,
                        ChargeOfficeSupplyBEntity.class, item.getBUNo_(), String.valueOf(item.getBUIt_())).get();
                // Changing TBNo_ moves the source row to the new requisition; BUNo_ and BUIt_ then
                // point at the row's new document and its current It_.
                entityOldBUB.setTBNo_(newBuNo);
                //更新领料单数据
                entityOldBUB.setBUNo_(entityOldBUB.getTBNo_());
                entityOldBUB.setBUIt_(entityOldBUB.getIt_());
                entityOldBUB.post();
                //更新新领料单信息
                entityNewBUH.setFinal_(true);
                // These head values are the same in every pass; they are saved by the post after
                // the loop.
                entityNewBUH.setHCode_(entityRMH.getTransferCode_());
                // The handover row is re-pointed to the new requisition so later reads follow the
                // moved rows.
                item.setBUNo_(newBuNo);
                item.post();
            });
            //返回的单号
            selectBuNo = newBuNo;
            //汇总旧头表总金额
            double sum = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, oldBUNo).stream().mapToDouble(itemB -> itemB.getOriAmount_()).sum();
            // Both totals are recomputed from the stored rows after the move, so the original
            // keeps only the amounts of the rows it still holds.
            entityOldBUH.setTOriAmount_(sum);
            //汇总新头表总金额
            double sumNew = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, newBuNo).stream().mapToDouble(itemB -> itemB.getOriAmount_()).sum();
            entityNewBUH.setTOriAmount_(sumNew);
            //更新领料单头信息
            entityNewBUH.post();
            //读取新领料单子表
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_b", handle.getCorpNo(), sqlString(newBuNo));
            // The new requisition's rows are renumbered from 1 in the order they are read.
            cdsTranB.open();
            //更新it
            setBodyReindex(cdsTranB);
        }
        //读取原领料单子表
        cdsTranB.clear();
        // The original requisition's remaining rows are reloaded and renumbered, for example It_
        // 1, 3 and 5 become 1, 2 and 3.
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_office_supply_b", handle.getCorpNo(), sqlString(oldBUNo));
        // This runs in both branches, so in the in-place case the rows are renumbered too.
        cdsTranB.open();
        //原领料单单头保存人员、部门
        entityOldBUH.post();
        //更新it
        setBodyReindex(cdsTranB);
        //更新部门与负责人
        DataSet dataOutB = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, selectBuNo).dataSet().disableStorage();
        // Every row of the requisition chosen above updates the item record found by its WareCode_
        // and CWCode_.
        dataOutB.first();
        while (dataOutB.fetch()) {
            // Each matched item record gets the current time as OutDate_, plus the receiving
            // department and the receiving person.
            EntityOne.open(handle, ChargeOfficeSupplyInfoEntity.class, dataOutB.getString("WareCode_"), dataOutB.getString("CWCode_")).update(itemUpdate -> {
                itemUpdate.setOutDate_(new Datetime());
                itemUpdate.setDeptCode_(deptCode);
                itemUpdate.setHCode_(entityRMH.getTransferCode_());
            });
        }
        //记录日志
        String tempStr = String.format("%s 确认了草稿状态的物品交接单 %s", handle.getUserCode(), tbNo);
        // A one-year history entry records who confirmed which handover document.
        HistoryLevel.Year1.append(handle, tempStr);
    }

    //单据作废
    private void updateStatus3(String tbNo, IHandle handle) throws WorkingException, DataValidateException, TBNoNotFindException {
        // Voiding needs the recycle right on the same permission key used for confirming.
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.rm");
        DataValidateException.stopRun("您没有交接单作废权限，不允许作废!", !ps.isRecycle());

        ChargeOfficeSupplyHEntity entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        int status = entityH.getStatus_();
        //重复性判断
        if (status == -1) {
            // Voiding an already void document is refused.
            throw new WorkingException("不可以重复作废单据");
        }
        //已生效的单据不可作废
        if (entityH.getFinal_()) {
            // A final document cannot be voided, so in practice only drafts reach the status
            // change.
            throw new WorkingException("您不可以直接作废已生效的单据！");
        }
        //变成作废状态
        entityH.setStatus_(-1);
        // Only the head status changes here; detail rows and linked requisitions are left
        // untouched.
        entityH.post();
        //记录日志
        String tempStr = String.format("%s 作废了草稿状态的物品交接单 %s", handle.getUserCode(), tbNo);
        // The void is logged in the one-year history with the user code and document number.
        HistoryLevel.Year1.append(handle, tempStr);
    }

    //转义SQL字符串字面量
    private static String sqlString(String value) {
        // A null value yields an empty string, so the query still compares against an empty
        // literal.
        if (value == null) {
            return "";
        }
        // Backslashes are doubled and each single quote becomes two, for example O'Neil becomes
        // O''Neil inside the quoted literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    //重新赋值It_字段
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // Sets It_ of each loaded row to its position, 1 to n, in the order the rows were read,
        // and posts every row, even one whose number does not change.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }
}
