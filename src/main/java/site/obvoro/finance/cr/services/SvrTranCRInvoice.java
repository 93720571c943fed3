/*
 * Serves sales invoices stored in t_invoice_h and t_invoice_b. Users can search, create, open and
 * edit them, and can pull in lines from reconciliation statements (crbillh/crbillb) or from the
 * statements' source documents. openTranDetail loads a head and its lines into query objects that
 * the caller supplies, and the status workers then edit and post those same queries. Confirming an
 * invoice writes its amounts back to the statement lines and heads and posts AR and CR-invoice
 * books through UpdateManager, unless a workflow sends the invoice for sign-off instead. Reverting
 * repeats the same write-backs with negated amounts, and voiding only marks unconfirmed heads.
 */
package site.obvoro.finance.cr.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlServerType;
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
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.CustomFieldEntity;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.core.other.passport.RolePassport;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.services.TAppCusInfo;
import site.obvoro.common.finance.ARAmountBook;
import site.obvoro.common.finance.CRIVAmountBook;
import site.obvoro.common.finance.CRIVAmountData;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.ar.ARAmountData;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.entity.CRBillHEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.queue.QueueInvoiceApply;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.finance.cp.services.SvrCPInvoiceApply;
import site.obvoro.finance.entity.InvoiceApplyHEntity;
import site.obvoro.finance.entity.InvoiceEntityB;
import site.obvoro.finance.entity.InvoiceEntityH;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Holds no fields, so every call builds its own queries and entities from the handle. Results come
 * back as DataSets whose state is set to 1 (or OK) on success, and failures are raised as
 * exceptions.
 */
