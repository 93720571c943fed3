/*
 * Purchase invoices are kept as VP-type headers in t_invoice_h and lines in t_invoice_b, and this
 * service searches, creates, edits and confirms them, undoes or voids them, and builds red
 * reversals. Lines come from posted purchase reconciliation lines (cpbillb/cpbillh), either
 * directly or through the source documents behind them, and each line keeps CRNo_/CRIt_ and
 * SrcNo_/SrcIt_ links back to its origin. Confirming or undoing runs inside one transaction opened
 * by updateStatus. It pushes each line's amount into the linked reconciliation line and header
 * through rewriteCP_B_Amount and rewriteCP_H_InvoiceNo, and posts the header amount to the AP
 * books through UpdateManager. Undo uses the same steps with the opposite sign. openTranDetail is
 * the shared loader for header and lines, and buildIvSql supplies the already-invoiced totals that
 * selectDetailCP subtracts from source amounts.
 */
package site.obvoro.finance.cp.services;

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
import cn.cerc.mis.core.DataQueryException;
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

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.CPIVAmountBook;
import site.obvoro.common.finance.CPIVAmountData;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.entity.CRBillHEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.finance.entity.InvoiceApplyHEntity;
import site.obvoro.finance.entity.InvoiceEntityB;
import site.obvoro.finance.entity.InvoiceEntityH;
import site.obvoro.mis.other.HistoryLevel;

/**
 * The component has no fields, so every call works only on the handle and the request data it is
 * given, and nothing carries over between calls.
 */
@Component
@LastModified(main = "张三", name = "张三", date = "2024-04-09")
public class SvrTranCPInvoice implements IService {

    // 查询采购发票
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Returns headers only, for the handle's corp and the VP document type, with TBDate_
        // limited to TBDate_From..TBDate_To, and drops headers whose ObjCode_ is null or empty.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBDate_,TBNo_,ObjCode_,ObjName_,ManageNo_,Amount_,Status_,Final_,InvoiceNo_,");
        query.add("Remark_,UpdateUser_,UpdateDate_,AppUser_,AppDate_,Tax_");
        query.add("from %s", "t_invoice_h");// 采购发票主表
        SqlWhere where = query.addWhere(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("ObjCode_").isNull("ObjCode_", false).neq("ObjCode_", "");
        where.eq("TBNo_").eq("TB_", TBType.VP.name());
        // Enum ordinals are never negative, so "-2" always reaches the else branch and keeps every
        // status except voided. A value at or above the ordinal of 未生效 filters that exact status,
        // and any other negative value adds no status filter at all.
        if (headIn.hasValue("Status_")) {// 单据状态
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else if ("-2".equals(headIn.getString("Status_"))) {
                where.neq("Status_", TBStatusEnum.已作废);// 有效的
            }
        }
        if (headIn.hasValue("IsRed_")) {
            where.eq("IsRed_", headIn.getBoolean("IsRed_"));// 是否为红字发票
        }

        // The four LIKE conditions are joined with OR inside one AND group, so a header matches
        // when the text appears in any one of remark, manage number, application number or invoice
        // number.
        if (headIn.hasValue("SearchText_")) {// 搜索栏查询(备注/管理编号/申请单号/发票号码)
            where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("IFNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("InvoiceNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        where.build();
        query.openReadonly();

        // When IVNo_ is given, data holds every invoice line whose IVNo_ points at that invoice,
        // which is how red lines refer back to an original; otherwise data stays empty and is
        // never consulted.
        DataSet data = new DataSet();
        if (headIn.hasValue("IVNo_")) {
            EntityMany<InvoiceEntityB> entity = EntityMany.open(handle, InvoiceEntityB.class, w -> {
                w.eq("IVNo_", headIn.getString("IVNo_"));
            });
            data = entity.dataSet();
        }
        // ObjName_ is filled from the customer cache by ObjCode_ only when the stored header has
        // no name; rows that already have a name keep it.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (query.fetch()) {
            if (!query.current().hasValue("ObjName_")) {
                query.setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getName_, query.getString("ObjCode_")));
            }

            // For headers in the signing state, the workflow's audit record text is fetched per
            // row, with <br> turned into &nbsp;, and stored in a CheckRecord column that exists
            // only in the returned data.
            if (query.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of("TBNo_", query.getString("TBNo_"))).getHeadOutElseThrow().getString("result");
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }

