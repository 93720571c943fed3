/*
 * Maintains payment request documents: a header row in apcash_applyh and numbered lines in
 * apcash_applyb. The service lists and loads them, saves edits, and imports lines from statement
 * lines in cpbillb or from purchase orders. It moves each document between 未生效, 已送签, 已生效 and 已作废,
 * and turns confirmed requests into payable documents through FinanceServices.TAppTranAP.save.
 * Every write recomputes the header totals from the line amounts. When the FrmCurrencyRate menu is
 * ordered, Amount_ is formatted in the header currency and OriAmount_ in the default currency
 * after multiplying by ExRate_. Confirming marks the linked cpbillb lines 已请付 and undoing reverts
 * them; plugins and SvrAPCashApply_Interface beans hook into save, import and confirm.
 */
package site.obvoro.finance.ap.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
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
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.PFFinalAutoGenerateAP;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Purb;
import site.obvoro.common.core.entity.Purh;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.charge.ChargeReimbursedBEntity;
import site.obvoro.common.finance.entity.APCashApplyBEntity;
import site.obvoro.common.finance.entity.APCashApplyBEntity.APApplyStatusEnum;
import site.obvoro.common.finance.entity.APCashApplyHEntity;
import site.obvoro.common.finance.entity.APCashApplyHEntity.PayTypeEnum;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.entity.CPBillBEntity.APStatusEnum;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.hr.HrServices;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.finance.accounting.entity.CashFlowEntity;
import site.obvoro.finance.ap.queue.QueuePFToAP;
import site.obvoro.finance.ap.queue.data.PFToApData;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 应付管理
 */
