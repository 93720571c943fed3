/*
 * Serves expense reimbursement documents, which are a header table plus numbered body lines under
 * one document number. Callers search headers, create a document with one default line, download a
 * header with its lines and display names, and edit lines while the header Amount_ and TaxAmount_
 * totals are kept in step. update_status moves a document between draft (0), effective (1), voided
 * (-1) and in-workflow (2), checking permissions and notifying an optional plugin. Other calls
 * list effective documents that still have lines free for a payment application, resync workflow
 * data back to a draft, and build lines or whole documents in bulk while relinking stored
 * attachment files to the document number.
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
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.ERFinalAutoGenerateAPCashApply;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.FileLink;
import site.obvoro.common.core.MyOss;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.charge.ChargeReimbursedBEntity;
import site.obvoro.common.finance.charge.ChargeReimbursedHEntity;
import site.obvoro.common.finance.entity.ChargeTypeEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.finance.ap.queue.QueueAPCashApplyERToPF;
import site.obvoro.finance.ap.queue.data.APCashApplyData;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Spring component whose public instance methods each take a handle plus a head row or dataset and
 * return a DataSet marked with state 1, or with setOk for the two bulk methods, when they succeed.
 */
@Component
@LastModified(name = "王小明", date = "2024-04-15")
public class SvrChargeReimbursed implements IService {