            // With an IVNo_ filter, headers that own none of the lines loaded into data are
            // removed from the result, so only invoices that reference that original remain.
            if (headIn.hasValue("IVNo_") && !data.locate("TBNo_", query.getString("TBNo_"))) {
                query.delete();
            }
        }

        return query.setState(1);
    }

    // 采购发票附加,返回发票单号
    @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, SupNotFindException {
        // 验证供应商编号
        String supCode = headIn.getString("ObjCode_");
        // The supplier must exist, otherwise SupNotFindException is thrown before a number is
        // generated; its short name and tax rate are copied into the new header below.
        EntityOne<SupInfoEntity> supOne = EntityOne.open(handle, SupInfoEntity.class, supCode)// 供应商资料
                .isEmptyThrow(() -> new SupNotFindException(supCode));

        // 生成发票单号
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IV);

        // 采购发票主表，附加新的采购发票
        MysqlQuery query = new MysqlQuery(handle);
        // The freshly generated number is looked up first; if a header with it already exists the
        // call fails rather than writing a second header under the same TBNo_.
        query.add("select * from %s", "t_invoice_h");
        query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        query.open();

		if (!query.eof())
			throw new DataValidateException(String.format("采购发票 %s 已存在，请重新新增！", tbNo));
        // A new invoice always starts as a draft: status 未生效, Final_ false, Amount_ and Tax_ zero,
        // dated today, and tagged with the VP type that search filters on.
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());// 账套代码
        query.setValue("TBDate_", new FastDate());// 单据日期
        query.setValue("TBNo_", tbNo);// 采购发票单号
        query.setValue("ObjCode_", supCode);// 供应商代码
        query.setValue("ObjName_", supOne.get().getShortName_());// 供应商简称
        query.setValue("CorpNo_", handle.getCorpNo());// 账套代码
        query.setValue("Amount_", 0);// 金额
        query.setValue("Status_", TBStatusEnum.未生效);// 有效否
        query.setValue("Final_", false);// 是否过账
        query.setValue("UpdateDate_", new Datetime());// 更新日期
        query.setValue("UpdateUser_", handle.getUserCode());// 更新人员
        query.setValue("AppDate_", new Datetime());// 建档日期
        query.setValue("AppUser_", handle.getUserCode());// 建档人员
        query.setValue("TaxRate_", supOne.get().getTaxRate_());// 适用税率
        query.setValue("Tax_", 0);// 税额
        query.setValue("TB_",TBType.VP.name());//新增VP单据
        query.post();

        // Only the new number is returned, in the head row; callers use download to read the rest.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    // 读取采购发票主表与明细
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        // openTranDetail throws TBNoNotFindException when the header is missing, so everything
        // below runs only for an existing invoice.
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        // 打开发票主表与明细表
        openTranDetail(handle, dsH, dsB, tbNo);

        BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // Unlike search, the name is always overwritten here, from the supplier cache, with
        // ObjCode_ as the fallback value.
        dsH.setValue("ObjName_", cl.getOrDefault(SupInfoEntity::getName_, dsH.getString("ObjCode_")));//供应商名称
        dsH.setValue("UpdateName_", UserList.getName(dsH.getString("UpdateUser_")));//更新人员
        dsH.setValue("AppName_", UserList.getName(dsH.getString("AppUser_")));//建档人员

        // The lines query is returned with the header's fields copied into its head row, so one
        // DataSet carries the header in its head and the lines as its records.
        dsB.head().copyValues(dsH.current());
        return dsB.setState(1).disableStorage();
    }

    /**
     * 打开采购发票主表与明细表
     *
     * @param handle 传入Handle
     * @param dsH    发票主表数据集
     * @param dsB    发票明细数据集
     * @param tbNo   传入单号
     * @throws TBNoNotFindException 单号不存在
     */
    private void openTranDetail(IHandle handle, MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws TBNoNotFindException {
        // 采购发票主表
        dsH.clear();
        dsH.add("select * from %s", "t_invoice_h");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        // The header is checked before the lines query is built, so an unknown number never
        // reaches the lines table. An invoice with no lines loads normally and leaves dsB empty.
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        // 采购发票明细表
        dsB.clear();
        dsB.add("select * from %s", "t_invoice_b");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.open();
    }

    /**
     * Saves header edits and lines in one pass, matching input rows to stored lines by It_ and
     * then rewriting the header totals from the matched rows.
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn.head();
        // 发票单号
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        // 打开发票主表与明细表
        openTranDetail(handle, dsH, dsB, tbNo);

        // Only an effective invoice is blocked here; drafts, invoices in signing and voided
        // invoices all pass this check.
        if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException("已确认的单据不可以进行修改保存！");
        }

        dsH.edit();
        // TBDate_ keeps its stored value when the input has none, while manage number, remark,
        // invoice number and tax rate are always written from the input.
        if (headIn.hasValue("TBDate_"))
            dsH.setValue("TBDate_", headIn.getFastDate("TBDate_"));// 单据日期
        dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));// 管理编号
        dsH.setValue("Remark_", headIn.getString("Remark_"));//备注
        dsH.setValue("InvoiceNo_", headIn.getString("InvoiceNo_"));//发票号码
        dsH.setValue("TaxRate_", headIn.getDouble("TaxRate_"));//适用税率
        dsH.setValue("UpdateDate_", new Datetime());//更新日期
        dsH.setValue("UpdateUser_", handle.getUserCode());//更新人员
        dsH.post();

        // Stored lines whose It_ has no input row are deleted first. Input rows whose It_ has no
        // stored line are never inserted, because the loop below only edits lines that locate
        // finds.
        dsB.first();// 采购发票明细
        while (dsB.fetch()) {
            if (!dataIn.locate("It_", dsB.getInt("It_"))) {
                dsB.delete();
            }
        }

        double amount = 0;
        double tax = 0;
        while (dataIn.fetch()) {
            int it = dataIn.getInt("It_");
            if (dsB.locate("It_", it)) {
                dsB.edit();
                dsB.setValue("Amount_", dataIn.getDouble("Amount_"));
                dsB.setValue("Remark_", dataIn.getString("Remark_"));
                dsB.setValue("Subject_", dataIn.getString("Subject_"));
                dsB.setValue("Tax_", dataIn.getDouble("Tax_"));
                dsB.setValue("Num_", dataIn.getDouble("Num_"));
                dsB.post();
                // The header totals sum only the input rows that matched a stored line.
                amount += dataIn.getDouble("Amount_");
                tax += dataIn.getDouble("Tax_");
            }
        }

        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("Tax_", tax);
        dsH.post();

        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }

        // 重新返回更新后的数据
        dsB.head().copyValues(dsH.current());
        return dsB.setState(1).disableStorage();
    }

    /**
     * Lists posted reconciliation lines for one supplier dated up to TBDate_To that still have an
     * amount left to invoice, excluding lines already used by invoice IVNo_.
     */
    @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空！")
    public DataSet selectCP(IHandle handle, DataRow headIn) {
        // 读取前端请求参数 供应商代码 和 发票单号
        String supCode = headIn.getString("ObjCode_");
        String ivNo = headIn.getString("IVNo_");
        // 采购核单明细
        MysqlQuery query = new MysqlQuery(handle);
        // Amount_ in the result is the remaining amount, not the line total; a line of 1000 with
        // 400 already invoiced shows 600.
        query.add("select h.TBNo_,h.TBDate_,h.ManageNo_,b.It_,b.SrcNo_,b.Subject_,(b.Amount_-b.IVAmount_) as Amount_,");
        query.add("b.Remark_,b.APStatus_,b.IVNo_,b.TaxAmount_ from %s h", "cpbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .lte("h.TBDate_", headIn.getFastDate("TBDate_To"))
                .eq("h.SupCode_", supCode);
        where.eq("b.Final_", 1);// 已过账
        where.build();
        // This condition is appended after build() so it extends the generated WHERE clause. It
        // compares absolute values, so negative lines such as returns are treated the same way:
        // -500 with -200 invoiced is still open.
        query.add("and abs(b.IVAmount_)<abs(b.Amount_)");// 只取未开完发票的明细
        query.add("order by h.TBDate_,h.TBNo_,b.It_");
        query.openReadonly();

        // 移除已选的发票
        EntityMany<InvoiceEntityB> entityB = EntityMany.open(handle, InvoiceEntityB.class, ivNo);
        // Each line already on invoice ivNo removes at most one candidate row, the first with the
        // same SrcNo_, because locate stops at the first match.
        entityB.forEach(item -> {
            if (query.locate("SrcNo_", item.getSrcNo_())) {
                query.delete();
            }
        });
        return query.setState(1);
    }

    // 采购核销单明细导入
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet importCP(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        // 发票单号
        String tbNo = headIn.getString("TBNo_");

        // 采购发票主表
        MysqlQuery dsH = new MysqlQuery(handle);
        // 采购发票明细表
        MysqlQuery dsB = new MysqlQuery(handle);
        // 打开发票主表与明细表
        openTranDetail(handle, dsH, dsB, tbNo);

        // SelectSource is a JSON DataSet of chosen reconciliation rows, where each row's TBNo_ and
        // It_ identify a reconciliation line, and a row whose pair is already on this invoice is
        // skipped.
        double tax = 0;
        double taxRate = dsH.getDouble("TaxRate_");
        DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));// 传入前端的数据
        while (data.fetch()) {
            if (!dsB.locate("CRNo_;CRIt_", data.getString("TBNo_"), data.getString("It_"))) {
                dsB.append();
                dsB.setValue("CorpNo_", handle.getCorpNo());// 账套代码
                // It_ is the new record's position in dsB, so new lines continue after the stored
                // ones; with 2 stored lines the first new line gets It_ 3.
                dsB.setValue("TBNo_", tbNo).setValue("It_", dsB.recNo());// 采购发票单号/次序
                dsB.copyRecord(data.current(), new String[]{"SrcNo_", "SrcTB_", "Subject_", "Remark_", "Amount_"});
                dsB.setValue("CRNo_", data.getString("TBNo_")).setValue("CRIt_", data.getInt("It_"));
                dsB.setValue("Final_", false);
                // Tax is taken out of a tax-inclusive amount and rounded to two decimals: 113 at
                // rate 0.13 gives 113 / 1.13 * 0.13 = 13.00.
                dsB.setValue("Tax_", Utils.roundTo((data.getDouble("Amount_") / (1 + taxRate) * taxRate), -2));// 税额
                dsB.post();

                tax+=dsB.getDouble("Tax_");
            }
        }
        // Amount_ is recomputed from every line, stored and new, while Tax_ below is the stored
        // value plus the tax of the lines added in this call only.
        double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();//求明细所有金额总和

        dsH.edit();
        dsH.setValue("Amount_", amount);
        dsH.setValue("Tax_", dsH.getDouble("Tax_")+tax);
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.post();

        return new DataSet().setState(1);
    }

    /**
     * Adds amount to IVAmount_ of reconciliation line crNo/crIt and returns the amount applied. It
     * returns 0, and writes nothing, when either link field is empty or that line does not exist.
     * Confirming also requires the reconciliation line itself to be Final_.
     */
    private double rewriteCP_B_Amount(IHandle handle, TBStatusEnum status, String crNo, String crIt, String tbNo, double amount) throws DataValidateException {
        if (Utils.isEmpty(crNo) || Utils.isEmpty(crIt))
            return 0;

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "cpbillb");// 采购应付明细表
        query.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", handle.getCorpNo(), crNo, crIt);
        query.open();

        if (query.eof())
            return 0;

        if (status == TBStatusEnum.已生效 && !query.getBoolean("Final_")) {
            throw new DataValidateException(String.format("对账单%s-%s不是已确认状态，生效失败！", crNo, crIt));
        }

        query.edit();
        query.setValue("IVAmount_", query.getDouble("IVAmount_") + amount);

        // The check uses rounded absolute values so negative lines work too. Line Amount_ -500
        // with IVAmount_ -300, plus -300 more, gives 600 > 500 and throws before post(), so the
        // change to this line is not written.
        double apAmount = Math.abs(Utils.roundTo(query.getDouble("Amount_"), -2));
        double ivAmount = Math.abs(Utils.roundTo(query.getDouble("IVAmount_"), -2));

        if (ivAmount > apAmount)
            throw new DataValidateException(String.format("%s-%s 发票金额不允许大于应付金额", crNo, crIt));

        query.post();

        return amount;
    }

    /**
     * Status changes share one transaction, and the requested Status_ picks the helper. Each
     * helper either returns true or throws, so every normal return commits and every exception
     * leaves the try block without reaching commit.
     */
    @DataValidate(value = "TBNo_", message = "采购发票号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {//开启事务

            String tbNo = headIn.getString("TBNo_");
            TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
            // 采购发票主表
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            // 采购发票明细表
            MysqlQuery cdsTranB = new MysqlQuery(handle);

            boolean result = switch (status) {
                // 撤销已生效的单据
                case 未生效 -> updateStatus0(handle, cdsTranH, cdsTranB, tbNo);
                // 确认単据
                case 已生效 -> updateStatus1(handle, cdsTranH, cdsTranB, tbNo, dataOut);
                // 作废单据
                case 已作废 -> updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                // Any other requested status, such as the signing state, is refused, and the
                // message shows the enum's ordinal.
                default ->
                        throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status.ordinal()));
            };

            if (result) {
                tx.commit();// 提交事务
            }
        }

        return dataOut.setState(1);
    }

    /**
     * Undoes a confirmed invoice by reversing exactly what updateStatus1 posted: line Final_
     * flags, reconciliation line and header amounts, the invoice number list, and the AP book
     * deltas.
     */
    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {

        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        DataValidateException.stopRun("您没有采购发票撤销权限，不允许撤销！", !ps.isCancel());

        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        // Only an effective invoice reaches the reversal: drafts, voided invoices and invoices
        // still in signing are each rejected with their own message.
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
            throw new DataValidateException("送签中的单据未生效，不允许撤销！");
        }

        // 蓝字发票需检查是否已有生效的红字冲销
        boolean isRed = cdsTranH.getBoolean("IsRed_");
        // A blue invoice cannot be undone while any confirmed red line still points at it; red
        // invoices skip this check.
        if (!isRed) {
            this.isToRed(handle, tbNo);
        }

        // U8处理
        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(handle, SearchU8Impl.class);
        // When a SearchIU8Impl-style plugin is registered, its isSyncToU8 check runs for this
        // invoice before any data is changed.
        if (u8.isPresent()) {
            u8.get().isSyncToU8(handle, tbNo, List.of("purinvoice"));
        }

        // 返写采购核单单号
        Map<String, Double> crNos = new HashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);// 明细撤消状态
            cdsTranB.post();

            // The sign is the opposite of the one used when confirming: a blue line of 200 adds
            // -200 to the reconciliation line's IVAmount_, and a red line adds back its positive
            // amount.
            double amount = isRed ? cdsTranB.getDouble("Amount_") : cdsTranB.getDouble("Amount_") * -1;
            double ivAmount = this.rewriteCP_B_Amount(handle, TBStatusEnum.未生效, cdsTranB.getString("CRNo_"), cdsTranB.getString("CRIt_"), tbNo, amount);

            // rewriteCP_B_Amount has already returned 0 for an unlinked line, and this skip also
            // keeps such lines out of the per-reconciliation totals.
            if (!cdsTranB.current().hasValue("CRNo_"))
                continue;

            String crNo = cdsTranB.getString("CRNo_");
            // Amounts are summed per reconciliation number; two lines of CR001 at -300 each give
            // CR001 → -600, so each reconciliation header is updated once.
            if (crNos.containsKey(crNo)) {
                crNos.put(crNo, crNos.get(crNo) + ivAmount);
            } else {
                crNos.put(cdsTranB.getString("CRNo_"), ivAmount);
            }
        }

        for (String crNo : crNos.keySet()) {
            this.rewriteCP_H_InvoiceNo(handle, crNo, cdsTranH.getString("InvoiceNo_"), TBStatusEnum.未生效, crNos.get(crNo));
        }

        // The header amount uses the same sign rule as the lines, and both book entries are posted
        // for the month of the invoice's TBDate_, which is the month the confirmation posted to
        // unless that date was changed since.
        double ivAmount = isRed ? cdsTranH.getDouble("Amount_") : cdsTranH.getDouble("Amount_") * -1;
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        um.addBook(new CPIVAmountBook());

        APAmountData data = (APAmountData) um.add(new APAmountData());
        data.setObjCode(cdsTranH.getString("ObjCode_"));
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCurrency(cdsTranH.getString("Currency_"));
        data.setIvAmount(ivAmount);

        CPIVAmountData cpivData = (CPIVAmountData) um.add(new CPIVAmountData());
        cpivData.setObjCode(cdsTranH.getString("ObjCode_"));
        cpivData.setDate(cdsTranH.getFastDate("TBDate_"));
        cpivData.setFinishAmount(ivAmount);

        um.execute();

        // The header is returned to draft only after the books have been updated, so a failure in
        // um.execute() leaves the status unchanged.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);// 单据状态
        cdsTranH.setValue("Final_", false);// 是否过账
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());// 更新人员
        cdsTranH.setValue("UpdateDate_", new Datetime());// 更新日期
        cdsTranH.post();

        String tempStr = String.format("%s 撤销了生效状态的采购发票 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    /**
     * Red lines store the original invoice number in IVNo_, so any confirmed line with IVNo_ equal
     * to tbNo is a confirmed reversal; their distinct invoice numbers appear in the error joined
     * by full-width commas.
     */
    private void isToRed(IHandle handle, String tbNo) throws DataValidateException {

        // 判断是否已有红字发票
        EntityMany<InvoiceEntityB> entity = EntityMany.open(handle, InvoiceEntityB.class, w -> {
            w.eq("IVNo_", tbNo).eq("Final_", true);
        });
        String tbNos = entity.stream().map(m -> m.getTBNo_()).distinct().collect(Collectors.joining("，"));
        DataValidateException.stopRun(String.format("发票已进行红字冲销，请先将红字发票 %s 撤销！", tbNos), entity.isPresent());
    }

    /**
     * Confirms a draft, or sends it to signing first when a workflow is enabled and its check does
     * not pass; posting happens only on the direct path.
     */
    private boolean updateStatus1(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, DataSet dataOut) throws ServiceException, DataException {

        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        DataValidateException.stopRun("您没有采购发票生效权限，不允许生效！", !ps.isFinish());

        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        /*付款单状态判断*/
        Map<String, List<String>> collect = cdsTranB.records().stream()
                .filter(t -> t.hasValue("CRNo_") && t.hasValue("SrcNo_"))
                .collect(Collectors.groupingBy(t -> t.getString("CRNo_"), Collectors.mapping(t -> t.getString("SrcNo_"), Collectors.toList())));
        List<String> list = new ArrayList<>();
        FinanceTools.checkCPBillState(handle, collect, t -> {
            if (t.getAPStatus_() != CPBillBEntity.APStatusEnum.已冲账 && t.getAPStatus_() != CPBillBEntity.APStatusEnum.自动冲账)
                list.add(t.getSrcNo_());
        });
        if (!Utils.isEmpty(list))
            throw new DataValidateException(String.format("帐套 %s 进项发票 %s 的业务单据 %s 还未付款，不允许生效！", handle.getCorpNo(), tbNo, String.join("，", list)));

        // The duplicate check precedes the workflow branch, so an invoice already effective is
        // never sent to signing.
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效 || cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("不可以重复确认单据！");
        }

        // 判断是否需要走流程单据
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", TBType.VP.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");

        // With a workflow enabled and its check failing, the header moves to the signing state
        // with FlowUser_ and FlowList_ cleared, and WorkFlow_ = true tells the caller. Returning
        // true commits that change without validating fields or posting anything.
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(handle, TBType.IV);
            var obj = (WorkflowImpl) Application.getBean(handle, flowClass);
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

        // 判断主表字段
        if (Utils.isEmpty(cdsTranH.getString("InvoiceNo_"))) {
            throw new DataValidateException("发票编号不允许为空！");
        }
        if (cdsTranH.getDouble("Amount_") < 0) {
            throw new DataValidateException("发票金额不允许小于0！");
        }

        // 判断明细表
        if (cdsTranB.eof()) {
            throw new DataValidateException("单据明细不允许为空！");
        }

        boolean isRed = cdsTranH.getBoolean("IsRed_");
        // For a red invoice only the first line's IVNo_ is looked up, and that original invoice
        // must exist and be effective.
        if (isRed) {
            this.checkStatusRed(handle, cdsTranB.getString("IVNo_"));
        }

        Map<String, Double> crNos = new HashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // Each line is posted as final before the red-amount check and the reconciliation
            // update. An exception in either stops the loop and, through updateStatus, the commit.
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();

            // Red lines are applied negatively: a red line of 300 reduces the reconciliation
            // line's IVAmount_ by 300, undoing part of what the blue invoice added.
            double amount = isRed ? cdsTranB.getDouble("Amount_") * -1 : cdsTranB.getDouble("Amount_");
            if (isRed) {
                this.checkAmountRed(handle, cdsTranB.getString("IVNo_"), cdsTranB.getString("IVIt_"));
            }

            double ivAmount = this.rewriteCP_B_Amount(handle, TBStatusEnum.已生效, cdsTranB.getString("CRNo_"),
                    cdsTranB.getString("CRIt_"), "", amount);

            if (!cdsTranB.current().hasValue("CRNo_"))
                continue;

            String crNo = cdsTranB.getString("CRNo_");
            if (crNos.containsKey(crNo)) {
                crNos.put(crNo, crNos.get(crNo) + ivAmount);
            } else {
                crNos.put(cdsTranB.getString("CRNo_"), ivAmount);
            }
        }

        // Each reconciliation header gets this invoice's number appended once, together with the
        // sum of all its lines' amounts from the map above.
        for (String crNo : crNos.keySet()) {
            this.rewriteCP_H_InvoiceNo(handle, crNo, cdsTranH.getString("InvoiceNo_"), TBStatusEnum.已生效, crNos.get(crNo));
        }

        double ivAmount = isRed ? cdsTranH.getDouble("Amount_") * -1 : cdsTranH.getDouble("Amount_");
        // When this option is on, the document date becomes today before the books are posted.
        if (UpdateTBDateToEffectiveDate.isOn(handle)) {
            cdsTranH.edit();
            cdsTranH.setValue("TBDate_", new FastDate());//更新单据日期
            cdsTranH.post();
        }
        UpdateManager um = new UpdateManager(handle);
        // The book month is read after the optional date change, so with that option on, an
        // invoice dated in March and confirmed in April posts to April.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        um.addBook(new CPIVAmountBook());

        APAmountData data = (APAmountData) um.add(new APAmountData());
        data.setObjCode(cdsTranH.getString("ObjCode_"));
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCurrency(cdsTranH.getString("Currency_"));
        data.setIvAmount(ivAmount);

        CPIVAmountData cpivData = (CPIVAmountData) um.add(new CPIVAmountData());
        cpivData.setObjCode(cdsTranH.getString("ObjCode_"));
        cpivData.setDate(cdsTranH.getFastDate("TBDate_"));
        cpivData.setFinishAmount(ivAmount);

        um.execute();

        // 更新采购发票主表
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);// 单据状态
        cdsTranH.setValue("Final_", true);// 是否过账
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());// 更新人员
        cdsTranH.setValue("UpdateDate_", new Datetime());// 更新日期
        cdsTranH.post();

        // The history entry is kept at the Year1 level and names the session user and the invoice
        // number.
        String tempStr = String.format("%s 确认了草稿状态的销售发票 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    /**
     * Throws when the original invoice ivNo is missing or its status is anything other than
     * effective, so a red invoice can only be confirmed against a confirmed original.
     */
    private void checkStatusRed(IHandle handle, String ivNo) throws DataValidateException {

        EntityOne<InvoiceEntityH> entity = EntityOne.open(handle, InvoiceEntityH.class, ivNo)
                .isEmptyThrow(() -> new DataValidateException(String.format("原发票单号 %s 不存在！", ivNo)));
        DataValidateException.stopRun(String.format("原发票单号 %s 未生效，不允许生效该单据！", ivNo), entity.get().getStatus_() != TBStatusEnum.已生效);
    }

    /**
     * Sums the amounts of confirmed red lines pointing at original line ivNo/it and compares the
     * sum with that line's amount; the caller has already posted the current red line as final
     * before calling. Example: original 1000, earlier red 600, this red 500 gives 1100 > 1000 and
     * stops.
     */
    private void checkAmountRed(IHandle handle, String ivNo, String it) throws DataValidateException {
        // 判断已红冲金额
        EntityMany<InvoiceEntityB> entityRedIV = EntityMany.open(handle, InvoiceEntityB.class, w -> {
            w.eq("IVNo_", ivNo).eq("IVIt_", it).eq("Final_", true);
        });
        double ivAmountRed = entityRedIV.stream().mapToDouble(m -> m.getAmount_()).sum();

        // 读取原发票金额
        EntityOne<InvoiceEntityB> entityIV = EntityOne.open(handle, InvoiceEntityB.class, w -> {
            w.eq("TBNo_", ivNo).eq("it_", it).eq("Final_", true);
        }).isEmptyThrow(() -> new DataValidateException(String.format("原发票明细 %s-%s 不存在！", ivNo, it)));

        DataValidateException.stopRun(String.format("原发票可进行红字冲销金额不足，请确认是否已有红冲发票！", ivNo), ivAmountRed > entityIV.get().getAmount_());
    }

    /**
     * Keeps the reconciliation header's InvoiceNo_ list and IVAmount_ in step with confirmed
     * invoices; the last argument is the caller's summed line amount, added to IVAmount_ as given.
     */
    private void rewriteCP_H_InvoiceNo(IHandle handle, String crNo, String manageNo, TBStatusEnum status, double tax) throws TBNoNotFindException {
        // 核销单主表
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "cpbillh");// 采购核销单主表
        query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), crNo);
        query.open();

        if (query.eof())
            throw new TBNoNotFindException(crNo);

        query.edit();

        // Numbers are stored with a trailing comma each: "A1,B2," plus C3 becomes "A1,B2,C3,", and
        // undoing B2 removes "B2," to leave "A1,C3,".
        if (status == TBStatusEnum.已生效) {
            if (!Utils.isEmpty(query.getString("InvoiceNo_"))) {
                query.setValue("InvoiceNo_", query.getString("InvoiceNo_") + manageNo + ",");
            } else {
                query.setValue("InvoiceNo_", manageNo + ",");
            }
        } else {
            String invoiceNo = query.getString("InvoiceNo_").replace(manageNo + ",", "");
            query.setValue("InvoiceNo_", invoiceNo);
        }

        // IVAmount_ is read again after being set, so the comparison uses the updated total.
        // Amount_ 1000 with 400 + 600 marks the header 已开发票, and undoing 600 later puts it back to
        // 未开发票.
        query.setValue("IVAmount_", query.getDouble("IVAmount_") + tax);
        if (query.getDouble("Amount_", -2) == query.getDouble("IVAmount_", -2)) {
            query.setValue("InvoiceStatus_", CRBillHEntity.InvoiceStatusEnum.已开发票);
        } else {
            query.setValue("InvoiceStatus_", CRBillHEntity.InvoiceStatusEnum.未开发票);
        }

        query.post();
    }

    /**
     * Voiding is allowed only for invoices that are not voided and not final. It touches no lines,
     * reconciliation data or books, only the header and any linked application.
     */
    private boolean updateStatus3(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException, TBNoNotFindException, WorkingException {

        // 权限判断
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        DataValidateException.stopRun("您没有销售发票作废权限，不允许作废！", !ps.isRecycle());

        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }

        // 返写申请单号
        if (cdsTranH.current().hasValue("IFNo_")) {
            EntityOne.open(handle, InvoiceApplyHEntity.class, cdsTranH.getString("IFNo_")).update(item -> {
                item.setIVNo_("");
            });
        }

        /*******修改采购发票表********/
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);// 单据状态
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());// 更新人员
        cdsTranH.setValue("UpdateDate_", new Datetime());// 更新日期
        cdsTranH.post();

        String tempStr = String.format("%s 作废了草稿状态的采购发票 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);

        return true;
    }

    // 获取对账单明细反查采购发票
    public DataSet getIVDetailByCP(IHandle handle, DataRow headIn) throws IOException, ServiceExecuteException {
        // Lists final invoice lines for the corp, optionally narrowed to one reconciliation number
        // or one reconciliation line.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_invoice_b");// 发票明细表
        SqlWhere where = query.addWhere(headIn);
        where.eq("CorpNo_", handle.getCorpNo());

        String crNo = headIn.getString("CRNo_");
        if (headIn.hasValue("CRNo_")) {
            // A value with a dash is read as number-line: "CP001-3" filters CRNo_ CP001 and CRIt_
            // 3, and only the first two parts of the split are used.
            if (crNo.contains("-")) {
                String[] split = crNo.split("-");
                where.eq("CRNo_", split[0]);
                where.eq("CRIt_", split[1]);
            } else {
                where.eq("CRNo_", crNo);
            }
        }

        where.eq("Final_", true);

        where.build();
        query.openReadonly();

        // 有效发票主表
        MysqlQuery queryH = new MysqlQuery(handle);
        // A header query runs for each line and keeps only effective headers. Lines of red
        // invoices get their amount and tax negated, so 300 on a red invoice is returned as -300.
        while (query.fetch()) {
            queryH.clear();
            queryH.add("select * from  %s", "t_invoice_h");
            queryH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", query.getString("TBNo_")).eq("Status_", TBStatusEnum.已生效).build();
            queryH.openReadonly();
            if (!queryH.eof()) {
                boolean isRed = queryH.getBoolean("IsRed_");
                query.setValue("InvoiceNo_", queryH.getString("InvoiceNo_"));// 发票编号
                query.setValue("Amount_", isRed ? query.getDouble("Amount_") * -1 : query.getDouble("Amount_"));// 金额
                query.setValue("Tax_", isRed ? query.getDouble("Tax_") * -1 : query.getDouble("Tax_"));// 税额
            }

            if (queryH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                //传递单据号，获取审批记录row
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of("TBNo_", query.getString("TBNo_"))).getHeadOutElseThrow().getString("result");
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }

        return query.disableStorage().setState(1);
    }

    /**
     * Builds the candidate lines for invoicing one supplier, starting from settled reconciliation
     * lines whose payment falls in the date range, then expanding them into the source documents'
     * own lines.
     */
    @DataValidates({
            @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空！"),
            @DataValidate(value = "TBDate_From", message = "起始日期不允许为空！"),
            @DataValidate(value = "TBDate_To", message = "截止日期不允许为空！")})
    public DataSet selectDetailCP(IHandle handle, DataRow headIn) throws TBNotSupportException, ServiceExecuteException {
        // 读取前端请求参数 供应商代码 和 日期范围
        String supCode = headIn.getString("ObjCode_");
        FastDate tbDateFrom = headIn.getFastDate("TBDate_From");
        FastDate tbDateTo = headIn.getFastDate("TBDate_To");

        DataSet dataOut = new DataSet();
        // 采购核销单明细
        MysqlQuery dsCP = new MysqlQuery(handle);
        // SrcIt_ is renamed SrcIt2_ so that copying a reconciliation row later does not overwrite
        // the source line number set on each output row.
        dsCP.add("select h.TBNo_,h.TBDate_,h.ManageNo_,b.It_,b.SrcNo_,b.SrcIt_ as SrcIt2_,b.Subject_,SrcTB_,b.Remark_,b.APStatus_,");
        dsCP.add("(b.Amount_-b.IVAmount_) as Amount_,b.IVNo_,b.TaxAmount_,b.APNo_,ap.TBDate_ as APDate_");
        dsCP.add("from %s h", "cpbillh");
        dsCP.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        // The join to apcashh via APNo_ restricts the result to lines already paid through a
        // payment document; the date range applies to the payment's date, not the reconciliation
        // date.
        dsCP.add("inner join %s ap on b.CorpNo_=ap.CorpNo_ and b.APNo_=ap.TBNo_", "apcashh");
        SqlWhere where = dsCP.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).between("ap.TBDate_", tbDateFrom, tbDateTo);
        where.in("b.APStatus_", List.of(CPBillBEntity.APStatusEnum.已冲账, CPBillBEntity.APStatusEnum.自动冲账)).eq("ap.Status_", TBStatusEnum.已生效);//应付状态：已冲账，自动冲账，付款单状态:已生效

        if (headIn.hasValue("SearchText_")) {// 搜索栏查询
            String searchText = headIn.getString("SearchText_");
            where.AND().like("b.TBNo_", searchText, SqlWhere.LinkOptionEnum.All).or().like("b.SrcNo_", searchText, SqlWhere.LinkOptionEnum.All);
        }

        where.eq("h.SupCode_", supCode).eq("b.Final_", 1).build();// 已过账
        dsCP.add("and abs(b.IVAmount_)<abs(b.Amount_)");// 只取未开完发票的明细
        dsCP.add("order by ap.TBDate_,h.TBNo_,b.It_");
        dsCP.openReadonly();

        // Source numbers are grouped by source type into quoted, comma-joined lists: two AA
        // documents A1 and A2 give AA → "A1","A2". The same text is used inside SQL IN clauses and
        // split again by the TC and RS readers.
        Map<String, String> srcNoMap = dsCP.records().stream().distinct().collect(Collectors.groupingBy(item -> item.getString("SrcTB_"),
                Collectors.mapping(item -> String.format("\"%s\"", quoteValue(item.getString("SrcNo_"))), Collectors.joining(","))));
        //按来源单别分别读取交易单据明细
        for (String tb : srcNoMap.keySet()) {
            // Each source type has its own reader that appends rows to dataOut; types not listed
            // here add no rows.
            switch (TBType.of(tb)) {
                case AA, AB, BG -> {
                    //商品采购进货单  商品直接进货单  进货退回单
                    getAPTranA2B(handle, dataOut, dsCP, srcNoMap.get(tb), tb, headIn);
                }
                case AD -> {
                    //完工入库单
                    getAPTranC2B(handle, dataOut, dsCP, srcNoMap.get(tb), headIn);
                }
                case AF -> {
                    //资产进库单
                    getAPWareAFB(handle, dataOut, dsCP, srcNoMap.get(tb), headIn);
                }
                case AU -> {
                    //物品入库单
                    getAPChargeB(handle, dataOut, dsCP, srcNoMap.get(tb), headIn);
                }
                case PA, PB -> {
                    // 费用
                    getPAPBDeptB(handle, dataOut, dsCP, srcNoMap.get(tb), tb, headIn);
                }
                case TC -> {
                    // 物流运单
                    getArrangeCarTC(handle, dataOut, dsCP, srcNoMap.get(tb), headIn);
                }
                case RS -> {
                    //采购订单要货排程
                    getArrangeCarRS(handle, dataOut, dsCP, srcNoMap.get(tb), headIn);
                }
            }
        }

        // Candidate rows already placed on this supplier's draft invoices are removed by
        // reconciliation number and line plus source number and line. Each stored line removes at
        // most the first matching row.
        List<String> list = EntityQuery.findMany(handle, InvoiceEntityH.class, sqlWhere -> {
            sqlWhere.eq("ObjCode_", supCode).eq("Status_", TBStatusEnum.未生效);
        }).stream().map(InvoiceEntityH::getTBNo_).toList();
        if (!Utils.isEmpty(list)) {
            EntityQuery.findMany(handle, InvoiceEntityB.class, sqlWhere -> {
                sqlWhere.in("TBNo_", list);
            }).forEach(item -> {
                if (dataOut.locate("TBNo_;It_;SrcNo_;SrcIt_", item.getCRNo_(), item.getCRIt_(), item.getSrcNo_(), item.getSrcIt_())) {
                    dataOut.delete();
                }
            });
        }

        dataOut.setSort(new String[]{"TBDate_", "TBNo_", "It_", "SrcNo_", "SrcIt_"});

        return dataOut.setState(1);
    }

    //费用
    private void getPAPBDeptB(IHandle handle, DataSet dataOut, MysqlQuery dsCP, String tbNos, String tb, DataRow headIn) {
        // Reads expense lines from APDeptB joined to the per-line invoiced totals from buildIvSql,
        // so each line's uninvoiced remainder can be computed.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,OriAmount_,");
        cdsTmp.add("v.IVAmount_,v.SrcIt_ from %s b", "APDeptB");
        String ivSql = this.buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);
        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);

        // IsBill_ true keeps lines with BillStatus_ 2 and false keeps every other value; without
        // IsBill_ no filter applies.
        if (headIn.hasValue("IsBill_")) {//已开发票
            if (headIn.getBoolean("IsBill_")) {
                where.eq("BillStatus_", 2);//发票状态:2:已开
            } else {
                where.neq("BillStatus_", 2);//发票状态:2:已开
            }
        }
        where.build();

        cdsTmp.openReadonly();

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // The remainder compares absolute values: OriAmount_ 500 with 200 invoiced leaves 300,
            // and lines with nothing left are skipped.
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0) {
                continue;
            }
            if (dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                dataOut.append();
                // The source row is copied first and the reconciliation row second, so shared
                // columns such as TBNo_ and It_ take reconciliation values, while SrcIt_ keeps the
                // source line number because the reconciliation row only carries SrcIt2_.
                dataOut.copyRecord(cdsTmp.current());
                dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));

                dataOut.copyRecord(dsCP.current());
                // PA rows keep the positive remainder, and PB rows get it negated, so a remainder
                // of 300 is returned as -300.
                dataOut.setValue("Amount_", TBType.PA.name().equals(tb) ? amount : amount * -1);// PB单取负金额
            }
        }
    }

    //物流运单
    private void getArrangeCarTC(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, DataRow headIn) {
        // The quoted list is unquoted and split into a set of document numbers. Without the route
        // plugin nothing is added, and reconciliation rows of this type then stay out of dataOut.
        tbNos = tbNos.replaceAll("\"", "");
        Set<String> tbs = new HashSet<String>(Arrays.asList(tbNos.split(",")));
        if (Utils.isEmpty(tbs)) {
            return;
        }

        Optional<SvrCPInvoiceApply.SvrCPInvoiceApply_getArrangeCarTCImpl> getArrangeCarTC = PluginsFactory.getPluginsOne(handle, SvrCPInvoiceApply.SvrCPInvoiceApply_getArrangeCarTCImpl.class);
        if (getArrangeCarTC.isEmpty()) {
            return;
        }
        DataSet mq = getArrangeCarTC.get().getArrangeCarTC_getRoute(handle, tbs);

        // Each document becomes one row with SrcIt_ 1 and the reconciliation row's remaining
        // amount. Route fields are filled only when the plugin returned that document, and
        // Subject_ is always prefixed with the document type label.
        for (String tbNo : tbs) {
            if (dsCP.locate("SrcNo_", tbNo)) {
                dataOut.append();
                dataOut.copyRecord(dsCP.current());
                dataOut.setValue("SrcIt_", 1);

                if (!mq.eof() && mq.locate("tb_no_", tbNo)) {
                    dataOut.setValue("Desc_", mq.getString("load_unload_point_"));//装卸地点
                    dataOut.setValue("Unit_", mq.getString("unit_"));//单位
                    dataOut.setValue("Num_", mq.getDouble("num_"));//数量
                    dataOut.setValue("OriUP_", mq.getDouble("unit_price_"));//单价
                }

                String subject = dataOut.getString("Subject_");
                dataOut.setValue("Subject_", String.format("单据：物流运单；%s", subject));
            }
        }
    }

    //采购要货排程
    private void getArrangeCarRS(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, DataRow headIn) {
        // Each scheduling document becomes one row with SrcIt_ 1; Amount_ is the reconciliation
        // row's remaining amount as copied, with no source lines read.
        String[] tbs = tbNos.split(",");
        for (String tbNo : tbs) {
            if (dsCP.locate("SrcNo_", tbNo.replace("\"", ""))) {
                dataOut.append();
                dataOut.copyRecord(dsCP.current());
                dataOut.setValue("SrcIt_", 1);
            }
        }
    }

    //物品入库单
    private void getAPChargeB(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, DataRow headIn) {
        // Supply items are joined to their class table for name and spec; an inner join, so a line
        // whose ClassCode_ has no class row is left out.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,src.It_,c.WareName_ as Desc_,WareSpec_ as Spec_,src.Unit_,Num_,Price_ as OriUP_,");
        cdsTmp.add("v.IVAmount_,OriAmount_ from %s src", "t_office_supply_b");
        cdsTmp.add("inner join %s c on src.CorpNo_=c.CorpNo_ and src.ClassCode_=c.ClassCode_", "t_office_supply_class");//物品基础资料
        String ivSql = this.buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on src.TBNo_=v.SrcNo_ and src.It_=v.SrcIt_", ivSql);
        SqlWhere where = cdsTmp.addWhere();
        where.eq("src.CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        if (headIn.hasValue("IsBill_")) {
            where.eq("IsBill_", headIn.getBoolean("IsBill_"));
        }
        where.build();

        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0) {
                continue;
            }

            // Rows are built the same way as expense rows, but with a fixed Subject_ and the
            // positive remainder as Amount_.
            if (dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current());
                dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));

                dataOut.copyRecord(dsCP.current());
                dataOut.setValue("Subject_", "物品入库");
                dataOut.setValue("Amount_", amount);
            }
        }
    }

    //资产进库单
    private void getAPWareAFB(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, DataRow headIn) {
        // Asset lines take their name and unit from ware_basic and their spec from the asset line
        // itself; the remainder rule is the same as for the other readers.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,c.WareName_ as Desc_,src.WareSpec_ as Spec_,c.Unit_,Num_,Price_ as OriUP_,");
        cdsTmp.add("v.IVAmount_,OriAmount_ from %s src", "ware_afb");
        cdsTmp.add("inner join %s c on src.CorpNo_=c.CorpNo_ and src.WareCode_=c.WareCode_", "ware_basic");//商品基础资料
        String ivSql = this.buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on src.TBNo_=v.SrcNo_ and src.It_=v.SrcIt_", ivSql);
        SqlWhere where = cdsTmp.addWhere();
        where.eq("src.CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        if (headIn.hasValue("IsBill_")) {
            where.eq("IsBill_", headIn.getBoolean("IsBill_"));
        }
        where.build();

        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0) {
                continue;
            }

            if (dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current());
                dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));

                dataOut.copyRecord(dsCP.current());
                dataOut.setValue("Subject_", "资产进库");
                dataOut.setValue("Amount_", amount);
            }
        }
    }

    //完工入库单
    private void getAPTranC2B(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, DataRow headIn) {
        // Completion receipt lines have no IsBill_ filter, unlike the other readers; every line
        // with an uninvoiced remainder is considered.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,AdjustNo_,OriAmount_,v.IVAmount_");
        cdsTmp.add("from %s b", "TranC2B");
        String ivSql = this.buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);
        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        where.build();

        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0) {
                continue;
            }

            if (dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current());
                dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));

                dataOut.copyRecord(dsCP.current());
                dataOut.setValue("Subject_", "完工入库");//差异科目
                dataOut.setValue("Amount_", amount);
            }
        }
    }

    //商品采购进货单
    private void getAPTranA2B(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, String tb, DataRow headIn) throws TBNotSupportException {
        // Purchase receipt lines also bring the invoiced quantity, so both the remaining amount
        // and the remaining quantity are returned.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,AdjustNo_,OriAmount_,v.IVAmount_,");
        cdsTmp.add("v.IVNum_ from %s b", "TranA2B");
        String ivSql = this.buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);
        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos);
        if (headIn.hasValue("IsBill_")) {
            where.eq("IsBill_", headIn.getBoolean("IsBill_"));
        }
        where.build();

        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_")) - Math.abs(cdsTmp.getDouble("IVAmount_"));
            double num = Math.abs(cdsTmp.getDouble("Num_")) - Math.abs(cdsTmp.getDouble("IVNum_"));

            if (amount <= 0) {
                continue;
            }

            // An adjustment line for a source and part already in the output is merged into that
            // row. Its raw OriAmount_ is added to the row's unsigned amount, and the switch below writes
            // the total back to that row.
            if (cdsTmp.current().hasValue("AdjustNo_") && dataOut.locate("SrcNo_;PartCode_", cdsTmp.getString("TBNo_"), cdsTmp.getString("PartCode_"))) {
                // For a return (BG) the stored Amount_ is negative, so it is negated back before
                // the adjustment is added: stored -800 with OriAmount_ 30 gives 830, which the BG
                // branch writes as -830. For AA, 800 with -50 gives 750.
                amount = (TBType.BG.name().equals(tb) ? -dataOut.getDouble("Amount_") : dataOut.getDouble("Amount_")) + cdsTmp.getDouble("OriAmount_");
            } else if (dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current());
                dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));

                dataOut.copyRecord(dsCP.current());
                // A reconciliation line with a source line number is tied to that one receipt
                // line. The row is dropped when no reconciliation line matches this receipt line;
                // otherwise It_ and Remark_ come from the matching reconciliation line.
                if (dsCP.getInt("SrcIt2_") != 0) {
                    if (!dsCP.locate("SrcNo_;SrcIt2_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_"))) {
                        dataOut.delete();
                        continue;
                    } else {
                        dataOut.setValue("It_", dsCP.getInt("It_"));
                        dataOut.setValue("Remark_", dsCP.getString("Remark_"));
                    }
                }
            }

            // Returns (BG) are negated in both amount and quantity; an unexpected type throws
            // TBNotSupportException, which ends the whole selectDetailCP call.
            switch (TBType.of(tb)) {
                case AA -> {
                    dataOut.setValue("Subject_", "商品采购进货");
                    dataOut.setValue("Amount_", amount);
                    dataOut.setValue("Num_", num);
                }
                case AB -> {
                    dataOut.setValue("Amount_", amount);
                    dataOut.setValue("Num_", num);
                    dataOut.setValue("Subject_", "商品直接进货");
                }
                case BG -> {
                    dataOut.setValue("Subject_", "进货退回单");
                    dataOut.setValue("Amount_", -amount);
                    dataOut.setValue("Num_", -num);
                }
                default -> throw new TBNotSupportException(tb);
            }
        }
    }

    /**
     * Escapes a value for use inside double quotes: each backslash is doubled and each quote
     * doubled, so a"b becomes a""b, and null becomes an empty string.
     */
    private static String quoteValue(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("\"", "\"\"");
    }

    /**
     * Totals final invoice lines per source line. Lines with an IVNo_, which are red reversals,
     * count negatively: 1000 invoiced and 300 reversed gives IVAmount_ 700. tbNos must already be
     * the quoted list built in selectDetailCP.
     */
    private String buildIvSql(String corpNo, String tbNos) {
        SqlText ivSql = new SqlText(SqlServerType.Mysql);
        ivSql.add("select SrcNo_,SrcIt_,");
        ivSql.add("sum(case when (IVNo_<>'' and IVNo_ is not null) then -Amount_ else Amount_ end) as IVAmount_,");
        ivSql.add("sum(case when (IVNo_<>'' and IVNo_ is not null) then -Num_ else Num_ end) as IVNum_");
        ivSql.add("from %s", "t_invoice_b");
        ivSql.add("where CorpNo_=\"%s\" and SrcNo_ in(%s) and final_=1", corpNo, tbNos);
        ivSql.add("group by SrcNo_,SrcIt_");

        return ivSql.text();
    }

    // 采购核销单明细导入
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet importDetailCP(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        // 发票单号
        String tbNo = headIn.getString("TBNo_");

        // 开启事务
        try (Transaction tx = new Transaction(handle)) {
            // Unlike importCP, this runs in its own transaction and matches on all four link
            // fields, so the same reconciliation line may be imported again for a different source
            // line.
            EntityOne<InvoiceEntityH> head = EntityOne.open(handle, InvoiceEntityH.class, tbNo);
            EntityMany<InvoiceEntityB> body = EntityMany.open(handle, InvoiceEntityB.class, tbNo);

            DataSet dsB = body.dataSet();
            double tax = 0;
            double taxRate = head.get().getTaxRate_();
            // 传入前端的数据
            DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
            data.first();
            while (data.fetch()) {
                if (!dsB.locate("CRNo_;CRIt_;SrcNo_;SrcIt_", data.getString("TBNo_"), data.getInt("It_"), data.getString("SrcNo_"), data.getString("SrcIt_"))) {
                    body.insert(item -> {
                        item.setTBNo_(tbNo);
                        // It_ is the entity list's size plus one, so after each insert the next
                        // new line continues the numbering.
                        item.setIt_(body.size() + 1);
                        item.setSrcNo_(data.getString("SrcNo_"));
                        item.setSrcTB_(data.getString("SrcTB_"));
                        item.setSrcIt_(data.getInt("SrcIt_"));
                        item.setRemark_(data.getString("Remark_"));
                        item.setAmount_(data.getDouble("Amount_"));
                        item.setCRNo_(data.getString("TBNo_"));
                        item.setCRIt_(data.getInt("It_"));
                        item.setFinal_(false);
                        item.setTax_(Utils.roundTo((data.getDouble("Amount_") / (1 + taxRate) * taxRate), -2));

                        // Rows without a PartCode_ become service-type lines with empty part, spec
                        // and unit; rows with one become goods-type lines that keep them.
                        if (Utils.isEmpty(data.getString("PartCode_"))) {//服务型
                            item.setType_(InvoiceEntityB.InvoiceBTypeEnum.服务型);
                            item.setSubject_(data.getString("Subject_"));
                            item.setNum_(data.getDouble("Num_"));
                            item.setOriUP_(data.getDouble("OriUP_"));
                            item.setPartCode_("");
                            item.setDesc_(data.getString("Desc_"));
                            item.setSpec_("");
                            item.setUnit_("");
                        } else {//商品型
                            item.setType_(InvoiceEntityB.InvoiceBTypeEnum.商品型);
                            item.setSubject_(data.getString("Subject_"));
                            item.setNum_(data.getDouble("Num_"));
                            item.setOriUP_(data.getDouble("OriUP_"));
                            item.setPartCode_(data.getString("PartCode_"));
                            item.setDesc_(data.getString("Desc_"));
                            item.setSpec_(data.getString("Spec_"));
                            item.setUnit_(data.getString("Unit_"));
                        }
                    });
                    tax += dsB.getDouble("Tax_");
                }
            }
            double amount = dsB.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();//求明细所有金额总和

            // The lambda below needs an effectively final value, so the accumulated tax is copied
            // into tmp first.
            double tmp = tax;
            head.update(item -> {
                // As in importCP, Amount_ is recomputed from every line while Tax_ is increased
                // only by the tax of the lines added in this call.
                item.setAmount_(amount);
                item.setTax_(item.getTax_() + tmp);
            });

            tx.commit();
        }
        return new DataSet().setState(1);
    }

    // 创建蓝字发票对应的红字冲销
    public DataSet createRedIV(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException, DataQueryException {
        // download loads the original invoice with its lines or throws, and only an effective
        // original can be reversed.
        DataValidateException.stopRun("发票单号不允许为空！", !headIn.hasValue("TBNo_"));
        // 读取原发票
        DataSet dataIn = this.download(handle, headIn);
        DataRow row = dataIn.head();

        DataValidateException.stopRun("发票未生效，请刷新后重试！", row.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效);

        // 生成红字发票单号
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IV);

        // The new number must not already be used; orElseInsert then creates the red header as a
        // draft, copying date, supplier, manage number, invoice type and tax rate from the
        // original.
        EntityOne<InvoiceEntityH> entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo)
                .isPresentThrow(() -> new DataQueryException(String.format("发票 %s 已存在，请重新新增！", tbNo)));

        entityH.orElseInsert(item -> {
            item.setTBDate_(row.getDatetime("TBDate_"));
            item.setTB_(TBType.VP.name());
            item.setTBNo_(tbNo);
            item.setObjCode_(row.getString("ObjCode_"));
            item.setObjName_(row.getString("ObjName_"));
            item.setManageNo_(row.getString("ManageNo_"));
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
            item.setInvoiceType_(row.getEnum("InvoiceType_", InvoiceEntityH.InvoiceTypeEnum.class));
            item.setIsRed_(true);
            item.setTaxRate_(row.getDouble("TaxRate_"));
        });

        double amount = 0;
        double tax = 0;

        EntityMany<InvoiceEntityB> entityB = EntityMany.open(handle, InvoiceEntityB.class, tbNo);
        // Every original line is copied with its positive amount and tax. IVNo_ and IVIt_ point
        // back to the original line, and that link is what isToRed, checkAmountRed and buildIvSql
        // rely on.
        while (dataIn.fetch()) {
            entityB.insert(item -> {
                item.setTBNo_(tbNo);
                item.setIt_(dataIn.recNo());
                item.setSrcNo_(dataIn.getString("SrcNo_"));
                item.setSrcIt_(dataIn.getInt("SrcIt_"));
                item.setSubject_(dataIn.getString("Subject_"));
                item.setAmount_(dataIn.getDouble("Amount_"));
                item.setCRNo_(dataIn.getString("CRNo_"));
                item.setCRIt_(dataIn.getInt("CRIt_"));
                item.setFinal_(false);
                item.setTax_(dataIn.getDouble("Tax_"));
                item.setType_(dataIn.getEnum("Type_", InvoiceEntityB.InvoiceBTypeEnum.class));
                item.setPartCode_(dataIn.getString("PartCode_"));
                item.setDesc_(dataIn.getString("Desc_"));
                item.setSpec_(dataIn.getString("Spec_"));
                item.setUnit_(dataIn.getString("Unit_"));
                item.setNum_(dataIn.getDouble("Num_"));
                item.setOriUP_(dataIn.getDouble("OriUP_"));
                item.setIVNo_(dataIn.getString("TBNo_"));
                item.setIVIt_(dataIn.getInt("It_"));
            });

            // Totals are rounded to four decimals at each step, so small floating errors do not
            // build up over many lines.
            amount = Utils.roundTo(amount + dataIn.getDouble("Amount_"), -4);
            tax = Utils.roundTo(tax + dataIn.getDouble("Tax_"), -4);
        }

        entityH.get().setAmount_(amount);
        entityH.get().setTax_(tax);
        entityH.get().post();

        // The returned data is the new red header, carrying its new number for the caller.
        return entityH.dataSet().setOk();
    }

    /**
     * The number is read from the lower-case key tbNo, not TBNo_ as elsewhere in this service;
     * input rows are always appended and never matched to existing lines.
     */
    @DataValidate(value = "tbNo", message = "单号不允许为空！")
    public DataSet save(IHandle handle, final DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        // 发票单号
        String tbNo = headIn.getString("tbNo");

        EntityOne<InvoiceEntityH> head = EntityOne.open(handle, InvoiceEntityH.class, tbNo);
        EntityMany<InvoiceEntityB> body = EntityMany.open(handle, InvoiceEntityB.class, tbNo);

        List<InvoiceEntityB> invoices = new ArrayList<>();
        double taxRate = head.get().getTaxRate_();
        while (dataIn.fetch()) {
            // With 2 stored lines and 3 input rows, the new lines get It_ 3, 4 and 5.
            InvoiceEntityB invoice = new InvoiceEntityB();
            invoice.setTBNo_(tbNo);
            // 明细尚未写入，序号需加上本次已生成的条数
            invoice.setIt_(body.size() + invoices.size() + 1);
            invoice.setSubject_(dataIn.getString("Subject_"));
            invoice.setUnit_(dataIn.getString("Unit_"));
            invoice.setAmount_(dataIn.getDouble("Amount_"));
            invoice.setNum_(dataIn.getDouble("Num_"));
            // The unit price is amount divided by quantity, rounded to 4 decimals; a zero quantity gives 0.
            invoice.setOriUP_(dataIn.getDouble("Num_") == 0 ? 0 : Utils.roundTo(dataIn.getDouble("Amount_") / dataIn.getDouble("Num_"), -4));
            // Tax uses the same tax-inclusive formula as the import methods: 226 at rate 0.13
            // gives 26.00.
            invoice.setTax_(Utils.roundTo(dataIn.getDouble("Amount_") / (1 + taxRate) * taxRate, -2));

            invoices.add(invoice);
        }
        body.insert(invoices);

        // Both totals are recomputed from every line after the insert, so unlike the import
        // methods the header's Tax_ is the full sum rather than an increment.
        double amount = body.dataSet().records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();//求明细所有金额总和
        double tax = body.dataSet().records().stream().mapToDouble(row -> row.getDouble("Tax_")).sum();//求明细所有税额总和

        head.update(item -> {
            item.setAmount_(amount);
            item.setTax_(tax);
        });

        return new DataSet().setOk();
    }

}
