/*
 * Serves collection registers (table t_fast_register, entity CollectionRegisterEntity), each
 * pairing a shipping customer with a collecting customer. It lists, creates, reads and edits
 * registers, then moves each one through the pending, audited and voided states. New registers
 * start pending and manual. auditStatus turns a pending register into two finance fee documents,
 * an RA and an RB, created and made effective through createTB, and stores their numbers on the
 * register. reAuditStatus reverts and voids both documents and clears the numbers, while
 * disableStatus voids a pending register without touching documents. Each state change runs in one
 * transaction and checks the acc.ar.manage rights, with an exception for asynchronous calls on
 * non-manual registers.
 */
package site.obvoro.finance.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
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
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.io.IOException;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.finance.accounting.entity.CollectionRegisterEntity;

/**
 * Holds no fields; every method works only from the handle and request row it is given, returns a
 * set with state 1 on success and leaves by exception on failure.
 */
@Component
@LastModified(main = "王五", name = "赵六", date = "2024-03-26")
public class SvrCollectionRegister implements IService {

    /**
     * Running the class passes it to ServiceSign.buildSourceCode; none of the service methods call
     * this.
     */
    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrCollectionRegister.class);
    }

    /**
     * Lists the caller's corporation's registers ordered by date, adding each filter only when its
     * field is non-empty. SearchText_ is matched against the register number and both fee document
     * numbers, and both customer codes are turned into short names.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        BuildQuery builder = new BuildQuery(handle);
        if (!Utils.isEmpty(headIn.getString("Status_"))) {
            builder.byField("Status_", headIn.getString("Status_"));
        }
        if (!Utils.isEmpty(headIn.getString("TBNo_"))) {
            builder.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (!Utils.isEmpty(headIn.getString("CreateType_"))) {
            builder.byField("CreateType_", headIn.getString("CreateType_"));
        }
        if (!Utils.isEmpty(headIn.getString("FastCusCode_"))) {
            builder.byField("FastCusCode_", headIn.getString("FastCusCode_"));
        }
        if (!Utils.isEmpty(headIn.getString("CusCode_"))) {
            builder.byField("CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            builder.byLink(new String[]{"TBNo_", "RANo_", "RBNo_"}, headIn.getString("SearchText_"));
        }
        builder.add("select * from %s", "t_fast_register");
        // 日期
        builder.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // 条件
        builder.byField("CorpNo_", handle.getCorpNo());
        // 排序
        builder.setOrder("order by TBDate_");
        // 开启查询结果
        builder.openReadonly();
        // 查询结果集
        MysqlQuery dataOut = builder.dataSet();
        // One batch cache serves both name lookups for every row, so no query is made per customer
        // code.
        BatchCache<CusInfoEntity> findBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // 查询客户名称
        while (dataOut.fetch()) {
            // CusName_ and FastCusName_ are display values written into the read-only result rows
            // from the customer cache.
            dataOut.setValue("CusName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
            dataOut.setValue("FastCusName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("FastCusCode_")));
        }
        return dataOut.setState(1);
    }

    /**
     * Creates a pending, manually made register dated today and returns its new UID_ in a one-row
     * set. Both customers must be given and must differ, and the collecting customer must exist. A
     * card number marks the retail flow, so that customer's sales mode must be 1, otherwise 0.
     * Example: CardNo_ given with a collecting customer of mode 0 fails with the retail message.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws Exception {
        String cusCode = headIn.getString("CusCode_");
        String fastCode = headIn.getString("FastCusCode_");
        if (Utils.isEmpty(cusCode)) {
            throw new WorkingException("发货客户不允许为空");
        }
        if (Utils.isEmpty(fastCode)) {
            throw new WorkingException("代收客户不允许为空");
        }
        // Both codes are known non-empty here, so equals never runs on a missing code.
        if (cusCode.equals(fastCode)) {
            throw new WorkingException("发货客户不能与代收客户相同");
        }
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Only the collecting customer must exist; the shipping customer is used only for its name
        // in the messages below.
        CusInfoEntity fastCus = cusBatch.get(fastCode)
                .orElseThrow(() -> new CusNotFindException(fastCode));

        if (headIn.hasValue("CardNo_")) {
            if (fastCus.getSalesMode_() != 1) {
                throw new WorkingException(String.format("发货客户 %s 为零售流程, 代收企业 %s 为批发流程，请您选择零售流程的代收企业！",
                        cusBatch.getOrDefault(CusInfoEntity::getShortName_, cusCode), cusBatch.getOrDefault(CusInfoEntity::getShortName_, fastCode)));
            }
        } else {
            if (fastCus.getSalesMode_() != 0) {
                throw new WorkingException(String.format("发货客户 %s 为批发流程, 代收企业 %s 为零售流程，请您选择批发流程的代收企业！",
                        cusBatch.getOrDefault(CusInfoEntity::getShortName_, cusCode), cusBatch.getOrDefault(CusInfoEntity::getShortName_, fastCode)));
            }
        }
        EntityMany<CollectionRegisterEntity> entity = EntityMany.open(handle, CollectionRegisterEntity.class);
        CollectionRegisterEntity insert = entity.insert(item -> {
            // The date is always today; any TBDate_ in the request is ignored.
            item.setTBDate_(new FastDate());
            item.setCusCode_(headIn.getString("CusCode_"));
            item.setFastCusCode_(headIn.getString("FastCusCode_"));
            item.setCardNo_(headIn.getString("CardNo_"));
            item.setAmount_(headIn.getDouble("Amount_"));
            item.setHandlingFee_(headIn.getDouble("HandlingFee_"));
            // Status and creation type are fixed here, which keeps the record open to the manual
            // audit, void and revert paths below.
            item.setStatus_(CollectionRegisterEntity.FastRegisterStatusEnum.待审核);
            item.setCreateType_(CollectionRegisterEntity.FastCreateType.手动);
            item.setRemark_(headIn.getString("Remark_"));
        });

        DataSet dataSet = new DataSet();
        dataSet.append();
        dataSet.setValue("UID_", insert.getUID_());
        return dataSet.setState(1);
    }

    /**
     * Returns one record in the head with customer short names under the __name keys, and throws
     * when no record matches UID_. When the record has a card number, the card's name is fetched
     * through the VIP card service, and a failing call throws.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException, ServiceExecuteException {
        String uid = headIn.getString("UID_");
        CollectionRegisterEntity entity = EntityOne.open(handle, CollectionRegisterEntity.class,
                        (Consumer<SqlWhere>) where -> where.eq("UID_", uid))
                .isEmptyThrow(() -> new WorkingException("记录不存在")).get();
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        head.loadFromEntity(entity);
        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        head.setValue("CusCode__name", cus.getOrDefault(CusInfoEntity::getShortName_, entity.getCusCode_()));
        head.setValue("FastCusCode__name", cus.getOrDefault(CusInfoEntity::getShortName_, entity.getFastCusCode_()));
        if (head.hasValue("CardNo_")) {
            DataRow vip = CrmServices.TAppVipCard.Download.callLocal(handle, DataRow.of("Code_", entity.getCardNo_()))
                    .getHeadOutElseThrow();
            head.setValue("CardName_", vip.getString("Name_"));
        }
        return dataOut.setState(1);
    }

    /**
     * Updates a record by UID_, copying only request keys that are entity fields, so extra keys
     * are dropped. An absent TBNo_ is posted as null rather than kept. Returns the entity's data
     * set.
     */
    public DataSet modify(IHandle handle, DataRow headIn) {
        String uid = headIn.getString("UID_");
        EntityOne<CollectionRegisterEntity> entity = EntityOne.open(handle, CollectionRegisterEntity.class,
                (Consumer<SqlWhere>) where -> where.eq("UID_", uid));
        DataRow row = new DataRow();
        row.copyValues(headIn, entity.current().fields());
        CollectionRegisterEntity fast = row.asEntity(CollectionRegisterEntity.class);
        if (!headIn.hasValue("TBNo_")) {
            fast.setTBNo_(null);
        }
        entity.post(fast);
        return entity.dataSet().setState(1);
    }

    // 审核单据
    public DataSet auditStatus(IHandle handle, DataRow headIn) throws WorkingException, ServiceExecuteException, CusNotFindException, DataValidateException {
        // isAsync relaxes both the rights check and the manual-only rule for registers whose
        // creation type comes after 手动 in its enum. The record is keyed by lowercase uid, and TB_
        // chooses how the two fee documents are assigned.
        boolean isAsync = headIn.getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        // The status change, both fee documents and their numbers go into one transaction, and
        // commit is reached only after both createTB calls succeed.
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("uid");
            String tb = headIn.getString("TB_");
            EntityOne<CollectionRegisterEntity> entityOne = EntityOne.open(handle,
                            CollectionRegisterEntity.class, (Consumer<SqlWhere>) where -> where.eq("UID_", uid))
                    .isEmptyThrow(() -> new WorkingException("当前记录号不存在！"));
            CollectionRegisterEntity entity = entityOne.get();
            // Rights are skipped only for the async calls of the statement services on automatic registers.
            DataValidateException.stopRun("您没有代收款登记表审核权限，审核失败！", !ps.isFinish()
                    && !(isAsync && entity.getCreateType_().ordinal() > CollectionRegisterEntity.FastCreateType.手动.ordinal()));
            // Example: without finish rights, an async call on a generated register passes the
            // check above while a manual register fails it. Here, a generated register called
            // without isAsync is refused even when the caller has the rights.
            if ((entity.getCreateType_().ordinal() > CollectionRegisterEntity.FastCreateType.手动.ordinal() && !isAsync)) {
                throw new WorkingException("当前生成方式不是手动生成，不允许进行此操作！");
            }
            if (entity.getStatus_() != CollectionRegisterEntity.FastRegisterStatusEnum.待审核) {
                throw new WorkingException("当前记录不是待审核，不允许进行此操作！");
            }
            // The new status is set now but stored only by the post after both documents exist.
            entity.setStatus_(CollectionRegisterEntity.FastRegisterStatusEnum.已审核);

            DataRow rowRA = new DataRow();
            DataRow rowRB = new DataRow();
            // Example: TB_ BE with shipping customer A, collecting customer B and card C gives an
            // RB for A carrying C and CRNo_, and an RA for B carrying B's VIP card. BC assigns the
            // same way without cards.
            if (tb.equals(TBType.BC.name()) || tb.equals(TBType.BE.name())) {
                rowRB.setValue("CusCode_", entity.getCusCode_());
                rowRB.setValue("TBDate_", entity.getTBDate_());
                rowRB.setValue("Amount_", entity.getAmount_());
                rowRB.setValue("Remark_", entity.getRemark_());
                rowRB.setValue("CRNo_", headIn.getString("CRNo_"));
                if (tb.equals(TBType.BE.name())) {
                    rowRB.setValue("CardNo_", entity.getCardNo_());
                }
                rowRA.setValue("CusCode_", entity.getFastCusCode_());
                rowRA.setValue("TBDate_", entity.getTBDate_());
                rowRA.setValue("Amount_", entity.getAmount_());
                rowRA.setValue("Remark_", entity.getRemark_());
                if (tb.equals(TBType.BE.name())) {
                    // The collecting customer's card is looked up, and a customer without one
                    // aborts the audit.
                    rowRA.setValue("CardNo_", getCardNo(handle, entity.getFastCusCode_()));
                }
            } else {
                // Any other TB_ reverses the roles: the RA goes to the shipping customer with
                // CRNo_ and the RB to the collecting one. Only AI adds cards, the register's card
                // on the RA and the collecting customer's card on the RB.
                rowRA.setValue("CusCode_", entity.getCusCode_());
                rowRA.setValue("TBDate_", entity.getTBDate_());
                rowRA.setValue("Amount_", entity.getAmount_());
                rowRA.setValue("CRNo_", headIn.getString("CRNo_"));
                rowRA.setValue("Remark_", entity.getRemark_());
                if (tb.equals(TBType.AI.name())) {
                    rowRA.setValue("CardNo_", entity.getCardNo_());
                }
                rowRB.setValue("CusCode_", entity.getFastCusCode_());
                rowRB.setValue("TBDate_", entity.getTBDate_());
                rowRB.setValue("Amount_", entity.getAmount_());
                rowRB.setValue("Remark_", entity.getRemark_());
                if (tb.equals(TBType.AI.name())) {
                    rowRB.setValue("CardNo_", getCardNo(handle, entity.getFastCusCode_()));
                }
            }
            // RA is created before RB; if the RB fails, the thrown exception skips the commit and
            // the register keeps neither number.
            String raNo = createTB(handle, rowRA, TBType.RA.name());
            String rbNo = createTB(handle, rowRB, TBType.RB.name());

            entity.setRANo_(raNo);
            entity.setRBNo_(rbNo);
            entityOne.post(entity);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Returns the Code_ of one VIP card of this corporation for the customer, reading at most one
     * row. The query gives no order, so which card is returned when several exist is not fixed.
     * Throws when the customer has none.
     */
    private String getCardNo(IHandle handle, String cusCode) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.setMaximum(1);
        ds.add("select Code_ from %s ", "vipcard");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("CusCode_", cusCode)
                .build();
        ds.openReadonly();
        if (ds.eof()) {
            throw new WorkingException("零售代收客户异常，不存在会员明细！");
        }
        return ds.getString("Code_");
    }

    // 反审核单据
    public DataSet reAuditStatus(IHandle handle, DataRow headIn) throws WorkingException, ServiceExecuteException, DataValidateException {
        // Reverts an audited register to pending under cancel rights, with the same async
        // exception as the audit. Both fee documents are set back to not effective, then voided,
        // and their numbers are cleared.
        boolean isAsync = headIn.getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("uid");
            EntityOne<CollectionRegisterEntity> entityOne = EntityOne.open(handle,
                            CollectionRegisterEntity.class, (Consumer<SqlWhere>) where -> where.eq("UID_", uid))
                    .isEmptyThrow(() -> new WorkingException("当前记录号不存在！"));
            CollectionRegisterEntity entity = entityOne.get();
            DataValidateException.stopRun("您没有代收款登记表的撤消权限，不允许撤销！", !ps.isCancel()
                    && !(isAsync && entity.getCreateType_().ordinal() > CollectionRegisterEntity.FastCreateType.手动.ordinal()));
            if (!isAsync && entity.getCreateType_().ordinal() > CollectionRegisterEntity.FastCreateType.手动.ordinal()) {
                throw new WorkingException("当前生成方式不是手动生成，不允许进行此操作！");
            }
            if (entity.getStatus_() != CollectionRegisterEntity.FastRegisterStatusEnum.已审核) {
                throw new WorkingException("当前记录不是已审核，不允许进行此操作！");
            }
            entity.setStatus_(CollectionRegisterEntity.FastRegisterStatusEnum.待审核);

            // Each document is first set to 未生效 with isAsync and its result checked, then voided;
            // the void calls pass no isAsync flag.
            FinanceServices.TAppTranFY.update_status.callLocal(handle,
                    DataRow.of("Status_", TBStatusEnum.未生效, "TBNo_", entity.getRANo_(), "isAsync", true))
                    .isOkElseThrow();
            FinanceServices.TAppTranFY.update_status.callLocal(handle,
                    DataRow.of("Status_", TBStatusEnum.未生效, "TBNo_", entity.getRBNo_(), "isAsync", true))
                    .isOkElseThrow();

            FinanceServices.TAppTranFY.update_status.callLocal(handle,
                    DataRow.of("Status_", TBStatusEnum.已作废, "TBNo_", entity.getRANo_()));
            FinanceServices.TAppTranFY.update_status.callLocal(handle,
                    DataRow.of("Status_", TBStatusEnum.已作废, "TBNo_", entity.getRBNo_()));

            entity.setRANo_("");
            entity.setRBNo_("");
            entityOne.post(entity);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * 作废登记表
     *
     * @param handle 业务句柄
     * @param headIn 请求数据
     * @throws WorkingException      工作异常
     * @throws DataValidateException 数据校验异常
     */
    public DataSet disableStatus(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        // Voids a pending register under recycle rights, with the same async exception as the
        // audit; it creates or changes no fee documents.
        boolean isAsync = headIn.getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(handle, "acc.ar.manage");
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("uid");
            EntityOne<CollectionRegisterEntity> entityOne = EntityOne.open(handle,
                            CollectionRegisterEntity.class, (Consumer<SqlWhere>) where -> where.eq("UID_", uid))
                    .isEmptyThrow(() -> new WorkingException("当前记录号不存在！"));
            CollectionRegisterEntity entity = entityOne.get();
            DataValidateException.stopRun("您没有代收款登记表的作废权限，不允许作废！", !ps.isRecycle()
                    && !(isAsync && entity.getCreateType_().ordinal() > CollectionRegisterEntity.FastCreateType.手动.ordinal()));
            if (!isAsync && entity.getCreateType_().ordinal() > CollectionRegisterEntity.FastCreateType.手动.ordinal()) {
                throw new WorkingException("当前生成方式不是手动生成，不允许进行此操作！");
            }
            // Only pending registers can be voided, so an audited one must be reverted first.
            if (entity.getStatus_() != CollectionRegisterEntity.FastRegisterStatusEnum.待审核) {
                throw new WorkingException("当前记录不是待审核，不允许进行此操作！");
            }
            entity.setStatus_(CollectionRegisterEntity.FastRegisterStatusEnum.已作废);
            entityOne.post(entity);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    // 生成费用单据
    public String createTB(IHandle handle, DataRow data, String tb) throws ServiceExecuteException, CusNotFindException {
        // Builds one fee document from the row: a head for the customer in data with the given
        // type and one body line for Amount_. It is posted through the finance append service,
        // then set effective with CRNo_, and the new TBNo_ is returned.
        String cusCode = data.getString("CusCode_");
        DataSet dataIn = new DataSet();
        DataRow head = dataIn.head();
        // IsBE_ is true exactly when the row carries a card number.
        head.setValue("IsBE_", data.hasValue("CardNo_"));
        head.setValue("CardNo_", data.getString("CardNo_"));
        head.setValue("DueDate_", new FastDate());
        // Replaced below by the customer's own sales code, which may be null.
        head.setValue("SalesCode_", handle.getUserCode());
        head.setValue("SellsName_", handle.getSession().getUserName());
        head.setValue("DeptCode_", cusCode);
        head.setValue("AppUser_", handle.getUserCode());
        head.setValue("ExRate_", 1);
        head.setValue("Currency_", "CNY");
        head.setValue("TB_", tb);
        head.setValue("Status_", TBStatusEnum.未生效);
        head.setValue("AppDate_", new Datetime().toString());
        head.setValue("Final_", false);
        head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_4100_1020());
        // RA is named as an expense and every other type as income; the default subject below
        // follows the same split.
        head.setValue("AccName_", ("RA".equals(tb) ? "营业费用-主营业务外支出" : "营业费用-主营业务外收入"));

        // A customer missing from the table throws before any document is written.
        CusInfoEntity entity = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode));
        String salesCode = entity.getSalesCode_();
        // Example: a customer with no sales code gets an empty CostCorpNo_ and a null SalesCode_.
        head.setValue("CostCorpNo_", (salesCode != null ? ObvoroCommon.getBelongCorpCode(handle, salesCode) : ""));
        head.setValue("SalesCode_", salesCode);
        // CNY at rate 1 stays unless the FrmCurrencyRate menu is ordered; then the customer's
        // currency is used while ExRate_ stays 1.
        if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            head.setValue("Currency_", entity.getCurrency_());
        }

        head.setValue("UpdateKey_", Utils.newGuid());
        head.setValue("UpdateUser_", handle.getUserCode());
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("UpdateDate_", new Datetime().toString());
        head.setValue("TBDate_", data.getFastDate("TBDate_"));
        // The head total starts at 0, and the amount travels on the single body row.
        head.setValue("OriAmount_", 0);
        // 代收款标识
        head.setValue("IsAgencyFund_", true);
        // 备注
        String subject = data.getString("Remark_");
        // Example: an empty remark on an RA gives the subject 客户代收-增加, and on an RB 客户代收-减少.
        if (Utils.isEmpty(subject)) {
            subject = ("RA".equals(tb) ? "客户代收-增加" : "客户代收-减少");
        }
        dataIn.append().setValue("Subject_", subject)
                .setValue("OriAmount_", data.getDouble("Amount_"))
                .setValue("Remark_", data.getString("Remark_"))
                .setValue("Final_", false);
        // The document is appended as not effective and gets its number here; the status call then
        // makes it effective, and either call failing throws.
        DataRow headOut = FinanceServices.TAppTranFY.append.callLocal(handle, dataIn).getHeadOutElseThrow();
        String tbNo = headOut.getString("TBNo_");

        DataRow statusIn = DataRow.of(
                "Status_", TBStatusEnum.已生效,
                "TBNo_", tbNo,
                "CRNo_", data.getString("CRNo_"),
                "isAsync", true
        );
        FinanceServices.TAppTranFY.update_status.callLocal(handle, statusIn).isOkElseThrow();
        return tbNo;
    }
}