    /**
     * Standalone entry point that only passes this class to ServiceSign.buildSourceCode; it plays
     * no part in serving a request.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeReimbursed.class);
    }

    /**
     * 查询报销单主表
     *
     * @param handle 服务体处理者
     * @param headIn 传入参数
     * @return 返回数据集
     * @throws ServiceExecuteException 服务执行异常
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Each filter is added only when its key is present in headIn, so a key that is left out
        // leaves that column unfiltered.
        DataSet dataOut = EntityMany.open(handle, ChargeReimbursedHEntity.class, sql -> {
            // Only TBDate_From is checked for presence; TBDate_To is read together with it as the
            // upper bound of the range.
            if (headIn.hasValue("TBDate_From"))
                sql.between("TBDate_", headIn.getDatetime("TBDate_From"),
                        headIn.getDatetime("TBDate_To"));
            if (headIn.hasValue("TBNo_"))
                sql.like("TBNo_", headIn.getString("TBNo_"));
            if (headIn.hasValue("PayType_"))
                sql.eq("PayType_", headIn.getInt("PayType_"));
            if (headIn.hasValue("ManageNo_"))
                sql.eq("ManageNo_", headIn.getString("ManageNo_"));
            if (headIn.hasValue("HCode_"))
                sql.eq("HCode_", headIn.getString("HCode_"));
            if (headIn.hasValue("ReceiveHCode_"))
                sql.eq("ReceiveHCode_", headIn.getString("ReceiveHCode_"));
            if (headIn.hasValue("DeptCode_"))
                sql.eq("DeptCode_", headIn.getString("DeptCode_"));
            if (headIn.hasValue("ReceiveDept_"))
                sql.eq("ReceiveDept_", headIn.getString("ReceiveDept_"));
            if (headIn.hasValue("SupCode_"))
                sql.eq("SupCode_", headIn.getString("SupCode_"));
            // The PayStatus_ boolean is passed straight to sql.isNull on PayDate_, and each
            // returned row's PayStatus_ is later recomputed from PayDate_.
            if (headIn.hasValue("PayStatus_"))
                sql.isNull("PayDate_", headIn.getBoolean("PayStatus_"));
            // Values above -2 match exactly. -2 means every status above -1, so it returns 0, 1
            // and 2 and leaves out voided documents. Values below -2 add no status filter.
            if (headIn.hasValue("Status_")) {
                if (headIn.getInt("Status_") > -2)
                    sql.eq("Status_", headIn.getInt("Status_"));
                else if (headIn.getInt("Status_") == -2)
                    sql.gt("Status_", -1);
            }
            //关键字
            if (headIn.hasValue("SearchText_")) {
                String searchText = headIn.getString("SearchText_").trim();
                // The keyword is trimmed and matched against number, manage number and supplier
                // name as one OR group, which is ANDed with the other filters.
                sql.AND().like("TBNo_", searchText, SqlWhere.LinkOptionEnum.All)
                        .or().like("ManageNo_", searchText, SqlWhere.LinkOptionEnum.All)
                        .or().like("SupName_", searchText, SqlWhere.LinkOptionEnum.All);
            }
            if (headIn.hasValue("AutoGenerate_")) {
                if (StdCommon.isQFAccounting(handle))
                    sql.eq("AutoGenerate_", false);
                else
                    sql.eq("AutoGenerate_", headIn.getBoolean("AutoGenerate_"));
            }

            // With no MaxRecord_ the result is capped at 500 rows.
            if (headIn.hasValue("MaxRecord_"))
                sql.sqlText().setMaximum(headIn.getInt("MaxRecord_"));
            else
                sql.sqlText().setMaximum(500);
        }).dataSet().disableStorage();

        // Sorts by date and then by number. The loop below starts from the first row, so it walks
        // the rows in this order.
        dataOut.setSort(new String[]{"TBDate_", "TBNo_"});

        // Employee and department caches are loaded once and reused for every row. getOrDefault
        // supplies a fallback name when a code is not in the cache.
        BatchCache<PhrEntity> hrList = EntityQuery.findBatch(handle, PhrEntity.class);
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("WorkerName_", hrList.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));
            dataOut.setValue("ReceiveName_", hrList.getOrDefault(PhrEntity::getName_, dataOut.getString("ReceiveHCode_")));
            dataOut.setValue("DeptCodeName_", deptList.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_")));
            dataOut.setValue("ReceiveDeptName_", deptList.getOrDefault(DeptEntity::getName_, dataOut.getString("ReceiveDept_")));
            // Overwrites PayStatus_ as true exactly when PayDate_ is non-empty.
            dataOut.setValue("PayStatus_", !Utils.isEmpty(dataOut.getString("PayDate_")));
            // Only rows in workflow (status 2) fetch their audit record. getHeadOutElseThrow makes
            // a failed call abort the whole search, and "<br>" is replaced by "&nbsp;" so the
            // record stays on one line.
            if (dataOut.getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of("TBNo_", dataOut.getString("TBNo_"), "data", "")).getHeadOutElseThrow().getString("result");
                dataOut.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        // Returns the header rows with the filled name and status columns, marked with state 1.
        return dataOut.setState(1);
    }

    /**
     * 新增报销单，并插入一笔默认的费用明细
     *
     * @param handle 服务体处理者
     * @param headIn 传入参数
     * @return 返回新单号
     * @throws UserNotFindException 当前用户不存在
     * @throws DataQueryException   员工代码不存在或单号已存在
     */
    public DataSet append(IHandle handle, DataRow headIn) throws SupNotFindException, ServiceExecuteException, WorkingException, DataQueryException, UserNotFindException {
        // Returns only the new TBNo_ in its head.
        DataSet dataOut = new DataSet();
        // The header and the default line are written inside this transaction and take effect only
        // at tx.commit; any exception before that leaves them uncommitted.
        try (Transaction tx = new Transaction(handle)) {
            // 获取当前用户信息
            UserInfoEntity userinfo = UserList.build().get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
            // Starts from the login user's linked employee and department; both may be replaced
            // below.
            String hCode = userinfo.getPersonCode_();
            String deptCode = userinfo.getDeptCode_();
            //如果未绑定员工，按手机号自动绑定
            if (Utils.isEmpty(hCode)) {
                String myUserMobile = userinfo.getMobile_();
                EntityOne<PhrEntity> phr = EntityOne.open(handle, PhrEntity.class, sql -> {
                    sql.eq("Mobile_", myUserMobile);
                    sql.eq("WorkStatus_", 1);
                    sql.sqlText().setMaximum(1);
                });
                if (phr.isPresent()) {
                    //更新用户绑定
                    hCode = phr.get().getCode_();
                    ServiceSign svr2 = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(handle), DataRow.of("HCode_", hCode, "Code_", handle.getUserCode()));
                    if (svr2.isFail()) {
                        throw new WorkingException(svr2.dataOut().message());
                    }
                }
            }
            //取绑定员工所属部门
            if (!Utils.isEmpty(hCode)) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode)
                        .orElseThrow(() -> new DataQueryException("员工代码不存在！"))
                        .getDeptCode_();
            }
            // Copied into effectively final locals so the insert lambda below can capture them.
            String localHcode = hCode;
            String deptCode1 = deptCode;
            // 判断单号是否存在
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.ER);
            EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                    .isPresentThrow(() -> new DataQueryException(String.format("【%s】报销单单号已经存在，不允许重复登记，请重试", tbNo)))
                    .orElseInsert(item -> {
                        item.setTBNo_(tbNo);
                        item.setHCode_(localHcode);// 报销人
                        item.setReceiveHCode_(localHcode);// 收款人
                        item.setReceiveDept_(deptCode1);// 收款部门
                        item.setPayType_(1);// 付款类型
                        item.setDeptCode_(deptCode1);// 报销部门
                        item.setTaxAmount_(0d); //税额
                        item.setAutoGenerate_(headIn.getBoolean("AutoGenerate_"));
                    });

            //找寻当前用户上次使用的费用代码和科目
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select b.ExpenseCode_,Subject_ from %s h", "t_charge_reimbursed_h");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_charge_reimbursed_b");
            query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                    .eq("h.AppUser_", handle.getUserCode())
                    .eq("h.Final_", true)
                    .eq("AutoGenerate_", false)
                    .build();
            query.add("order by b.UID_ desc");
            query.setMaximum(1);
            query.openReadonly();
            String expenseCode;
            String subject;
            // A user with no such history gets SvrChargeType.init's code and the subject "(默认)".
            if (!query.eof()) {
                expenseCode = query.getString("ExpenseCode_");
                subject = query.getString("Subject_");
            } else {
                expenseCode = SvrChargeType.init(handle);
                subject = "(默认)";
            }

            //插入默认费用明细
            EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo)
                    .insert(item -> {
                        // The single default line is sequence 1 with zero amount and zero tax; it
                        // can later be edited or added to through the body methods.
                        item.setTBNo_(tbNo);
                        item.setIt_(1); //单据序次
                        item.setExpenseCode_(expenseCode); //费用代码
                        item.setSubject_(subject); //费用科目
                        item.setAmount_(0d); // 数额
                        item.setTaxAmount_(0d); //税额
                    });

            // Returns the new number in the head so the caller can open the document it just made.
            dataOut.head().setValue("TBNo_", tbNo);
            tx.commit();
        }
        return dataOut.setState(1);
    }

    // 下载报销单主表及单身
    @DataValidate(value = "TBNo_", message = "报销单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        // 获取传入的报销单号变量
        String tbNo = headIn.getString("TBNo_");
        //查询报销单主表
        DataRow dataOutHead = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .dataSet()
                .disableStorage()
                .current();
        // The body lines become the rows of the result and the header fields are copied into its
        // head, so one DataSet carries the whole document.
        DataSet dataOut = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo)
                .dataSet().disableStorage();
        dataOut.head().copyValues(dataOutHead);
        //报销人的名字
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(handle, PhrEntity.class);
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // Names are looked up from the codes stored on the header; a code not in the cache gets
        // getOrDefault's fallback.
        dataOut.head().setValue("HrName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOutHead.getString("HCode_")));//报销人
        dataOut.head().setValue("DeptCodeName_", deptBatch.getOrDefault(DeptEntity::getName_, dataOutHead.getString("DeptCode_")));//报销部门
        dataOut.head().setValue("ReceiveName_", phrBatch.getOrDefault(PhrEntity::getName_, dataOutHead.getString("ReceiveHCode_")));//收款人
        dataOut.head().setValue("ReceiveDeptName_", deptBatch.getOrDefault(DeptEntity::getName_, dataOutHead.getString("ReceiveDept_")));//收款部门

        // The creator and last updater names come from the UserList cache.
        String appUser = dataOutHead.getString("AppUser_");
        dataOut.head().setValue("AppName_", UserList.getName(appUser));
        String updateUser = dataOutHead.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName_", UserList.getName(updateUser));
        //填充费用代码名称
        BatchCache<ChargeTypeEntity> typeList = EntityQuery.findBatch(handle, ChargeTypeEntity.class);
        // When a plugin of this type is registered, its search hook runs once for each body line
        // after ExpenseName_ is filled in.
        Optional<SvrChargeReimbursed_TCNoImpl> pluginsOne = PluginsFactory.getPluginsOne(handle, SvrChargeReimbursed_TCNoImpl.class);
        while (dataOut.fetch()) {
            dataOut.setValue("ExpenseName_", typeList.getOrDefault(ChargeTypeEntity::getName_, dataOut.getString("ExpenseCode_")));
            if (pluginsOne.isPresent()) {
                pluginsOne.get().search(handle, dataOut.current());
            }
        }
        // Only documents that are effective or in workflow ask whether a workflow exists.
        // ExistWorkFlow_ is set only when that call succeeds and is left absent otherwise.
        int status = dataOut.head().getInt("Status_");
        if (status == 2 || status == 1) {
            ServiceSign svr = TradeServices.SvrMyWorkFlow.existWorkFlow.callLocal(handle, DataRow.of("TBNo_", tbNo));
            if (svr.isOk())
                dataOut.head().setValue("ExistWorkFlow_", svr.dataOut().head().getBoolean("ExistWorkFlow_"));
        }
        return dataOut.setState(1);
    }

    /**
     * 更新报销单状态 0:撤销
     *
     * @param tbNo   报销单号
     * @param handle 服务处理接口
     * @param headIn 包含报销单信息的数据行
     * @return 返回操作是否成功的布尔值
     * @throws TBNoNotFindException  如果未找到指定的报销单
     * @throws DataValidateException 如果报销单状态不合法或无撤销权限
     */
    private boolean UpdateStatus0(String tbNo, IHandle handle, DataRow headIn) throws WorkingException, TBNoNotFindException, DataValidateException, ServiceExecuteException {
        // Reverts a document to draft; an unknown number throws TBNoNotFindException.
        ChargeReimbursedHEntity entityH = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        int status = entityH.getStatus_();
        boolean isAutoGenerate = entityH.getAutoGenerate_();
        //非自动生成的报销单需判断用户是否有撤销权限
        if (!isAutoGenerate) {
            PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.er");
            DataValidateException.stopRun("您没有报销单撤销权限，不允许撤销单据！", !ps.isCancel());
        }
        // Drafts and voided documents are rejected, so only status 1 or 2 gets past this point.
        if (status == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        } else if (status == -1) {
            throw new DataValidateException(String.format("报销单已于 %s 被 %s 作废，不允许再次撤销！",
                    entityH.getUpdateDate_(), entityH.getUpdateUser_()));
        }
        if (!headIn.getBoolean("IsDriver_") && isAutoGenerate)
            throw new DataValidateException("此费用报销单为自动生成单据，不可手动撤销！");

        //已引用到付款申请单的不允许撤销
        EntityMany<ChargeReimbursedBEntity> entityMany = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo);
        // Every line is checked, and the first line that already carries a payment application
        // number (KPNo_) stops the revert.
        for (ChargeReimbursedBEntity entity : entityMany) {
            String kpNo = entity.getKPNo_();
            if (!Utils.isEmpty(kpNo))
                throw new DataValidateException(String.format("费用报销单： %s ，已存在付款申请单，不允许撤销！", kpNo));
        }

        //更新表体状态
        entityMany.updateAll(item -> item.setFinal_(false));

        //更新表头状态
        entityH.setStatus_(0);
        // Lines are marked non-final before the header, and the header then becomes status 0 with
        // Final_ false in a single post.
        entityH.setFinal_(false);
        entityH.post();

        // Writes a one-year history entry with the time, user name and document number.
        String tempStr = String.format("%s,%s 撤消了已生效的报销单 %s", new Datetime(), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        // The plugin's summarQueue receives tag 0 for a revert; the confirm path passes 1.
        Optional<SvrChargeReimbursed_TCNoImpl> pluginsOne = PluginsFactory.getPluginsOne(handle, SvrChargeReimbursed_TCNoImpl.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().summarQueue(handle, entityH, entityMany, 0);
        }
        return true;
    }

    /**
     * 更新指定单据的状态为"已确认"，启用工作流且未通过检查时转为流程中状态
     *
     * @param tbNo    报销单号
     * @param handle  用于处理事务和数据访问的句柄
     * @param dataOut 输出数据集，转入工作流时在表头写入 WorkFlow_
     * @return 处理完成时返回true
     * @throws ServiceException 如果在执行过程中发生服务异常，则抛出此异常
     * @throws DataException    数据校验失败时抛出
     */
    private boolean UpdateStatus1(String tbNo, IHandle handle, DataSet dataOut) throws ServiceException, DataException {
        // The EntityOne wrapper is kept because the workflow branch updates the header through it.
        EntityOne<ChargeReimbursedHEntity> entity = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        ChargeReimbursedHEntity entityH = entity.get();
        boolean isAutoGenerate = entityH.getAutoGenerate_();
        //非自动生成的报销单需判断用户是否有生效权限
        if (!isAutoGenerate) {
            // Only manual documents need the finish permission here.
            PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.er");
            DataValidateException.stopRun("您没有报销单生效权限，不允许生效单据！", !ps.isFinish());
        }
        //检查表头数据
        String hCode = entityH.getHCode_();
        String receiveHCode = entityH.getReceiveHCode_();
        // Reimburser, department and receiver must all be present before the status is even looked
        // at.
        DataValidateException.stopRun("报销人不允许为空！", Utils.isEmpty(hCode));
        DataValidateException.stopRun("报销部门不允许为空！", Utils.isEmpty(entityH.getDeptCode_()));
        DataValidateException.stopRun("收款人不允许为空！", Utils.isEmpty(receiveHCode));

        int status = entityH.getStatus_();

        // Status 1 and -1 are rejected, so drafts (0) and in-workflow documents (2) continue.
        if (status == 1) {
            throw new DataValidateException("不可以重复确认单据！");
        }
        if (status == -1) {
            throw new DataValidateException("不可以确认已作废单据！");
        }

        //工作流配置
        boolean workFlowEnabled = false;
        // Workflow is considered only for manual documents and only when the ER option reports it
        // enabled.
        if (!isAutoGenerate) {
            // getHeadOutElseThrow turns a failed options call into an exception, which aborts the
            // confirm.
            workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", TBType.ER.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                String flowClass = WorkflowConfig.getFlowClass(handle, TBType.ER);
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
                // When the configured flow bean's check rejects the header row, the document goes
                // to status 2 with update user and time, WorkFlow_ is set in dataOut, and the
                // method returns early without finalizing lines. When the check passes,
                // confirmation continues directly.
                if (!obj.check(entity.dataSet().current())) {
                    entity.update(item -> {
                        item.setStatus_(2);
                        item.setUpdateDate_(new Datetime());
                        item.setUpdateUser_(handle.getUserCode());
                        item.post();
                    });
                    // update_status reads this flag to skip queueing a payment application for
                    // documents that went into workflow.
                    dataOut.head().setValue("WorkFlow_", true);
                    return true;
                }
            }
        }

        //修改报销单状态
        EntityMany<ChargeReimbursedBEntity> entityMany = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("单身记录为空，不允许确认单据!"));
        // A document with no lines cannot be confirmed; otherwise every line is marked Final_
        // before the header.
        entityMany.updateAll(item -> item.setFinal_(true));

        // The header becomes status 1 and Final_ true, and the document date is moved to today
        // when the UpdateTBDateToEffectiveDate option is on.
        entityH.setStatus_(1);
        entityH.setFinal_(true);
        if (UpdateTBDateToEffectiveDate.isOn(handle))
            entityH.setTBDate_(new FastDate());
        entityH.post();

        String tempStr = String.format("%s,%s 确认了草稿状态的单据 %s", new Datetime(), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        // The plugin's summarQueue receives tag 1 for a confirm.
        Optional<SvrChargeReimbursed_TCNoImpl> pluginsOne = PluginsFactory.getPluginsOne(handle, SvrChargeReimbursed_TCNoImpl.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().summarQueue(handle, entityH, entityMany, 1);
        }
        return true;
    }

    /**
     * 更新报销单状态为已作废
     *
     * @param tbNo   报销单号
     * @param handle 服务处理的上下文
     * @return 操作是否成功，成功返回true
     * @throws TBNoNotFindException 如果报销单不存在，则抛出此异常
     */
    private boolean UpdateStatus3(String tbNo, IHandle handle) throws TBNoNotFindException, DataValidateException {
        // 验证用户是否有作废报销单的权限
        PassportRecord ps = new PassportRecord(handle, "acc.tran.charge.er");
        DataValidateException.stopRun("您没有报销单作废权限，不允许作废！", !ps.isRecycle());

        // An unknown document number throws TBNoNotFindException.
        ChargeReimbursedHEntity entityH = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .get();
        // 检查是否已经被作废
        int status = entityH.getStatus_();
        // Voided and effective documents are rejected, so only drafts (0) and in-workflow
        // documents (2) can be voided.
        if (status == -1) {
            throw new DataValidateException("不可以重复撤消单据！");
        } else if (status == 1) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        // Only the header status changes; the lines and Final_ flags are left as they are.
        entityH.setStatus_(-1);
        entityH.post();

        String tempStr = String.format("%s,%s 作废了草稿状态的报销单 %s", new Datetime(), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * 更新报销单状态
     *
     * @param handle 服务处理器
     * @param headIn 包含报销单状态信息的数据行
     * @return 返回数据集
     * @throws WorkingException 当状态值不合法时抛出
     */
    public DataSet update_status(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // Its head receives WorkFlow_ only when a confirm routes the document into workflow.
        DataSet dataOut = new DataSet();
        // The status change, its history entry and the plugin call all share this transaction.
        try (Transaction tx = new Transaction(handle)) {
            // Status_ is the target status: -1 voids, 0 reverts to draft and 1 confirms.
            String tbNo = headIn.getString("TBNo_");
            int status = headIn.getInt("Status_");
            boolean result;
            switch (status) {
                case -1://作废
                    result = UpdateStatus3(tbNo, handle);
                    break;
                case 0://待生效
                    result = UpdateStatus0(tbNo, handle, headIn);
                    break;
                case 1://已生效
                    result = UpdateStatus1(tbNo, handle, dataOut);
                    break;
                // Any other target status throws before anything is written.
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }

            // Each helper either returns true or throws, so reaching this line commits. After the
            // commit, a confirm with ERFinalAutoGenerateAPCashApply on and WorkFlow_ not set
            // queues a payment application for the document.
            if (result)
                tx.commit();

            //生效单据时创建付款申请单
            if (status == 1 && ERFinalAutoGenerateAPCashApply.isOn(handle) && !dataOut.head().getBoolean("WorkFlow_"))
                new QueueAPCashApplyERToPF().appendToLocal(handle, new APCashApplyData(tbNo));
        }

        return dataOut.setState(1);
    }

    // 插入表体数据
    @DataValidates({
            // Amount, expense code and number are required before the method body runs.
            @DataValidate(value = "Amount_", message = "报销金额不允许为空！"),
            @DataValidate(value = "ExpenseCode_", message = "费用类别不允许为空！"),
            @DataValidate(value = "TBNo_", message = "报销单号不允许为空！"), //报销单号
    })
    public DataSet appendBody(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // Negative amounts are rejected; zero is allowed.
        if (headIn.getDouble("Amount_") < 0) //如果试图输入负数
            throw new DataValidateException("报销金额不得小于零");
        String tbNo = headIn.getString("TBNo_");
        ChargeReimbursedHEntity h = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("单号%s不存在", tbNo))).get();
        // The header's tax rate is applied to every tax figure this call computes.
        double taxRate = h.getTaxRate_();
        // Loads all lines of the document so locate can search them by expense code.
        MysqlQuery dsBody = new MysqlQuery(handle);
        dsBody.add("select * from %s", "t_charge_reimbursed_b");
        dsBody.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();

        // 检查报销单单身中是否已经存在这笔费用代码，如果存在，则累加到该笔单身
        // 否则在报销单表身中插入一笔新的费用
        dsBody.open();
        // A line that already has this expense code absorbs the new amount, and its tax is
        // recomputed from the new total. For example, 100 plus 13 at rate 0.13 gives 113 with tax
        // 13.
        if (dsBody.locate("ExpenseCode_", headIn.getString("ExpenseCode_"))) { // 更新
            dsBody.edit();
            dsBody.setValue("Amount_", dsBody.getDouble("Amount_") + headIn.getDouble("Amount_"));
            dsBody.setValue("TaxAmount_", this.getTaxAmount(dsBody.getDouble("Amount_"), taxRate));
        } else { // 新增报销单单身
            // Otherwise a new line is appended, taking the appended row's recNo as its sequence
            // and starting non-final.
            dsBody.append();
            dsBody.setValue("CorpNo_", handle.getCorpNo());
            dsBody.setValue("TBNo_", tbNo);
            dsBody.setValue("It_", dsBody.recNo());
            dsBody.setValue("ExpenseCode_", headIn.getString("ExpenseCode_"));
            dsBody.setValue("Amount_", headIn.getDouble("Amount_"));
            dsBody.setValue("Remark_", headIn.getString("Remark_"));
            dsBody.setValue("Final_", false);
            dsBody.setValue("TaxAmount_", this.getTaxAmount(dsBody.getDouble("Amount_"), taxRate)); // 增值税额
            dsBody.setValue("Subject_", headIn.getString("Subject_"));
        }
        dsBody.post();
        //修改主表金额
        h.setAmount_(headIn.getDouble("Amount_") + h.getAmount_());
        h.setTaxAmount_(this.getTaxAmount(h.getAmount_(), taxRate));
        h.post();
        return new DataSet().setState(1);
    }

    //计算税额
    private double getTaxAmount(double amount, double rate) {
        // Treats amount as tax-inclusive and extracts the tax part, rounded with Utils.roundTo at
        // scale -2. For example, 113 at rate 0.13 gives 113/1.13 = 100, and 100 × 0.13 = 13; a
        // rate of 0 gives 0.
        return Utils.roundTo((amount / (1 + rate)) * rate, -2);
    }

    // 修改报销单单身，更新报销单主表
    @DataValidate(value = "TBNo_", message = "报销单号不允许为空！") //报销单号
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataQueryException, DataValidateException {
        // The head carries the header fields, and each row is an existing line identified by It_.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        // HCode_ and ReceiveHCode_ must both be existing employees, and their departments are read
        // up front. Either lookup failing aborts the call before any line is changed.
        String hCode = headIn.getString("HCode_");
        // 报销人的部门代码
        String deptCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("HCode_"))
                .orElseThrow(() -> new DataQueryException("员工代码不存在！"))
                .getDeptCode_();

        String receiveCode = "";
        //查询收款人的部门代码
        receiveCode = EntityQuery.findOne(handle, PhrEntity.class, headIn.getString("ReceiveHCode_"))
                .orElseThrow(() -> new DataQueryException("员工代码不存在！"))
                .getDeptCode_();
        String FinalReceiveCode = receiveCode;

        //修改表体数据
        dataIn.first();
        // Each row must pass the non-negative check and match an existing line, otherwise the call
        // stops at that row.
        while (dataIn.fetch()) {
            String it = dataIn.getString("It_");
            if (dataIn.getDouble("Amount_") < 0) //如果试图输入负数
                throw new DataValidateException("报销金额不得小于零");
            EntityOne<ChargeReimbursedBEntity> one = EntityOne.open(handle, ChargeReimbursedBEntity.class, tbNo, it)
                    .isEmptyThrow(() -> new DataQueryException(String.format("单号%s的单序%s不存在", tbNo, it)));
            String voucherNo = dataIn.getString("VoucherNo_");
            // A voucher number is checked for reuse only when the row supplies one that differs
            // from the line's stored value, and the message names the line that already holds it.
            if (dataIn.current().hasValue("VoucherNo_") && !voucherNo.equals(one.get().getVoucherNo_())) {
                //判断是否存在当前凭证号
                EntityOne<ChargeReimbursedBEntity> body = EntityOne.open(handle, ChargeReimbursedBEntity.class, sql -> {
                    sql.eq("VoucherNo_", voucherNo);
                });
                if (body.isPresent()) {
                    ChargeReimbursedBEntity entity = body.get();
                    throw new DataQueryException("该凭证单号已在 %s-%s 中存在，保存失败！", entity.getTBNo_(), entity.getIt_());
                }
            }
            // Line fields, tax included, are taken from the input as given rather than recomputed.
            // The plugin's modify hook then gets each row and its entity inside the update.
            one.update(item -> {
                item.setAmount_(dataIn.getDouble("Amount_"));
                item.setRemark_(dataIn.getString("Remark_"));
                item.setExpenseCode_(dataIn.getString("ExpenseCode_"));
                item.setTaxAmount_(dataIn.getDouble("TaxAmount_"));
                item.setSubject_(dataIn.getString("Subject_"));
                item.setVoucherNo_(voucherNo);
                Optional<SvrChargeReimbursed_TCNoImpl> pluginsOne = PluginsFactory.getPluginsOne(handle, SvrChargeReimbursed_TCNoImpl.class);
                if (pluginsOne.isPresent()) {
                    pluginsOne.get().modify(handle, dataIn.current(), item);
                }
            });
        }
        //计算合计
        double sum = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo)
                .stream().mapToDouble(item -> item.getAmount_()).sum();
        //修改主表数据
        EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("单号%s不存在", tbNo)))
                .update(item -> {
                    item.setDeptCode_(deptCode);
                    String receiveHCode = headIn.getString("ReceiveHCode_");
                    // When the reimburser changes, the receiver is reset to the new reimburser and
                    // that person's department, and the input ReceiveHCode_ is ignored. For
                    // example, stored A and input B gives receiver B. When the reimburser is
                    // unchanged, the input receiver and its department are used.
                    if (!hCode.equals(item.getHCode_())) {
                        item.setReceiveHCode_(hCode);
                        item.setReceiveDept_(deptCode);
                    } else {
                        item.setReceiveHCode_(receiveHCode);
                        item.setReceiveDept_(FinalReceiveCode);
                    }

                    //查询供应商名称
                    String supCode = headIn.getString("SupCode_");
                    String supName = "";
                    // An empty SupCode_ clears SupName_; an unknown supplier throws inside the
                    // update.
                    if (!Utils.isEmpty(supCode)) {
                        supName = EntityQuery.findOne(handle, SupInfoEntity.class, supCode)
                                .orElseThrow(() -> new RuntimeException(String.format("%s供应商代码不存在", supCode))).getShortName_();
                    }
                    item.setSupName_(supName);
                    item.setSupCode_(supCode);
                    item.setPayType_(headIn.getInt("PayType_"));// 付款类型
                    item.setTBDate_(headIn.getDatetime("TBDate_"));
                    item.setHCode_(hCode);  //报销人
                    item.setManageNo_(headIn.getString("ManageNo_"));
                    // The header amount is the sum of all stored lines after the row updates
                    // above, while the header tax comes straight from the input TaxAmount_.
                    item.setAmount_(sum);// 报销金额
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setTaxRate_(headIn.getDouble("TaxRate_"));
                    item.setTaxAmount_(headIn.getDouble("TaxAmount_"));
                });
        return new DataSet().setState(1);
    }

    /**
     * Requires both the number and the line sequence.
     */
    @DataValidates({
            @DataValidate(value = "It_", message = "单序不允许为空！"),
            @DataValidate(value = "TBNo_", message = "报销单号不允许为空！"), //报销单号
    })
    @Description("删除单据单身明细，更新序")
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        // 查询单身明细，不存在则报错
        EntityOne<ChargeReimbursedBEntity> entityB = EntityOne.open(handle, ChargeReimbursedBEntity.class, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException(String.format("单号%s的单序%s不存在", tbNo, it)));
        // The line's amount and tax are captured before deletion so they can be subtracted from
        // the header.
        double AmountB = entityB.get().getAmount_();
        double taxAmount = entityB.get().getTaxAmount_();
        //删除
        entityB.delete();
        EntityOne<ChargeReimbursedHEntity> entityH = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("单号%s不存在", tbNo)));
        // The header totals drop by the stored line values rather than being recomputed from the
        // remaining lines.
        entityH.update(item -> {    //更新主表金额
            item.setAmount_(item.getAmount_() - AmountB);
            item.setTaxAmount_(item.getTaxAmount_() - taxAmount);
        });
        // 修正其它明细的序次
        EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo).forEach(item -> {
            // Later lines shift down so numbering stays contiguous. For example, deleting 2 from
            // 1..4 turns 3 into 2 and 4 into 3. Integer.parseInt throws if It_ is not numeric.
            if (item.getIt_() > Integer.parseInt(it)) {
                item.setIt_(item.getIt_() - 1);
                item.post();
            }
        });
        return new DataSet().setState(1);
    }

    //下载单身明细
    @DataValidates({
            // Returns one line with its expense name, plus the header status in the head.
            @DataValidate(value = "It_", message = "单序不允许为空！"),
            @DataValidate(value = "TBNo_", message = "报销单号不允许为空！"), //报销单号
    })
    public DataSet downloadBody(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        // A missing line gives an empty result rather than an error.
        DataSet dataOut = EntityOne.open(handle, ChargeReimbursedBEntity.class, tbNo, it)
                .dataSet().disableStorage();
        int status = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .dataSet()
                .getInt("Status_");
        dataOut.first();
        // The header status is put in the head so the caller can tell whether the line is
        // editable.
        dataOut.head().setValue("Status_", status);
        BatchCache<ChargeTypeEntity> expenseList = EntityQuery.findBatch(handle, ChargeTypeEntity.class);

        while (dataOut.fetch()) {
            dataOut.setValue("ExpenseName_", expenseList.getOrDefault(ChargeTypeEntity::getName_, dataOut.getString("ExpenseCode_")));
        }
        return dataOut.setState(1);
    }

    //修改单据单身明细
    @DataValidates({
            // Requires both the number and the line sequence.
            @DataValidate(value = "It_", message = "单序不允许为空！"),
            @DataValidate(value = "TBNo_", message = "报销单号不允许为空！"), //报销单号
    })
    public DataSet modifyBody(IHandle handle, DataRow headIn)
            throws WorkingException, DataValidateException, DataQueryException {

        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        // Negative amounts are rejected; zero is allowed.
        if (headIn.getDouble("Amount_") < 0) //如果试图输入负数
            throw new DataValidateException("报销金额不得小于零");
        //查询明细原数据
        EntityOne<ChargeReimbursedBEntity> entityB = EntityOne.open(handle, ChargeReimbursedBEntity.class, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException(String.format("单号%s的单序%s不存在", tbNo, it)));
        ChargeReimbursedBEntity itemB = entityB.get();
        //查询主表数据
        EntityOne<ChargeReimbursedHEntity> entityH = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("单号%s不存在", tbNo)));
        // Both the line and its header must exist before anything is written.
        ChargeReimbursedHEntity itemH = entityH.get();

        //重新计算税额
        double taxAmount = Utils.roundTo((headIn.getDouble("Amount_") / (1 + itemH.getTaxRate_())) * itemH.getTaxRate_(), -2);
        //更新主表金额
        entityH.update(item -> {
            // The header totals are adjusted by the difference, with the old line removed and the
            // new one added. Tax uses the same formula as getTaxAmount at the header rate. For
            // example, header 313/36.01 with the line going from 113/13 to 226/26 becomes
            // 426/49.01.
            item.setAmount_(item.getAmount_() - itemB.getAmount_() + headIn.getDouble("Amount_"));
            item.setTaxAmount_(item.getTaxAmount_() - itemB.getTaxAmount_() + taxAmount);
        });

        //修改子表数据
        entityB.update(item -> {
            // The line's tax is set from the recomputed value; any tax in the input is not used.
            item.setAmount_(headIn.getDouble("Amount_"));
            item.setRemark_(headIn.getString("Remark_"));
            item.setExpenseCode_(headIn.getString("ExpenseCode_"));
            item.setSubject_(headIn.getString("Subject_"));
            item.setTaxAmount_(taxAmount);
        });
        return new DataSet().setState(1);
    }

    /*****************付款申请单引用*********************/
    public DataSet selectSourceToPF(IHandle handle, DataRow headIn) {
        // Lists candidate documents for a payment application: finalized headers of the current
        // corp narrowed by the optional filters.
        BuildQuery f = new BuildQuery(handle);
        f.add("select h.Amount_, h.TBNo_, h.SupCode_, h.SupName_, h.PayType_,h.HCode_,h.TBDate_, ");
        f.add("h.TBDate_,h.PayDate_,h.ManageNo_,h.SupName_,h.ReceiveHCode_,h.DeptCode_,h.ReceiveDept_,h.Remark_");
        f.add("from %s h", "t_charge_reimbursed_h");

        f.byField("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        //已经生效的单据
        f.byField("h.Final_", true);
        // As in search, only TBDate_From is checked for presence.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_",
                    headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        if (headIn.hasValue("HCode_"))
            f.byField("HCode_", headIn.getString("HCode_"));
        if (headIn.hasValue("SupCode_"))
            f.byField("SupCode_", headIn.getString("SupCode_"));

        //关键字
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"h.TBNo_", "h.SupName_", "h.ManageNo_"},
                    headIn.getString("SearchText_").trim());

        //未引用到付款申请单的报销单
        f.byParam(String.format("exists(select KPNo_ from %s where CorpNo_='%s' and TBNo_ = h.TBNo_ and(KPNo_ is null or KPNo_=''))",
                "t_charge_reimbursed_b", handle.getCorpNo()));
        // The raw exists condition keeps a header when at least one of its lines has a null or
        // empty KPNo_, so documents with only some lines referenced still appear.
        f.openReadonly();
        DataSet dataOut = f.dataSet();

        // Employee and department names are filled per row from caches loaded once.
        BatchCache<PhrEntity> hrList = EntityQuery.findBatch(handle, PhrEntity.class);
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("WorkerName_", hrList.getOrDefault(PhrEntity::getName_, dataOut.getString("HCode_")));
            dataOut.setValue("ReceiveName_", hrList.getOrDefault(PhrEntity::getName_, dataOut.getString("ReceiveHCode_")));
            dataOut.setValue("DeptCodeName_", deptList.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_")));
            dataOut.setValue("ReceiveDeptName_", deptList.getOrDefault(DeptEntity::getName_, dataOut.getString("ReceiveDept_")));
        }
        return dataOut.setState(1);
    }

    /**
     * 同步工作流对应的h表和b表字段，并将未生效的单据改回草稿状态
     *
     * @param handle 服务处理器
     * @param headIn 包含单号的数据行
     * @return 返回数据集
     */
    public DataSet updateFlowH_B(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, DataValidateException, WorkingException {
        // Resyncs workflow data for a document and returns it to draft.
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号不允许为空");
        //获取h表信息
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "t_charge_reimbursed_h");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);

        // Effective documents are refused; any other status goes on to the workflow sync.
        if (dsH.getInt("Status_") == 1)
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        // Runs the workflow sync before the header is switched back to draft.
        WorkflowConfig.updateFlowH_B(handle, tbNo);

        //修改h表状态为草稿
        dsH.edit();
        // The header is set to status 0 and stamped with the current user and time in one post.
        dsH.setValue("Status_", 0);
        //记录最后更新人及时间
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return new DataSet().setState(1);
    }

    /**
     * Optional plugin hooks found through PluginsFactory.getPluginsOne. When none is registered,
     * every call site skips its hook.
     */
    public interface SvrChargeReimbursed_TCNoImpl extends PluginsImpl {
        void search(IHandle handle, DataRow headIn);

        void modify(IHandle handle, DataRow dataIn, ChargeReimbursedBEntity itemB);

        /**
         * Called after a revert with tag1 = 0 and after a confirm with tag1 = 1; both pass the
         * header and its lines.
         */
        void summarQueue(IHandle handle, ChargeReimbursedHEntity entityH, EntityMany<ChargeReimbursedBEntity> entityMany, int tag1);
    }

    // 批量生成单身
    public DataSet appendBodyCamera(IHandle handle, DataSet dataIn) throws TBNoNotFindException {
        // Adds one line per input row to an existing document and updates its totals and
        // attachment links in one transaction.
        DataSet dataSet = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            DataRow head = dataIn.head();
            //查询当前主表信息
            String tbNo = head.getString("TBNo_");
            // The header must already exist.
            EntityOne<ChargeReimbursedHEntity> crhOne = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo);
            if (crhOne.isEmpty()) {
                throw new TBNoNotFindException(tbNo);
            }
            //获取主表税率
            double taxRate = crhOne.get().getTaxRate_();

            //批量累计到单身
            EntityMany<ChargeReimbursedBEntity> crbMany = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo);
            // New lines are collected first and then inserted together.
            List<ChargeReimbursedBEntity> items = new ArrayList<>();
            Double amountSum = 0.00, taxAmountSum = 0.00;
            while (dataIn.fetch()) {
                ChargeReimbursedBEntity item = new ChargeReimbursedBEntity();
                item.setCorpNo_(handle.getCorpNo());
                item.setTBNo_(tbNo);
                // Numbering continues after the existing lines. For example, with 2 stored lines,
                // three input rows get 3, 4 and 5.
                item.setIt_(crbMany.size() + items.size() + 1);
                item.setExpenseCode_(dataIn.getString("ExpenseCode_"));
                item.setRemark_(dataIn.getString("Remark_"));
                item.setSubject_(dataIn.getString("Subject_"));
                item.setAmount_(dataIn.getDouble("Amount_"));
                item.setTaxAmount_(getTaxAmount(dataIn.getDouble("Amount_"), taxRate));
                item.setFinal_(false);
                // Running sums are rounded at each step. Each line's tax uses the header rate, and
                // negative amounts are not checked here.
                amountSum = Utils.roundTo(amountSum + item.getAmount_(), -2);
                taxAmountSum = Utils.roundTo(taxAmountSum + item.getTaxAmount_(), -2);
                items.add(item);
            }
            // All collected lines are inserted in one call.
            crbMany.insert(items);

            //累计更新主表
            double amount = Utils.roundTo(crhOne.get().getAmount_() + amountSum, -2);
            // The header totals become the old totals plus the batch sums, rather than a tax
            // recomputed from the new total as in appendBody.
            double taxAmount = Utils.roundTo(crhOne.get().getTaxAmount_() + taxAmountSum, -2);
            crhOne.update(item -> {
                item.setAmount_(amount);
                item.setTaxAmount_(taxAmount);
            });

            //更新附件链接
            MyOss myOss = new MyOss(handle);
            //替换，添加新单号
            FileLink fileLink = new FileLink();
            // The updated link carries the document number as data2.
            fileLink.data2(tbNo);
            // The camera file link keyed by the head's code, userCode and expenseCode is replaced
            // so it points at this document. A template link is then appended without removing
            // earlier ones.
            myOss.updateLink(head.getString("code"), head.getString("userCode"), kv -> kv.key1("charge_camera").key2(head.getString("expenseCode")), fileLink);
            //追加，不移除历史
            myOss.appendLink(head.getString("code"), tbNo, kv -> kv.key1("template"));

            dataSet.head().setValue("TBNo_", tbNo);
            tx.commit();
        }
        return dataSet.setOk();
    }

    // 批量创建报销单
    public DataSet createER(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataQueryException, UserNotFindException, WorkingException {
        // Builds a whole new document from the input rows in one transaction. The reimburser and
        // department are resolved the same way as in append.
        DataSet dataSet = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            DataRow head = dataIn.head();
            // 获取当前用户信息
            UserInfoEntity userinfo = UserList.build().get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
            String hCode = userinfo.getPersonCode_();
            String deptCode = userinfo.getDeptCode_();
            //如果未绑定员工，按手机号自动绑定
            if (Utils.isEmpty(hCode)) {
                // An unlinked user is matched by mobile number to at most one active employee and
                // linked remotely; a remote failure throws.
                String myUserMobile = userinfo.getMobile_();
                EntityOne<PhrEntity> phr = EntityOne.open(handle, PhrEntity.class, sql -> {
                    sql.eq("Mobile_", myUserMobile);
                    sql.eq("WorkStatus_", 1);
                    sql.sqlText().setMaximum(1);
                });
                if (phr.isPresent()) {
                    //更新用户绑定
                    hCode = phr.get().getCode_();
                    ServiceSign svr2 = AdminServices.TAppUserInfo.modify.callRemote(new CenterToken(handle), DataRow.of("HCode_", hCode, "Code_", handle.getUserCode()));
                    if (svr2.isFail()) {
                        throw new WorkingException(svr2.dataOut().message());
                    }
                }
            }
            //取绑定员工所属部门
            if (!Utils.isEmpty(hCode)) {
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, hCode)
                        .orElseThrow(() -> new DataQueryException("员工代码不存在！"))
                        .getDeptCode_();
            }
            String localHcode = hCode;
            String deptCode1 = deptCode;

            // 判断单号是否存在
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.ER);
            // 报销单主表
            EntityOne<ChargeReimbursedHEntity> crhOne = EntityOne.open(handle, ChargeReimbursedHEntity.class, tbNo)
                    .isPresentThrow(() -> new DataQueryException(String.format("【%s】报销单单号已经存在，不允许重复登记，请重试", tbNo)));

            // 累计单身合计金额
            EntityMany<ChargeReimbursedBEntity> crbMany = EntityMany.open(handle, ChargeReimbursedBEntity.class, tbNo);
            // The header insert is deferred until the line total is known.
            List<ChargeReimbursedBEntity> items = new ArrayList<>();
            Double amountSum = 0.00;
            while (dataIn.fetch()) {
                ChargeReimbursedBEntity item = new ChargeReimbursedBEntity();
                item.setCorpNo_(handle.getCorpNo());
                item.setTBNo_(tbNo);
                // Lines are numbered 1..n in input order with zero tax and start non-final.
                item.setIt_(items.size() + 1);
                item.setExpenseCode_(dataIn.getString("ExpenseCode_"));
                item.setRemark_(dataIn.getString("Remark_"));
                item.setSubject_(dataIn.getString("Subject_"));
                item.setAmount_(dataIn.getDouble("Amount_"));
                item.setTaxAmount_(0d);
                item.setFinal_(false);
                amountSum = Utils.roundTo(amountSum + item.getAmount_(), -2);
                items.add(item);
            }
            // Lines are inserted before the header, and both stay uncommitted until tx.commit.
            // With no input rows the document has no lines and amount 0.
            crbMany.insert(items);

            // The final copy lets the insert lambda capture the total. For example, 12.5 and 7.25
            // give 19.75.
            final double amount = amountSum;
            crhOne.orElseInsert(item -> {
                item.setTBNo_(tbNo);
                item.setHCode_(localHcode);// 报销人
                item.setReceiveHCode_(localHcode);// 收款人
                item.setReceiveDept_(deptCode1);// 收款部门
                item.setPayType_(1);// 付款类型
                item.setDeptCode_(deptCode1);// 报销部门
                item.setAmount_(amount);// 报销金额
                item.setTaxAmount_(0d); //税额
                item.setAutoGenerate_(false);
            });

            //更新附件链接
            MyOss myOss = new MyOss(handle);
            //替换，添加新单号
            FileLink fileLink = new FileLink();
            fileLink.data2(tbNo);
            myOss.updateLink(head.getString("code"), head.getString("userCode"), kv -> kv.key1("charge_camera").key2(head.getString("expenseCode")), fileLink);
            //追加，不移除历史
            myOss.appendLink(head.getString("code"), tbNo, kv -> kv.key1("template"));

            // Returns the new number in the head, and setOk marks success.
            dataSet.head().setValue("TBNo_", tbNo);
            tx.commit();
        }
        return dataSet.setOk();
    }
}