@Component
@LastModified(main = "王小明", name = "王小明", date = "2024-04-09")
public class SvrTranCRInvoice implements IService {
    // 查询销项发票
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Reads only head columns. Names are filled in row by row after the query opens.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBDate_,TBNo_,ObjCode_,ObjName_,ManageNo_,Amount_,Status_,Final_,InvoiceNo_,");
        query.add("Remark_,UpdateUser_,UpdateDate_,AppUser_,AppDate_,Tax_");
        query.add("from %s", "t_invoice_h");
        // The where clause is bound to headIn, so the one-argument eq calls below take their value
        // from the request row.
        var where = query.addWhere(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        where.eq("ObjCode_").isNull("ObjCode_", false).neq("ObjCode_", "");
        // When the role passport yields a customer list, results are limited to those customers.
        // An empty list adds no limit.
        var allCusList = RolePassport.getAllCusList(handle);
        if (!Utils.isEmpty(allCusList)) {
            where.in("ObjCode_", allCusList);
        }
        where.eq("TBNo_").eq("TB_", TBType.VR.name());
        // A status at or above the 未生效 ordinal is matched exactly. The string "-2" means every
        // status except 已作废, and any other lower value adds no status filter. For example,
        // Status_=1 gives Status_=1, "-2" gives Status_<>已作废, and "-1" returns every status.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else if ("-2".equals(headIn.getString("Status_"))) {
                // 已作废状态不出现在全部单据中
                where.neq("Status_", TBStatusEnum.已作废);
            }
        }

        // The search text is matched anywhere in any of six columns. The matches are ORed with
        // each other, and the group as a whole is ANDed with the other conditions.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("IFNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("InvoiceNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("ObjName_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        where.build();
        // The values set in the loop below change only the returned rows, never the table.
        query.openReadonly();

        // A blank stored ObjName_ is filled with the customer's full name from the batch cache,
        // looked up by ObjCode_.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (query.fetch()) {
            if (!query.current().hasValue("ObjName_")) {
                query.setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getName_, query.getString("ObjCode_")));
            }

            // Rows sent for sign-off get their audit record through a local service call, one call
            // per such row. getHeadOutElseThrow throws if the call fails, and every "<br>" in the
            // record is replaced with "&nbsp;".
            if (query.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        new DataRow().setValue("TBNo_", query.getString("TBNo_"))).getHeadOutElseThrow()
                        .getString("result");
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        // State 1 marks success for the caller.
        return query.setState(1);
    }

    // 新增销项发票
    @DataValidate(value = "ObjCode_", message = "客户代码不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws CusNotFindException, DataValidateException {
        // stopRun throws when its condition is true, so a service-center account set cannot create
        // invoices.
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！", ObvoroCommon.isServiceCenter(handle));
        // 建立单头
        String cusCode = headIn.getString("ObjCode_");
        // The customer must exist, because its short name and tax rate seed the new head.
        EntityOne<CusInfoEntity> cusOne = EntityOne.open(handle, CusInfoEntity.class, cusCode)//
                .isEmptyThrow(() -> new CusNotFindException(cusCode));
        // The number is generated from the IV type. The existence check that follows throws if a
        // head with that number is already stored, so orElseInsert always takes the insert branch.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IV);
        EntityOne<InvoiceEntityH> entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo)
                .isPresentThrow(() -> new DataValidateException(String.format("销售发票 %s 已存在，请重新新增！", tbNo)));
        // A new head starts as a 未生效 draft with zero amount and tax, Final_ false, and today's
        // date. TB_ is set to VR, which is the value search filters on.
        entityH.orElseInsert(item -> {
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setObjCode_(cusCode);
            // The short name is stored here. download always replaces it with the full name for
            // display, and search does so only when the stored name is blank.
            item.setObjName_(cusOne.get().getShortName_());
            item.setAmount_(0.0);
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
            // The tax rate is copied from the customer at creation. Later tax calculations on
            // import and save read it from the head.
            item.setTaxRate_(TAppCusInfo.getTaxRate(handle, cusCode));
            item.setTax_(0.0);
            item.setTB_(TBType.VR.name());
        });
        // Only the new number is returned, so the caller must open the invoice with download to
        // see it.
        var dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    // 打开销项发票
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        // Throws TBNoNotFindException when the head is missing. An invoice with no lines still
        // loads.
        openTranDetail(handle, dsH, dsB, tbNo);

        // 根据客户代码显示客户全名称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // The full name and tax number are looked up by customer code and overwrite the head
        // values in the response only.
        dsH.setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getName_, dsH.getString("ObjCode_")));
        dsH.setValue("TaxNo_", cl.getOrDefault(CusInfoEntity::getTaxNo_, dsH.getString("ObjCode_")));

        // 更新人名
        dsH.setValue("UpdateName_", UserList.getName(dsH.getString("UpdateUser_")));
        dsH.setValue("AppName_", UserList.getName(dsH.getString("AppUser_")));

        // Head fields are copied into the head of the body dataset, so a single DataSet carries
        // both the head and the lines back to the caller.
        dsB.head().copyValues(dsH.current());
        dsB.head().copyValues(dsH.current());
        // The enabled custom field definitions for t_invoice_b are collected as a map of FCode_ to
        // FName_. Each entry is then added to the output head under its field code.
        var map = EntityMany.open(handle, CustomFieldEntity.class, where -> {
            where.eq("TCode_", "t_invoice_b");
            where.eq("Enable_", 1);
        }).dataSet().disableStorage().toMap("FCode_", "FName_");
        map.keySet().forEach(item -> dsB.head().setValue(item, map.get(item)));
        // Storage is disabled so the name fields and labels added above cannot be posted back.
        return dsB.setState(1).disableStorage();
    }

    // 打开销项发票明细
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo)
            throws TBNoNotFindException {
        // 销售发票抬头
        dsH.clear();
        // clear() lets callers pass queries they reuse, and both queries stay open and positioned
        // so the caller can edit and post them. A missing head throws before the body is opened.
        // The body may be empty.
        dsH.add("select * from %s", "t_invoice_h");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        // 销售发票明细
        dsB.clear();
        dsB.add("select * from %s", "t_invoice_b");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
    }

    // 保存销项发票
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException {
        // Edits are refused in a service-center account set, as in append.
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！", ObvoroCommon.isServiceCenter(handle));
        DataRow headIn = dataIn.head();
        // InvoiceNo_ may be at most 50 characters. This check runs before the head is loaded.
        DataValidateException.stopRun("发票编号长度不允许大于50！", headIn.getString("InvoiceNo_").length() > 50);

        String tbNo = headIn.getString("TBNo_");
        // The head must exist. All stored lines are loaded so they can be matched against the
        // input rows.
        EntityOne<InvoiceEntityH> entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        EntityMany<InvoiceEntityB> entityB = EntityMany.open(handle, InvoiceEntityB.class, tbNo);

        InvoiceEntityH h = entityH.get();
        // Tax and amount are zeroed here and then re-summed from the lines that survive the loop
        // below.
        h.setTax_(0.0);
        h.setAmount_(0.0);

        // 已生效的单据不允许修改
        if (h.getStatus_() == TBStatusEnum.已生效) {
            throw new DataValidateException("已确认的单据不可以进行修改保存！");
        }

        // The date changes only when the caller sends one. The other head fields are overwritten
        // from headIn each time.
        if (headIn.hasValue("TBDate_")) {
            h.setTBDate_(headIn.getFastDate("TBDate_"));
        }
        h.setManageNo_(headIn.getString("ManageNo_"));
        h.setRemark_(headIn.getString("Remark_"));
        h.setInvoiceNo_(headIn.getString("InvoiceNo_"));
        h.setTaxRate_(headIn.getDouble("TaxRate_"));
        h.setUpdateDate_(new Datetime());
        h.setUpdateUser_(handle.getUserCode());

        int it = 1;
        for (InvoiceEntityB b : entityB) {
            if (!dataIn.locate("It_", b.getIt_())) {
                entityB.deleteIf(item -> item.getUID_() == b.getUID_());
                continue;
            }
            b.setIt_(it++);
            b.setAmount_(dataIn.getDouble("Amount_"));
            b.setRemark_(dataIn.getString("Remark_"));
            b.setSubject_(dataIn.getString("Subject_"));
            b.setNum_(dataIn.getDouble("Num_"));
            b.setTag1_(dataIn.getString("Tag1_"));
            b.setTag2_(dataIn.getString("Tag2_"));
            b.setTag3_(dataIn.getString("Tag3_"));
            b.setTax_(dataIn.getDouble("Tax_"));
            entityB.post(b);

            // Totals are added up after each line is posted, so the head ends up holding the sum
            // of the kept lines.
            h.setTax_(h.getTax_() + b.getTax_());
            h.setAmount_(h.getAmount_() + b.getAmount_());
        }

        // The response carries the posted head values plus every line from the entity dataset.
        entityH.post(h);
        var dataOut = new DataSet();
        dataOut.head().copyValues(entityH.dataSet().current());
        dataOut.appendDataSet(entityB.dataSet());
        return dataOut.setOk();
    }

    /**
     * 查询客户对账单中尚未全额开票的明细
     */
    @DataValidate(value = "ObjCode_", message = "客户代码不允许为空！")
    public DataSet selectCR(IHandle handle, DataRow headIn) {
        String cusCode = headIn.getString("ObjCode_");
        String ivNo = headIn.getString("IVNo_");

        MysqlQuery query = new MysqlQuery(handle);
        // Amount_ is returned as the part not yet invoiced. For example, a line of 1000 with
        // IVAmount_ 400 shows 600.
        query.add("select h.TBNo_,h.TBDate_,h.ManageNo_,b.It_,b.SrcNo_,b.Subject_,(b.Amount_-b.IVAmount_) as Amount_,");
        query.add("b.Remark_,b.ARStatus_,b.IVNo_,b.TaxAmount_ from %s h", "crbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");

        // 查询来源单据，未引入的数据
        var where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())//
                .lte("h.TBDate_", headIn.getFastDate("TBDate_To"))//
                .eq("h.CusCode_", cusCode);

        where.eq("b.Final_", 1);
        where.build();
        // This is appended after build, so it joins the built WHERE. Comparing absolute values
        // keeps negative lines too. For example, Amount_ -500 with IVAmount_ -200 passes because
        // 200 < 500. The results hold only confirmed lines dated on or before TBDate_To.
        query.add("and abs(b.IVAmount_)<abs(b.Amount_)");
        query.add("order by h.TBDate_,h.TBNo_,b.It_");
        query.openReadonly();

        // 过滤掉已经被引入的单据
        EntityMany<InvoiceEntityB> entityB = EntityMany.open(handle, InvoiceEntityB.class, ivNo);
        entityB.forEach(item -> {
            if (query.locate("SrcNo_", item.getSrcNo_())) {
                query.delete();
            }
        });
        return query.setState(1);
    }

    /**
     * 引入对账单明细
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet importCR(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        // Loads the target invoice. Missing heads throw before anything is written.
        openTranDetail(handle, dsH, dsB, tbNo);

        double tax = 0;
        // The head's tax rate is used to split tax out of each amount, which is taken to include
        // tax.
        double taxRate = dsH.getDouble("TaxRate_");

        // SelectSource is a JSON DataSet of the statement lines the user picked. Its TBNo_ and It_
        // columns become CRNo_ and CRIt_.
        DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
        while (data.fetch()) {
            // A statement line that is already on this invoice, matched by CRNo_ and CRIt_, is
            // skipped, so importing the same pick twice adds nothing.
            if (!dsB.locate("CRNo_;CRIt_", data.getString("TBNo_"), data.getString("It_"))) {
                dsB.append();

                dsB.setValue("CorpNo_", handle.getCorpNo());
                // It_ takes the record number of the newly appended row. For example, with three
                // existing lines the new one becomes It_ 4.
                dsB.setValue("TBNo_", tbNo).setValue("It_", dsB.recNo());
                dsB.copyRecord(data.current(), "SrcNo_", "SrcTB_", "Subject_", "Remark_", "Amount_");
                dsB.setValue("CRNo_", data.getString("TBNo_")).setValue("CRIt_", data.getInt("It_"));
                dsB.setValue("Final_", false);
                // Tax is the tax part of an amount that includes tax, rounded to two decimals. For
                // example, 113 at rate 0.13 gives 113 / 1.13 = 100, times 0.13, which is 13.00.
                dsB.setValue("Tax_", Utils.roundTo((data.getDouble("Amount_") / (1 + taxRate)) * taxRate, -2));
                dsB.post();
                // Only the tax of the newly added lines is accumulated.
                tax += dsB.getDouble("Tax_");
            }

        }

        {
            // Amount_ is re-summed over every line, while Tax_ is the stored tax plus the tax of
            // the new lines only.
            double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
            dsH.edit();
            dsH.setValue("Amount_", amount);
            dsH.setValue("Tax_", dsH.getDouble("Tax_") + tax);

            dsH.setValue("UpdateDate_", new Datetime());
            dsH.setValue("UpdateUser_", handle.getUserCode());
            dsH.post();
        }
        return new DataSet().setState(1);
    }

    /**
     * 修改对账单明细中的发票金额
     *
     * @param handle handle
     * @param crNo   对账单号
     * @param amount 发票金额
     * @return 回写的发票金额
     */
    private double rewriteCR_B_Amount(IHandle handle, TBStatusEnum status, String crNo, String crIt, String tbNo, double amount)
            throws DataValidateException {
        // A line with no statement number or item gives 0, so the caller's per-statement total is
        // unchanged.
        if (Utils.isEmpty(crNo) || Utils.isEmpty(crIt)) {
            return 0;
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "crbillb");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", crNo).eq("It_", crIt).build();
        query.open();
        // A statement line that is not found is ignored and also gives 0.
        if (query.eof()) {
            return 0;
        } else {
            // Confirming needs the statement line to be confirmed (Final_). Reverting skips this
            // check.
            if (status == TBStatusEnum.已生效 && !query.getBoolean("Final_")) {
                throw new DataValidateException(String.format("对账单%s-%s不是已确认状态，生效失败！", crNo, crIt));
            }
            query.edit();
            // The amount is signed: positive on confirm, negative on revert. The check compares
            // absolute values rounded to two decimals. For example, Amount_ 1000 with IVAmount_
            // 700 plus 400 gives 1100 > 1000 and throws before the row is posted.
            query.setValue("IVAmount_", query.getDouble("IVAmount_") + amount);
            double arAmount = Math.abs(Utils.roundTo(query.getDouble("Amount_"), -2));
            double ivAmount = Math.abs(Utils.roundTo(query.getDouble("IVAmount_"), -2));
            if (ivAmount > arAmount) {
                throw new DataValidateException(String.format("%s-%s 发票金额不允许大于应收金额", crNo, crIt));
            }
            query.post();
            // The amount passed in is returned unchanged, and the caller adds it to that
            // statement's header total.
            return amount;
        }
    }

    /**
     * Used for invoice lines without a statement item, which cover a whole statement. On confirm,
     * each statement line gets IVAmount_ set to its Amount_, and the Amount_ values are summed.
     * Any other status sets IVAmount_ to 0 and subtracts each Amount_. For example, lines of 300
     * and 200 return 500 on confirm and -500 on revert.
     */
    private double rewriteCR_B_Amount2(IHandle handle, TBStatusEnum status, String crNo) throws DataValidateException {
        if (Utils.isEmpty(crNo)) {
            return 0;
        }
        double amount = 0;
        EntityMany<CRBillBEntity> open = EntityMany.open(handle, CRBillBEntity.class, crNo);
        // A statement with no lines gives 0.
        if (open.isEmpty()) {
            return 0;
        }
        for (CRBillBEntity crBill : open) {
            // On confirm, every line of the statement must be Final_. The first unconfirmed line
            // throws, and the lines checked before it have already been posted inside the caller's
            // transaction.
            if (status == TBStatusEnum.已生效 && !crBill.getFinal_()) {
                throw new DataValidateException(String.format("对账单%s不是已确认状态，生效失败！", crNo));
            }

            if (status == TBStatusEnum.已生效) {
                amount += crBill.getAmount_();
                crBill.setIVAmount_(crBill.getAmount_());
            } else {
                amount -= crBill.getAmount_();
                crBill.setIVAmount_(0.0);
            }
            double arAmount = Math.abs(Utils.roundTo(crBill.getAmount_(), -2));
            double ivAmount = Math.abs(Utils.roundTo(crBill.getIVAmount_(), -2));
            if (ivAmount > arAmount) {
                throw new DataValidateException(String.format("%s 发票金额不允许大于应收金额", crNo));
            }
            crBill.post();
        }

        // 回写发票金额
        return amount;
    }

    /**
     * 更新销项发票状态
     */
    @DataValidate(value = "TBNo_", message = "销售发票号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        var dataOut = new DataSet();
        // All writes made by the workers and the queue call happen inside this transaction. It is
        // committed only when the worker returns true, and any exception leaves the method without
        // a commit.
        try (Transaction tx = new Transaction(handle)) {
            DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！", ObvoroCommon.isServiceCenter(handle));
            String tbNo = headIn.getString("TBNo_");
            // Status_ is the target status the caller asks for, not the current one.
            TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);

            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            InvoiceApplyHEntity.ApplyStatus apStatus = null;
            boolean result;
            // Each target status picks a worker and the application status to report back.
            switch (status) {
                // 恢复成草稿状态
                case 未生效:
                    result = updateStatus0(handle, cdsTranH, cdsTranB, tbNo);
                    apStatus = InvoiceApplyHEntity.ApplyStatus.已接收;
                    break;
                // 确认生效
                case 已生效:
                    result = updateStatus1(handle, cdsTranH, cdsTranB, tbNo, dataOut);
                    apStatus = InvoiceApplyHEntity.ApplyStatus.已开票;
                    // When a workflow routes the invoice to sign-off, the application is reported
                    // as under review instead of invoiced.
                    if (dataOut.head().getBoolean("WorkFlow_")) {
                        apStatus = InvoiceApplyHEntity.ApplyStatus.审核中;
                    }
                    break;
                // 作废单据
                case 已作废:
                    result = updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                    apStatus = InvoiceApplyHEntity.ApplyStatus.已接收;
                    break;
                // Any other target, such as 已送签, is rejected. The message includes the ordinal.
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status.ordinal()));
            }

            // Only invoices created from an invoice application carry IFNo_, and only those notify
            // the application.
            if (apStatus != null && cdsTranH.current().hasValue("IFNo_")) {
                updateCRApplyStatus(handle, cdsTranH, apStatus, status);
            }

            // Every worker shown returns true on success, so a run that completes without an
            // exception commits.
            if (result) {
                tx.commit();
            }
        }
        return dataOut.setState(1);
    }

    /**
     * Queues an update for the application named by IFNo_. It carries the invoice number, the new
     * application status, and an isCancel flag that is true only when the invoice is voided. The
     * message is queued before the commit in updateStatus.
     */
    private void updateCRApplyStatus(IHandle handle, MysqlQuery cdsTranH, InvoiceApplyHEntity.ApplyStatus apStatus, TBStatusEnum status) throws ServiceExecuteException {
        DataRow in = new DataRow();
        in.setValue("IVNo_", cdsTranH.getString("TBNo_")).setValue("ApplyStatus_", apStatus);
        in.setValue("isCancel", status == TBStatusEnum.已作废).setValue("TBNo_", cdsTranH.getString("IFNo_"));
        new QueueInvoiceApply().append(handle, in);
    }

    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        // 检查权限
        var ps = new PassportRecord(handle, "acc.ar.manage");
        // Reverting needs the cancel right on acc.ar.manage.
        DataValidateException.stopRun("您没有销售发票撤销权限，不允许撤销！", !ps.isCancel());

        // 打开单据资料
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        // Reads the statement lines linked to this invoice before the status checks run.
        isToAccAR(handle, cdsTranB, cdsTranH.getString("ObjCode_"));
        // Drafts, invoices sent for sign-off, and voided invoices cannot be reverted. The voided
        // message names the time and user of the last update.
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
            throw new DataValidateException("送签中的单据未生效，不允许撤销！");
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        {
            // When a SearchU8Impl plugin is registered, its isSyncToU8 check runs for this invoice
            // number with "purinvoice" before any write. Without the plugin this step is skipped.
            Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(handle, SearchU8Impl.class);
            if (u8.isPresent()) {
                u8.get().isSyncToU8(handle, tbNo, List.of("purinvoice"));
            }
        }
        {
            // Collects, for each statement number, the sum of the amounts written back to its
            // lines. The sums feed the header rewrite afterwards.
            Map<String, Double> crNos = new HashMap<>();
            // Rewinds the body so the fetch loop visits the lines from the start.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                // Each line is marked unconfirmed before its write-back.
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
                // 回写对账单明细，更新发票金额
                double ivAmount = 0;
                // A line tied to a statement item writes back the negative of its amount. For
                // example, a 400 line on item 2 of a statement lowers that crbillb row's IVAmount_
                // by 400. A line without an item reverses the whole statement through
                // rewriteCR_B_Amount2.
                if (cdsTranB.getInt("CRIt_") != 0) {
                    ivAmount = rewriteCR_B_Amount(handle, TBStatusEnum.未生效, cdsTranB.getString("CRNo_"),
                            cdsTranB.getString("CRIt_"), tbNo, -cdsTranB.getDouble("Amount_"));
                } else {
                    ivAmount = rewriteCR_B_Amount2(handle, TBStatusEnum.未生效, cdsTranB.getString("CRNo_"));
                }

                // Lines with no statement number add nothing to the header totals.
                if (!cdsTranB.current().hasValue("CRNo_")) {
                    continue;
                }
                String crNo = cdsTranB.getString("CRNo_");
                // Amounts are summed per statement. For example, two lines on the same statement
                // returning -400 and -100 give -500.
                if (crNos.containsKey(crNo)) {
                    crNos.put(crNo, crNos.get(crNo) + ivAmount);
                } else {
                    crNos.put(cdsTranB.getString("CRNo_"), ivAmount);
                }
            }

            // 回写对账单是否开票、开票金额,编号
            for (String crNo : crNos.keySet()) {
                // Each statement header is rewritten once. The invoice number is removed from its
                // list and the summed negative amount is applied.
                rewriteCR_H_InvoiceNo(handle, crNo, cdsTranH.getString("InvoiceNo_"), TBStatusEnum.未生效,crNos.get(crNo));
            }
        }

        {
            // 回写应收账款
            UpdateManager um = new UpdateManager(handle);
            // The book month is taken from the invoice date. Both books receive the head amount
            // negated, so an invoice of 1130 posts -1130 to the AR invoiced amount and to the CR
            // finished amount.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new ARAmountBook());
            um.addBook(new CRIVAmountBook());

            ARAmountData data = um.add(new ARAmountData());
            data.setCusCode(cdsTranH.getString("ObjCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setIvAmount(cdsTranH.getDouble("Amount_") * -1);

            CRIVAmountData crIVData = um.add(new CRIVAmountData());
            crIVData.setObjCode(cdsTranH.getString("ObjCode_"));
            crIVData.setDate(cdsTranH.getFastDate("TBDate_"));
            crIVData.setFinishAmount(cdsTranH.getDouble("Amount_") * -1);
            // Posts both book entries.
            um.execute();
        }

        // The head goes back to a 未生效 draft with Final_ false, which makes it editable and
        // voidable again.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format("%s 撤销了生效状态的销售发票 %s", handle.getSession().getUserName(), tbNo);
        // Records the revert in the one-year history log.
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Collects the distinct CRNo_ values of the lines and reads the matching crbillb rows
     * read-only. It returns early when no line yields a value, and it returns nothing to the
     * caller.
     */
    private void isToAccAR(IHandle handle, MysqlQuery cdsTranB, String cusCode)
            throws DataValidateException, WorkingException {
        // 读取关联的对账单明细
        Set<String> crNoSet = cdsTranB.records().stream().map(item -> item.getString("CRNo_"))
                .collect(Collectors.toSet());
        if (Utils.isEmpty(crNoSet)) {
            return;
        }
        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "crbillb");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", crNoSet).build();
        body.openReadonly();
    }

    private boolean updateStatus1(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo,
                                  DataSet dataOut) throws ServiceException, DataException {
        // 检查是否可以登账
        // 检查权限
        var ps = new PassportRecord(handle, "acc.ar.manage");
        // Confirming needs the finish right on acc.ar.manage.
        DataValidateException.stopRun("您没有销售发票生效权限，不允许生效！", !ps.isFinish());

        // 打开单据资料
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        // A head that is 已生效, or that is already Final_, is rejected. A 已送签 head is allowed, so
        // confirming again after sign-off re-enters here.
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效 || cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("不可以重复确认单据！");
        }
        // Confirming needs an invoice number, a non-negative head amount, and at least one line.
        if (Utils.isEmpty(cdsTranH.getString("InvoiceNo_"))) {
            throw new DataValidateException("发票编号不允许为空！");
        }
        if (cdsTranH.getDouble("Amount_") < 0) {
            throw new DataValidateException("发票金额不允许小于0！");
        }

        if (cdsTranB.eof()) {
            throw new DataValidateException("单据明细不允许为空！");
        }

        //检查对账单是否收款
        var map = cdsTranB.records().stream().filter(t -> Utils.isNotEmpty(t.getString("CRNo_")) && Utils.isNotEmpty(t.getString("SrcNo_"))).collect(Collectors.groupingBy(t -> t.getString("CRNo_"), Collectors.mapping(t -> t.getString("SrcNo_"), Collectors.toList())));
        var list = new ArrayList<String>();
        FinanceTools.checkCRBillState(handle, map, t -> {
            if (t.getARStatus_() != CRBillBEntity.ARStatusEnum.已冲账 && t.getARStatus_() != CRBillBEntity.ARStatusEnum.自动冲账) {
                list.add(t.getSrcNo_());
            }
        });
        if (!Utils.isEmpty(list)) {
            throw new DataValidateException(String.format("帐套 %s 销项发票 %s 的业务单据 %s 还未收款，不允许生效！", handle.getCorpNo(), tbNo, String.join("，", list)));
        }
        // 检查此单据是否需要流程审核
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, new DataRow().setValue("tb", TBType.VR.name())).getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        // The workflow option is read for the VR type, while the flow class is resolved for IV.
        // When the flow's check fails, the head goes to 已送签 with its flow fields cleared,
        // WorkFlow_ is set in the output, and the method returns before any write-back or book
        // posting.
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(handle, TBType.IV);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            if (!obj.check(cdsTranH.current())) {
                cdsTranH.edit();
                cdsTranH.setValue("FlowUser_", "");
                cdsTranH.setValue("FlowList_", "");
                cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                cdsTranH.setValue("UpdateUser_", handle.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();

                dataOut.head().setValue("WorkFlow_", true);
                return true;
            }
        }

        {
            // Mirrors the revert loop with positive amounts. Each line becomes Final_, then its
            // amount is written back to the statement.
            Map<String, Double> crNos = new HashMap<>();
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("Final_", true);
                cdsTranB.post();

                // 回写对账单明细，更新发票金额
                double ivAmount = 0;
                // A line tied to a statement item adds its amount to that item's IVAmount_, which
                // fails if the total would exceed the line's Amount_. A line without an item
                // invoices the whole statement.
                if (cdsTranB.getInt("CRIt_") != 0) {
                    ivAmount = rewriteCR_B_Amount(handle, TBStatusEnum.已生效, cdsTranB.getString("CRNo_"),
                            cdsTranB.getString("CRIt_"), "", cdsTranB.getDouble("Amount_"));
                } else {
                    ivAmount = rewriteCR_B_Amount2(handle, TBStatusEnum.已生效, cdsTranB.getString("CRNo_"));
                }

                if (!cdsTranB.current().hasValue("CRNo_")) {
                    continue;
                }
                String crNo = cdsTranB.getString("CRNo_");
                if (crNos.containsKey(crNo)) {
                    crNos.put(crNo, crNos.get(crNo) + ivAmount);
                } else {
                    crNos.put(cdsTranB.getString("CRNo_"), ivAmount);
                }
            }

            // 回写对账单是否开票、开票金额,编号
            for (String crNo : crNos.keySet()) {
                // Appends this invoice number to each statement header and adds the summed amount.
                rewriteCR_H_InvoiceNo(handle, crNo, cdsTranH.getString("InvoiceNo_"), TBStatusEnum.已生效,crNos.get(crNo));
            }

        }

        {
            // 回写应收账款
            // 当配置了确认日期修改为确认日期时，修改为今天日期
            if (UpdateTBDateToEffectiveDate.isOn(handle)) {
                cdsTranH.edit();
                cdsTranH.setValue("TBDate_", new FastDate());
                cdsTranH.post();
            }
            UpdateManager um = new UpdateManager(handle);
            // Posts the head amount as positive amounts to the same two books that a revert
            // reverses.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new ARAmountBook());
            um.addBook(new CRIVAmountBook());

            ARAmountData data = um.add(new ARAmountData());
            data.setCusCode(cdsTranH.getString("ObjCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setIvAmount(cdsTranH.getDouble("Amount_"));


            CRIVAmountData crIVData = um.add(new CRIVAmountData());
            crIVData.setObjCode(cdsTranH.getString("ObjCode_"));
            crIVData.setDate(cdsTranH.getFastDate("TBDate_"));
            crIVData.setFinishAmount(cdsTranH.getDouble("Amount_"));
            um.execute();
        }
        // Marks the head confirmed and Final_. Reverting and voiding later depend on these two
        // flags.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format("%s 确认了草稿状态的销售发票 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * 修改对账单单头的发票号码、发票金额与开票状态
     *
     * @param handle   handle
     * @param crNo     对账单号
     * @param manageNo 发票编号
     * @param status   单据状态
     * @param tax      发票金额
     */
    private void rewriteCR_H_InvoiceNo(IHandle handle, String crNo, String manageNo, TBStatusEnum status, double tax)
            throws TBNoNotFindException {
        // The manageNo parameter receives the invoice's InvoiceNo_, and tax receives the summed
        // line amount for this statement.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "crbillh");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", crNo).build();
        query.open();
        // A missing statement header throws, which stops the status change before commit.
        if (query.eof()) {
            throw new TBNoNotFindException(crNo);
        }
        query.edit();
        // Invoice numbers are kept as a list where each entry ends with a comma. Confirming
        // appends "number,", and reverting removes every occurrence of that text. For example,
        // "A1,B2," becomes "A1,B2,C3," when C3 is confirmed, and "A1,C3," when B2 is reverted.
        if (status == TBStatusEnum.已生效) {
            if (!Utils.isEmpty(query.getString("InvoiceNo_"))) {
                query.setValue("InvoiceNo_", query.getString("InvoiceNo_") + manageNo + ",");
            } else {
                query.setValue("InvoiceNo_", manageNo + ",");
            }
        } else {
            String invoiceNo = query.getString("InvoiceNo_")
                    .replace(manageNo + ",", "");
            query.setValue("InvoiceNo_", invoiceNo);
        }
        // A negative value on revert lowers the statement's invoiced total.
        query.setValue("IVAmount_", query.getDouble("IVAmount_") + tax);
        // The statement is marked 已开发票 when Amount_ and IVAmount_, read with the -2 precision
        // argument, are equal, and 未开发票 otherwise. For example, Amount_ 500 with IVAmount_ 0 + 500
        // is marked invoiced, and a revert of -500 clears the mark.
        if (query.getDouble("Amount_", -2) == query.getDouble("IVAmount_", -2)) {
            query.setValue("InvoiceStatus_", CRBillHEntity.InvoiceStatusEnum.已开发票);
        } else {
            query.setValue("InvoiceStatus_", CRBillHEntity.InvoiceStatusEnum.未开发票);
        }
        query.post();
    }

    private boolean updateStatus3(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceExecuteException, DataValidateException, TBNoNotFindException, WorkingException {
        // 检查权限
        var ps = new PassportRecord(handle, "acc.ar.manage");
        // Voiding needs the recycle right on acc.ar.manage.
        DataValidateException.stopRun("您没有销售发票作废权限，不允许作废！", !ps.isRecycle());

        // 打开单据资料
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        // Only an invoice that is neither voided nor Final_ can be voided. A confirmed one must be
        // reverted first. Because nothing was written back for an unconfirmed invoice, only the
        // head status changes here.
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format("%s 作废了草稿状态的销售发票 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * 按对账单号查询已生效的发票明细及发票号码
     */
    public DataSet getIVDetailByCR(IHandle handle, DataRow headIn) throws IOException {
        // Reads invoice lines filtered by the fields bound from headIn, within the current corp.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_invoice_b");
        var where = query.addWhere(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        var crNo = headIn.getString("CRNo_");
        if (headIn.hasValue("CRNo_")) {
            // "number-item" input is split at the hyphen into CRNo_ and CRIt_. For example,
            // "CR001-3" filters CRNo_ CR001 and CRIt_ 3. Input without a hyphen filters on the
            // statement number only.
            if (crNo.contains("-")) {
                var split = crNo.split("-");
                where.eq("CRNo_", split[0]);
                where.eq("CRIt_", split[1]);
            } else {
                where.eq("CRNo_", crNo);
            }
        }
        where.eq("Final_", true).build();
        // Only Final_ lines are returned.
        query.openReadonly();
        MysqlQuery queryH = new MysqlQuery(handle);
        // One head query runs per line. The head's InvoiceNo_ is copied onto the line only when
        // that head is 已生效, and the other lines keep their own value.
        while (query.fetch()) {
            queryH.clear();
            queryH.add("select * from  %s", "t_invoice_h");
            queryH.addWhere().eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", query.getString("TBNo_"))
                    .eq("Status_", TBStatusEnum.已生效)
                    .build();
            queryH.openReadonly();
            if (!queryH.eof()) {
                query.setValue("InvoiceNo_", queryH.getString("InvoiceNo_"));
            }
        }
        // Storage is disabled, so the copied invoice numbers are never posted back.
        return query.disableStorage().setState(1);
    }

    /**
     * 查询可引入发票的明细数据
     */
    @DataValidates({@DataValidate(value = "ObjCode_", message = "客户代码不允许为空！"),
            @DataValidate(value = "TBDate_From", message = "起始日期不允许为空！"),
            @DataValidate(value = "TBDate_To", message = "截止日期不允许为空！")})
    public DataSet selectDetailCR(IHandle handle, DataRow headIn) throws TBNotSupportException, ServiceExecuteException {
        // Produces candidate lines taken from the statements' source documents rather than from
        // the statement lines themselves.
        String cusCode = headIn.getString("ObjCode_");
        FastDate tbDateFrom = headIn.getFastDate("TBDate_From");
        FastDate tbDateTo = headIn.getFastDate("TBDate_To");
        var dataOut = new DataSet();
        // Statement lines are joined to their AR cash head through ARNo_. The date range applies
        // to the AR date, the AR head must be 已生效, and 待冲账 lines are excluded. SrcIt_ is aliased
        // as SrcIt2_, so copying a statement row into the output does not overwrite the source
        // line number that the helpers set.
        MysqlQuery dsCR = new MysqlQuery(handle);
        dsCR.add("select h.TBNo_,h.TBDate_,h.ManageNo_,b.It_,b.SrcNo_,b.SrcIt_ as SrcIt2_,b.Subject_,SrcTB_,b.Remark_,b.ARStatus_,");
        dsCR.add("(b.Amount_-b.IVAmount_) as Amount_,b.IVNo_,b.TaxAmount_,b.ARNo_,ar.TBDate_ as ARDate_");
        dsCR.add("from %s h", "crbillh");
        dsCR.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        dsCR.add("inner join %s ar on b.CorpNo_=ar.CorpNo_ and b.ARNo_=ar.TBNo_", "ARCashH");
        var where = dsCR.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("ar.TBDate_", tbDateFrom, tbDateTo);
        where.neq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账)
                .eq("ar.Status_", TBStatusEnum.已生效);
        // 搜索
        if (headIn.hasValue("SearchText_")) {
            var searchText = headIn.getString("SearchText_");
            where.AND().like("b.TBNo_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.SrcNo_", searchText, SqlWhere.LinkOptionEnum.All);
        }

        where.eq("h.CusCode_", cusCode)
                .eq("b.Final_", 1);
        // tbNos is a backtick-separated list of statement numbers that narrows the search.
        if (headIn.hasValue("tbNos")) {
            List<String> tbNos = Arrays.asList(headIn.getString("tbNos").split("`"));
            where.in("h.TBNo_", tbNos);
        }
        where.build();
        // Keeps only lines not fully invoiced, comparing absolute values as in selectCR.
        dsCR.add("and abs(b.IVAmount_)<abs(b.Amount_)");
        dsCR.add("order by ar.TBDate_,h.TBNo_,b.It_");
        dsCR.openReadonly();

        // Groups distinct rows by source type into comma-joined, double-quoted number lists ready
        // for an SQL in(...). For example, rows BC S1, BC S2 and TC T1 give BC → "S1","S2" and TC
        // → "T1".
        Map<String, String> srcNoMap = dsCR.records().stream().distinct().collect(Collectors.groupingBy(item -> item.getString("SrcTB_"), Collectors.mapping(item -> String.format("\"%s\"", item.getString("SrcNo_")), Collectors.joining(","))));
        for (String tb : srcNoMap.keySet()) {
            // Each source type is handled by its own helper. Types not listed in the switch add no
            // rows.
            switch (TBType.of(tb)) {
                case BC:
                    getARTranB1B(handle, dataOut, dsCR, srcNoMap.get(tb), headIn);
                    break;
                case AG, AI, BE:
                    getARTranB2B(handle, dataOut, dsCR, srcNoMap.get(tb), tb, headIn);
                    break;
                case TC:
                    getArrangeCarTC(handle, dataOut, dsCR, srcNoMap.get(tb), headIn);
                    break;
                case RA, RB:
                    getARAPDeptB(handle, dataOut, dsCR, srcNoMap.get(tb), tb, headIn);
                    break;
            }
        }
        // 删除已被该客户草稿状态发票引入的明细
        var list = EntityQuery.findMany(handle, InvoiceEntityH.class, sqlWhere -> sqlWhere.eq("ObjCode_", cusCode)
                .eq("Status_", TBStatusEnum.未生效)).stream().map(InvoiceEntityH::getTBNo_).toList();
        // Removes candidates already on any of this customer's draft invoices. A draft line's
        // CRNo_, CRIt_, SrcNo_ and SrcIt_ are matched against the output's TBNo_, It_, SrcNo_ and
        // SrcIt_, and each draft line removes at most one row.
        if (!Utils.isEmpty(list)) {
            EntityQuery.findMany(handle, InvoiceEntityB.class, sqlWhere -> sqlWhere.in("TBNo_", list))
                    .forEach(item -> {
                        if (dataOut.locate("TBNo_;It_;SrcNo_;SrcIt_", item.getCRNo_(), item.getCRIt_(), item.getSrcNo_(), item.getSrcIt_())) {
                            dataOut.delete();
                        }
                    });
        }
        // Sorts the output by date, statement, item and source line.
        dataOut.setSort("TBDate_", "TBNo_", "It_", "SrcNo_", "SrcIt_");
        return dataOut.setState(1);
    }

    /**
     * Reads APDeptB lines for the given quoted numbers, each joined with its confirmed invoiced
     * sum per source line.
     */
    private void getARAPDeptB(IHandle handle, DataSet dataOut, MysqlQuery dsCR, String tbNos, String tb, DataRow headIn) {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,OriAmount_,");
        cdsTmp.add("v.IVAmount_,v.SrcIt_ from %s b", "APDeptB");

        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);
        var where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        // 按单据状态过滤
        if (headIn.hasValue("BillStatus_")) {
            where.eq("BillStatus_", headIn.getInt("BillStatus_"));
        }
        where.build();
        cdsTmp.openReadonly();
        // Rewinds before the fetch loop, as in the status workers.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // 只显示尚未全额开票的明细
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0 || !dsCR.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                continue;
            }
            dataOut.append();
            // The source line is copied first and the statement row second, so statement values
            // win on shared columns. Amount_ is then reset with RA positive and RB negative.
            dataOut.copyRecord(cdsTmp.current());
            dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
            dataOut.copyRecord(dsCR.current());
            dataOut.setValue("Amount_", TBType.RA.name().equals(tb) ? amount : -amount);
        }
    }

    private void getArrangeCarTC(IHandle handle, DataSet dataOut, DataSet dsCR, String tbNos, DataRow headIn) {
        // 移除引号
        tbNos = tbNos.replaceAll("\"", "");
        Set<String> tbs = new HashSet<>(Arrays.asList(tbNos.split(",")));
        if (Utils.isEmpty(tbs)) {
            return;
        }

        Optional<SvrCPInvoiceApply.SvrCPInvoiceApply_getArrangeCarTCImpl> getArrangeCarTC = PluginsFactory.getPluginsOne(handle, SvrCPInvoiceApply.SvrCPInvoiceApply_getArrangeCarTCImpl.class);
        // 没有对应插件时不显示该项费用
        if (getArrangeCarTC.isEmpty()) {
            return;
        }

        // Route data comes from the plugin. Each document on the statement becomes one line with
        // SrcIt_ 1, and unit, quantity, price and description are filled only when a route row
        // matches tb_no_.
        DataSet ds = getArrangeCarTC.get().getArrangeCarTC_getRoute(handle, tbs);
        for (String tbNo : tbs) {
            if (!dsCR.locate("SrcNo_", tbNo)) {
                continue;
            }
            dataOut.append();
            dataOut.copyRecord(dsCR.current());
            dataOut.setValue("SrcIt_", 1);
            if (!ds.eof() && ds.locate("tb_no_", tbNo)) {
                dataOut.setValue("Desc_", ds.getString("load_unload_point_"));
                dataOut.setValue("Unit_", ds.getString("unit_"));
                dataOut.setValue("Num_", ds.getDouble("num_"));
                dataOut.setValue("OriUP_", ds.getDouble("cargo_price_"));
            }
            String subject = dataOut.getString("Subject_");
            // The subject is prefixed with the document kind, so transport lines can be told apart
            // on the invoice.
            dataOut.setValue("Subject_", String.format("单据：物流运单；%s", subject));
        }
    }

    /**
     * Handles BE, AG and AI lines from TranB2B, which have no BillStatus_ filter unless one is
     * sent.
     */
    private void getARTranB2B(IHandle handle, DataSet dataOut, DataSet dsCR, String tbNos, String tb, DataRow headIn) throws TBNotSupportException {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,v.IVAmount_");
        cdsTmp.add("from %s b", "TranB2B");

        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);

        var where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        // 按单据状态过滤
        if (headIn.hasValue("BillStatus_")) {
            where.eq("BillStatus_", headIn.getInt("BillStatus_"));
        }

        where.build();
        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            // Outstanding is |OriAmount_| - |IVAmount_|, as in getARAPDeptB. The lines kept must
            // have something left and appear on the statements.
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0 || !dsCR.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                continue;
            }
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
            dataOut.copyRecord(dsCR.current());

            // When the statement row names a specific source line (SrcIt2_ nonzero), the pair of
            // source number and line must exist among the statement rows, or the appended row is
            // removed. On a match, the statement's It_ and Remark_ are used.
            if (dsCR.getInt("SrcIt2_") != 0) {
                if (!dsCR.locate("SrcNo_;SrcIt2_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_"))) {
                    dataOut.delete();
                    continue;
                }
                dataOut.setValue("It_", dsCR.getInt("It_"));
                dataOut.setValue("Remark_", dsCR.getString("Remark_"));
            }

            // The source type sets the subject and the sign: BE stays positive, while AG and AI
            // become negative. Any other type throws.
            switch (TBType.of(tb)) {
                case BE:
                    dataOut.setValue("Subject_", "商品零售");
                    dataOut.setValue("Amount_", amount);
                    break;
                case AG:
                    dataOut.setValue("Subject_", "商品销售退货");
                    dataOut.setValue("Amount_", -amount);
                    break;
                case AI:
                    dataOut.setValue("Subject_", "商品零售退货");
                    dataOut.setValue("Amount_", -amount);
                    break;
                default:
                    throw new TBNotSupportException(tb);
            }
        }
    }

    /**
     * Handles BC lines from TranB1B. Its amounts are not taken as absolute values, unlike the
     * other helpers.
     */
    private void getARTranB1B(IHandle handle, DataSet dataOut, DataSet dsCR, String tbNos, DataRow headIn) {
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,AdjustNo_,OriAmount_,v.IVAmount_,v.SrcIt_");
        cdsTmp.add("from %s b", "TranB1B");

        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);

        var where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);

        if (headIn.hasValue("BillStatus_")) {
            where.eq("BillStatus_", headIn.getInt("BillStatus_"));
        }

        where.build();
        cdsTmp.openReadonly();

        // Opens the invoiced-sum subquery on its own so each source document's invoiced rows can
        // be looked up directly.
        MysqlQuery ds=new MysqlQuery(handle);
        ds.add(ivSql).openReadonly();

        while (cdsTmp.fetch()) {
            // An adjustment line whose document and part already have an output row is folded into
            // that row's amount. For example, a row of 100 plus an adjustment of -20 becomes 80.
            if (cdsTmp.current().hasValue("AdjustNo_")
                    && dataOut.locate("SrcNo_;PartCode_", cdsTmp.getString("TBNo_"), cdsTmp.getString("PartCode_"))) {
                dataOut.setValue("Amount_", dataOut.getDouble("Amount_") + cdsTmp.getDouble("OriAmount_"));
                continue;
            }

            if (dsCR.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                // Outstanding is OriAmount_ minus IVAmount_. A line that is fully invoiced or
                // over-invoiced is skipped.
                double amount = cdsTmp.getDouble("OriAmount_") - cdsTmp.getDouble("IVAmount_");
                if (amount <= 0) {
                    continue;
                }

                // 跳过按整单开票且已开足金额的明细
                if (!Utils.isEmpty(cdsTmp.getString("SrcIt_"))
                        || cdsTmp.getDouble("IVAmount_") != 0
                        || !ds.locate("SrcNo_", cdsTmp.getString("TBNo_"))
                        || cdsTmp.getDouble("OriAmount_") != ds.getDouble("IVAmount_")) {
                    dataOut.append();
                    dataOut.copyRecord(cdsTmp.current());
                    dataOut.copyRecord(dsCR.current());
                    dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                    dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));

                    // Lines pinned to a source line follow the same pairing rule as getARTranB2B.
                    if (dsCR.getInt("SrcIt2_") != 0) {
                        if (!dsCR.locate("SrcNo_;SrcIt2_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_"))) {
                            dataOut.delete();
                            continue;
                        }
                        dataOut.setValue("It_", dsCR.getInt("It_"));
                        dataOut.setValue("Remark_", dsCR.getString("Remark_"));
                    }
                    dataOut.setValue("Amount_", amount);
                    dataOut.setValue("Subject_", "商品销售");
                }
            }
        }
    }

    /**
     * Builds the confirmed invoiced sums per source number and line. tbNos must already be a
     * quoted comma list, because it is inserted into the SQL text as is, and corpNo is placed
     * inside double quotes.
     */
    private String buildIvSql(String corpNo, String tbNos) {
        var ivSql = new SqlText(SqlServerType.Mysql);
        ivSql.add("select SrcNo_,SrcIt_,sum(Amount_) as IVAmount_ from %s", "t_invoice_b");
        ivSql.add("where CorpNo_=\"%s\" and SrcNo_ in(%s) and final_=1", corpNo, tbNos);
        ivSql.add("group by SrcNo_,SrcIt_");
        return ivSql.text();
    }

    /**
     * Imports the picked source-document lines in a single transaction that commits only after the
     * head totals are updated.
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet importDetailCR(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！", ObvoroCommon.isServiceCenter(handle));
        var tbNo = headIn.getString("TBNo_");
        try (var tx = new Transaction(handle)) {
            var head = EntityOne.open(handle, InvoiceEntityH.class, tbNo);
            var body = EntityMany.open(handle, InvoiceEntityB.class, tbNo);

            var dsB = body.dataSet();
            double tax = 0;
            // Reads the head's stored tax rate. The head is opened without an existence check.
            double taxRate = head.get().getTaxRate_();
            var data = new DataSet().setJson(headIn.getString("SelectSource"));
            data.first();
            while (data.fetch()) {
                // A candidate is skipped when it is already on the invoice, matched by statement
                // number, statement item, source number and source line.
                if (!dsB.locate("CRNo_;CRIt_;SrcNo_;SrcIt_", data.getString("TBNo_"), data.getInt("It_"), data.getString("SrcNo_"), data.getString("SrcIt_"))) {
                    body.insert(item -> {
                        item.setTBNo_(tbNo);
                        // It_ is taken from the body size at insert time, so new lines continue
                        // the existing numbering.
                        item.setIt_(body.size() + 1);
                        item.setSrcNo_(data.getString("SrcNo_"));
                        item.setSrcTB_(data.getString("SrcTB_"));
                        item.setSrcIt_(data.getInt("SrcIt_"));
                        item.setRemark_(data.getString("Remark_"));
                        item.setAmount_(data.getDouble("Amount_"));
                        item.setCRNo_(data.getString("TBNo_"));
                        item.setCRIt_(data.getInt("It_"));
                        item.setFinal_(false);
                        // The tax split is the same as in importCR. For example, 226 at 0.13 gives
                        // 26.00.
                        item.setTax_(Utils.roundTo((data.getDouble("Amount_") / (1 + taxRate)) * taxRate, -2));
                        // A row with no part code becomes a service line with PartCode_ blank, and
                        // any other row becomes a goods line keeping its part code.
                        if (Utils.isEmpty(data.getString("PartCode_"))) {
                            item.setType_(InvoiceEntityB.InvoiceBTypeEnum.服务型);
                            item.setSubject_(data.getString("Subject_"));
                            item.setNum_(data.getDouble("Num_"));
                            item.setOriUP_(data.getDouble("OriUP_"));
                            item.setPartCode_("");
                            item.setDesc_(data.getString("Desc_"));
                        } else {
                            item.setType_(InvoiceEntityB.InvoiceBTypeEnum.商品型);
                            item.setSubject_(data.getString("Subject_"));
                            item.setNum_(data.getDouble("Num_"));
                            item.setOriUP_(data.getDouble("OriUP_"));
                            item.setDesc_(data.getString("Desc_"));
                            item.setPartCode_(data.getString("PartCode_"));
                        }
                        item.setUnit_(data.getString("Unit_"));
                        item.setSpec_(data.getString("Spec_"));
                        item.setTag1_(data.getString("Tag1_"));
                        item.setTag2_(data.getString("Tag2_"));
                        item.setTag3_(data.getString("Tag3_"));
                    });
                    // Adds the tax read from the body dataset's current row after the insert.
                    tax += dsB.getDouble("Tax_");
                }
            }

            // Amount_ is re-summed over all lines, while Tax_ adds only the new tax to the stored
            // value.
            double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
            double tmp = tax;
            head.update(item -> {
                item.setAmount_(amount);
                item.setTax_(item.getTax_() + tmp);
            });
            // Commits the inserted lines together with the head update.
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * 保存接口
     */
    @DataValidate(value = "tbNo", message = "单号不允许为空！")
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException {
        // 获取参数
        DataRow headIn = dataIn.head();
        // Unlike the other methods, this one reads the invoice number from the lowercase key tbNo.
        var tbNo = headIn.getString("tbNo");
        var head = EntityOne.open(handle, InvoiceEntityH.class, tbNo);
        var body = EntityMany.open(handle, InvoiceEntityB.class, tbNo);
        // Every input row becomes a new line, and no existing line is matched or replaced.
        List<InvoiceEntityB> invoices = new ArrayList<>();
        double taxRate = head.get().getTaxRate_();
        while (dataIn.fetch()) {
            InvoiceEntityB invoice = new InvoiceEntityB();
            invoice.setTBNo_(tbNo);
            // Numbering continues after the stored lines and the rows already built. For example,
            // three stored lines and two input rows give It_ 4 and 5.
            invoice.setIt_(body.size() + invoices.size() + 1);
            invoice.setSubject_(dataIn.getString("Subject_"));
            invoice.setUnit_(dataIn.getString("Unit_"));
            invoice.setAmount_(dataIn.getDouble("Amount_"));
            invoice.setNum_(dataIn.getDouble("Num_"));
            // The unit price is the amount divided by the quantity, rounded to 4 decimals; a zero
            // quantity gives 0.
            invoice.setOriUP_(dataIn.getDouble("Num_") == 0 ? 0 : Utils.roundTo(dataIn.getDouble("Amount_") / dataIn.getDouble("Num_"), -4));
            // The same tax split is applied, using the head's tax rate.
            invoice.setTax_(Utils.roundTo((dataIn.getDouble("Amount_") / (1 + taxRate)) * taxRate, -2));
            invoices.add(invoice);
        }
        // All new lines are inserted in one call after the loop.
        body.insert(invoices);
        // 更新单头
        double amount = body.dataSet().records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
        // Both amount and tax are re-summed over every line and replace the head values, so the
        // head totals match the stored lines.
        double tax = body.dataSet().records().stream().mapToDouble(row -> row.getDouble("Tax_")).sum();
        head.update(item -> {
            item.setAmount_(amount);
            item.setTax_(tax);
        });
        // Returns an OK state with no data.
        return new DataSet().setOk();
    }
}
