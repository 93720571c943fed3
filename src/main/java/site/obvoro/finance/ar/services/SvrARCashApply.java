/*
 * Manages customer payment-request documents, stored as a header in ARCashApplyHEntity and lines
 * in ARCashApplyBEntity, for their whole working life. The service lets callers search and
 * download documents, save drafts, and import lines from reconciliation-statement lines held in
 * crbillb. Confirming a document marks each linked statement line as requested and records the
 * request number on it; undoing the confirmation reverses both changes. Confirmed documents are
 * turned into receipt documents through FinanceServices.TAppTranAR.save, and the receipt number is
 * then written back into the lines' ARNo_. The header Amount_ and OriAmount_ are recomputed from
 * the line amounts whenever lines change, with currency conversion applied only when the
 * FrmCurrencyRate menu is ordered. createRF runs save and then importCR inside a single
 * transaction.
 */
package site.obvoro.finance.ar.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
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
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.finance.accounting.entity.CashFlowEntity;
import site.obvoro.finance.entity.ARCashApplyBEntity;
import site.obvoro.finance.entity.ARCashApplyHEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope gives each lookup its own instance, and the injected currencyRate is the only
 * state an instance holds.
 */
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-04-02")
public class SvrARCashApply implements IService {
    /**
     * Formats amounts in a given currency and supplies the corporation's default currency. It is
     * used by every total recalculation and by createRF and sourceRFToAR. It is filled by Spring
     * injection, so it is only set on container-built instances.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Command-line entry that passes this class to ServiceSign.buildSourceCode. None of the
     * service methods below call it.
     */
    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrARCashApply.class);
    }

    /**
     * 查找单据
     *
     * @param handle 业务逻辑句柄
     * @param headIn 查询条件
     * @return 单据列表
     * @throws IOException IOException
     */
    public DataSet search(IHandle handle, DataRow headIn) throws IOException {
        // Conditions are built against the header entity's table, and the caller's corporation is
        // always part of the filter.
        SqlWhere where = SqlWhere.create(ARCashApplyHEntity.class);
        where.eq("CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            where.eq("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("ObjCode_"))
            where.eq("ObjCode_", headIn.getString("ObjCode_"));
        if (headIn.hasValue("BankName_"))
            where.like("BankName_", headIn.getString("BankName_"));
        // With the ShowAllCus option on, AppUser_ is an optional filter. With it off, results are
        // forced to documents applied for by the current user, and any AppUser_ in the input is
        // ignored.
        if (ShowAllCus.isOn(handle)) {
            if (headIn.hasValue("AppUser_"))
                where.eq("AppUser_", headIn.getString("AppUser_"));
        } else {
            where.eq("AppUser_", handle.getUserCode());
        }
        // AND() opens a grouped condition, so SearchText_ matches either Remark_ or ObjName_ while
        // still being ANDed with every filter above.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("Remark_", headIn.getString("SearchText_"))
                    .or().like("ObjName_", headIn.getString("SearchText_"));
        }

        // Only the presence of dateFrom is checked; dateTo is read from the same input whenever
        // dateFrom is given.
        if (headIn.hasValue("dateFrom"))
            where.between("TBDate_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));

        // Status_ values from the ordinal of 未生效 upward filter on that exact status. The value -2
        // means every status except voided. Any other negative value, such as -1, adds no status
        // condition and so returns all statuses.
        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            if (status >= TBStatusEnum.未生效.ordinal()) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else if (status == -2) {
                // 全部（除了作废单据）
                where.neq("Status_", TBStatusEnum.已作废);
            }

        }

        // Selecting by OffsetStatus_ also requires BillNo_ to be empty or null, so rows already
        // tied to a bill are excluded.
        if (headIn.hasValue("OffsetStatus_")) {
            where.eq("OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            where.AND().eq("BillNo_=''").or().eq("BillNo_ is null");
        }

        if (headIn.hasValue("Amount_")) {
            if (headIn.hasValue("Amount_")) {
                // Amount_ is a range written as "min~max". For example, "100 ~ 500" splits into
                // "100 " and " 500", each is trimmed, and the result is a between 100 and 500
                // condition. A value without "~" gives a single element, and no amount condition
                // is added.
                String[] amount = headIn.getString("Amount_").trim().split("~");
                if (amount != null && amount.length > 1) {
                    where.between("Amount_", amount[0].trim(), amount[1].trim());
                }
            }

        }
        if (headIn.hasValue("IsBE_"))
            where.eq("IsBE_", headIn.getBoolean("IsBE_"));
        SqlText sql = where.build();
        // Sales-code filtering is appended to the built SQL text as an EXISTS test on CusSales,
        // keeping only customers whose level-1 salesperson matches. Backslashes and single quotes
        // in the code are doubled before it is placed between quotes.
        if (headIn.hasValue("SalesCode_")) {
            sql.add("and exists(select CusCode_ from %s", "CusSales");
            sql.add("where CorpNo_='%s' and CusCode_=ObjCode_ and SalesCode_='%s' and Level_=1)", handle.getCorpNo(),
                    headIn.getString("SalesCode_").replace("\\", "\\\\").replace("'", "''"));
        }
        // The ordering is appended after every condition, including the EXISTS clause, because the
        // SQL text is built by concatenation.
        sql.add("order By TBNo_,TBDate_");
        // MaxRecord_ caps how many rows the query returns; without it the SqlText default applies.
        if (headIn.hasValue("MaxRecord_"))
            sql.setMaximum(headIn.getInt("MaxRecord_"));
        // Storage is disabled on the result set because the loop below only adds display columns
        // and changes ObjName_ for output.
        DataSet ds = EntityMany.open(handle, ARCashApplyHEntity.class, sql).dataSet().disableStorage();
        // Only these four corporation codes get ObjName_ overwritten with the customer's current
        // master-data name; every other corporation sees the name stored on the document.
        boolean isCustom = "164003".equals(handle.getCorpNo()) || "194015".equals(handle.getCorpNo())
                || "214009".equals(handle.getCorpNo()) || "214015".equals(handle.getCorpNo());
        // Batch caches avoid a separate customer or card lookup for every row in the loop.
        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<VipCardEntity> vip = EntityQuery.findBatch(handle, VipCardEntity.class);
        // Each row gains the customer's responsible salesperson and sales area, the card holder
        // name, and display names for four user-code columns.
        while (ds.fetch()) {
            // 查询出CusSalesName:客户负责业务员
            String cusCode = ds.getString("ObjCode_");
            // When the customer code is not found, objName stays equal to the code itself, and
            // CusSalesCode and SalesArea_ are not set. CusSalesName is then resolved from an unset
            // code.
            Optional<CusInfoEntity> c = cus.get(cusCode);
            String objName = cusCode;
            if (c.isPresent()) {
                objName = c.get().getName_();
                ds.setValue("CusSalesCode", c.get().getSalesCode_());
                ds.setValue("SalesArea_", c.get().getSalesArea_());
            }
            // For the listed corporations, a customer missing from master data makes ObjName_ show
            // the raw customer code.
            if (isCustom)
                ds.setValue("ObjName_", objName);
            // The card holder's name is looked up in the VIP card cache using the row's CardNo_.
            ds.setValue("CardName_", vip.getOrDefault(VipCardEntity::getName_, ds.getString("CardNo_")));
            // UserList.getName turns each stored user code into a display name, for the customer's
            // salesperson, the document salesperson, the applicant and the last updater.
            ds.setValue("CusSalesName", UserList.getName(ds.getString("CusSalesCode")));
            ds.setValue("SalesName", UserList.getName(ds.getString("SalesCode_")));
            ds.setValue("AppName", UserList.getName(ds.getString("AppUser_")));
            ds.setValue("UpdateName", UserList.getName(ds.getString("UpdateUser_")));
        }
        // State 1 marks the call as successful for the caller.
        return ds.setState(1);
    }

    /**
     * 根据headIn条件的“TBNo_”（单据号）查询出单头和单身的付款请款单据
     *
     * @param handle 业务逻辑句柄
     * @param headIn TBNo_(单据号);item.TBNo_,item.ARNo_,item.CRNo_,item.Final_
     * @return ds（dataSet）：1、单头记录；2、单身记录
     * @throws DataValidateException：TBNo_查询不到
     * @throws DataQueryException：TBNo_查询为空（按F4）
     */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // TBNo_ is the request-document number. The header must exist, otherwise
        // DataQueryException is raised before any line is read.
        String tbNo = headIn.getString("TBNo_");
        DataSet dsB = new DataSet();
        // 查询单头
        EntityOne<ARCashApplyHEntity> entityH = EntityOne.open(handle, ARCashApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        // 查询单身
        dsB = EntityMany.open(handle, ARCashApplyBEntity.class, tbNo).dataSet().disableStorage();
        // Header fields are copied into the head of the line set, so the caller receives header
        // and lines in one DataSet.
        dsB.head().copyValues(entityH.dataSet().current());
        // head refers to the same row object as dsB.head(), so the values set below through either
        // name appear in the output head.
        DataRow head = dsB.head();
        // 查询出AccName_:科目名称名称
        dsB.head().setValue("AccName_", "");
        // AccName_ is first cleared, then filled only when the header carries an account code. The
        // lookup runs through a new Handle built from the current session.
        if (head.hasValue("AccCode_")) {
            String accName = FinanceTools.GetAccName(new Handle(handle.getSession()), head.getString("AccCode_"));
            dsB.head().setValue("AccName_", accName);
        }
        // 查询出现金流量中文名称CashName_:
        BatchCache<CashFlowEntity> cash = EntityQuery.findBatch(handle, CashFlowEntity.class);
        // The cash-flow item name is resolved by the header's CashCode_ from a batch cache of
        // CashFlowEntity.
        dsB.head().setValue("CashName_", cash.getOrDefault(CashFlowEntity::getName_, head.getString("CashCode_")));
        dsB.head().setValue("SellsName_", UserList.getName(head.getString("SalesCode_")));
        dsB.head().setValue("AppName", UserList.getName(head.getString("AppUser_")));
        dsB.head().setValue("UpdateName", UserList.getName(head.getString("UpdateUser_")));
        // 查出对于表体的客户名称
        boolean isCustom = "164003".equals(handle.getCorpNo()) || "194015".equals(handle.getCorpNo())
                || "214009".equals(handle.getCorpNo()) || "214015".equals(handle.getCorpNo());
        // As in search, only the four listed corporations get ObjName_ replaced by the customer's
        // master-data name.
        if (isCustom) {
            // 仅特定帐套显示客户名称
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
            String cusCode = head.getString("ObjCode_");
            dsB.head().setValue("ObjName_", cusList.getOrDefault(CusInfoEntity::getName_, cusCode));
        }
        //表头显示付款人名称
        BatchCache<VipCardEntity> vip = EntityQuery.findBatch(handle, VipCardEntity.class);
        // The payer (card holder) name is looked up by the header's CardNo_.
        dsB.head().setValue("CardName_", vip.getOrDefault(VipCardEntity::getName_, head.getString("CardNo_")));
        // The statement numbers referenced by the lines are collected so the statement due dates
        // can be loaded in one query.
        List<String> list = dsB.records().stream().map(item -> item.getString("CRNo_")).toList();
        // A document without lines skips the due-date query entirely.
        if (!Utils.isEmpty(list)) {
            // Reads TBNo_ and DueDate_ from statement headers in crbillh for the collected
            // numbers, within the current corporation.
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select TBNo_,DueDate_ from %s", "crbillh");
            SqlWhere where = query.addWhere();
            where.eq("CorpNo_", handle.getCorpNo());
            where.in("TBNo_", list);
            where.build();
            query.openReadonly();
            // The cursor is reset before walking every line so that each one can receive its
            // statement's due date.
            dsB.first();
            while (dsB.fetch()) {
                // Only lines whose CRNo_ is found among the statement headers get DueDate_. Lines
                // with an empty or unknown CRNo_ keep whatever value they already carried.
                if (query.locate("TBNo_", dsB.getString("CRNo_"))) {
                    dsB.setValue("DueDate_", query.getDatetime("DueDate_"));
                }
            }
        }
        return dsB.setState(1);
    }

    /**
     * 基于TBNo_, It_进行删除单身
     *
     * @param handle 业务逻辑句柄
     * @param headIn TBNo_, It_
     * @return 执行结果
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, WorkingException, DataValidateException {
        // TBNo_ picks the document and It_ picks which line to delete.
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");

        // A missing document raises TBNoNotFindException before anything is changed.
        EntityOne<ARCashApplyHEntity> entityH = EntityOne
                .open(handle, ARCashApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Lines of a confirmed document (Final_ true) cannot be removed; the status must be undone
        // first.
        if (entityH.get().getFinal_())
            throw new WorkingException(String.format("单据已生效，不允许删除单身：%s", tbNo));

        // All lines of the document are loaded, so that after the deletion the remaining lines can
        // be renumbered and re-summed.
        EntityMany<ARCashApplyBEntity> entityB = EntityMany.open(handle, ARCashApplyBEntity.class, //
                where -> where.eq("TBNo_", tbNo));
        // Removes the line whose It_ equals the requested one. If no line matches, nothing is
        // deleted, but the renumbering and the total below still run.
        entityB.deleteIf(item -> item.getIt_() == it);

        entityB.updateAll(item -> item.setIt_(item.findRecNo()));
        // The new total is the plain sum of the remaining line amounts.
        double totalAmount = entityB.stream().mapToDouble(row -> row.getAmount_()).sum();

        // 更新单头总金额
        ARCashApplyHEntity item = entityH.get();
        // When the FrmCurrencyRate menu is not ordered, both amounts equal the line total.
        // Otherwise Amount_ is formatted in the document currency, and OriAmount_ is the total
        // times ExRate_, formatted in the default currency. For example, a total of 100 with a
        // rate of 7.1 gives 710 before formatting.
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            item.setAmount_(totalAmount);
            item.setOriAmount_(totalAmount);
        } else {
            item.setAmount_(currencyRate.formatAmount(handle, item.getCurrency_(), totalAmount));
            item.setOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), totalAmount * item.getExRate_()));
        }
        // The header is posted last, so the stored total matches the lines left after the
        // deletion.
        item.post();
        return new DataSet().setState(1);
    }

    /**
     * 保存请款单
     *
     * @param handle 业务逻辑句柄
     * @param dataIn 单头、单身记录
     * @return 保存后的单据
     * @throws TBNoNotFindException   ...
     * @throws DataValidateException  ...
     * @throws SupNotFindException    ...
     * @throws WorkingException       ...
     */
    public DataSet save(IHandle handle, DataSet dataIn)
            throws TBNoNotFindException, DataValidateException, SupNotFindException, WorkingException {
        // The commit is reached only at the end, so any exception below leaves the transaction
        // uncommitted.
        try (Transaction tx = new Transaction(handle)) {
            // The belonging corporation code is used both for numbering a new document and as
            // CorpNo_ on a new header.
            String corpCode = ObvoroCommon.getBelongCorpCode(handle);
            DataRow headIn = dataIn.head();
            // Input that already claims Final_ is rejected before any database work is done.
            if (headIn.getBoolean("Final_")) {
                throw new WorkingException("调用错误，不能保存已生效的数据！");
            }
            String tbNo = headIn.getString("TBNo_");
            // 编号为空则新增
            if ("".equals(tbNo)) {
                if ("".equals(corpCode)) {
                    tbNo = BuildTBNo.CreateOfTB(handle, TBType.RF);
                } else {
                    tbNo = BuildTBNo.CreateOfTB(handle, TBType.RF, corpCode);
                }
            }
            // Header and lines are opened by the final number; for a freshly generated number both
            // come back empty.
            EntityOne<ARCashApplyHEntity> entityH = EntityOne.open(handle, ARCashApplyHEntity.class, tbNo);
            EntityMany<ARCashApplyBEntity> entityB = EntityMany.open(handle, ARCashApplyBEntity.class, tbNo);
            // 如果不存在，则创建并赋初始值
            ARCashApplyHEntity h = entityH.get();
            // Editing an existing document is refused once it is confirmed. Otherwise a fresh row
            // receives the input values for the stored record's field list and becomes the header
            // entity to post.
            if (entityH.isPresent()) {
                if (h.getFinal_())
                    throw new WorkingException("调用错误，不能保存已生效的数据！");
                //编辑模式下单头数据
                DataRow row = new DataRow();
                row.copyValues(headIn, entityH.dataSet().current().fields());
                h = row.asEntity(ARCashApplyHEntity.class);
            } else {
                //新增模式下单头数据
                h = new ARCashApplyHEntity();
                if (headIn.hasValue("Subject_"))
                    h.setSubject_(headIn.getString("Subject_"));
                String cardNo = headIn.getString("CardNo_");
                String objCode = headIn.getString("ObjCode_");
                // The card is validated against the customer only when a new document is created
                // with a non-empty CardNo_. Edits skip this check.
                if (!"".equals(cardNo)) {
                    validateCusVip(handle, objCode, cardNo);
                    h.setCardNo_(cardNo);
                }
                h.setIsBE_(headIn.getBoolean("IsBE_"));
                h.setTBDate_(headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
                h.setDueDate_(headIn.hasValue("DueDate_") ? headIn.getFastDate("DueDate_") : new FastDate());
                h.setObjCode_(headIn.getString("ObjCode_"));
                h.setObjName_(headIn.getString("ObjName_"));
                h.setRemark_(headIn.getString("Remark_"));
                h.setSalesCode_(headIn.getString("SalesCode_"));
                h.setCurrency_(headIn.getString("Currency_"));
                h.setAmount_(headIn.getDouble("Amount_"));
                h.setOriAmount_(headIn.getDouble("OriAmount_"));
                h.setExRate_(headIn.getDouble("ExRate_"));
                h.setObjType_(0); // 对人
                h.setStatus_(TBStatusEnum.未生效);
                h.setFinal_(false);
                h.setTB_(TBType.RF.name());
                h.setTBNo_(tbNo);
                h.setCorpNo_(corpCode);
            }
            // More than 500 input line rows are refused, and the message asks the user to split
            // them across documents.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            // 按单序储存旧单身记录，下方再赋值
            double totalAmount = 0.0;
            // Existing lines are indexed by It_, so that an input row carrying a known It_ updates
            // that stored line instead of inserting a new one.
            LinkedHashMap<Integer, ARCashApplyBEntity> itMap = entityB.map(ARCashApplyBEntity::getIt_);
            // 遍历单身记录，对新单赋初始值
            dataIn.first();
            while (dataIn.fetch()) {
                // 如果是当前单身则取老单的实体来修改，不是则新增一单身
                ARCashApplyBEntity item = null;
                // An input It_ that matches no stored line, including 0 or an absent value,
                // produces a new line entity.
                if (itMap.containsKey(dataIn.getInt("It_"))) {
                    item = itMap.get(dataIn.getInt("It_"));
                } else {
                    item = entityB.newEntity();
                }
                item.setSubject_(dataIn.current().getString("Subject_"));
                item.setCRNo_(dataIn.current().getString("CRNo_"));
                item.setCRIt_(dataIn.current().getInt("CRIt_"));
                item.setSrcNo_(dataIn.current().getString("SrcNo_"));
                item.setBankAccount_(dataIn.current().getString("BankAccount_"));
                item.setBankNo_(dataIn.current().getString("BankNo_"));
                item.setBankName_(dataIn.current().getString("BankName_"));
                item.setARNo_(dataIn.current().getString("ARNo_"));
                item.setARStatus_(dataIn.current().getEnum("ARStatus_", ARCashApplyBEntity.ARApplyStatusEnum.class));
                item.setFinal_(dataIn.current().getBoolean("Final_"));
                item.setTBNo_(tbNo);
                item.setIt_(dataIn.recNo());
                // A row without Amount_ is stored with 0 and adds nothing to the total.
                item.setAmount_(dataIn.current().hasValue("Amount_") ? dataIn.getDouble("Amount_") : 0.0);
                // 暂存总金额
                totalAmount += item.getAmount_();
                entityB.post(item);
            }
            // The header total is taken from the input rows just posted, with the same currency
            // rule used by deleteBody.
            if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                h.setAmount_(totalAmount);
                h.setOriAmount_(totalAmount);
            } else {
                h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), totalAmount));
                h.setOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), totalAmount * h.getExRate_()));
            }
            // The header is posted after the lines, so its totals reflect this save.
            entityH.post(h);

            // The output is the stored lines with the header copied into the head, mirroring the
            // shape of download.
            DataSet dataOut = entityB.dataSet().disableStorage();
            dataOut.head().copyValues(entityH.dataSet().current());
            // 返回单据
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Requires a non-empty customer code and card number, and requires the customer to exist. The
     * card must also exist and belong to that customer; a card that is not found counts as a
     * mismatch.
     */
    private void validateCusVip(IHandle handle, String cusCode, String cardNo) throws DataValidateException {
        DataValidateException.stopRun("调用错误，客户代码不允许为空！", "".equals(cusCode));
        DataValidateException.stopRun("调用错误，会员代码不允许为空！", "".equals(cardNo));
        // Each failed check raises DataValidateException through stopRun with its own message, in
        // the order written.
        Optional<CusInfoEntity> cus = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
        DataValidateException.stopRun("客户代码不存在，请检查您的输入或退出系统再试一次！", cus.isEmpty());
        Optional<VipCardEntity> vip = EntityQuery.findOne(handle, VipCardEntity.class, cardNo);
        // 查出的会员卡所属客户是否跟传入的客户id一致
        boolean equals = vip.isPresent() && cusCode.equals(vip.get().getCusCode_());
        // The mismatch message names both codes so that the user can see which pair was rejected.
        DataValidateException.stopRun(String.format("当前客户代码【%s】与会员卡号【%s】不匹配，收款单无法保存！", cusCode, cardNo), !equals);
    }

    /**
     * 导入对账单待请款的单身
     */
    @DataValidate(value = "TBNo_", message = "请款单号不允许为空！")
    public DataSet importCR(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        // The head's TBNo_ is the request document, while each input row's TBNo_ and It_ name a
        // statement line to import.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        EntityOne<ARCashApplyHEntity> entityH = EntityOne.open(handle, ARCashApplyHEntity.class, tbNo);
        ARCashApplyHEntity h = entityH.get();
        EntityMany<ARCashApplyBEntity> entityB = EntityMany.open(handle, ARCashApplyBEntity.class, tbNo);
        // Statement numbers are gathered from the input rows so that their lines can be read from
        // crbillb in one query.
        List<String> crNos = dataIn.records().stream().map(dr -> dr.getString("TBNo_")).toList();
        // The query loads the source, amount, subject, bank and billed-amount columns of every
        // line of those statements.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,SrcTB_,SrcNo_,Amount_,Subject_,BankAccount_,BankNo_,BankName_,Remark_,");
        cdsTmp.add("BillAmount_ from %s", "crbillb");
        cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", crNos).build();
        cdsTmp.openReadonly();
        // Each input row is processed against the cursor position in the statement-line query.
        while (dataIn.fetch()) {
            // 如果已经存在于单身则跳过，否则添加
            cdsTmp.locate("TBNo_;It_", dataIn.getString("TBNo_"), dataIn.getString("It_"));
            // A statement line counts as already imported when some existing line has the same
            // SrcNo_ and a CRIt_ equal to the statement line's It_.
            boolean isPresent = entityB.stream().filter(b -> { //
                return cdsTmp.getString("SrcNo_").equals(b.getSrcNo_()) && cdsTmp.getInt("It_") == b.getCRIt_();
            }).findAny().isPresent();
            if (!isPresent) {
                // A new line takes the highest existing It_ plus one, or 1 when the document has
                // no lines yet.
                int it = entityB.stream().mapToInt(ARCashApplyBEntity::getIt_).max().orElse(0) + 1;
                ARCashApplyBEntity b = entityB.newEntity();
                b.setTBNo_(tbNo);
                b.setIt_(it);
                b.setSubject_(cdsTmp.getString("Subject_"));
                b.setSrcTB_(cdsTmp.getString("SrcTB_"));
                b.setSrcNo_(cdsTmp.getString("SrcNo_"));
                b.setBankAccount_(cdsTmp.getString("BankAccount_"));
                b.setBankNo_(cdsTmp.getString("BankNo_"));
                b.setBankName_(cdsTmp.getString("BankName_"));
                // An amount supplied in the input wins. Otherwise the unbilled remainder is used,
                // for example a statement Amount_ of 1000 minus BillAmount_ of 300 gives 700.
                if (dataIn.current().hasValue("Amount_"))
                    b.setAmount_(dataIn.getDouble("Amount_"));
                else
                    b.setAmount_(cdsTmp.getDouble("Amount_") - cdsTmp.getDouble("BillAmount_"));
                b.setCRNo_(cdsTmp.getString("TBNo_"));
                b.setCRIt_(cdsTmp.getInt("It_"));
                entityB.post(b);
            }
        }
        // After the imports, every line is renumbered to its record position, so It_ runs 1..n.
        entityB.updateAll(item -> item.setIt_(item.findRecNo()));
        double sum = entityB.stream().mapToDouble(b -> b.getAmount_()).sum();
        // The header total is recomputed from all lines, old and new, with the FrmCurrencyRate
        // conversion rule.
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            h.setAmount_(sum);
            h.setOriAmount_(sum);
        } else {
            h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), sum));
            h.setOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), sum * h.getExRate_()));
        }
        // No transaction is opened here; createRF calls this method inside its own transaction.
        entityH.post(h);
        return new DataSet().setState(1);
    }

    /**
     * 更新客户请款的单据状态
     *
     * @param handle 业务逻辑句柄
     * @param headIn TBNo_:单据号
     *               Status_：更新的单据状态
     * @return 输出更新结果
     * @throws DataException ...
     */
    @DataValidate(value = "TBNo_", message = "请款单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String tbNo = headIn.getString("TBNo_");
        // Status_ is read as a TBStatusEnum, and the permission check runs before the document is
        // even opened.
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
        // 检查权限
        verifyPassport(handle, status);

        // The document must exist, otherwise TBNoNotFindException is thrown inside the transaction
        // and nothing is committed.
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<ARCashApplyHEntity> entityH = EntityOne.open(handle, ARCashApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            EntityMany<ARCashApplyBEntity> entityB = EntityMany.open(handle, ARCashApplyBEntity.class, tbNo);
            // Only draft, confirmed and voided targets are handled; any other status raises
            // WorkingException with its ordinal.
            boolean result = switch (status) {
                case 未生效 -> updateStatus0(handle, entityH, entityB, tbNo);
                case 已生效 -> updateStatus1(handle, entityH, entityB, tbNo);
                case 已作废 -> updateStatus3(handle, entityH, entityB, tbNo);
                default -> throw new WorkingException("错误的调用方式，NewStatus = " + status.ordinal());
            };
            // Each branch returns true or throws, so a successful switch always leads to the
            // commit.
            if (result) {
                tx.commit();
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * 1.0、更新为未生效状态（撤去生效）
     */
    private boolean updateStatus0(IHandle handle, EntityOne<ARCashApplyHEntity> entityH,
                                  EntityMany<ARCashApplyBEntity> entityB, String tbNo)
            throws WorkingException {
        ARCashApplyHEntity caH = entityH.get();
        // Undoing is refused for a document that is already a draft, and for a voided one, whose
        // message names the voiding user and time.
        if (caH.getStatus_() == TBStatusEnum.未生效)
            throw new WorkingException("不可以重复撤消单据！");
        if (caH.getStatus_() == TBStatusEnum.已作废) {
            throw new WorkingException(//
                    String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", //
                            caH.getUpdateDate_(), caH.getUpdateUser_()));
        }
        // The line set is made writable because each line's Final_ is cleared in the loop below.
        DataSet dsB = entityB.dataSet().setReadonly(false);
        MysqlQuery ds = new MysqlQuery(handle);
        // For each line the linked statement line is reverted and the line itself is unfinalized;
        // any line already converted to a receipt stops the undo.
        while (dsB.fetch()) {
            // A non-empty ARNo_ means the line was already turned into a receipt, so the whole
            // undo fails. Changes to earlier lines stay uncommitted.
            if (!Utils.isEmpty(dsB.getString("ARNo_")))
                throw new WorkingException(String.format("单序 %s 已抛转付款单 %s，不允许撤销！", dsB.getInt("It_"), dsB.getString("ARNo_")));
            // Finds the linked statement line only if it is still in the requested state, matched
            // by CRNo_, CRIt_ and the 已请款 ordinal.
            ds.clear();
            ds.add("select * from %s", "crbillb");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(),
                    dsB.getString("CRNo_").replace("\\", "\\\\").replace("'", "''"));
            ds.add("and It_=%s and ARStatus_=%d", dsB.getInt("CRIt_"), CRBillBEntity.ARStatusEnum.已请款.ordinal());
            ds.open();
            // A matching statement line goes back to 待冲账 and loses the request number stored in
            // its ARNo_. Lines without such a match are left as they are.
            if (!ds.eof()) {
                ds.edit();
                ds.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.待冲账);
                ds.setValue("ARNo_", "");
                ds.post();
            }
            // The line is unfinalized whether or not a statement line was reverted.
            dsB.edit();
            dsB.setValue("Final_", false);
            dsB.post();
        }
        // The header goes back to draft and not final, after all its lines have been processed.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
        });
        // A one-year history entry records which user undid the confirmation of which document.
        String tempStr = String.format("%s 撤销了生效状态的请款单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * 2.0、更新为已生效状态（确认请款单据）
     */
    private boolean updateStatus1(IHandle handle, EntityOne<ARCashApplyHEntity> entityH,
                                  EntityMany<ARCashApplyBEntity> entityB, String tbNo)
            throws UserNotFindException, DataException {
        ARCashApplyHEntity caH = entityH.get();
        // Confirming is refused for an already confirmed or final document, a voided one, or one
        // with no lines.
        if (caH.getStatus_() == TBStatusEnum.已生效 || caH.getFinal_())
            throw new DataValidateException("不可以重复确认单据！");
        if (caH.getStatus_() == TBStatusEnum.已作废)
            throw new DataValidateException("此单据已作废，不允许生效！");
        if (entityB.isEmpty())
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        // 检查单身并提交请款
        Map<String, List<String>> map = entityB.stream()//
                .filter(t -> Utils.isNotEmpty(t.getCRNo_()) && Utils.isNotEmpty(t.getSrcNo_()))//
                .collect(Collectors.groupingBy(t -> t.getCRNo_(),
                        Collectors.mapping(t -> t.getSrcNo_(), Collectors.toList())));

        // Lines with both CRNo_ and SrcNo_ are grouped as statement number to source numbers, and
        // FinanceTools.checkCRBillState checks their statement state before anything is written.
        FinanceTools.checkCRBillState(handle, map);
        DataSet dsB = entityB.dataSet().setReadonly(false);
        MysqlQuery ds = new MysqlQuery(handle);
        // Each line's linked statement line is checked, marked as requested and stamped with this
        // request number, and then the line is finalized.
        while (dsB.fetch()) {
            ds.clear();
            // Reads the statement line by corporation, CRNo_ and CRIt_; any status is accepted
            // here so that the checks below can report it.
            ds.add("select * from %s", "crbillb");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(),
                    dsB.getString("CRNo_").replace("\\", "\\\\").replace("'", "''"), dsB.getInt("CRIt_"));
            ds.add("and It_=%s", dsB.getInt("CRIt_"));
            ds.open();
            if (!ds.eof()) {
                // A statement line that is already offset, manually or automatically, cannot be
                // requested.
                if (ds.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.已冲账
                        || ds.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.自动冲账) {
                    throw new DataValidateException(String.format("对账单 %s-%s 已冲账，不允许进行申请操作！", dsB.getString("CRNo_"), dsB.getInt("CRIt_")));
                }
                // A statement line already in the requested state stops a second request for the
                // same line.
                if (ds.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class) == CRBillBEntity.ARStatusEnum.已请款) {
                    throw new DataValidateException(String.format("对账单 %s-%s 已请款，不允许重复申请！", dsB.getString("CRNo_"), dsB.getInt("CRIt_")));
                }
                // ARNo_ on the statement line receives this request's TBNo_. updateStatus0 clears
                // that link again on undo.
                ds.edit();
                ds.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.已请款);
                ds.setValue("ARNo_", dsB.getString("TBNo_"));
                ds.post();
            }
            // Lines without a matching statement line are still finalized.
            dsB.edit();
            dsB.setValue("Final_", true);
            dsB.post();
        }
        // The header becomes confirmed and final only after every line passed its checks.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效);
            item.setFinal_(true);
        });

        // The history text records the user and the document that was confirmed.
        String tempStr = String.format("%s 确认了草稿状态的请款单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * 4.0、更新为已作废状态
     */
    private boolean updateStatus3(IHandle handle, EntityOne<ARCashApplyHEntity> entityH,
                                  EntityMany<ARCashApplyBEntity> entityB, String tbNo) throws WorkingException {
        ARCashApplyHEntity caH = entityH.get();
        // Voiding is refused twice in a row and for any final document. A confirmed document must
        // be undone first.
        if (caH.getStatus_() == TBStatusEnum.已作废)
            throw new WorkingException("不可以重复作废单据！");
        if (caH.getFinal_())
            throw new WorkingException("您不可以直接作废已生效的单据！");
        // Voiding changes only the header; lines and statement lines are left untouched.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废);
            item.setFinal_(false);
        });
        String tempStr = String.format("%s 作废了草稿状态的请款单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * 检查用户权限
     *
     * @param handle IHandle
     * @param status TBStatusEnum
     */
    private void verifyPassport(IHandle handle, TBStatusEnum status) throws DataValidateException {
        // All three status changes are checked against the acc.ap.manage permission record, each
        // using a different right.
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        String msg = "";
        boolean permission = false;
        // Undo needs the cancel right, confirm the finish right, and void the recycle right.
        switch (status) {
            case 未生效:
                permission = ps.isCancel();
                msg = "撤销";
                break;
            case 已生效:
                permission = ps.isFinish();
                msg = "生效";
                break;
            case 已作废:
                permission = ps.isRecycle();
                msg = "作废";
                break;
            // Any other status keeps permission false and the action text empty, so the call fails
            // here before reaching the status switch.
            default:
                break;
        }
        // The action word fills both placeholders, for example "撤销" for an undo refused for lack
        // of the cancel right.
        DataValidateException.stopRun(String.format("您没有请款单的%s权限，不允许%s！", msg, msg), !permission);
    }

    /**
     * 请款单抛转收款单
     *
     * @param handle 句柄
     * @param headIn TBNo_, BankName_
     * @return 生成的收款单
     * @throws TBNoNotFindException     单据不存在
     * @throws CusNotFindException      客户不存在
     * @throws WorkingException         工作异常
     * @throws DataValidateException    数据验证异常
     */
    @DataValidate(value = "TBNo_", message = "请款单号不允许为空！")
    public DataSet sourceRFToAR(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // BankName_ from the input becomes the receipt's bank; the request header supplies the
        // customer and subject.
        String tbNo = headIn.getString("TBNo_");
        String bankName = headIn.getString("BankName_");

        try (Transaction tx = new Transaction(handle)) {
            // The header is opened as a list by number, and an empty result raises
            // TBNoNotFindException.
            EntityMany<ARCashApplyHEntity> entityH = EntityMany.open(handle, ARCashApplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            EntityMany<ARCashApplyBEntity> entityB = EntityMany.open(handle, ARCashApplyBEntity.class, tbNo);

            // If any line already carries a receipt number the conversion is refused; the message
            // shows the first line's ARNo_.
            boolean anyMatch = entityB.stream().anyMatch(item -> !Utils.isEmpty(item.getARNo_()));
            if (anyMatch) {
                throw new WorkingException(String.format("单据 %s 已抛转收款单 %s, 不允许重复抛转！", tbNo, entityB.get(0).getARNo_()));
            }

            // The customer code comes from the request header, and the customer must exist in
            // master data.
            ARCashApplyHEntity h = entityH.get(0);
            String cusCode = h.getObjCode_();

            // 准备生成收款工单
            DataSet dsAR = new DataSet();
            // The receipt head starts as not final, wholesale and not member-based, and is marked
            // for offset with offset status on.
            DataRow head = dsAR.head();
            head.setValue("Final_", 0);
            CusInfoEntity cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode));
            head.setValue("SalesMode_", 0);
            head.setValue("IsBE_", false);
            // 获取客户模式 0：批发模式；1：零售模式
            if (cusInfo.getSalesMode_() == 1) {
                // For a customer whose SalesMode_ is 1, the request's card number is carried over
                // and IsBE_ is switched on.
                String cardNo = h.getCardNo_();
                head.setValue("CardNo_", cardNo);
                head.setValue("IsBE_", true);
            }
            // The cost corporation is resolved from the customer's salesperson code, or from the
            // current user when that code is null.
            head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(handle,
                    cusInfo.getSalesCode_() != null ? cusInfo.getSalesCode_() : handle.getUserCode()));
            head.setValue("ObjCode_", cusCode);
            head.setValue("ObjName_", cusInfo.getName_());
            // With the FrmCurrencyRate menu ordered, the receipt uses the customer's currency;
            // otherwise it uses the default currency.
            if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                head.setValue("Currency_", cusInfo.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
            }
            // The exchange rate is that currency's NewRate_, or 1.0 when the currency header is
            // not found.
            head.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, head.getString("Currency_")).map(e -> e.getNewRate_()).orElse(1.0));
            head.setValue("SalesCode_", handle.getUserCode());
            head.setValue("BankName_", bankName);
            head.setValue("Offset_", true);
            head.setValue("TBDate_", new FastDate());
            head.setValue("DueDate_", new FastDate());
            head.setValue("OffsetStatus_", true);

            // 携带收款明细
            String[] files = new String[]{"Subject_", "CRNo_", "CRIt_", "SrcTB_", "SrcNo_", "BankAccount_", "BankNo_", "BankName_", "BankTradeNo_"};
            // Every request line becomes a receipt line carrying the listed fields plus
            // RFNo_/RFIt_, which point back to that request line.
            SqlQuery dsB = entityB.dataSet();
            double amount = 0;
            // Lines with SrcNo_ put their amount into BillAmount_ and the running total; lines
            // without SrcNo_ put it into the receipt line's Amount_.
            while (dsB.fetch()) {
                dsAR.append();
                dsAR.copyRecord(dsB.current(), files);
                // For example, lines of 300 and 200 with SrcNo_ and one of 50 without give a head
                // Amount_ of 500 and a third receipt line with Amount_ 50.
                if (dsB.current().hasValue("SrcNo_")) {
                    dsAR.setValue("BillAmount_", dsB.getDouble("Amount_"));
                    amount += dsB.getDouble("Amount_");
                } else {
                    dsAR.setValue("Amount_", dsB.getDouble("Amount_"));
                }
                dsAR.setValue("RFNo_", dsB.getValue("TBNo_"));
                dsAR.setValue("RFIt_", dsB.getValue("It_"));
            }
            // Only the source-linked total is rounded; it then becomes both the head Amount_ and
            // the head OriAmount_.
            amount = Utils.roundTo(amount, -2);
            head.setValue("Amount_", amount);
            head.setValue("Subject_", h.getSubject_());
            head.setValue("OriAmount_", amount);
            // When the source-linked total is not zero, a summary line with that amount and the
            // request subject is inserted as the first receipt line.
            if (amount != 0) {
                // 在首行添加源单金额合计记录
                DataRow dataRow = new DataRow();
                // The summary row carries only Amount_ and Subject_; it gets its It_ from the
                // renumbering below.
                dataRow.setValue("Amount_", amount);
                dataRow.setValue("Subject_", h.getSubject_());
                dsAR.records().add(0, dataRow);
            }
            // 重设It_
            dsAR.first();
            while (dsAR.fetch()) {
                dsAR.setValue("It_", dsAR.recNo());
            }
            // 准备引用service
            ServiceSign svr = FinanceServices.TAppTranAR.save.callLocal(handle, dsAR);
            // On failure the service's message is returned with state 0, and the transaction
            // closes without a commit.
            if (svr.isFail()) {
                return new DataSet().setMessage(svr.message()).setState(0);
            }
            // 更新请款单身的收款单号ARNo_
            DataSet dataOut = svr.dataOut();
            // The new receipt number is read from the saved receipt head and written into ARNo_ on
            // every request line.
            String arNo = dataOut.head().getString("TBNo_");
            entityB.updateAll(item -> item.setARNo_(arNo));
            // 输出修改后的单据
            tx.commit();
            // The caller gets the saved receipt, not the request document.
            return svr.dataOut();
        }
    }

    /**
     * 请款前单据验证
     *
     * @param handle 业务逻辑句柄
     * @param headIn SrcNo_( 上游单据号)
     * @return 业务执行结果
     * @throws WorkingException ...
     */
    public DataSet verifyTB(IHandle handle, DataRow headIn) throws WorkingException {
        // Searches confirmed request documents for a line whose SrcNo_ equals the given source
        // number; drafts and voided documents do not block.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_ from %s h", "arcash_applyh");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "arcash_applyb");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())//
                .eq("b.SrcNo_", headIn.getString("SrcNo_"))//
                .eq("h.Status_", TBStatusEnum.已生效)//
                .build();
        query.openReadonly();
        // A hit throws with the source number and the first matching request document and line
        // number; no hit returns state 1.
        if (!query.eof()) {
            throw new WorkingException(String
                    .format("单据 %s 已请款，如需撤销，请先撤销并删除请款单%s-%s", headIn.getString("SrcNo_"), query.getString("TBNo_"),
                            query.getInt("It_")));
        }
        return new DataSet().setState(1);
    }

    /**
     * 查询可抛转收款单的请款单明细
     *
     * @param handle 句柄
     * @param headIn 查询信息
     * @return dataSet
     */
    @DataValidate(value = "CusCode_", message = "客户编码不允许为空！")
    public DataSet searchRFCanToAR(IHandle handle, DataRow headIn) {
        // Lists lines that can still become receipts, taking them only from confirmed, final
        // documents of the given customer.
        String cusCode = headIn.getString("CusCode_");

        // h.TBDate_ is selected alongside every line column so the caller can see each line's
        // document date.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,b.* from %s h", "arcash_applyh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "arcash_applyb");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())//
                .eq("h.ObjCode_", cusCode);
        where.eq("h.Status_", TBStatusEnum.已生效)//
                .eq("h.Final_", true);
        // TBDate_To is an inclusive upper bound on the document date.
        if (headIn.hasValue("TBDate_To"))
            where.lte("h.TBDate_", headIn.getFastDate("TBDate_To"));
        // SrcNo_ is an exact match; CRNo_ uses a like match with the All link option.
        if (headIn.hasValue("SrcNo_"))
            where.eq("SrcNo_", headIn.getString("SrcNo_"));
        if (headIn.hasValue("CRNo_"))
            where.like("b.CRNo_", headIn.getString("CRNo_"), SqlWhere.LinkOptionEnum.All);
        // SearchText_ is trimmed and then matched against subject, request number, source number
        // or statement number, as one OR group.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_").trim();
            where.AND().like("b.Subject_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.TBNo_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.SrcNo_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.CRNo_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Appended after the built WHERE, this keeps only lines in the 待收款 state that have no
        // receipt number yet.
        query.add("and b.ARStatus_=%d and (b.ARNo_='' or b.ARNo_ is null)",
                ARCashApplyBEntity.ARApplyStatusEnum.待收款.ordinal());

        query.openReadonly();
        return query.setState(1);
    }

    /**
     * 抛转收款工单
     *
     * @param handle 句柄
     * @param dataIn 要抛转的数据信息
     * @return 生成的收款单
     * @throws ServiceExecuteException
     */
    public DataSet selectSourceToAR(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        // The receipt save and the write-back of request lines share one transaction.
        try (Transaction tx = new Transaction(handle)) {
            // getDataOutElseThrow raises ServiceExecuteException on a failed save, so no request
            // line is updated in that case.
            DataSet dataOut = FinanceServices.TAppTranAR.save.callLocal(handle, dataIn).getDataOutElseThrow();
            // 回写请款单明细的收款单号
            for (var row : dataOut) {
                // Each receipt line names its request line through RFNo_/RFIt_, and that request
                // line's ARNo_ is set to the receipt line's TBNo_.
                EntityOne.open(handle, ARCashApplyBEntity.class, row.getString("RFNo_"), row.getString("RFIt_"))
                        .update(item -> item.setARNo_(row.getString("TBNo_")));
            }
            tx.commit();
            return dataOut;
        }
    }

    /**
     * 生成请款单
     *
     * @param handle 环境变量
     * @param dataIn TBNo_ 单号，It_，金额
     * @return TBNo_
     * @throws DataValidateException
     * @throws WorkingException
     */
    public DataSet createARList(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        // 建立事务，运行结束时需要提交

        try (Transaction tx = new Transaction(handle)) {
            // The head's Subject_ becomes the subject of every request header created in this
            // call.
            String subject = dataIn.head().getString("Subject_");
            // Sorting by customer puts each customer's rows next to each other, so one request
            // document is created per customer.
            dataIn.setSort("CusCode_");
            dataIn.first();
            String lastCusCode = "";
            int it = 1;
            String tbNo = "";
            // 提前查询一次对账单明细
            List<String> crNos = dataIn.records().stream().map(m -> m.getString("TBNo_")).toList();
            // The statement-line query stays null when the input has no rows, and the check below
            // stops the call in that case.
            MysqlQuery cdsTmp = null;
            // Statement lines for every input statement number are read once and then located row
            // by row.
            if (!Utils.isEmpty(crNos)) {
                cdsTmp = new MysqlQuery(handle);
                cdsTmp.add("select TBNo_,It_,SrcTB_,SrcNo_,Amount_,Subject_,BankAccount_,BankNo_,BankName_,Remark_");
                cdsTmp.add("from %s", "crbillb");
                cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo())//
                        .in("TBNo_", crNos).build();
                cdsTmp.openReadonly();
            }
            // The call fails when no input exists or none of the statement lines are found.
            DataValidateException.stopRun("找不到相应的对账单明细！", cdsTmp == null || cdsTmp.eof());

            // Customer short names come from a batch cache and fill ObjName_ on each new header.
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
            DataSet dataSet = new DataSet();
            EntityOne<ARCashApplyHEntity> entityH = null;
            double oriAmount = 0.0;
            // Each input row is matched to its statement line by TBNo_ and It_; unmatched rows add
            // no line.
            while (dataIn.fetch()) {
                String cusCode = dataIn.getString("CusCode_");
                String crNo = dataIn.getString("TBNo_");
                String crIt = dataIn.getString("It_");
                // 找到对应的对账单明细才添加
                if (cdsTmp.locate("TBNo_;It_", crNo, crIt)) {
                    // The subject, source, bank fields and Amount_ of the statement line are
                    // copied onto the new request line.
                    String subjectB = cdsTmp.getString("Subject_");
                    String srcTB = cdsTmp.getString("SrcTB_");
                    String srcNo = cdsTmp.getString("SrcNo_");
                    String bankAccount = cdsTmp.getString("BankAccount_");
                    String bankNo = cdsTmp.getString("BankNo_");
                    String bankName = cdsTmp.getString("BankName_");
                    // 应出金额
                    double amount = cdsTmp.getDouble("Amount_");
                    // 客户变更时，则新建一张请款单
                    if (Utils.isEmpty(lastCusCode) || !lastCusCode.equals(cusCode)) {
                        // 先提交上一张单据金额
                        if (entityH != null) {
                            // When the customer changes, the previous document's header receives
                            // its accumulated total before a new document is started.
                            ARCashApplyHEntity h = entityH.get();
                            // Unlike save, this branch converts when the FrmCurrencyRate menu is
                            // ordered. Because new headers use an ExRate_ of 1.0, OriAmount_ is
                            // the same total formatted in the default currency.
                            if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                                h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), oriAmount));
                                h.setOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), oriAmount * h.getExRate_()));
                            } else {
                                h.setAmount_(oriAmount);
                                h.setOriAmount_(oriAmount);
                            }
                            h.post();
                        }
                        // 取得客户相关信息
                        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
                        // Every generated document uses the default currency, whatever currency
                        // the customer has.
                        String currency = currencyRate.getDefaultCurrency(handle);
                        // 创建表头
                        tbNo = BuildTBNo.CreateOfTB(handle, TBType.RF);
                        // A copy of the number is kept because the lambdas below need a value that
                        // is not reassigned.
                        String tbNo1 = tbNo;
                        // A freshly generated number that already exists raises WorkingException
                        // instead of overwriting that document.
                        entityH = EntityOne.open(handle, ARCashApplyHEntity.class, tbNo1)
                                .isPresentThrow(() -> new WorkingException(String.format("请款单 %s 已存在！", tbNo1)));
                        // The header is inserted as a draft with zero amounts; the real totals are
                        // posted when the customer changes or after the loop.
                        entityH.orElseInsert(item -> {
                            item.setTB_(TBType.RF.name());
                            item.setTBDate_(new FastDate());
                            item.setTBNo_(tbNo1);
                            item.setSubject_(subject);
                            item.setIsBE_(false);
                            item.setDueDate_(new FastDate());
                            item.setObjCode_(cusCode);
                            item.setObjName_(cusName);
                            item.setRemark_("");
                            item.setSalesCode_(handle.getUserCode());
                            item.setCurrency_(currency);
                            item.setAmount_(0.0);
                            item.setOriAmount_(0.0);
                            item.setExRate_(1.0);
                            item.setObjType_(0);
                            item.setStatus_(TBStatusEnum.未生效);
                            item.setFinal_(false);
                        });
                        // Line numbering and the running total restart for each new document.
                        it = 1;
                        oriAmount = 0;
                    }
                    // 添加明细
                    String tbNo1 = tbNo;
                    // it1 holds the line number before it++ advances it, so a customer's first
                    // line is 1, the next 2, and so on.
                    final int it1 = it;
                    // An existing line with the same number and It_ raises WorkingException rather
                    // than being replaced.
                    EntityOne<ARCashApplyBEntity> entityB = EntityOne.open(handle, ARCashApplyBEntity.class, tbNo1, String.valueOf(it++))
                            .isPresentThrow(() -> new WorkingException(String.format("请款单明细 %s-%s 已存在！", tbNo1, it1)));
                    // The new line keeps the statement's full Amount_ and links back through CRNo_
                    // and CRIt_, the latter parsed from the input's It_ text.
                    entityB.orElseInsert(item -> {
                        item.setTBNo_(tbNo1);
                        item.setIt_(it1);
                        item.setSubject_(subjectB);
                        item.setSrcTB_(srcTB);
                        item.setSrcNo_(srcNo);
                        item.setBankAccount_(bankAccount);
                        item.setBankNo_(bankNo);
                        item.setBankName_(bankName);
                        item.setAmount_(amount);
                        item.setCRNo_(crNo);
                        item.setCRIt_(Integer.valueOf(crIt));
                    });
                    // 更新请款单总金额
                    oriAmount += entityB.get().getAmount_();
                    // lastCusCode is updated only for matched rows, so an unmatched row does not
                    // start a new document.
                    lastCusCode = cusCode;
                }
                // Each document number is listed once in the result, whichever row produced it.
                if (!dataSet.locate("TBNo_", tbNo)) {
                    dataSet.append();
                    dataSet.setValue("TBNo_", tbNo);
                }
            }
            // 最后提交一次
            if (entityH != null) {
                // The last document's total is posted after the loop, because inside the loop a
                // total is only posted when the customer changes. For example, rows A, A, B post
                // document A when B appears, and document B here.
                ARCashApplyHEntity h = entityH.get();
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), oriAmount));
                    h.setOriAmount_(currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), oriAmount * h.getExRate_()));
                } else {
                    h.setAmount_(oriAmount);
                    h.setOriAmount_(oriAmount);
                }
                h.post();
            }
            // 提交事务
            tx.commit();
            // 返回结果
            return dataSet.setState(1);
        }
    }

    /**
     * 基于多单据更新单据状态
     *
     * @param handle 业务逻辑句柄
     * @param dataIn 生效的单据数据实体（数据关键字为TBNo_）
     * @return 输出更新结果
     * @throws DataException ...
     */
    public DataSet updateStatusAll(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // An empty input is rejected before a transaction is opened.
        DataValidateException.stopRun("没有可生效的请款单！", dataIn.eof());
        try (Transaction tx = new Transaction(handle)) {
            // The target status is read from the head field "status", and one permission check
            // covers every listed document.
            TBStatusEnum status = dataIn.head().getEnum("status", TBStatusEnum.class);
            // 检查权限
            verifyPassport(handle, status);
            // Each row names one document, and each is processed with the same single-document
            // logic as updateStatus.
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                // A missing document throws, so none of the earlier documents in the batch are
                // committed.
                EntityOne<ARCashApplyHEntity> entityH = EntityOne.open(handle, ARCashApplyHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
                EntityMany<ARCashApplyBEntity> entityB = EntityMany.open(handle, ARCashApplyBEntity.class, tbNo);
                // Only undo and confirm are supported in bulk; voiding and other statuses throw
                // DataValidateException with the ordinal.
                switch (status) {
                    case 未生效:
                        updateStatus0(handle, entityH, entityB, tbNo);
                        break;
                    case 已生效:
                        updateStatus1(handle, entityH, entityB, tbNo);
                        break;
                    default:
                        throw new DataValidateException(String.format("不支持的单据类型 %s！", status.ordinal()));
                }
            }
            // The commit happens only after every document succeeded.
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 一键请款
     *
     * @param handle 业务逻辑句柄
     * @param dataIn CusCode_ 客户代码，CardNo_ 会员卡号
     * @return 请款单单号
     */
    @DataValidate(value = "CusCode_", message = "客户代码不允许为空")
    public DataSet createRF(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException, SupNotFindException, WorkingException, CusNotFindException {
        // Creates one request document holding all of a customer's open statement lines that
        // selectCR returns for requesting.
        DataRow headIn = dataIn.head();
        String cusCode = headIn.getString("CusCode_");
        // 准备请款单单头
        DataSet saveDataIn = new DataSet();
        DataRow saveHeadIn = saveDataIn.head();
        saveHeadIn.setValue("ObjCode_", cusCode);
        // The customer must exist; its short name becomes ObjName_.
        CusInfoEntity cusInfoEntity = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode));
        saveHeadIn.setValue("ObjName_", cusInfoEntity.getShortName_());
        // 当前客户是否及零售模式
        if (cusInfoEntity.getSalesMode_() == CusInfoEntity.SalesMode.零售模式.ordinal()) {
            // A retail-mode customer must come with a card number, which is passed to save and
            // used to narrow the statement search.
            DataValidateException.stopRun("零售客户的会员卡号不允许为空！", !headIn.hasValue("CardNo_"));
            saveHeadIn.setValue("CardNo_", headIn.getString("CardNo_"));
        }
        // The paid project marked as default and enabled for AR supplies the subject; with none
        // found, Subject_ stays unset.
        EntityOne<PaidProjectEntity> open = EntityOne.open(handle, PaidProjectEntity.class, where -> {
            where.eq("EnableAR_", true).eq("IsDefault_", true);
        });
        // When several projects match, EntityOne decides which one is used; only its name is
        // taken.
        if (open.isPresent())
            saveHeadIn.setValue("Subject_", open.get().getName_());
        // The current user becomes the salesperson, and the default currency with its NewRate_, or
        // 1.0, fills the currency fields.
        saveHeadIn.setValue("SalesCode_", handle.getUserCode());
        saveHeadIn.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
        Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(handle));
        saveHeadIn.setValue("ExRate_", ch.map(e -> e.getNewRate_()).orElse(1.0));
        // Creating the header and importing the lines share this transaction.
        try (Transaction tx = new Transaction(handle)) {
            // 查询对账单
            TAppTranAR bean = Application.getBean(TAppTranAR.class);
            // selectCR is asked for the customer's statement lines up to now, with isARApply set;
            // retail customers add IsBE_ and their card number.
            DataRow selectCRHeadIn = DataRow.of("CusCode_", cusCode, "TBDate_To", new Datetime(), "isARApply", true);
            if (cusInfoEntity.getSalesMode_() == CusInfoEntity.SalesMode.零售模式.ordinal()) {
                selectCRHeadIn.setValue("IsBE_", true).setValue("CardNo_", headIn.getString("CardNo_"));
            }
            DataSet crDataSet = bean.selectCR(handle, selectCRHeadIn);
            // With no statement lines found, the call fails before any document number is
            // generated.
            if (crDataSet.eof()) throw new DataValidateException("没有需要请款的单据");

            // save receives a head without line rows, so it creates a draft header with a zero
            // total and returns the new number in its output head.
            String tbNo = save(handle, saveDataIn).head().getString("TBNo_");
            // 抛转并引入对账单
            DataSet importDataIn = new DataSet();
            // The import input's head names the new request, and each row names a statement line
            // by its TBNo_ and It_.
            importDataIn.head().setValue("TBNo_", tbNo);
            // The statement result is rewound before copying so that every returned line is
            // included.
            crDataSet.first();
            while (crDataSet.fetch()) {
                importDataIn.append()
                        .setValue("TBNo_", crDataSet.getString("TBNo_"))
                        .setValue("It_", crDataSet.getInt("It_"));
            }

            // importCR adds the statement lines with their unbilled remainders and recomputes the
            // header total.
            importCR(handle, importDataIn);
            // The commit covers both the new header from save and the lines added by importCR.
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", tbNo);
            // Only the new request number is returned, in the output head.
            return dataOut.setOk();
        }
    }
}
