/*
 * Serves invoice documents whose headers live in t_invoice_h, keyed by company and document
 * number, with lines tied to the header through TBNo_. The service can search headers, create an
 * empty header, load a header with its lines, save edits, add a line, total effective invoices by
 * type, revoke a workflow, and build an invoice from supplied rows. modify, appendBody and
 * createVRVP keep the header's Amount_ and Tax_ as the sums of line amounts and taxes.
 * createVPList checks each invoice application through another service, passes it to createVRVP,
 * and writes the new invoice number back onto the application, committing only after the whole
 * batch.
 */
package site.obvoro.finance.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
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
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.io.IOException;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.finance.entity.InvoiceApplyHEntity;
import site.obvoro.finance.entity.InvoiceEntityB;
import site.obvoro.finance.entity.InvoiceEntityH;

/**
 * Registered as a Spring component; every public method takes the caller's handle, which supplies
 * the company code that scopes all reads and writes and the user code recorded on new headers.
 */
@Component
@LastModified(main = "张三", name = "张三", date = "2024-03-04")
public class SvrInvoiceInfo implements IService {

    // 发票资料查询
    public DataSet search(IHandle handle, DataRow headIn) throws IOException, ServiceExecuteException {
        // Header search limited to the caller's company and to the TBDate_From to TBDate_To range
        // from the request; the result is opened read-only.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBDate_,TBNo_,ObjCode_,ObjName_,ManageNo_,Amount_,Status_,Final_,InvoiceNo_,");
        query.add("Remark_,UpdateUser_,UpdateDate_,AppUser_,AppDate_,TB_,Tax_");
        query.add("from %s", "t_invoice_h");
        SqlWhere where = query.addWhere(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("TBNo_").eq("InvoiceNo_");
        //用于区分进项或销项
        if (headIn.hasValue("TB_")) {
            where.eq("TB_", headIn.getString("TB_"));
        }
        // SaleCode_ and BuyCode_ both filter on ObjCode_, so the object code holds whichever party
        // the request names.
        if (headIn.hasValue("SaleCode_")) {
            where.eq("ObjCode_", headIn.getString("SaleCode_"));
        }
        if (headIn.hasValue("BuyCode_")) {
            where.eq("ObjCode_", headIn.getString("BuyCode_"));
        }
        // 按单据状态筛选，-2 表示排除已作废
        if (headIn.hasValue("Status_")) {
            // A status at or above the ordinal of 未生效 is matched exactly, and the string "-2"
            // instead excludes voided documents; any other value below that ordinal adds no status
            // condition.
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else if ("-2".equals(headIn.getString("Status_"))) {
                where.neq("Status_", TBStatusEnum.已作废);
            }
        }
        // The search text is matched anywhere inside Remark_, IFNo_ or ManageNo_; the three tests
        // are joined by OR and the group is ANDed with the other conditions.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("IFNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.openReadonly();

        // Only rows in status 已送签 get a CheckRecord value, fetched per document from the workflow
        // service's getAuditRecord; a failed lookup throws and aborts the whole search.
        while (query.fetch()) {
            if (query.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of("TBNo_", query.getString("TBNo_")))
                        .getHeadOutElseThrow().getString("result");
                // Each <br> in the audit text is replaced with &nbsp;, so the stored value carries
                // no line-break tags.
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        // State 1 marks success, and the query itself, including the added CheckRecord values, is
        // the result.
        return query.setState(1);
    }

    @DataValidate(value = "ObjName_", message = "对象简称不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        // 建立单据编号
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IV);

        // 检查是否已存在发票，如果存在提醒重新建立，避免生成重单
        MysqlQuery query = new MysqlQuery(handle);
        // The number just produced by BuildTBNo is looked up for this company; if a header already
        // holds it the call fails, so an existing invoice is never overwritten.
        query.add("select * from %s", "t_invoice_h");
        query.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        query.open();
        if (!query.eof()) {
            throw new WorkingException(String.format("发票 %s 已存在，请重新新增！", tbNo));
        }

        // The new header copies only the listed fields from the request and starts as 未生效 with
        // Final_ false; both the update and application stamps are the caller and the current
        // time, and Amount_ and Tax_ are left for later line additions to fill.
        query.append();
        String[] feilds = new String[]{"ObjCode_", "ObjName_", "TaxRate_", "Remark_", "InvoiceNo_", "TB_", "IFNo_"};
        query.current().copyValues(headIn, feilds);
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("TBDate_", new FastDate());
        query.setValue("TBNo_", tbNo);
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("Status_", TBStatusEnum.未生效);
        query.setValue("Final_", false);
        query.setValue("UpdateDate_", new Datetime());
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("AppUser_", handle.getUserCode());
        query.post();

        // Only the new document number is returned, in the head.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    // 打开单据资料
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, ServiceExecuteException {
        String tbNo = headIn.getString("TBNo_");

        // A missing header raises TBNoNotFindException; storage is disabled on both datasets
        // because the names added below are for the returned result only.
        DataRow head = EntityOne.open(handle, InvoiceEntityH.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo))
                .dataSet().disableStorage().current();

        DataSet dataOut = EntityMany.open(handle, InvoiceEntityB.class, tbNo).dataSet().disableStorage();

        // When ObjName_ is empty it is filled from the batch cache by ObjCode_: type CP looks
        // among customers, and every other type looks among suppliers.
        boolean isCP = TBType.CP.name().equals(head.getString("TB_"));
        // 对象简称
        if (!head.hasValue("ObjName_")) {
            String objName = "";
            if (isCP) {
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
                objName = cl.getOrDefault(CusInfoEntity::getName_, head.getString("ObjCode_"));
            } else {
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(handle, SupInfoEntity.class);
                objName = sl.getOrDefault(SupInfoEntity::getName_, head.getString("ObjCode_"));
            }
            head.setValue("ObjName_", objName);
        }

        // 本公司简称
        String shortName = OurInfoList.getShortName(handle.getCorpNo());
        // CorpName_, UpdateName_ and AppName_ are display names resolved from the company code and
        // the two stored user codes.
        head.setValue("CorpName_", shortName);

        // 填充用户名称
        head.setValue("UpdateName_", UserList.getName(head.getString("UpdateUser_")));
        head.setValue("AppName_", UserList.getName(head.getString("AppUser_")));

        // The header values go into the lines dataset's head, so one result carries the header in
        // its head and the lines as records.
        dataOut.head().copyValues(head);
        return dataOut.setState(1);
    }

    // 保存单据资料
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");

        EntityOne<InvoiceEntityH> entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        InvoiceEntityH h = entityH.get();

        EntityMany<InvoiceEntityB> entityB = EntityMany.open(handle, InvoiceEntityB.class, tbNo);

        // Effective documents are rejected; every other status can still be saved.
        if (h.getStatus_() == TBStatusEnum.已生效) {
            throw new WorkingException("已确认的单据不可以进行修改保存！");
        }

        // 表头更新
        DataRow row = new DataRow();
        row.copyValues(entityH.current());
        for (FieldMeta meta : headIn.fields()) {
            String code = meta.code();
            if (row.fields().exists(code) && !"Status_".equals(code)) {
                row.setValue(code, headIn.getValue(code));
            }
        }
        // h is rebuilt from the stored header, overlaid with the header fields that were sent,
        // except Status_. Amount_ and Tax_ are overwritten below, so any header totals the client
        // sends are ignored.
        h = row.asEntity(InvoiceEntityH.class);

        // 表体更新
        // 如果不存在则删除
        entityB.deleteIf(item ->
                !dataIn.locate("It_", item.getIt_())
        );

        // amounts[0] accumulates line Amount_ and amounts[1] line Tax_; an array is used because
        // the lambda cannot reassign a local variable.
        double[] amounts = new double[]{0, 0};
        entityB.updateAll(item -> {
            // locate moves dataIn's cursor onto the matching record, so the reads that follow take
            // that record's values; lines not found are left as stored, though the deletion above
            // has already dropped them.
            if (dataIn.locate("It_", item.getIt_())) {
                item.setAmount_(dataIn.getDouble("Amount_"));
                item.setRemark_(dataIn.getString("Remark_"));
                item.setSubject_(dataIn.getString("Subject_"));
                item.setTax_(dataIn.getDouble("Tax_"));
                item.setNum_(dataIn.getDouble("Num_"));
                // It_ is reassigned from findRecNo only after the incoming values are copied,
                // because the match above relies on the old It_.
                item.setIt_(item.findRecNo());
            }
            amounts[0] += item.getAmount_();
            amounts[1] += item.getTax_();
        });

        // Header totals are replaced by the recomputed sums; for example, lines of 100 and 50 with
        // taxes 11.5 and 5.75 give Amount_ 150 and Tax_ 17.25.
        h.setAmount_(amounts[0]);
        h.setTax_(amounts[1]);
        entityH.post(h);
        // The saved lines are returned with the posted header values in the head.
        DataSet dataOut = entityB.dataSet().disableStorage();
        dataOut.head().copyValues(entityH.current());
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet appendBody(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        String tbNo = headIn.getString("TBNo_");
        EntityOne<InvoiceEntityH> entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        InvoiceEntityH h = entityH.get();
        // Lines cannot be added to an effective document.
        if (h.getStatus_() == TBStatusEnum.已生效) {
            throw new WorkingException("已生效的单据不可以进行修改新增！");
        }
        EntityMany<InvoiceEntityB> entityB = EntityMany.open(handle, InvoiceEntityB.class, tbNo);
        InvoiceEntityB b = entityB.newEntity();
        b.setTBNo_(tbNo);
        // The new line number is one past the current line count, so a header with three lines
        // gets It_ 4.
        b.setIt_(entityB.size() + 1);
        // Source links are set only when SrcNo_ is sent, with CRIt_ and CRNo_ taken from the CPIt_
        // and CPNo_ request fields.
        if (headIn.hasValue("SrcNo_")) {
            b.setSrcNo_(headIn.getString("SrcNo_"));
            b.setCRIt_(headIn.getInt("CPIt_"));
            b.setCRNo_(headIn.getString("CPNo_"));
        }
        b.setOriUP_(headIn.getDouble("OriUP_"));
        b.setNum_(headIn.getDouble("Num_"));
        // Line amount is quantity times unit price, e.g. 2 × 56.5 = 113.
        b.setAmount_(b.getNum_() * b.getOriUP_());
        b.setSubject_(headIn.getString("Subject_"));
        b.setRemark_(headIn.getString("Remark_"));
        // Tax is extracted from the tax-inclusive amount as amount / (1 + rate) × rate, rounded to
        // two decimals; 113 at rate 0.13 gives 113 / 1.13 × 0.13 = 13.00.
        double tax = Utils.roundTo(b.getAmount_() / (1 + h.getTaxRate_()) * h.getTaxRate_(), -2);
        b.setTax_(tax);
        b.post();
        // The header totals grow by the new line's values instead of being recomputed from all
        // lines.
        h.setAmount_(h.getAmount_() + b.getAmount_());
        h.setTax_(h.getTax_() + b.getTax_());
        h.post();
        return new DataSet().setState(1);
    }

    public DataSet searchCheck(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // Sums Amount_ and Tax_ of effective headers per TB_; the months are compared as yyyyMM
        // strings, so YMFrom 202401 and YMTo 202403 cover January to March.
        query.add("select TB_,sum(Amount_) as Amount_,sum(Tax_) as Tax_ from %s", "t_invoice_h");
        SqlWhere where = query.addWhere(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("date_format(TBDate_, \"%Y%m\")", headIn.getString("YMFrom"), headIn.getString("YMTo"));
        where.eq("Status_", TBStatusEnum.已生效);
        where.build();
        query.add("group by TB_").openReadonly();

        // The output always has three rows: 销项 from VR totals, 进项 from VP totals, and 差值 as VR
        // minus VP, e.g. 1000 − 600 = 400; a type with no effective invoices leaves its row
        // without amounts.
        DataSet dataOut = new DataSet();
        DataRow differ = new DataRow();
        differ.setValue("TB_", "差值");
        dataOut.append().setValue("TB_", "销项");
        if (query.locate("TB_", TBType.VR.name())) {
            dataOut.setValue("Amount_", query.getDouble("Amount_"));
            dataOut.setValue("Tax_", query.getDouble("Tax_"));
            differ.setValue("Amount_", query.getDouble("Amount_"));
            differ.setValue("Tax_", query.getDouble("Tax_"));
        }
        dataOut.append().setValue("TB_", "进项");
        if (query.locate("TB_", TBType.VP.name())) {
            dataOut.setValue("Amount_", query.getDouble("Amount_"));
            dataOut.setValue("Tax_", query.getDouble("Tax_"));
            differ.setValue("Amount_", differ.getDouble("Amount_") - query.getDouble("Amount_"));
            differ.setValue("Tax_", differ.getDouble("Tax_") - query.getDouble("Tax_"));
        }
        dataOut.append().copyRecord(differ);
        return dataOut.setState(1).disableStorage();
    }

    // 撤销工作流
    public DataSet updateFlowH_B(IHandle handle, DataSet dataIn)
            throws DataValidateException, TBNoNotFindException, ServiceExecuteException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        // This method carries no validation annotation, so the empty document number is checked
        // here.
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }
        // The workflow is revoked only after the status check below has passed.

        // 撤销同时将主表改回未生效
        EntityOne<InvoiceEntityH> entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        InvoiceEntityH h = entityH.get();
        // An effective document cannot be revoked; the workflow call below runs only after this
        // check passes.
        if (h.getStatus_() == TBStatusEnum.已生效) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        // After the workflow is revoked, the header is posted back as 未生效.
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        h.setStatus_(TBStatusEnum.未生效);
        entityH.post(h);
        // For VR invoices, the application whose IVNo_ points at this document is reset to 已接收
        // through the finance service, and a failed call throws.
        if (h.getTB_().equals(TBType.VR.name())) {
            DataRow in = DataRow.of("IVNo_", tbNo, "ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.已接收);
            FinanceServices.SvrCRInvoiceApply.updateApplyStatus.callLocal(handle, in).isOkElseThrow();
        }
        return new DataSet().setState(1);
    }

    public DataSet createVRVP(IHandle handle, DataSet dataIn) {
        DataRow head = dataIn.head();

        // The number is generated inside the transaction, and orElseInsert creates the header
        // because no header exists yet for a fresh number.
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IV);
            TBType tb = TBType.of(head.getString("TB_"));
            EntityOne<InvoiceEntityH> entityH = EntityOne.open(handle, InvoiceEntityH.class, tbNo);
            entityH.orElseInsert(item -> {
                item.setTBDate_(new FastDate());
                item.setTB_(tb.name());
                item.setTBNo_(tbNo);
                item.setObjCode_(head.getString("ObjCode_"));
                item.setObjName_(head.getString("ObjName_"));
                item.setInvoiceNo_(head.getString("InvoiceNo_"));
                item.setAmount_(0.00);
                item.setStatus_(TBStatusEnum.未生效);
                item.setFinal_(false);
                item.setRemark_(head.getString("Remark_"));
                item.setTax_(0.00);
                item.setTaxRate_(head.getDouble("TaxRate_"));
                // 发票申请单编号
                item.setIFNo_(head.getString("IFNo_"));
            });
            InvoiceEntityH h = entityH.get();
            EntityMany<InvoiceEntityB> entityB = EntityMany.open(handle, InvoiceEntityB.class, tbNo);
            // The head supplies header fields, and each record of dataIn becomes one line; the
            // header's Amount_ and Tax_ start at zero and grow with every posted line.
            while (dataIn.fetch()) {
                InvoiceEntityB b = entityB.newEntity();
                b.setPartCode_(dataIn.getString("PartCode_"));
                b.setDesc_(dataIn.getString("Desc_"));
                b.setSpec_(dataIn.getString("Spec_"));
                b.setTBNo_(tbNo);
                b.setIt_(dataIn.getInt("It_"));
                b.setAmount_(dataIn.getDouble("Amount_"));
                b.setSubject_(dataIn.getString("Subject_"));
                b.setRemark_(dataIn.getString("Remark_"));
                b.setNum_(dataIn.getDouble("Num_"));
                b.setOriUP_(dataIn.getDouble("OriUP_"));
                b.setUnit_(dataIn.getString("Unit_"));
                b.setSrcTB_(dataIn.getString("SrcTB_"));
                b.setSrcNo_(dataIn.getString("SrcNo_"));
                b.setSrcIt_(dataIn.getInt("SrcIt_"));
                // VP lines take their link from the CPNo_ and CPIt_ fields, and every other type
                // takes it from CRNo_ and CRIt_.
                if (tb == TBType.VP) {
                    b.setCRNo_(dataIn.getString("CPNo_"));
                    b.setCRIt_(dataIn.getInt("CPIt_"));
                } else {
                    b.setCRNo_(dataIn.getString("CRNo_"));
                    b.setCRIt_(dataIn.getInt("CRIt_"));
                }
                // 优先使用传入的税额，否则按税率从含税金额推算
                double tax = 0;
                if (dataIn.current().hasValue("Tax_")) {
                    tax = dataIn.getDouble("Tax_");
                } else {
                    tax = Utils.roundTo(b.getAmount_() / (1 + h.getTaxRate_()) * h.getTaxRate_(), -2);
                }
                b.setTax_(tax);
                entityB.post(b);
                h.setAmount_(h.getAmount_() + b.getAmount_());
                h.setTax_(h.getTax_() + b.getTax_());
            }
            // The header is posted once after all lines; an exception before commit leaves the
            // transaction uncommitted.
            entityH.post(h);
            tx.commit();
            DataSet dataOut = new DataSet();
            // The result holds only the new invoice number, which createVPList reads back.
            dataOut.head().setValue("TBNo_", tbNo);
            return dataOut.setState(1);
        }
    }

    // 生成采购发票
    public DataSet createVPList(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // Each record of dataIn names one invoice application by TBNo_, and each application
            // yields one purchase invoice.
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                ServiceSign svr = FinanceServices.SvrCPInvoiceApply.download.callLocal(handle,
                        DataRow.of("TBNo_", tbNo));
                // A failed application download stops the batch with that service's own message.
                DataValidateException.stopRun(svr.message(), svr.isFail());
                DataSet ds = svr.dataOut();
                // 判断是否生效
                DataValidateException.stopRun(String.format("发票申请单 %s 未生效，请重新选择！", tbNo),
                        ds.head().getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效);
                // 判断单据是否已经开过票
                DataValidateException.stopRun(String.format("发票申请单 %s 还未开票，请重新选择！", tbNo),
                        ds.head().getInt("ApplyStatus_") != InvoiceApplyHEntity.ApplyStatus.已开票.ordinal());
                // 判断是否已经登记过
                DataValidateException.stopRun(String.format("发票申请单 %s 已登记过进行发票，请勿重复登记！", tbNo),
                        !Utils.isEmpty(ds.head().getString("IVNo_")));

                // The input for createVRVP takes party, tax rate, remark and invoice number from
                // the application head, sets TB_ to VP and IFNo_ to the application number, and
                // uses the application's records as the invoice lines.
                DataSet dataSet = new DataSet();
                dataSet.head().copyValues(ds.head(), new String[]{"ObjCode_", "ObjName_", "TaxRate_", "Remark_", "InvoiceNo_"});
                dataSet.head().setValue("TB_", TBType.VP.name()).setValue("IFNo_", tbNo);
                dataSet.appendDataSet(ds);

                // 新建采购发票
                String vpNo = createVRVP(handle, dataSet).head().getString("TBNo_");
                dataOut.append().setValue("TBNo_", vpNo);

                // 回写采购发票单号
                EntityOne<InvoiceApplyHEntity> open = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo);
                // Writing IVNo_ back makes a later run fail the already-registered check for this
                // application.
                open.update(item -> item.setIVNo_(vpNo));
            }
            // The commit runs only after every application has been handled, so a failure anywhere
            // stops the batch before anything is committed.
            tx.commit();
        }
        return dataOut.setState(1);
    }
}