@Component
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
@LastModified(main = "张三", name = "李四", date = "2024-04-25")
public class SvrAPCashApply implements IService {
    /**
     * Injected rate helper, used only on the FrmCurrencyRate branches to format amounts and to
     * read the default currency; the prototype scope gives each service instance its own
     * injection.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Utility entry point that generates service-call source code for this class through
     * ServiceSign; service calls never go through it.
     */
    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrAPCashApply.class);
    }

    /**
     * @param handle 框架参数句柄
     * @param headIn 查询条件
     * <pre>
     * 参数：{dateFrom=2023-01-01,dateTo=2023-12-31,Status_=-2,TBNo_=,
     * Amount_=,PayType_=,ObjCode_=,BankName_=,AppUser_=,APStatus_
     * =,SearchText_=,MaxRecord_=}
     * </pre>
     * @return 付款申请单列表
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Joins header and lines and groups them by TBNo_, so each request yields one row with an
        // APStatus_ aggregated over its lines.
        MysqlQuery ds = new MysqlQuery(handle);
        // 设置表达式字段
        ds.add("select h.TB_,h.TBNo_,h.TBDate_,h.DueDate_,h.PayType_,");
        ds.add("h.ObjCode_,h.ObjName_,h.SalesCode_,");
        ds.add("h.Amount_,h.OriAmount_,h.Status_,h.Remark_,");
        ds.add("h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_,");
        // The aggregate picks the lowest line status present: any line at 0 gives 0, otherwise any
        // line at 1 gives 1, otherwise 2; lines with statuses 1, 2, 2 give 1, and lines with 0 and
        // 1 give 0.
        ds.add("case when sum(case when b.APStatus_=0 then 1 else 0 end) > 0 then 0");
        ds.add("when sum(case when b.APStatus_=1 then 1 else 0 end) > 0 then 1");
        ds.add("else 2 end as APStatus_");
        ds.add("from %s h", "apcash_applyh");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "apcash_applyb");
        // 设置筛选条件
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        // The date range applies only when dateFrom has a value, and both ends are read from
        // headIn.
        if (headIn.hasValue("dateFrom")) {
            where.between("h.TBDate_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        }
        if (headIn.hasValue("TBNo_")) {
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("PayType_")) {
            where.eq("h.PayType_", headIn.getInt("PayType_"));
        }
        if (headIn.hasValue("BankName_")) {
            where.like("h.BankName_", headIn.getString("BankName_"));
        }
        if (headIn.hasValue("AppUser_")) {
            where.eq("h.AppUser_", headIn.getString("AppUser_"));
        }
        // MaxRecord_ caps the number of rows the query returns.
        if (headIn.hasValue("MaxRecord_")) {
            where.sqlText().setMaximum(headIn.getInt("MaxRecord_"));
        }
        // A Status_ above -2 matches that status exactly, -2 lists everything except 已作废, and a
        // value below -2 adds no status filter.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                where.eq("h.Status_", headIn.getInt("Status_"));
            } else if (headIn.getInt("Status_") == -2) {
                where.neq("h.Status_", TBStatusEnum.已作废);
            }
        }

        // 金额范围查询
        if (headIn.hasValue("Amount_") && headIn.hasValue("Amount_")) {
            // Amount_ is written as "low~high"; for example "100~500" becomes a range of 100 to
            // 500, while text without "~" splits into one element and adds no filter.
            String[] amount = headIn.getString("Amount_").trim().split("~");
            if (amount != null && amount.length > 1) {
                where.between("h.Amount_", amount[0].trim(), amount[1].trim());

            }
        }
        // 付款对象代码或名称查询
        SqlWhere like = where;
        if (headIn.hasValue("ObjCode_")) {
            like = where.AND().like("h.ObjCode_", headIn.getString("ObjCode_")).or().like("h.ObjName_", headIn.getString("ObjCode_"));
        }
        // 模糊查询
        if (headIn.hasValue("SearchText_")) {
            // The search text is matched against remark, subject, supplier bank and request
            // number, or must equal a line's APNo_, so searching by a payable number finds its
            // request.
            like.AND().or().like("h.Remark_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                    .like("h.Subject_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                    .like("h.SupAccountBank_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                    .like("h.TBNo_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                    .eq("b.APNo_", headIn.getString("SearchText_"));
        }
        where.build();
        // Grouping is needed for the aggregated APStatus_; without it each line would produce its
        // own row.
        ds.add("group by h.TBNo_");
        ds.add("order by h.TBNo_,h.TBDate_");
        ds.openReadonly();
        while (ds.fetch()) {
            // APStatus_ is an aggregate, so it is filtered in Java after fetching: rows whose
            // computed status differs from the requested enum are deleted from the result.
            if (headIn.hasValue("APStatus_")) {
                if (headIn.getEnum("APStatus_", APApplyStatusEnum.class) != ds
                        .getEnum("APStatus_", APApplyStatusEnum.class)) {
                    ds.delete();
                    continue;
                }
            }

            // User names are looked up per row from the cached user list.
            ds.setValue("AppName", UserList.getName(ds.getString("AppUser_")));
            ds.setValue("UpdateName", UserList.getName(ds.getString("UpdateUser_")));
            ds.setValue("SalesName", UserList.getName(ds.getString("SalesCode_")));
            // Name_ and SalesName hold the same salesperson name.
            ds.setValue("Name_", UserList.getName(ds.getString("SalesCode_")));
            // The numeric aggregate is replaced by its enum name for display.
            ds.setValue("APStatus_", ds.getEnum("APStatus_", APApplyStatusEnum.class).name());

            // Only rows waiting for signing (已送签) get their audit record; getHeadOutElseThrow
            // makes a failed lookup abort the whole search.
            if (ds.getInt("Status_") == TBStatusEnum.已送签.ordinal()) {
                var result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of("TBNo_", ds.getString("TBNo_"), "data", "")).getHeadOutElseThrow()
                        .getString("result");
                // The <br> separators are replaced with &nbsp;, so the record is shown on one
                // line.
                ds.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }

        }
        return ds.setState(1);
    }

    /**
     * Loads one request: it throws when the header is missing, then returns the lines with the
     * header values and display names copied into the head.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws ServiceException, DataQueryException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        EntityOne<APCashApplyHEntity> entityH = EntityOne
                .open(handle, APCashApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("帐套 %s 找不到付款申请单 %s", handle.getCorpNo(), tbNo));

        DataSet dsB = EntityMany
                .open(handle, APCashApplyBEntity.class, tbNo)
                .dataSet()
                .disableStorage();

        // The header fields go into the line dataset's head, so the caller receives header and
        // lines in one DataSet.
        dsB.head().copyValues(entityH.current());

        DataRow head = dsB.head();
        // Batch cache of cash-flow entities, used to turn CashCode_ into CashName_ with a default
        // when the code is unknown.
        BatchCache<CashFlowEntity> cash = EntityQuery.findBatch(handle, CashFlowEntity.class);
        dsB.head().setValue("SellsName_", UserList.getName(head.getString("SalesCode_")));
        dsB.head().setValue("AppName", UserList.getName(head.getString("AppUser_")));
        dsB.head().setValue("UpdateName", UserList.getName(head.getString("UpdateUser_")));
        dsB.head().setValue("CashName_", cash.getOrDefault(c -> c.getName_(), head.getString("CashCode_")));
        // The account name is fetched only when an AccCode_ is set.
        if (!"".equals(head.getString("AccCode_"))) {
            String accName = FinanceTools.GetAccName(new Handle(handle.getSession()), head.getString("AccCode_"));
            dsB.head().setValue("AccName_", accName);
        }
        TBStatusEnum status = head.getEnum("Status_", TBStatusEnum.class);
        // Whether a workflow exists is asked only for documents that are sent or effective; if the
        // call fails, ExistWorkFlow_ is left unset instead of throwing.
        if (status == TBStatusEnum.已送签 || status == TBStatusEnum.已生效) {
            var svr = TradeServices.SvrMyWorkFlow.existWorkFlow.callLocal(handle, DataRow.of("TBNo_", tbNo));
            if (svr.isOk()) {
                dsB.head().setValue("ExistWorkFlow_", svr.dataOut().head().getBoolean("ExistWorkFlow_"));
            }
        }
        return dsB.setState(1);
    }

    /**
     * Removes one line by It_ from a non-final request, renumbers the remaining lines and
     * recomputes the header totals.
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        var entityH = EntityOne
                .open(handle, APCashApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到付款申请单 %s", tbNo));
        // A final document keeps its lines; only drafts can lose one.
        if (entityH.get().getFinal_()) {
            throw new DataValidateException(String.format("单据已生效，不允许删除单身：%s", tbNo));
        }
        EntityMany<APCashApplyBEntity> entityB = EntityMany.open(handle, APCashApplyBEntity.class, where -> {
            where.eq("TBNo_", tbNo);
        });

        entityB.deleteIf(item -> item.getIt_() == it);
        entityB.updateAll(item -> item.setIt_(item.findRecNo()));

        // 更新单头金额
        double totalAmount = entityB.stream().mapToDouble(row -> row.getAmount_()).sum();
        var item = entityH.get();
        // Without the currency menu both totals equal the line sum; with it, a line sum of 100 and
        // ExRate_ 7.1 gives Amount_ 100 in the header currency and OriAmount_ 710 formatted in the
        // default currency.
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            item.setAmount_(totalAmount);
            item.setOriAmount_(totalAmount);
        } else {
            item.setAmount_(currencyRate.formatAmount(handle, item.getCurrency_(), totalAmount));
            item.setOriAmount_(
                    currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                            totalAmount * item.getExRate_()));
        }
        item.post();

        return new DataSet().setState(1);
    }

    /**
     * Creates or updates a request and its lines inside one transaction, recomputes the totals,
     * refreshes the bank details and returns the stored lines with the header in the head.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // 校验单据是否已经审核，若已审核则抛错
            if (headIn.getBoolean("Final_")) {
                // Input flagged Final_ is refused before anything is read or numbered.
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                // An empty TBNo_ means a new document, so a fresh PF number is generated.
                tbNo = BuildTBNo.CreateOfTB(handle, TBType.PF);
            }
            // Effectively-final copy of the number, needed by the lambdas below.
            String tbNoFinal = tbNo;
            EntityOne<APCashApplyHEntity> entityH = EntityOne.open(handle, APCashApplyHEntity.class, tbNo);
            EntityMany<APCashApplyBEntity> entityB = EntityMany.open(handle, APCashApplyBEntity.class, tbNo);

            APCashApplyHEntity h = entityH.get();
            // An existing header must not be effective or final; every editable field is then
            // overwritten from headIn, blanks included.
            if (entityH.isPresent()) {
                if (h.getStatus_() == TBStatusEnum.已生效 || h.getFinal_()) {
                    throw new DataValidateException("调用错误，不能保存已生效的数据！");
                }
                h.setSubject_(headIn.getString("Subject_"));
                h.setPayType_(headIn.getInt("PayType_"));
                h.setTBDate_(headIn.getFastDate("TBDate_"));
                h.setDueDate_(headIn.getFastDate("DueDate_"));
                h.setObjCode_(headIn.getString("ObjCode_"));
                h.setObjName_(headIn.getString("ObjName_"));
                h.setRemark_(headIn.getString("Remark_"));
                h.setSalesCode_(headIn.getString("SalesCode_"));
                h.setCurrency_(headIn.getString("Currency_"));
                h.setAmount_(headIn.getDouble("Amount_"));
                h.setOriAmount_(headIn.getDouble("OriAmount_"));
                h.setExRate_(headIn.getDouble("ExRate_"));
                h.setSupAccountBank_(headIn.getString("SupAccountBank_"));
                h.setSupAccountNo_(headIn.getString("SupAccountNo_"));
                h.setSupPayeeName_(headIn.getString("SupPayeeName_"));
            } else {
                // A new header starts as 未生效, and its number, corp and document type are set here
                // rather than taken from input.
                h = new APCashApplyHEntity();
                if (headIn.hasValue("Subject_")) {
                    h.setSubject_(headIn.getString("Subject_"));
                }
                h.setPayType_(headIn.getInt("PayType_"));
                // Missing dates default to the current date.
                h.setTBDate_(headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
                h.setDueDate_(headIn.hasValue("DueDate_") ? headIn.getFastDate("DueDate_") : new FastDate());
                h.setObjCode_(headIn.getString("ObjCode_"));
                h.setObjName_(headIn.getString("ObjName_"));
                h.setRemark_(headIn.getString("Remark_"));
                h.setFinal_(headIn.getBoolean("Final_"));
                h.setSalesCode_(headIn.getString("SalesCode_"));
                h.setCurrency_(headIn.getString("Currency_"));
                h.setAmount_(headIn.getDouble("Amount_"));
                h.setOriAmount_(headIn.getDouble("OriAmount_"));
                h.setExRate_(headIn.getDouble("ExRate_"));
                h.setSupAccountBank_(headIn.getString("SupAccountBank_"));
                h.setSupAccountNo_(headIn.getString("SupAccountNo_"));
                h.setSupPayeeName_(headIn.getString("SupPayeeName_"));
                h.setStatus_(TBStatusEnum.未生效);
                h.setTB_(TBType.PF.name());
                h.setTBNo_(tbNo);
                h.setCorpNo_(handle.getCorpNo());
                // 当是银行账号等于空时，银行户口名清空--方便前端判断是否已维护供应商的银行信息
                if (Utils.isEmpty(h.getSupAccountBank_())) {
                    h.setSupAccountNo_("");
                }
            }
            // 校验单身条数
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);

            // 新增单身内容
            double totalAmount = 0;
            var dsB = entityB.dataSet().setReadonly(false);
            // Only the first row is examined: if it carries SrcNo_ with SrcTB_ ER, the expense
            // reimbursement lines of that source get KPNo_ set to this request, and a missing
            // reimbursement aborts the save.
            dataIn.first();
            if (!dataIn.eof()) {
                DataRow row = dataIn.current();
                if (row.hasValue("SrcNo_") && TBType.ER.name().equals(dataIn.getString("SrcTB_"))) {
                    EntityMany
                            .open(handle, ChargeReimbursedBEntity.class, dataIn.getString("SrcNo_"))
                            .isEmptyThrow(() -> new DataQueryException("报销单单号%s不存在", dataIn.getString("SrcNo_")))
                            .updateAll(item -> item.setKPNo_(tbNoFinal));
                }
            }

            // Each input row is matched to a stored line whose It_ equals the row's record number
            // and is edited, otherwise appended; stored lines with a higher It_ than the incoming
            // count stay untouched.
            while (dataIn.fetch()) {
                // 查找记录
                if (dsB.locate("It_", dataIn.recNo())) {
                    dsB.edit();
                } else {
                    dsB.append();
                }
                // Every input field is copied first, then TBNo_, CorpNo_ and It_ are forced, so
                // input values cannot move a line to another document or position.
                dsB.current().copyValues(dataIn.current());
                dsB.setValue("TBNo_", tbNo);
                dsB.setValue("CorpNo_", handle.getCorpNo());
                dsB.setValue("It_", dataIn.recNo());
                dsB.setValue("Remark_", dataIn.getString("Remark_"));
                dsB.post();

                // The header totals come from this sum; the Amount_ and OriAmount_ sent in headIn
                // are overwritten below.
                totalAmount += dataIn.getDouble("Amount_");
            }

            if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                h.setAmount_(totalAmount);
                h.setOriAmount_(totalAmount);
            } else {
                h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), totalAmount));
                h.setOriAmount_(
                        currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                                totalAmount * h.getExRate_()));
            }

            // 从供应商或人事主档读取一次银行信息
            setBankInfo(handle, h);
            entityH.post(h);
            var dataOut = entityB.dataSet().disableStorage();
            // The returned dataset carries the posted header in its head.
            dataOut.head().copyValues(entityH.current());

            // The commit happens before the plugin runs, so a plugin failure cannot roll back the
            // saved document.
            tx.commit();
            PluginsFactory.getPluginsOne(handle, SvrAPCashApply_saveImpl.class)
                    .ifPresent(t -> t.syncEclosure(handle, tbNoFinal));
            return dataOut.setState(1);
        }
    }

    /**
     * 根据对账单生成付款申请单
     *
     * @param handle 框架参数句柄
     * @param dataIn 对账单明细
     * <pre>
     * 参数：[ $tbNo: "TBNo_;It_"
     *      { "a0001", "1" },
     *      { "a0001", "2" }
     * ]
     * </pre>
     * @return 执行结果
     */
    @DataValidate(value = "TBNo_", message = "付款申请单号不允许为空！")
    public DataSet importCP(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Appends lines to an existing request from selected statement lines (TBNo_ and It_ pairs)
        // and recomputes its totals; there is no transaction in this method.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        EntityOne<APCashApplyHEntity> entityH = EntityOne.open(handle, APCashApplyHEntity.class, tbNo);
        APCashApplyHEntity h = entityH.get();

        EntityMany<APCashApplyBEntity> entityB = EntityMany.open(handle, APCashApplyBEntity.class, tbNo);

        // 根据多笔对账单单号、单序查找，供维护付款申请单单身
        Set<String> cpNos = dataIn.records().stream()
                .map(dr -> dr.getString("TBNo_"))
                .collect(Collectors.toSet());
        // Read-only cache of the statement lines; each input row is found in it with locate on
        // TBNo_ and It_.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,SrcTB_,SrcNo_,Amount_,Subject_,BankAccount_,BankNo_,BankName_,Remark_,");
        cdsTmp.add("BillAmount_ from %s", "cpbillb");
        cdsTmp.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .in("TBNo_", cpNos)
                .build();
        cdsTmp.openReadonly();
        while (dataIn.fetch()) {
            cdsTmp.locate("TBNo_;It_", dataIn.getString("TBNo_"), dataIn.getString("It_"));
            // 该对账明细已存在于单身
            boolean isPresent = entityB.stream().filter(
                    b -> {
                        return cdsTmp.getString("SrcNo_").equals(b.getSrcNo_())
                                && cdsTmp.getInt("It_") == b.getCPIt_();
                    }).findAny().isPresent();
            if (isPresent) {
                continue;
            }
            // 单身序号
            int it = entityB.stream().mapToInt(APCashApplyBEntity::getIt_).max().orElse(0) + 1;

            APCashApplyBEntity b = entityB.newEntity();
            b.setTBNo_(tbNo);
            b.setIt_(it);
            b.setSubject_(cdsTmp.getString("Subject_"));
            b.setSrcNo_(cdsTmp.getString("SrcNo_"));
            b.setSrcTB_(cdsTmp.getString("SrcTB_"));
            b.setBankAccount_(cdsTmp.getString("BankAccount_"));
            b.setBankNo_(cdsTmp.getString("BankNo_"));
            b.setBankName_(cdsTmp.getString("BankName_"));
            // An Amount_ given in the input wins; otherwise the open amount is the statement
            // Amount_ minus BillAmount_, for example 1000 − 300 = 700.
            if (dataIn.current().hasValue("Amount_")) {
                b.setAmount_(dataIn.getDouble("Amount_"));
            } else {
                b.setAmount_(cdsTmp.getDouble("Amount_") - cdsTmp.getDouble("BillAmount_"));
            }
            b.setCPNo_(cdsTmp.getString("TBNo_"));
            b.setCPIt_(cdsTmp.getInt("It_"));
            String remark = cdsTmp.getString("Remark_");
            // The statement remark is appended to the header remark, comma-separated, unless the
            // header remark already contains it.
            if (!h.getRemark_().contains(remark)) {
                h.setRemark_(Utils.isEmpty(h.getRemark_()) ? remark : String.join(",", h.getRemark_(), remark));
            }
            entityB.post(b);
        }
        // Renumbers all lines to 1..n after the appends.
        entityB.updateAll(item -> item.setIt_(item.findRecNo()));

        // 更新单头金额
        double sum = entityB.stream().mapToDouble(b -> b.getAmount_()).sum();
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            h.setAmount_(sum);
            h.setOriAmount_(sum);
        } else {
            h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), sum));
            h.setOriAmount_(
                    currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                            sum * h.getExRate_()));

        }
        entityH.post(h);

        // 调用其它插入单据处理过程
        ApplicationContext context = Application.getContext();
        Collection<SvrAPCashApply_Interface> apCashInterfaces = context.getBeansOfType(SvrAPCashApply_Interface.class).values();
        for (SvrAPCashApply_Interface apCashInterface : apCashInterfaces) {
            apCashInterface.execute(handle, tbNo);
        }
        return new DataSet().setState(1);
    }

    @DataValidate(value = "TBNo_", message = "付款申请单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String tbNo = headIn.getString("TBNo_");
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
        // Queue callers set isQueue and skip the permission check.
        boolean isQueue = headIn.getBoolean("isQueue");
        DataSet dataSet = new DataSet();

        if (!isQueue) {
            // 校验签核、反签核权限
            verifyPassport(handle, status);
        }

        boolean result;
        // 接下来更新状态，开启事务
        try (Transaction tx = new Transaction(handle)) {
            var entityH = EntityOne
                    .open(handle, APCashApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("找不到付款申请单 %s", tbNo));
            var entityB = EntityMany.open(handle, APCashApplyBEntity.class, tbNo);
            // Each branch returns true or throws, and a throw exits the try block without commit,
            // so the transaction rolls back.
            switch (status) {
                case 未生效:
                    result = updateStatus0(handle, entityH, entityB, headIn);
                    break;
                case 已生效:
                    result = updateStatus2(handle, entityH, entityB, headIn, dataSet);
                    break;
                case 已作废:
                    result = updateStatus3(handle, entityH, entityB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + status.name());
            }
            if (result) {
                // 如果流程签核通过或取消签核
                if (headIn.hasValue("HasAgree_")) {
                    // 更新流程主单的状态
                    WorkflowConfig.updateFlowH_B(handle, tbNo);
                    // 更新高层日志
                    String tempStr = String.format("%s 签核%s了付款申请单 %s，签核备注：%s", handle.getSession().getUserName(),
                            status == TBStatusEnum.已生效 ? "通过" : "拒绝", tbNo, headIn.getString("Remark_"));
                    HistoryLevel.Year1.append(handle, tempStr);
                }
                tx.commit();
            }
        }

        // dataSet is filled only by updateStatus2, which sets WorkFlow_ when the document went to
        // signing instead of becoming effective.
        DataRow head = dataSet.head();
        // 单据已生效且未转入流程签核时，自动生成付款单
        if (result && status == TBStatusEnum.已生效 && !head.getBoolean("WorkFlow_")
                && PFFinalAutoGenerateAP.isOn(handle)) {
            var entityB = EntityMany.open(
                    handle, APCashApplyBEntity.class, tbNo);
            // Any line that already has an APNo_ blocks automatic generation, so the same request
            // is not turned into two payables.
            boolean anyMatch = entityB.stream()
                    .anyMatch(item -> !Utils.isEmpty(item.getAPNo_()));
            // 已有明细生成付款单时不再生成，避免同一单被重复生成
            if (!anyMatch) {
                // 如果不存在默认银行，就不执行
                var svr = PdmServices.TAppBankInfo.getDefBank.callLocal(handle);
                // Without a default bank the payable is not queued; the reason is returned in msg_
                // and the status change stays committed.
                if (svr.isFail()) {
                    head.setValue("msg_", "付款申请单自动生成付款单失败，失败原因：%s".formatted(svr.message()));
                } else {
                    // The payable itself is created later by the local queue from the request
                    // number.
                    PFToApData data = new PFToApData().setTbNo(tbNo);
                    new QueuePFToAP().appendToLocal(handle, data);
                }
            }
        }

        return dataSet.setState(1);
    }

    // 单据状态更新为：未生效（撤销）
    private boolean updateStatus0(IHandle handle, EntityOne<APCashApplyHEntity> entityH,
                                  EntityMany<APCashApplyBEntity> entityB, DataRow headIn) throws DataException, ServiceExecuteException {
        APCashApplyHEntity caH = entityH.get();
        String tbNo = caH.getTBNo_();
        // Undoing a draft or a voided document is refused; for the voided case the message names
        // the last update date and user.
        if (caH.getStatus_() == TBStatusEnum.未生效) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (caH.getStatus_() == TBStatusEnum.已作废) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    caH.getUpdateDate_(), caH.getUpdateUser_()));
        }

        // 检查单身是否已有付款单，若已有，则抛错
        var dsB = entityB.dataSet().setReadonly(false);
        // Any line already linked to a payable blocks the undo.
        boolean anyMatch = entityB.stream().anyMatch(item -> !Utils.isEmpty(item.getAPNo_()));
        if (anyMatch) {
            throw new DataValidateException("付款申请单已存在付款单，不允许撤销！");
        }

        // The workflow option is looked up by the header's TB_; when enabled, the flow status is
        // updated before the lines change.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", entityH.dataSet().getString("TB_")))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) { // 若有流程先更新流程状态
            WorkflowConfig.updateFlowStatus(handle, tbNo);
        }

        var ds = new MysqlQuery(handle);
        while (dsB.fetch()) {
            // 判断明细是否已付款
            if (dsB.getEnum("APStatus_", APApplyStatusEnum.class) == APApplyStatusEnum.已付款
                    && !Utils.isEmpty(dsB.getString("APNo_"))) {
                throw new DataValidateException(String.format("单序 %s 已付款，不允许撤销！", dsB.getInt("It_")));
            }

            // For each line, the linked statement line is reverted only when it is still 已请付: it
            // goes back to 待冲账 and its APNo_ is cleared.
            ds.clear();
            ds.add("select * from %s", "cpbillb");
            ds.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", dsB.getString("CPNo_"))
                    .eq("It_", dsB.getInt("CPIt_"))
                    .eq("APStatus_", CPBillBEntity.APStatusEnum.已请付.ordinal())
                    .build();
            ds.open();
            if (!ds.eof()) {
                ds.edit();
                ds.setValue("APStatus_", CPBillBEntity.APStatusEnum.待冲账);
                ds.setValue("APNo_", "");
                ds.post();
            }
            // Each line's Final_ is cleared so it matches the header.
            dsB.edit();
            dsB.setValue("Final_", false);
            dsB.post();
        }
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
        });
        // The undo is recorded in the one-year history log.
        String tempStr = String.format("%s 撤销了生效状态的付款申请单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 单据状态更新为：已生效（确认）
    private boolean updateStatus2(IHandle handle, EntityOne<APCashApplyHEntity> entityH,
                                  EntityMany<APCashApplyBEntity> entityB, DataRow headIn, DataSet dataSet) throws ServiceException, DataException {
        // Confirms a request: it rejects repeats, voided documents and empty line lists, checks
        // the statement state and plugins, then either sends the document for signing or makes it
        // effective and marks its statement lines 已请付.
        APCashApplyHEntity caH = entityH.get();
        String tbNo = caH.getTBNo_();
        if (caH.getStatus_() == TBStatusEnum.已生效 || caH.getFinal_()) {
            throw new DataValidateException("不可以重复确认单据！");
        }
        if (caH.getStatus_() == TBStatusEnum.已作废) {
            throw new DataValidateException("此单据已作废，不允许生效！");
        }

        // 检查单身是否为空，若为空，则抛错
        DataValidateException.stopRun("付款申请单明细不允许为空！", entityB.isEmpty());

        // 校验对账单的状态
        Map<String, List<String>> map =
                entityB.stream().filter(t -> Utils.isNotEmpty(t.getCPNo_()) && Utils.isNotEmpty(t.getSrcNo_()))
                        .collect(Collectors.groupingBy(t -> t.getCPNo_(),
                                Collectors.mapping(t -> t.getSrcNo_(), Collectors.toList())));
        FinanceTools.checkCPBillState(handle, map);

        DataSet dsB = entityB.dataSet().setReadonly(false);
        // Permission record for acc.ap.manage; isFinish decides, on the non-workflow branch,
        // whether the user can confirm directly.
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");

        // 外挂扩展操作
        var pluginsOne = PluginsFactory.getPluginsOne(handle, SvrAPCashApply_UpdateStatus1Check.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().check(handle, tbNo, caH.getObjCode_());
        }
        var pluginsList = PluginsFactory.getPluginsList(handle, TSchPurPlan_updateStatus2Impl.class);
        for (var plugins : pluginsList) {
            plugins.checkAmount(handle, entityB, entityH);
        }

        // 如果开启流程，按照流程处理，排除流程再次签核造成的签核错误
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", TBType.PF.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        // With workflow enabled and no HasAgree_, the flow class decides; when its check fails,
        // the header becomes 已送签, WorkFlow_ is set and the method returns before any statement
        // line changes.
        if (workFlowEnabled && !headIn.hasValue("HasAgree_")) {
            String flowClass = WorkflowConfig.getFlowClass(handle, TBType.PF);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            // 若未通过流程检查，则状态变更为已送签，等待签核
            if (!obj.check(entityH.dataSet().current())) {
                entityH.update(item -> {
                    item.setStatus_(TBStatusEnum.已送签);
                });
                dataSet.head().setValue("WorkFlow_", true);
                return true;
            }
        } else {
            // 若没有审核权限，则状态变更为已送签
            if (!ps.isFinish()) {
                entityH.update(item -> {
                    item.setStatus_(TBStatusEnum.已送签);
                });
                dataSet.head().setValue("WorkFlow_", true);
                return true;
            }
        }

        // Each line's statement line must not be settled (已冲账 or 自动冲账) or already requested (已请付);
        // otherwise it is marked 已请付 with this request number in APNo_, and lines with no
        // statement match only get Final_.
        MysqlQuery ds = new MysqlQuery(handle);
        while (dsB.fetch()) {
            ds.clear();
            ds.add("select * from %s", "cpbillb");
            ds.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", dsB.getString("CPNo_"))
                    .eq("It_", dsB.getInt("CPIt_"))
                    .build();
            ds.open();
            if (!ds.eof()) {
                if (ds.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == APStatusEnum.已冲账
                        || ds.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == APStatusEnum.自动冲账) {
                    throw new DataValidateException(
                            String.format("对账单 %s-%s 已冲账，不允许进行申请操作！", dsB.getString("CPNo_"), dsB.getInt("CPIt_")));
                } else if (ds.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == APStatusEnum.已请付) {
                    throw new DataValidateException(
                            String.format("对账单 %s-%s 已请付，不允许重复申请！", dsB.getString("CPNo_"), dsB.getInt("CPIt_")));
                }
                ds.edit();
                ds.setValue("APStatus_", CPBillBEntity.APStatusEnum.已请付);
                ds.setValue("APNo_", dsB.getString("TBNo_"));
                ds.post();
            }
            dsB.edit();
            dsB.setValue("Final_", true);
            dsB.post();
        }
        // The header becomes effective and final only after every line has passed and been
        // updated.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效);
            item.setFinal_(true);
        });
        String tempStr = String.format("%s 确认了草稿状态的付款申请单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Reloads the payee bank details by pay type: 个人 reads the staff record head and 企业 reads the
     * supplier's current row; other pay types keep their values, and a failed lookup throws its
     * message.
     */
    private static void setBankInfo(IHandle handle, APCashApplyHEntity caH) throws DataValidateException {
        if (caH.getPayType_() == PayTypeEnum.个人.ordinal()) {
            var svr = HrServices.SvrStaffMan.download.callLocal(handle, DataRow.of("Code_", caH.getObjCode_()));
            DataValidateException.stopRun(svr.message(), svr.isFail());
            var data = svr.dataOut().head();
            caH.setSupAccountBank_(data.getString("AccountBank_"));
            caH.setSupAccountNo_(data.getString("AccountNo_"));
            caH.setSupPayeeName_(data.getString("Name_"));
        } else if (caH.getPayType_() == PayTypeEnum.企业.ordinal()) {
            var svr = ScmServices.TAppSupInfo.Download.callLocal(handle,
                    DataRow.of("Code_", caH.getObjCode_()));
            DataValidateException.stopRun(svr.message(), svr.isFail());
            var data = svr.dataOut().current();
            caH.setSupAccountBank_(data.getString("SupAccountBank_"));
            caH.setSupAccountNo_(data.getString("SupAccountNo_"));
            caH.setSupPayeeName_(data.getString("Name_"));
        }
    }

    // 单据状态更新为：已作废
    private boolean updateStatus3(IHandle handle, EntityOne<APCashApplyHEntity> entityH,
                                  EntityMany<APCashApplyBEntity> entityB, String tbNo) throws DataValidateException {
        // Voids a draft: it refuses a repeat or a final document, releases a linked expense
        // reimbursement and sets the header to 已作废.
        APCashApplyHEntity caH = entityH.get();
        if (caH.getStatus_() == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        if (caH.getFinal_()) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        APCashApplyBEntity caB;
        // Only the first line is examined for an ER source; when it has one, KPNo_ on that
        // reimbursement's lines is cleared so the reimbursement can be requested again.
        if (entityB.isEmpty()) {
            caB = null;
        } else {
            caB = entityB.get(0);
        }
        // 报销单付款申请取消反写单号
        if (caB != null) {
            if (!Utils.isEmpty(caB.getSrcNo_())) {
                if (TBType.ER.name().equals(caB.getSrcTB_().orElse(""))) {
                    EntityMany
                            .open(handle, ChargeReimbursedBEntity.class, entityB.get(0).getSrcNo_())
                            .isEmptyThrow(() -> new DataValidateException(String.format("报销单单号%s不存在", entityB.get(0).getSrcNo_())))
                            .updateAll(item -> item.setKPNo_(null));
                }
            }
        }
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废);
            item.setFinal_(false);
        });

        String tempStr = String.format("%s 作废了草稿状态的付款申请单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 撤销、作废权限校验
    private void verifyPassport(IHandle handle, TBStatusEnum status) throws DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        String msg = "";
        boolean permission = false;
        switch (status) {
            case 未生效:
                permission = ps.isCancel();
                msg = "撤销";
                break;
            case 已作废:
                permission = ps.isRecycle();
                msg = "作废";
                break;
            default:
        }

        // The exception fires only when an action was matched and permission is missing; a confirm
        // leaves msg empty, so it is never blocked here.
        DataValidateException.stopRun(String.format("您没有%s的%s权限，不允许%s！", TBType.PF.title(), msg, msg),
                !Utils.isEmpty(msg) && !permission);
    }

    /**
     * 从付款申请单生成应付款单，完成后将应付款单号写到付款申请单单身中
     *
     * @param handle 句柄
     * @param headIn 付款申请单号及付款银行
     * @return 应付款单数据
     */
    @DataValidate(value = "TBNo_", message = "付款申请单号不允许为空！")
    public DataSet sourcePFToAP(IHandle handle, DataRow headIn) throws DataException {
        // Builds a payable from all lines of one request, saves it through TAppTranAP.save and
        // writes the new payable number back to the request lines and to linked reimbursement
        // lines.
        String tbNo = headIn.getString("TBNo_");
        String bankName = headIn.getString("BankName_");

        try (Transaction tx = new Transaction(handle)) {
            var h = EntityOne.open(handle, APCashApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("找不到付款申请单 %s", tbNo)).get();
            var entityB = EntityMany.open(handle, APCashApplyBEntity.class, tbNo);
            boolean anyMatch = entityB.stream().anyMatch(item -> !Utils.isEmpty(item.getAPNo_()));

            // Any line already linked to a payable blocks the whole conversion; the message names
            // the first line's APNo_.
            if (anyMatch) {
                throw new DataValidateException(String.format("单据 %s 已抛转付款单 %s, 不允许重复抛转！", tbNo,
                        entityB.get(0).getAPNo_()));
            }

            String objCode = h.getObjCode_();
            var dsAP = new DataSet();
            DataRow head = dsAP.head();
            head.setValue("Final_", 0);
            head.setValue("PayType_", h.getPayType_());
            head.setValue("ObjCode_", objCode);
            head.setValue("SalesCode_", handle.getUserCode());
            head.setValue("BankName_", bankName);

            // Fields copied from each request line onto the matching payable line.
            String[] files = new String[]{"Subject_", "CPNo_", "CPIt_", "SrcNo_", "SrcTB_", "BankAccount_",
                    "BankNo_", "BankName_", "BankTradeNo_"};
            double amount = 0;
            head.setValue("Subject_", h.getSubject_());
            // PayType_ 0 takes payee and currency from the supplier master, any other value from
            // the staff record; staff payables always use the default currency with rate 1.
            if (h.getPayType_() == 0) {
                SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, objCode)
                        .orElseThrow(() -> new DataQueryException("找不到供应商 %s", objCode));
                head.setValue("ObjName_", supInfo.getName_());
                head.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
                head.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
                head.setValue("SupPayeeName_", supInfo.getName_());
                // The supplier's own currency is used only when the currency menu is ordered; its
                // rate is the currency's NewRate_, or 1.0 when the currency has no record.
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    head.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
                }
                head.setValue("ExRate_", EntityQuery
                        .findOne(handle, CurrencyHeadEntity.class, head.getString("Currency_"))
                        .map(e -> e.getNewRate_())
                        .orElse(1.0D));
            } else {
                PhrEntity entity = EntityQuery
                        .findOne(handle, PhrEntity.class, objCode)
                        .orElseThrow(() -> new DataQueryException("找不到员工 %s", objCode));
                head.setValue("ObjName_", entity.getName_());
                head.setValue("SupAccountNo_", entity.getAccountNo_());
                head.setValue("SupAccountBank_", entity.getAccountBank_());
                head.setValue("SupPayeeName_", entity.getName_());
                head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
                head.setValue("ExRate_", 1);
            }

            var dsB = entityB.dataSet();
            while (dsB.fetch()) {
                dsAP.append();
                dsAP.copyRecord(dsB.current(), files);
                // 将对账单的“异常管理号”传到应付款的“异常管理号”

                dsAP.setValue("ManageNo_", searchManageNo(handle, dsB.getString("CPNo_"), dsB.getString("CPIt_")));
                // 有来源单的明细记为冲账金额，否则记为应付金额
                if (dsB.current().hasValue("SrcNo_")) {
                    dsAP.setValue("BillAmount_", dsB.getDouble("Amount_"));
                    amount += dsB.getDouble("Amount_");
                } else {
                    dsAP.setValue("Amount_", dsB.getDouble("Amount_"));
                }
                // 将付款申请单的单号、单序写到应付明细
                dsAP.setValue("PFNo_", dsB.getString("TBNo_")).setValue("PFIt_", dsB.getString("It_"));
            }

            // The summed offset amount is rounded before it is compared with zero and stored.
            amount = Utils.roundTo(amount, -2);
            // 冲账金额合计不为零时，在首行增加一笔汇总明细
            head.setValue("Amount_", amount);
            // A non-zero offset total adds a summary line at index 0 and flags Offset_; two source
            // lines of 300 and 200 give a first line of 500 followed by the two offset lines.
            if (amount != 0) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("Amount_", amount);
                dataRow.setValue("Subject_", head.getString("Subject_"));
                dsAP.records().add(0, dataRow);
                head.setValue("Offset_", true);
            }

            var svr = FinanceServices.TAppTranAP.save.callLocal(handle, dsAP);
            // A failed payable save returns state 0 with the message, and the transaction closes
            // without commit.
            if (svr.isFail()) {
                return new DataSet().setMessage(svr.message()).setState(0);
            }
            DataSet dataOut = svr.dataOut();
            String apNo = dataOut.head().getString("TBNo_");
            // 同步单号
            entityB.updateAll(item -> item.setAPNo_(apNo));
            var charge = EntityMany
                    .open(handle, ChargeReimbursedBEntity.class, where -> {
                                where.eq("KPNo_", tbNo).eq("Final_", true);
                            }
                    );
            if (charge.isPresent()) {
                charge.updateAll(item -> item.setAPNo_(apNo));
            }

            tx.commit();
            return dataOut;
        }
    }

    /**
     * Returns the statement line's ManageNo_, or an empty string when the line does not exist.
     */
    private String searchManageNo(IHandle handle, String cpNo, String cpIt) {
        var entity = EntityOne.open(handle, CPBillBEntity.class, cpNo, cpIt);
        return entity.isEmpty() ? "" : entity.get().getManageNo_();
    }

    /**
     * Refuses when the given source number already appears on a line of an effective request,
     * naming the first request and line found.
     */
    public DataSet verifyTB(IHandle handle, DataRow headIn) throws DataValidateException {
        var query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_ from %s h", "apcash_applyh");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "apcash_applyb");
        query.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .eq("b.SrcNo_", headIn.getString("SrcNo_"))
                .eq("h.Status_", TBStatusEnum.已生效.ordinal())
                .build();
        query.openReadonly();
        if (!query.eof()) {
            throw new DataValidateException(
                    String.format("单据 %s 已申请付款，如需撤销，请先撤销并删除付款申请单%s-%s", headIn.getString("SrcNo_"), query.getString("TBNo_"),
                            query.getInt("It_")));
        }
        return new DataSet().setState(1);
    }

    /**
     * 查询可转成应付款的付款申请单明细
     *
     * @param handle 句柄
     * @param headIn 查询条件
     */
    @DataValidate(value = "ObjCode_", message = "付款对象不允许为空！")
    public DataSet searchPFCanToAP(IHandle handle, DataRow headIn) {
        // Lists lines of effective, final requests for one payee that are not 已付款 and have no
        // payable number yet, i.e. lines still available for conversion.
        var query = new MysqlQuery(handle);
        query.add("select h.SalesCode_,h.TBDate_,h.ObjName_,h.ObjCode_,h.PayType_,b.* from %s h",
                "apcash_applyh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "apcash_applyb");
        var where = query.addWhere(headIn);
        // 查询条件
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_").eq("h.PayType_");
        where.eq("h.ObjCode_", headIn.getString("ObjCode_"));
        if (headIn.hasValue("dateFrom")) {
            where.between("h.TBDate_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        }
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_").trim();
            where.AND().like("h.TBNo_", searchText, LinkOptionEnum.All).or()
                    .like("h.Remark_", searchText, LinkOptionEnum.All).or()
                    .like("h.Subject_", searchText, LinkOptionEnum.All);
        }
        where.eq("h.Status_", TBStatusEnum.已生效.ordinal());
        where.build();
        // These conditions are appended after build, so they extend the built WHERE clause as raw
        // SQL.
        query.add("and b.APStatus_<>%d and (b.APNo_='' or b.APNo_ is null)", APApplyStatusEnum.已付款.ordinal());
        query.add("and h.Final_=1");
        query.openReadonly();
        while (query.fetch()) {
            query.setValue("SalesName", UserList.getName(query.getString("SalesCode_")));
        }
        return query.setState(1);
    }

    /**
     * 将所选付款申请单明细转换成应付款单，并将应付款单号回写到付款申请单单身
     *
     * @param handle 句柄
     * @param dataIn 应付款单数据
     */
    public DataSet selectSourceToAP(IHandle handle, DataSet dataIn) {
        // Saves a payable assembled from chosen request lines, then stamps the payable number onto
        // each request line named by PFNo_ and PFIt_ on the output rows.
        DataRow headIn = dataIn.head();
        // 付款申请单类型
        PayTypeEnum payType = headIn.getEnum("PayType_", PayTypeEnum.class);
        // 生成默认的付款科目信息
        if (!headIn.hasValue("Subject_") && headIn.hasValue("FirstPFNo_")) {
            EntityQuery
                    .findOne(handle, APCashApplyHEntity.class, headIn.getString("FirstPFNo_"))
                    .ifPresent(t -> headIn.setValue("Subject_", t.getSubject_()));
        }

        try (Transaction tx = new Transaction(handle)) {
            var svr = FinanceServices.TAppTranAP.save.callLocal(handle, dataIn);
            if (svr.isFail()) {
                return new DataSet().setMessage(svr.message()).setState(0);
            }

            // Collects the request numbers that were updated, so the linked reimbursements can be
            // found.
            Set<String> pfNoSet = new HashSet<>();
            var dataOut = svr.dataOut();
            for (DataRow row : dataOut) {
                EntityOne
                        .open(handle, APCashApplyBEntity.class, row.getString("PFNo_"), row.getString("PFIt_"))
                        .update(item -> {
                            item.setAPNo_(row.getString("TBNo_"));
                            pfNoSet.add(row.getString("PFNo_"));
                        });
            }

            // 报销付款申请更新应付单号
            String apNo = dataOut.head().getString("TBNo_");
            // Only 个人 payables look for reimbursement lines whose KPNo_ is one of those requests
            // and whose Final_ is set, and give them the payable number.
            if (payType == APCashApplyHEntity.PayTypeEnum.个人) {
                var charge = EntityMany.open(handle, ChargeReimbursedBEntity.class,
                        where -> where.in("KPNo_", new ArrayList<>(pfNoSet)).eq("Final_", true));
                if (charge.isPresent()) {
                    charge.updateAll(item -> item.setAPNo_(apNo));
                }
            }

            tx.commit();
            return dataOut;
        }
    }

    /**
     * 更新流程主单与明细的状态，并将付款申请单改回未生效
     *
     * @param handle 句柄
     * @param dataIn 单据号
     */
    public boolean updateFlowH_B(IHandle handle, DataSet dataIn) throws DataException {
        // Resets a non-effective request to 未生效 after updating its workflow header and lines, and
        // records the user and time; Final_ is not touched.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }

        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "apcash_applyh");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        if (dsH.eof()) {
            throw new DataQueryException("找不到付款申请单 %s", tbNo);
        }
        // An effective document cannot be reset here, because it has to go through the undo in
        // updateStatus.
        if (dsH.getInt("Status_") == TBStatusEnum.已生效.ordinal()) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        dsH.edit();
        dsH.setValue("Status_", TBStatusEnum.未生效);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    /**
     * Creates one payment request from selected purchase order lines, all of which must belong to
     * one supplier, with one request line per selected order line.
     */
    public DataSet createDAtoPF(IHandle handle, DataSet dataIn)
            throws DataValidateException, DataQueryException, SupNotFindException {
        // 取得采购订单单号
        Set<String> daNos = dataIn
                .records()
                .stream()
                .map(m -> m.getString("TBNo_"))
                .collect(Collectors.toSet());
        // An empty selection is refused before any query runs.
        DataValidateException.stopRun("需要生成付款申请单的采购记录为空！", Utils.isEmpty(daNos));

        // 生成采购订单主表记录集
        var entityH = EntityMany.open(handle, Purh.class, where -> where.in("TBNo_", daNos));
        DataSet dataH = entityH.dataSet();
        // 生成采购订单明细记录集
        var entityB = EntityMany.open(handle, Purb.class, where -> where.in("TBNo_", daNos));
        DataSet dataB = entityB.dataSet();

        // 拿到供应商对应的 Currency_
        String supCode = dataH.getString("SupCode_");
        // The supplier comes from the current row of the order headers, and the anyMatch check
        // then requires every selected order to carry the same supplier.
        DataValidateException.stopRun(String.format("采购订单 %s 对应的供应商为空！", dataH.getString("TBNo_")),
                Utils.isEmpty(supCode));
        DataValidateException.stopRun("所选采购订单的供应商不一致，不允许合并生成付款申请单！",
                dataH.records().stream().anyMatch(r -> !supCode.equals(r.getString("SupCode_"))));
        var supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        var supOptional = supBatch.get(supCode);
        if (supOptional.isEmpty()) {
            throw new SupNotFindException(supCode);
        }
        var supInfo = supOptional.get();
        // The exchange rate is the supplier currency's NewRate_, or 1.0 when the currency has no
        // record.
        Double exRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, supInfo.getCurrency_())
                .map(CurrencyHeadEntity::getNewRate_)
                .orElse(1.0);

        try (Transaction tx = new Transaction(handle)) {
            // 创建付款申请单主档
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.PF);
            // A newly generated number that already exists aborts creation instead of overwriting
            // a request.
            EntityOne<APCashApplyHEntity> entityPFH = EntityOne
                    .open(handle, APCashApplyHEntity.class, tbNo)
                    .isPresentThrow(() -> new DataQueryException("付款申请单 %s 已经存在！",
                            tbNo));
            APCashApplyHEntity h = new APCashApplyHEntity();
            h.setSubject_("商品采购");
            h.setPayType_(0);
            h.setTBDate_(new FastDate());
            h.setDueDate_(new FastDate());
            h.setObjCode_(supCode);
            h.setObjName_(supInfo.getShortName_());
            h.setRemark_("");
            h.setFinal_(false);
            h.setSalesCode_(handle.getUserCode());
            h.setCurrency_(supInfo.getCurrency_());
            h.setAmount_(0d);
            h.setOriAmount_(0d);
            h.setExRate_(exRate);
            h.setSupAccountBank_(supInfo.getSupAccountBank_());
            h.setSupAccountNo_(supInfo.getSupAccountNo_());
            h.setSupPayeeName_(supInfo.getName_());
            h.setStatus_(TBStatusEnum.未生效);
            h.setTB_(TBType.PF.name());
            h.setTBNo_(tbNo);
            // 当是银行账号等于空时，银行户口名清空--方便前端判断是否已维护供应商的银行信息
            if (Utils.isEmpty(h.getSupAccountBank_())) {
                h.setSupAccountNo_("");
            }

            double totalAmount = 0;
            // 创建付款申请单明细记录集
            var entityPFB = EntityMany.open(handle, APCashApplyBEntity.class, tbNo);
            // 记录集生成
            dataIn.first();
            // Each input row must name an existing order whose Status_ is 1 and an existing order
            // line; any failure throws and the transaction rolls back.
            while (dataIn.fetch()) {
                // 采购订单数据校验
                String daNo = dataIn.getString("TBNo_");
                String daIt = dataIn.getString("It_");
                DataValidateException.stopRun(String.format("采购订单 %s 不存在！", daNo), !dataH.locate("TBNo_", daNo));
                DataValidateException.stopRun(String.format("采购订单 %s 不是生效状态！", daNo),
                        dataH.getInt("Status_") != 1);
                DataValidateException.stopRun(String.format("采购明细 %s-%s 不存在！", daNo, daIt),
                        !dataB.locate("TBNo_;It_", daNo, daIt));
                double amount = dataB.getDouble("OriAmount_");
                // The line number is the input record number, the subject is "商品采购；" plus the part
                // code, the amount is the order line's OriAmount_, and ManageNo_ keeps the order
                // number.
                entityPFB.insert(item -> {
                    item.setTBNo_(tbNo);
                    item.setIt_(dataIn.recNo());
                    item.setSubject_(h.getSubject_() + "；" + dataB.getString("PartCode_"));
                    item.setAmount_(amount);
                    item.setAPStatus_(APApplyStatusEnum.待付款);
                    item.setFinal_(false);
                    item.setRemark_(dataB.getString("Desc_"));
                    item.setManageNo_(daNo);
                });
                // The running total is rounded after each line.
                totalAmount = Utils.roundTo(amount + totalAmount, -4);
            }

            // 金额处理--给主表加金额
            if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                h.setAmount_(currencyRate.formatAmount(handle, h.getCurrency_(), totalAmount));
                h.setOriAmount_(
                        currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                                totalAmount * h.getExRate_()));
            } else {
                h.setAmount_(totalAmount);
                h.setOriAmount_(totalAmount);
            }
            // The header is posted last, with totals computed the same way as in save.
            entityPFH.post(h);
            tx.commit();

            return entityPFH.dataSet().setOk();
        }
    }

    /**
     * Plugin hook run once before confirmation, with the request number and payee code; throwing
     * aborts the confirm.
     */
    public interface SvrAPCashApply_UpdateStatus1Check extends PluginsImpl {
        /**
         * 付款申请单确认前的外挂检查
         *
         * @param handle   句柄
         * @param tbNo     付款申请单号
         * @param objCode  付款对象代码
         * @exception ServiceExecuteException 服务调用错误
         * @exception DataValidateException   错误信息
         */
        void check(IHandle handle, String tbNo, String objCode) throws ServiceExecuteException, DataValidateException;
    }

    /**
     * Every registered implementation may check the line amounts against the header during
     * confirmation and throws to stop it.
     */
    public interface TSchPurPlan_updateStatus2Impl extends PluginsImpl {
        void checkAmount(IHandle handle, EntityMany<APCashApplyBEntity> entityB, EntityOne<APCashApplyHEntity> entityH)
                throws DataValidateException;
    }

    /**
     * Plugin hook called after a save has committed, with the request number.
     */
    public interface SvrAPCashApply_saveImpl extends PluginsImpl {
        void syncEclosure(IHandle handle, String tbNo);
    }

    /**
     * Every Spring bean of this type runs after importCP has posted the header.
     */
    public interface SvrAPCashApply_Interface {

        public void execute(IHandle handle, String tbNo);
    }
}
