package site.obvoro.finance.cp.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Trana2b;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.message.sender.MVSubscribeSender;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.task.ProducerHandle;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.finance.entity.InvoiceApplyBEntity;
import site.obvoro.finance.entity.InvoiceApplyHEntity;
import site.obvoro.finance.entity.InvoiceEntityB;
import site.obvoro.mis.other.HistoryLevel;

/**
 * A Spring component with no fields, so each service method works only from the handle and the
 * rows passed in.
 */
@Component
@LastModified(name = "张三", date = "2024-01-29")
public class SvrCPInvoiceApply implements IService {

    /**
     * Lists the current company's application headers with TB_ equal to CP, filtered by date
     * range, optional exact fields from headIn, status and a free-text search. Each returned row
     * gets ObjName_ from the supplier cache.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException, IOException {
        SqlWhere where = SqlWhere.create(handle, InvoiceApplyHEntity.class).setDataRow(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"),
                headIn.getFastDate("TBDate_To"));
        where.eq("TBNo_").eq("TB_", TBType.CP.name())
                .eq("ObjCode_").eq("InvoiceNo_");
        // ApplyStatus_ is filtered only when the caller supplies it.
        if (headIn.hasValue("ApplyStatus_")) {
            where.eq("ApplyStatus_", headIn.getInt("ApplyStatus_"));
        }
        if (headIn.hasValue("Status_")) {
            // A value at or above the ordinal of 未生效 filters on that exact status. The string -2
            // instead selects everything except voided documents. Any other negative value, such
            // as -1, adds no status condition.
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal())
                where.eq("Status_", headIn.getInt("Status_"));
            else if ("-2".equals(headIn.getString("Status_")))
                where.neq("Status_", TBStatusEnum.已作废);
        }
        // The search text is matched as a substring of Remark_, ManageNo_ or IVNo_, joined by OR
        // inside one AND group, so a match in any one of the three is enough.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("IVNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        EntityMany<InvoiceApplyHEntity> entityH = EntityMany.open(handle, InvoiceApplyHEntity.class, where.build());
        // The supplier cache is loaded once in a batch, so the loop below fills names without a
        // query for each row.
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // Storage is disabled before the loop so the display-only ObjName_ values written into the
        // rows are part of the returned set only.
        DataSet ds = entityH.dataSet().disableStorage();
        while (ds.fetch())
            ds.setValue("ObjName_", sl.getOrDefault(SupInfoEntity::getName_, ds.getString("ObjCode_")));
        return ds.setState(1);
    }

    @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空")
    public DataSet append(IHandle handle, DataRow headIn)
            throws WorkingException, SupNotFindException {
        // Creates an empty draft header for the supplier in ObjCode_ and returns the new number in
        // the head. Lines are added afterwards by importCP, importDetailCP or modify.
        String supCode = headIn.getString("ObjCode_");
        // 增加单头
        EntityOne<SupInfoEntity> supOne = EntityOne.open(handle, SupInfoEntity.class, supCode)
                .isEmptyThrow(() -> new SupNotFindException(supCode));

        // A new IF number is generated. The open with isPresentThrow makes the call fail if a
        // header with that number already exists, instead of reusing it.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IF);
        // 单号已存在
        EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException(String.format("单据 %s 已存在，请重新新增！", tbNo)));

        double supTaxRate_ = supOne.get().getTaxRate_();
        // A supplier rate of 1 or more is read as a percentage, divided by 100 and rounded to four
        // decimals. A rate between 0 and 1 is kept as a fraction, and zero or negative rates
        // become 0. Example: 13 becomes 0.13, 0.06 stays 0.06 and -5 becomes 0.
        double taxRate_ = supTaxRate_ >= 1 ? Utils.roundTo(supTaxRate_ / 100, -4)
                : supTaxRate_ > 0 ? supTaxRate_ : 0;

        // Because the check above throws when the number exists, orElseInsert always inserts here.
        // The header starts with zero amount and tax, status 未生效, Final_ false and ApplyStatus_
        // 未接收.
        entityH.orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setTBDate_(new FastDate());
            item.setTBNo_(tbNo);
            item.setObjCode_(supCode);
            item.setAmount_(0.0);
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
            item.setTaxRate_(taxRate_);
            item.setTax_(0.0);
            item.setTB_(TBType.CP.name());
            item.setApplyStatus_(InvoiceApplyHEntity.ApplyStatus.未接收);
        });

        // 返回值
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        // Returns one application with its lines as rows and its header, plus display names, in
        // the head. It throws TBNoNotFindException when the number is unknown.
        String tbNo = headIn.getString("TBNo_");
        // 打开主档
        EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // The header is taken from a storage-disabled set, so the names added below stay display
        // values only.
        DataRow head = entityH.dataSet().disableStorage().current();
        // 打开从档
        DataSet dataOut = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo).dataSet().disableStorage();
        // 调用公共方法
        BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(handle, SupInfoEntity.class);
        // ObjName_, UpdateName_ and AppName_ are looked up from the supplier cache and the user
        // list. They are not columns of the header table.
        head.setValue("ObjName_", cl.getOrDefault(SupInfoEntity::getName_, head.getString("ObjCode_")));
        head.setValue("UpdateName_", UserList.getName(head.getString("UpdateUser_")));
        head.setValue("AppName_", UserList.getName(head.getString("AppUser_")));

        // All header fields, including the added names, are copied into the head of the line set
        // the caller receives.
        dataOut.head().copyValues(head);
        return dataOut.setState(1).disableStorage();
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        // Saves header edits and line edits from dataIn in one transaction. Lines missing from
        // dataIn are deleted, matched lines take the new values, and header Amount_ and Tax_ are
        // rebuilt from the lines that remain.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");

        try (Transaction tx = new Transaction(handle)) {
            // 打开单头
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            InvoiceApplyHEntity h = entityH.get();
            // 打开单身
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);

            // Only 已生效 is refused here; documents in any other status pass this check.
            if (h.getStatus_() == TBStatusEnum.已生效)
                throw new WorkingException("已确认的单据不可以进行修改保存！");

            // TBDate_ keeps its stored value unless the caller sends one. ManageNo_, Remark_ and
            // InvoiceNo_ are always overwritten with what headIn holds.
            if (headIn.hasValue("TBDate_"))
                h.setTBDate_(headIn.getFastDate("TBDate_"));
            h.setManageNo_(headIn.getString("ManageNo_"));
            h.setRemark_(headIn.getString("Remark_"));
            h.setInvoiceNo_(headIn.getString("InvoiceNo_"));

            // Deletion runs before updateAll and is keyed on It_. The renumbering below therefore
            // sees only lines the caller kept.
            entityB.deleteIf(item -> !dataIn.locate("It_", item.getIt_()));
            // A two-element array lets the lambda accumulate totals. Index 0 sums Amount_ and
            // index 1 sums Tax_ over every line that remains.
            double[] amounts = new double[] { 0, 0 };
            entityB.updateAll(item -> {
                if (dataIn.locate("It_", item.getIt_())) {
                    item.setAmount_(dataIn.getDouble("Amount_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setSubject_(dataIn.getString("Subject_"));
                    item.setTax_(dataIn.getDouble("Tax_"));
                    // Each edited line takes its record position as It_, which closes the gaps
                    // that the deletion left in the numbering.
                    item.setIt_(item.findRecNo());
                }
                amounts[0] += item.getAmount_();
                amounts[1] += item.getTax_();
            });
            h.setAmount_(amounts[0]);
            h.setTax_(amounts[1]);
            entityH.post(h);

            // 返回单身数据
            DataSet dataOut = entityB.dataSet().disableStorage();
            // The head of the returned set carries the saved header, so the caller sees the
            // recomputed totals. An exception before commit leaves the whole edit uncommitted.
            dataOut.head().copyValues(entityH.current());
            tx.commit();
            return dataOut.setState(1);
        }
    }

    @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空！")
    public DataSet selectCP(IHandle handle, DataRow headIn) {
        // Lists the supplier's Final_ statement lines dated up to TBDate_To, with the uninvoiced
        // part (Amount_ minus IVAmount_) returned as Amount_. It leaves out lines claimed by
        // another live application and lines already on application IFNo_.
        String supCode = headIn.getString("ObjCode_");
        String ifNo = headIn.getString("IFNo_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,h.TBDate_,h.ManageNo_,b.It_,b.SrcNo_,b.Subject_,(b.Amount_-b.IVAmount_) as Amount_,");
        query.add("b.Remark_,b.APStatus_,b.IVNo_,b.TaxAmount_ from %s h", "cpbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).lte("h.TBDate_", headIn.getFastDate("TBDate_To"))
                .eq("h.SupCode_", supCode);
        where.eq("b.Final_", 1);
        where.build();
        // NOT EXISTS removes any statement line that is referenced through CPNo_ and CPIt_ by an
        // application of this supplier that is neither voided nor rejected. A rejected or voided
        // application therefore releases its lines for selection again.
        query.add("and not exists(select ih.TBNo_ from %s ih", "t_invoice_applyh");
        query.add("inner join %s ib on ih.CorpNo_=ib.CorpNo_ and ih.TBNo_=ib.TBNo_", "t_invoice_applyb");
        query.add("where ih.CorpNo_='%s' and ih.ObjCode_='%s' and ih.Status_<>%s", handle.getCorpNo(),
                Utils.safeString(supCode), TBStatusEnum.已作废.ordinal());
        query.add("and ApplyStatus_<>%s and ib.CPNo_=b.TBNo_ and ib.CPIt_=b.It_)",
                InvoiceApplyHEntity.ApplyStatus.已拒绝.ordinal());
        // Lines whose IVAmount_ has reached Amount_ are fully invoiced and are excluded.
        query.add("and b.IVAmount_<b.Amount_");
        query.add("order by h.TBDate_,h.TBNo_,b.It_");
        query.openReadonly();
        // Lines already on application IFNo_ are located by CPNo_ and CPIt_ in the query result
        // and deleted from it, so they are not offered twice.
        EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, ifNo);
        entityB.forEach(item -> {
            if (query.locate("CPNo_;CPIt_", item.getCPNo_(), item.getCPIt_()))
                query.delete();
        });
        return query.setState(1);
    }

    @DataValidates({ @DataValidate(value = "ObjCode_", message = "供应商代码不允许为空！"),
            @DataValidate(value = "TBDate_From", message = "起始日期不允许为空！"),
            @DataValidate(value = "TBDate_To", message = "截止日期不允许为空！"),
    })
    public DataSet selectDetail(IHandle handle, DataRow headIn) throws TBNotSupportException {
        // Expands the supplier's statement lines into source-document detail rows. Only lines
        // whose payment document in apcashh is effective and dated in range are read. Their SrcNo_
        // values are grouped by source type, and one helper per type appends rows to dataOut. Rows
        // already taken by the supplier's draft applications are then removed.
        String supCode = headIn.getString("ObjCode_");
        DataSet dataOut = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        // The statement's SrcIt_ is returned as SrcIt2_. When a helper copies a statement row over
        // a source row, the SrcIt_ taken from the source document is therefore not overwritten,
        // and getAPTranA2B can still match on SrcIt2_.
        query.add("select h.TBNo_,ap.TBDate_,h.ManageNo_,b.It_,b.SrcNo_,b.SrcIt_ as SrcIt2_,b.Subject_,(b.Amount_-b.IVAmount_) as Amount_,");
        query.add("b.Remark_,b.APStatus_,b.IVNo_,b.TaxAmount_,b.SrcTB_,b.SrcTB_ as TB_ from %s h", "cpbillh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        query.add("inner join %s ap on b.CorpNo_=ap.CorpNo_ and b.APNo_=ap.TBNo_", "apcashh");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo())
                .between("ap.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"))
                .eq("h.SupCode_", supCode);
        where.eq("b.Final_", 1);
        where.eq("ap.Status_", TBStatusEnum.已生效);
        if (headIn.hasValue("SearchText_")) {
            // The search text is matched as a substring of either the statement number or the
            // source number.
            String searchText = headIn.getString("SearchText_");
            where.AND().like("b.TBNo_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.SrcNo_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.neq("APStatus_", CPBillBEntity.APStatusEnum.待冲账);
        where.build();
        // Absolute values keep negative lines, such as returns, open while part of them remains.
        // Example: Amount_ -100 with IVAmount_ -40 passes because 40 is less than 100.
        query.add("and abs(b.IVAmount_)<abs(b.Amount_)");
        query.add("order by h.TBDate_,h.TBNo_,b.It_");
        DataSet dsCP = query.openReadonly(); // 所有的对账单
        // Builds, for each SrcTB_, a comma-separated list of quoted source numbers such as
        // "A1","A2". buildIvSql and the helper queries place this text inside an SQL IN list.
        Map<String, String> srcNoMap = query.records().stream().distinct()
                .collect(Collectors.groupingBy(item -> item.getString("SrcTB_"),
                        Collectors.mapping(item -> String.format("\"%s\"", item.getString("SrcNo_")),
                                Collectors.joining(","))));
        for (String tb : srcNoMap.keySet()) {
            // Source types that have no case in this switch add no rows to the result.
            switch (TBType.of(tb)) {
                case AA: // 采购进货
                case AB: // 直接进货
                case BG: // 进货退回
                    getAPTranA2B(handle, dataOut, dsCP, srcNoMap.get(tb), tb);
                    break;
                case PA: // 开支费用
                case PB: // 费用冲销
                    getPAPBDeptB(handle, dataOut, dsCP, srcNoMap.get(tb), tb);
                    break;
                case AF: // 资产进货
                    getAPWareAFB(handle, dataOut, dsCP, srcNoMap.get(tb));
                    break;
                case AU: // 办公用品进货
                    getAPChargeB(handle, dataOut, dsCP, srcNoMap.get(tb));
                    break;
                case TC: // 物流运单
                    getArrangeCarTC(handle, dataOut, dsCP, srcNoMap.get(tb));
                    break;
            }
        }
        // Collects the supplier's draft applications. Their lines are hidden from the result,
        // while effective and voided applications are not considered here.
        List<String> list = EntityQuery.findMany(handle, InvoiceApplyHEntity.class, sqlWhere -> {
            sqlWhere.eq("ObjCode_", supCode).eq("Status_", TBStatusEnum.未生效);
        }).stream().map(InvoiceApplyHEntity::getTBNo_).toList();
        if (!Utils.isEmpty(list)) {
            EntityQuery.findMany(handle, InvoiceApplyBEntity.class, sqlWhere -> {
                sqlWhere.in("TBNo_", list);
            }).forEach(item -> {
                // A row is dropped only when statement number, statement line, source number and
                // source line all match one line of a draft application.
                if (dataOut.locate("TBNo_;It_;SrcNo_;SrcIt_", item.getCPNo_(), item.getCPIt_(), item.getSrcNo_(),
                        item.getSrcIt_()))
                    dataOut.delete();
            });
        }
        return dataOut.setState(1);
    }

    private void getAPChargeB(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos) {
        // Appends one row for each office-supply source line whose remaining amount is positive
        // and whose document appears on a statement. Item class name and spec are included, and
        // Subject_ is set to a fixed text.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,src.It_,c.WareName_ as Desc_,WareSpec_ as Spec_,src.Unit_,Num_,Price_ as OriUP_,");
        cdsTmp.add("OriAmount_,v.IVAmount_ from %s src", "t_office_supply_b");
        cdsTmp.add("inner join %s c on src.CorpNo_=c.CorpNo_ and src.ClassCode_=c.ClassCode_", "t_office_supply_class");
        // The subquery gives, for each source line, the total of final application lines as
        // IVAmount_.
        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on src.TBNo_=v.SrcNo_ and src.It_=v.SrcIt_", ivSql);
        cdsTmp.addWhere().eq("src.CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos).build();
        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            // Remaining equals the absolute OriAmount_ minus the absolute IVAmount_. Example: 500
            // with 200 applied leaves 300, while a fully applied line leaves 0 and is skipped.
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_"))
                    - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0)
                continue;
            // The locate also positions dsCP on the first statement line carrying this source
            // number, and that line is the one copied below.
            if (!dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                continue;
            }
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
            // The statement row is copied second, so its values win for shared columns such as
            // TBNo_, It_ and Amount_. SrcIt_ survives because the statement query names its own
            // column SrcIt2_.
            dataOut.copyRecord(dsCP.current());
            dataOut.setValue("Subject_", "物品入库");
        }
    }

    private void getAPWareAFB(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos) {
        // Follows the same flow as getAPChargeB, but reads ware_afb joined to ware_basic for the
        // name and unit, and sets a different fixed Subject_.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,c.WareName_ as Desc_,src.WareSpec_ as Spec_,c.Unit_,Num_,Price_ as OriUP_,OriAmount_,");
        cdsTmp.add("v.IVAmount_ from %s src", "ware_afb");
        cdsTmp.add("inner join %s c on src.CorpNo_=c.CorpNo_ and src.WareCode_=c.WareCode_", "ware_basic");
        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on src.TBNo_=v.SrcNo_ and src.It_=v.SrcIt_", ivSql);
        cdsTmp.addWhere().eq("src.CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos).build();
        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_"))
                    - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0)
                continue;
            if (!dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                continue;
            }
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
            dataOut.copyRecord(dsCP.current());
            dataOut.setValue("Subject_", "资产进库");
        }
    }

    /**
     * Builds rows for TC documents without a local detail query. Each statement line that
     * references a TC number is copied with SrcIt_ fixed at 1, and route, unit, quantity and unit
     * price are added when the plugin returns them.
     */
    private void getArrangeCarTC(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos) {
        // AAA,BBB
        tbNos = tbNos.replaceAll("\"", "");
        Set<String> tbs = new HashSet<>(Arrays.asList(tbNos.split(",")));
        if (Utils.isEmpty(tbs))
            return;

        // 获运单路径信息
        Optional<SvrCPInvoiceApply_getArrangeCarTCImpl> getArrangeCarTC = PluginsFactory.getPluginsOne(handle,
                SvrCPInvoiceApply_getArrangeCarTCImpl.class);
        // When no plugin is registered, no TC rows are produced at all.
        if (getArrangeCarTC.isEmpty())
            return;
        DataSet mq = getArrangeCarTC.get().getArrangeCarTC_getRoute(handle, tbs);

        // 匹配运单发货、收货地地址、货品、单位、数量、单价
        Map<String, List<DataRow>> dataMap = dsCP.records().stream()
                .collect(Collectors.groupingBy(g -> g.getString("SrcNo_")));
        for (String tbNo : tbs) {
            if (!dataMap.containsKey(tbNo)) {
                continue;
            }
            List<DataRow> dataList = dataMap.get(tbNo);
            for (DataRow data : dataList) {
                dataOut.append();
                dataOut.copyRecord(data);
                dataOut.setValue("SrcIt_", 1);
                // Route fields are filled only when the plugin result has a row for this number.
                // Otherwise the row keeps only the statement values.
                if (!mq.eof() && mq.locate("tb_no_", tbNo)) {
                    dataOut.setValue("Desc_", mq.getString("load_unload_point_"));
                    dataOut.setValue("Unit_", mq.getString("unit_"));
                    dataOut.setValue("Num_", mq.getDouble("num_"));
                    dataOut.setValue("OriUP_", mq.getDouble("unit_price_"));
                }
                String subject = dataOut.getString("Subject_");
                // The statement subject is kept behind a fixed prefix, so a subject X becomes
                // 单据：物流运单；X.
                dataOut.setValue("Subject_", String.format("单据：物流运单；%s", subject));
            }
        }
    }

    private void getPAPBDeptB(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, String tb) {
        // Handles PA and PB lines from APDeptB with the same remaining-amount rule as the other
        // helpers. It then replaces the statement Amount_ copied just before with the signed
        // remaining amount.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select TBNo_,It_,OriAmount_,");
        cdsTmp.add("v.IVAmount_,v.SrcIt_ from %s b", "APDeptB");
        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);
        cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos).build();
        cdsTmp.openReadonly();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_"))
                    - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0)
                continue;
            if (!dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                continue;
            }
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
            dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
            dataOut.copyRecord(dsCP.current());
            // The amount stays positive for PA and is negated for anything else, which here means
            // PB. Example: OriAmount_ -800 with -300 applied leaves 500, stored as -500.
            dataOut.setValue("Amount_", TBType.PA.name().equals(tb) ? amount : -amount);
        }
    }

    private void getAPTranA2B(IHandle handle, DataSet dataOut, DataSet dsCP, String tbNos, String tb) throws TBNotSupportException {
        // Handles AA, AB and BG lines from TranA2B. A price-adjustment row (AdjustNo_ set) whose
        // document and part are already in dataOut is merged into that row. Any other row is
        // appended when a statement references its document. Subject_ and the signed Amount_ are
        // then set according to the type.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add(
                "select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,AdjustNo_,OriAmount_,v.IVAmount_");
        cdsTmp.add("from %s b", "TranA2B");
        String ivSql = buildIvSql(handle.getCorpNo(), tbNos);
        cdsTmp.add("left join (%s) v on b.TBNo_=v.SrcNo_ and b.It_=v.SrcIt_", ivSql);
        cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos).build();
        cdsTmp.openReadonly();
        while (cdsTmp.fetch()) {
            double amount = Math.abs(cdsTmp.getDouble("OriAmount_"))
                    - Math.abs(cdsTmp.getDouble("IVAmount_"));
            if (amount <= 0)
                continue;
            // 调价单单独合并
            if (cdsTmp.current().hasValue("AdjustNo_")
                    && dataOut.locate("SrcNo_;PartCode_", cdsTmp.getString("TBNo_"), cdsTmp.getString("PartCode_"))) {
                amount = (dataOut.getDouble("Amount_") + cdsTmp.getDouble("OriAmount_"));
            } else if (dsCP.locate("SrcNo_", cdsTmp.getString("TBNo_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp.current());
                dataOut.setValue("SrcNo_", cdsTmp.getString("TBNo_"));
                dataOut.setValue("SrcIt_", cdsTmp.getString("It_"));
                dataOut.copyRecord(dsCP.current());
                // 对账单有明细的匹配明细
                if (dsCP.locate("SrcNo_;SrcIt2_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_"))) {
                    dataOut.setValue("It_", dsCP.getInt("It_"));
                    dataOut.setValue("Remark_", dsCP.getString("Remark_"));
                }
            }
            // AA and AB keep a positive amount and BG is negated. Any other type throws
            // TBNotSupportException, although selectDetail sends only these three types here.
            switch (TBType.of(tb)) {
                case AA -> {
                    dataOut.setValue("Subject_", "商品采购进货");
                    dataOut.setValue("Amount_", amount);
                }
                case AB -> {
                    dataOut.setValue("Subject_", "商品直接进货");
                    dataOut.setValue("Amount_", amount);
                }
                case BG -> {
                    dataOut.setValue("Subject_", "进货退回单");
                    dataOut.setValue("Amount_", -amount);
                }
                default -> throw new TBNotSupportException(tb);
            }
        }
    }

    /**
     * Returns the subquery text that totals Amount_ of Final_ application lines per SrcNo_ and
     * SrcIt_ for one company. tbNos is inserted into IN(...) as text, so it must already be a
     * quoted, comma-separated list as built in selectDetail.
     */
    private String buildIvSql(String corpNo, String tbNos) {
        SqlText ivSql = new SqlText(SqlServerType.Mysql);
        ivSql.add("select SrcNo_,SrcIt_,sum(Amount_) as IVAmount_ from %s", "t_invoice_applyb");
        ivSql.add("where CorpNo_=\"%s\" and SrcNo_ in(%s) and final_=1", corpNo, tbNos);
        ivSql.add("group by SrcNo_,SrcIt_");
        return ivSql.text();
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet importCP(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        // Adds the statement rows chosen in SelectSource to an existing application, skipping rows
        // already present. It then resets the header Amount_ to the sum of all lines. New lines
        // carry zero tax, and the header Tax_ is left unchanged.
        String tbNo = headIn.getString("TBNo_");
        try (Transaction tx = new Transaction(handle)) {
            // 打开单头
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            InvoiceApplyHEntity h = entityH.get();
            // 打开单身
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            // SelectSource holds the rows as JSON in the layout of selectCP, where TBNo_ and It_
            // are the statement number and statement line.
            DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
            while (data.fetch()) {
                String cpNo = data.getString("TBNo_");
                int cpIt = data.getInt("It_");
                // A row is treated as present when a line already has the same statement number
                // and statement line.
                boolean isPresent = entityB.stream().anyMatch(b -> b.getCPNo_().equals(cpNo) && b.getCPIt_() == cpIt);
                if (!isPresent) {
                    InvoiceApplyBEntity b = entityB.newEntity();
                    b.setCorpNo_(handle.getCorpNo());
                    b.setTBNo_(tbNo);
                    // New lines are numbered after the current count, so with 3 lines the next
                    // gets It_ 4. This relies on size growing after each post.
                    b.setIt_(entityB.size() + 1);
                    b.setSrcTB_(data.getString("SrcTB_"));
                    b.setSrcNo_(data.getString("SrcNo_"));
                    b.setSubject_(data.getString("Subject_"));
                    b.setRemark_(data.getString("Remark_"));
                    b.setAmount_(data.getDouble("Amount_"));
                    // 对账单
                    b.setCPNo_(cpNo);
                    b.setCPIt_(cpIt);
                    b.setFinal_(false);
                    b.setTax_(0.0);
                    entityB.post(b);
                }
            }
            // The sum covers existing lines as well as the ones just added.
            double sum = entityB.stream().mapToDouble(InvoiceApplyBEntity::getAmount_).sum();
            h.setAmount_(sum);
            entityH.post(h);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet importDetailCP(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        // Works like importCP but for rows from selectDetail. Duplicates are checked on statement
        // and source line together, tax is derived from the supplier rate, goods fields are
        // copied, and supplier-side document links are filled for AB and BG sources.
        String tbNo = headIn.getString("TBNo_");
        // The supplier code is read from the key supCode, unlike the other methods, which use
        // ObjCode_.
        String supCode = headIn.getString("supCode");
        try (Transaction tx = new Transaction(handle)) {
            // 打开单头
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            InvoiceApplyHEntity h = entityH.get();
            // 打开单身
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            DataSet data = new DataSet().setJson(headIn.getString("SelectSource"));
            SupInfoEntity supInfo = EntityOne.open(handle, SupInfoEntity.class, supCode)
                    .getElseThrow(() -> new WorkingException("供应商代码不存在，请核查！"));
            double taxRate = supInfo.getTaxRate_();
            // Uses the same percentage rule as append, but every rate below 1, including 0 and
            // negatives, is kept unchanged. Example: 13 becomes 0.13.
            taxRate = taxRate >= 1 ? Utils.roundTo(taxRate / 100, -4) : taxRate;
            // 上游发货单号、退货单号分类
            Map<String, List<String>> map = data.records().stream().distinct()
                    .collect(Collectors.groupingBy(item -> item.getString("SrcTB_"),
                            Collectors.mapping(item -> item.getString("SrcNo_"), Collectors.toList())));
            DataSet supBC = new DataSet();
            DataSet supAG = new DataSet();
            // Starts as an empty set, so the dataSet call below still works when no AB source is
            // selected. An AB group replaces it with the local TranA2B lines.
            EntityMany<Trana2b> searchSupBC = new EntityMany<>(handle, Trana2b.class);
            for (String tb : map.keySet()) {
                switch (TBType.of(tb)) {
                    // 直接进货单
                    case AB -> searchSupBC = searchSupBC(handle, supInfo, map.get(tb), supBC);
                    // BG numbers are sent to the supplier's linked company, and the rows it
                    // returns are collected in supAG.
                    case BG -> {
                        DataSet dataOut = TradeServices.TAppTranAG.searchAGAndCR
                                .callRemote(new RemoteToken(handle, supInfo.getVineCorp_()),
                                        DataRow.of("BGNos", String.join(",", map.get(tb))))
                                .dataOut();
                        if (!dataOut.eof())
                            supAG.appendDataSet(dataOut);
                    }
                }
            }
            DataSet dataSet = searchSupBC.dataSet();

            // 基础档确定明细内容
            data.first();
            while (data.fetch()) {
                String cpNo = data.getString("TBNo_");
                int cpIt = data.getInt("It_");
                String srcNo = data.getString("SrcNo_");
                int srcIt = data.getInt("SrcIt_");
                // A selected row is a duplicate only when statement number, statement line, source
                // number and source line all match one existing line.
                boolean isPresent = entityB.stream()
                        .anyMatch(b -> b.getCPNo_().equals(cpNo) && b.getCPIt_() == cpIt && b.getSrcNo_().equals(srcNo) && b.getSrcIt_().equals(srcIt));
                if (!isPresent) {
                    InvoiceApplyBEntity b = entityB.newEntity();
                    b.setCorpNo_(handle.getCorpNo());
                    b.setTBNo_(tbNo);
                    b.setIt_(entityB.size() + 1);
                    b.setSrcTB_(data.getString("SrcTB_"));
                    // 上游单据号
                    b.setSrcNo_(srcNo);
                    b.setSrcIt_(srcIt);
                    b.setSubject_(data.getString("Subject_"));
                    b.setRemark_(data.getString("Remark_"));
                    b.setAmount_(data.getDouble("Amount_"));
                    // Amount_ includes tax, so tax equals amount / (1 + rate) × rate, rounded to
                    // two decimals. Example: 113 at 0.13 gives 100 × 0.13 = 13.00.
                    b.setTax_(Utils.roundTo((data.getDouble("Amount_") / (1 + taxRate)) * taxRate, -2));
                    // 对账单
                    b.setCPNo_(cpNo);
                    b.setCPIt_(cpIt);
                    b.setFinal_(false);
                    // 货品信息
                    b.setNum_(data.getDouble("Num_"));
                    b.setOriUP_(data.getDouble("OriUP_"));
                    b.setSpec_(data.getString("Spec_"));
                    b.setUnit_(data.getString("Unit_"));
                    b.setPartCode_(data.getString("PartCode_"));
                    b.setDesc_(data.getString("Desc_"));
                    // A row without PartCode_ becomes a service-type invoice line, and a row with
                    // one becomes a goods-type line.
                    b.setInvoiceType_(Utils.isEmpty(data.getString("PartCode_"))
                            ? InvoiceEntityB.InvoiceBTypeEnum.服务型 : InvoiceEntityB.InvoiceBTypeEnum.商品型);
                    // 发票物料明细
                    if (dataSet.locate("TBNo_;It_", srcNo, srcIt)) {
                        String supBCNo = dataSet.getString("SupBCNo_");
                        if (supBC.locate("TBNo_", supBCNo)){
                            b.setCRNo_(supBC.getString("CRNo_"));
                            b.setCRIt_(supBC.getInt("CRIt_"));
                        }
                        b.setSupSrcNo_(supBCNo);
                        b.setSupSrcIt_(dataSet.getInt("SupBCIt_"));
                    }
                    // For BG sources, the supplier row whose CusBGNo_ and CusBGIt_ point at this
                    // line supplies the supplier document. It also supplies the CR reference, but
                    // only when the AB step set none.
                    if (supAG.locate("CusBGNo_;CusBGIt_", srcNo, srcIt)) {
                        if (Utils.isEmpty(b.getCRNo_())) {
                            b.setCRNo_(supAG.getString("CRNo_"));
                            b.setCRIt_(supAG.getInt("CRIt_"));
                        }
                        b.setSupSrcNo_(supAG.getString("TBNo_"));
                        b.setSupSrcIt_(supAG.getInt("It_"));
                    }
                    entityB.post(b);
                }
            }
            // Header totals are rebuilt from all lines, old and new.
            double sum = entityB.stream().mapToDouble(InvoiceApplyBEntity::getAmount_).sum();
            double tax = entityB.stream().mapToDouble(InvoiceApplyBEntity::getTax_).sum();
            h.setAmount_(sum);
            h.setTax_(tax);
            entityH.post(h);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    private EntityMany<Trana2b> searchSupBC(IHandle handle, SupInfoEntity supInfo, List<String> SrcNos, DataSet supBC) throws WorkingException {
        // Loads the local TranA2B lines of the given documents and throws if there are none. For
        // lines that carry SupBCNo_, it asks the supplier's linked company for the matching
        // records and appends them to supBC. The local lines are returned so the caller can match
        // on TBNo_ and It_.
        EntityMany<Trana2b> openB = EntityMany.open(handle, Trana2b.class, where -> {
            where.eq("CorpNo_", handle.getCorpNo()).in("TBNo_", SrcNos);
        }).isEmptyThrow(() -> new WorkingException(String.format("单据%s不存在请核查！", SrcNos)));
        // 供应商发票流向-暂时挂接信息
        String supBCNos = openB.stream().filter(item -> !Utils.isEmpty(item.getSupBCNo_())).map(Trana2b::getSupBCNo_)
                .distinct().collect(Collectors.joining(","));
        if (!Utils.isEmpty(supBCNos)) {
            DataSet dataOut = TradeServices.TAppTranBC.searchBCAndCR
                    .callRemote(new RemoteToken(handle, supInfo.getVineCorp_()), DataRow.of("BCNos", supBCNos))
                    .dataOut();
            if (!dataOut.eof())
                supBC.appendDataSet(dataOut);
        }
        return openB;
    }

    @DataValidate(value = "TBNo_", message = "单据号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn)
            throws ServiceException, DataException, CorpNotFindException {
        // Checks the user's right for the requested status, runs the matching step in a
        // transaction, then calls every SvrCPInvoiceApply_Interface bean. It commits only when the
        // step returns true, and any exception from a step or bean leaves the change uncommitted.
        String tbNo = headIn.getString("TBNo_");
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
        // 验证权限
        verifyPassport(handle, status);

        try (Transaction tx = new Transaction(handle)) {
            // 打开单头
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

            // 打开单身
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            // 根据指令与当前状态判断执行哪个流程
            boolean result;
            // Only 未生效, 已生效 and 已作废 are accepted. verifyPassport has already rejected other
            // values, and this default repeats that rule with the ordinal in the message.
            switch (status) {
                case 未生效:
                    result = updateStatus0(handle, entityH, entityB, tbNo);
                    break;
                case 已生效:
                    result = updateStatus1(handle, entityH, entityB, tbNo);
                    break;
                case 已作废:
                    result = updateStatus3(handle, entityH, entityB, tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status.ordinal()));
            }
            // The beans run inside the same transaction before commit, so an exception from any of
            // them keeps the status change from being saved.
            if (result) {
                ApplicationContext context = Application.getContext();
                Collection<SvrCPInvoiceApply_Interface> ifInterfaces = context
                        .getBeansOfType(SvrCPInvoiceApply_Interface.class).values();
                for (SvrCPInvoiceApply_Interface ifInterface : ifInterfaces) {
                    ifInterface.execute(handle, tbNo, status);
                }
                tx.commit();
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Maps the requested status to one right of acc.ap.manage: cancel for 未生效, finish for 已生效 and
     * recycle for 已作废. When that right is missing, it stops with a message naming the action.
     */
    private void verifyPassport(IHandle handle, TBStatusEnum status) throws DataValidateException {
        // 汇总acc.ap.manage的权限
        PassportRecord ps = new PassportRecord(handle, "acc.ap.manage");
        String msg = "";
        boolean permission = false;
        switch (status) {
            case 未生效 -> {
                permission = ps.isCancel();
                msg = "撤销";
            }
            case 已生效 -> {
                permission = ps.isFinish();
                msg = "生效";
            }
            case 已作废 -> {
                permission = ps.isRecycle();
                msg = "作废";
            }
            default -> throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status.ordinal()));
        }
        DataValidateException.stopRun(String.format("您没有发票申请管理的%s权限，不允许%s！", msg, msg), !permission);
    }

    private boolean updateStatus0(IHandle handle, EntityOne<InvoiceApplyHEntity> entityH,
                                  EntityMany<InvoiceApplyBEntity> entityB, String tbNo)
            throws ServiceException {
        // Reverts an effective application to draft. It refuses drafts, voided documents and any
        // application whose ApplyStatus_ is no longer 未接收. Header and lines are then set back to
        // non-final.
        InvoiceApplyHEntity h = entityH.get();
        // 重复撤消单据
        if (h.getStatus_() == TBStatusEnum.未生效)
            throw new WorkingException("不可以重复撤消单据！");
        if (h.getStatus_() == TBStatusEnum.已作废)
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", h.getUpdateDate_(), h.getUpdateUser_()));
        InvoiceApplyHEntity.ApplyStatus applyStatus = entityH.get().getApplyStatus_();
        // Once the supplier has received, accepted or rejected the application, it can no longer
        // be reverted here.
        if (applyStatus != InvoiceApplyHEntity.ApplyStatus.未接收)
            throw new WorkingException(
                    String.format("申请单 %s 当前申请状态为 %s，不允许撤销！", tbNo, applyStatus.name()));

        String supCode = h.getObjCode_();
        // The supplier must exist and not be disabled. Its VineCorp_ is the linked company that
        // holds the counterpart application.
        SupInfoEntity supInfo = EntityOne
                .open(handle, SupInfoEntity.class, sqlWhere -> sqlWhere.eq("Code_", supCode).eq("Disable_", false))
                .isEmptyThrow(() -> new SupNotFindException(supCode))
                .get();
        String supCorpNo = supInfo.getVineCorp_(); // 上游公司

        // 平台获取线上商品
        Optional<SvrCPInvoiceApply_PlatformUtils> pluginsOne = PluginsFactory.getPluginsOne(handle,
                SvrCPInvoiceApply_PlatformUtils.class);
        // With no plugin, or when the plugin reports online goods, the linked company must exist
        // and is asked to update its counterpart, keyed by this number as ManageNo_. isOkElseThrow
        // aborts before the local update when that call fails.
        if (pluginsOne.isEmpty() || pluginsOne.get().isOnlineGoods(handle, h.getObjCode_())) {
            if (Utils.isEmpty(supCorpNo))
                throw new WorkingException(
                        String.format("未与供应商 %s 建立互联关系！", supInfo.getShortName_()));
            FinanceServices.SvrCRInvoiceApply.updateStatus
                    .callRemote(new RemoteToken(handle, supCorpNo),
                            DataRow.of("ManageNo_", tbNo))
                    .isOkElseThrow();
        }

        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效);
            item.setFinal_(false);
        });
        // 更新单身数据
        entityB.updateAll(item -> {
            item.setFinal_(false);
        });
        // 日志登记
        String tempStr = String.format("%s 撤销了生效状态的发票申请单 %s", handle.getSession().getUserName(), tbNo);
        // The action is written to the history log under the current user's name.
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    private boolean updateStatus1(IHandle handle, EntityOne<InvoiceApplyHEntity> entityH,
                                  EntityMany<InvoiceApplyBEntity> entityB, String tbNo) throws ServiceException, UserNotFindException, CorpNotFindException, DataException {
        // Makes a draft effective. It rejects an application that is already effective or final,
        // and requires every referenced statement line to be paid. When applicable it sends the
        // application to the supplier, then marks the header and lines final.
        InvoiceApplyHEntity caH = entityH.get();
        if (caH.getStatus_() == TBStatusEnum.已生效 || caH.getFinal_())
            throw new WorkingException("不可以重复确认单据！");
        // 生效前-查询对账单是否已经核销
        Map<String, List<String>> collect = entityB.stream().filter(t -> Utils.isNotEmpty(t.getCPNo_()) && Utils.isNotEmpty(t.getSrcNo_()))
                .collect(Collectors.groupingBy(t -> t.getCPNo_(), Collectors.mapping(t -> t.getSrcNo_(), Collectors.toList())));
        List<String> list = new ArrayList<>();
        FinanceTools.checkCPBillState(handle, collect, t -> {
            if (t.getAPStatus_() != CPBillBEntity.APStatusEnum.已冲账 && t.getAPStatus_() != CPBillBEntity.APStatusEnum.自动冲账)
                list.add(t.getSrcNo_());
        });
        // All unpaid source numbers are reported together in one message, joined by a full-width
        // comma.
        if (!Utils.isEmpty(list))
            throw new DataValidateException(String.format("帐套 %s 进项发票 %s 的业务单据 %s 还未付款，不允许生效！", handle.getCorpNo(), tbNo, String.join("，", list)));
        DataSet dsB = entityB.dataSet().setReadonly(false);
        // 平台是否为线上商品
        Optional<SvrCPInvoiceApply_PlatformUtils> pluginsOne = PluginsFactory.getPluginsOne(handle,
                SvrCPInvoiceApply_PlatformUtils.class);
        // Follows the same plugin rule as updateStatus0: with no plugin, or when it reports online
        // goods, the application is registered with the supplier before the local update.
        if (pluginsOne.isEmpty() || pluginsOne.get().isOnlineGoods(handle, caH.getObjCode_())) {
            sendMsg(handle, caH, dsB);
        }

        // 更新单头数据
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效);
            item.setFinal_(true);
        });
        // 更新单身数据
        entityB.updateAll(item -> {
            item.setFinal_(true);
        });
        // 日志登记
        String tempStr = String.format("%s 确认了草稿状态的发票申请单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 登记上游发票发票申请
    private void sendMsg(IHandle handle, InvoiceApplyHEntity caH, DataSet dsB) throws ServiceException, UserNotFindException, CorpNotFindException {
        // Registers the application on the supplier's linked company through createIFByCP. It
        // sends this company as CusCorpNo_, this number as ManageNo_ and all lines, then notifies
        // a supplier-side user when one is found. A missing link throws before anything is sent.
        String supCode = caH.getObjCode_();
        SupInfoEntity supInfo = EntityOne.open(handle, SupInfoEntity.class,
                        sqlWhere -> sqlWhere.eq("Code_", supCode).eq("Disable_", false))
                .isEmptyThrow(() -> new SupNotFindException(supCode))
                .get();
        String supCorpNo = supInfo.getVineCorp_(); // 上游公司
        // 找到上游机构的采购人员
        if (Utils.isEmpty(supCorpNo)) {
            throw new WorkingException("未与供应商 %s 建立互联关系！", supInfo.getShortName_());
        }

        // The recipient is resolved before the remote call. An empty result only skips the
        // notification at the end.
        String supUserCode = getSupUserCode(handle, supCorpNo, supInfo.getMobile_());

        // 登记发票申请单
        RemoteToken remoteToken = new RemoteToken(handle, supCorpNo);
        // The remote session runs under a fixed user code instead of the current user.
        remoteToken.getSession().setProperty("user_code", "99900101");
        DataSet in = new DataSet();
        in.head().setValue("CusCorpNo_", handle.getCorpNo()); // 登记来源机构，即客户公司
        in.head().setValue("ManageNo_", caH.getTBNo_()); // 登记对进项发票申请单
        in.appendDataSet(dsB);
        DataRow headOut = FinanceServices.SvrCRInvoiceApply.createIFByCP
                .callRemote(remoteToken, in)
                .getHeadOutElseThrow();
        // 发送消息
        String tbNo = headOut.getString("TBNo_");
        String cusName = headOut.getString("CusName_");
        String remark = caH.getRemark_();
        // The remark is HTML-escaped because it is placed in an HTML message body. An empty remark
        // is shown as （空）.
        remark = Utils.isEmpty(remark) ? "（空）" : StringEscapeUtils.escapeHtml4(remark);
        String subject = String.format("您有一份来自客户 %s 的发票申请待接收!", cusName);
        // The link points at the supplier-side document number returned by createIFByCP, not at
        // this application's number.
        String content = String.format("金额：%s，申请日期：%s，备注：%s。<br/><a href='FrmCRInvoiceApply.detail?tbNo=%s'>点击查看</a>",
                caH.getAmount_(), caH.getTBDate_(), remark, tbNo);
        if (!Utils.isEmpty(supUserCode)) {
            new MVSubscribeSender(supUserCode, subject, content).send(new ProducerHandle());
        }
    }

    private String getSupUserCode(IHandle handle, String supCorpNo, String mobile) throws ServiceExecuteException, CorpNotFindException {
        // Finds the supplier-side user to notify, first by the supplier record's mobile and
        // otherwise by the linked company's phone. When a mobile is present but its lookup fails
        // or finds nobody, an empty string is returned at once without trying the phone.
        String supUserCode = "";
        if (!Utils.isEmpty(mobile)) {
            // 核查用户是否存在
            ServiceSign user = AdminServices.ApiUserInfo.getUserInfoByCorpCodeAndPhone
                    .callRemote(new CenterToken(handle), DataRow.of("CorpNo_", supCorpNo, "Mobile_", mobile));
            if (user.isFail())
                return "";
            if (user.dataOut().eof())
                return "";
            supUserCode = user.dataOut().getString("Code_");
        }
        // 查询供应商+联系电话，查询该用户
        if (Utils.isEmpty(supUserCode)) {
            // 获取供应商信息
            OurInfoEntity supCorp = OurInfoList.get(supCorpNo).orElseThrow(() -> new CorpNotFindException(supCorpNo));
            mobile = supCorp.getTel_();
            // 核查用户是否存在
            ServiceSign user = AdminServices.ApiUserInfo.getUserInfoByCorpCodeAndPhone
                    .callRemote(new CenterToken(handle), DataRow.of("CorpNo_", supCorpNo, "Mobile_", mobile));
            if (user.isFail())
                return "";
            if (user.dataOut().eof())
                return "";
            supUserCode = user.dataOut().getString("Code_");
        }
        return supUserCode;
    }

    private boolean updateStatus3(IHandle handle, EntityOne<InvoiceApplyHEntity> entityH,
                                  EntityMany<InvoiceApplyBEntity> entityB, String tbNo)
            throws WorkingException, TBNoNotFindException, DataValidateException {
        // Voids a draft. It refuses documents that are already voided or final, then changes only
        // the header status. Lines are left as they are.
        InvoiceApplyHEntity caH = entityH.get();
        // 重复作废单据
        if (caH.getStatus_() == TBStatusEnum.已作废)
            throw new WorkingException("不可以重复作废单据！");

        // A final document has to be reverted through updateStatus0 before it can be voided.
        if (caH.getFinal_())
            throw new WorkingException("您不可以直接作废已生效的单据！");

        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废);
            item.setFinal_(false);
        });
        // 日志登记
        String tempStr = String.format("%s 作废了草稿状态的发票申请单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    public DataSet updateApplyStatus(IHandle handle, DataSet dataIn) throws ServiceException, UserNotFindException {
        // Stores a new ApplyStatus_ on the application named by ManageNo_. A rejection keeps the
        // reason in Remark_. Any other status stores InvoiceNo_, TaxRate_ and per-line Tax_ by
        // It_, then recomputes header Tax_.
        DataRow headIn = dataIn.head();
        DataSet dataOut = new DataSet();
        String tbNo = headIn.getString("ManageNo_");
        boolean isCancel = headIn.getBoolean("isCancel");
        InvoiceApplyHEntity.ApplyStatus applyStatus = headIn.getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class);

        try (Transaction tx = new Transaction(handle)) {

            // 打开单头
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            InvoiceApplyHEntity h = entityH.get();
            // The previous status is kept so the change message can show both the old and the new
            // status.
            InvoiceApplyHEntity.ApplyStatus oldStatus = h.getApplyStatus_();
            // 打开单身
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            // 修改申请状态
            h.setApplyStatus_(applyStatus);
            if (applyStatus == InvoiceApplyHEntity.ApplyStatus.已拒绝) {
                // 拒绝理由
                h.setRemark_(headIn.getString("Remark_"));
                entityH.post(h);
            } else {
                h.setInvoiceNo_(headIn.getString("InvoiceNo_"));
                h.setTaxRate_(headIn.getDouble("TaxRate_"));
                // Only lines present in dataIn get a new tax, but header Tax_ sums all lines.
                // Example: lines taxed 13 and 6 give 19.
                entityB.updateAll(item -> {
                    if (dataIn.locate("It_", item.getIt_())) {
                        item.setTax_(dataIn.getDouble("Tax_"));
                    }
                });
                double tax = entityB.stream().mapToDouble(InvoiceApplyBEntity::getTax_).sum();
                h.setTax_(tax);
                entityH.post(h);
            }
            // 需要发送消息
            if (!isCancel) {
                UIUrl tbNoUrl = new UIUrl();
                tbNoUrl.setSite("FrmCPInvoiceApply.modify");
                tbNoUrl.putParam("tbNo", tbNo);
                tbNoUrl.setText("点击查看");
                String content = "";
                if (applyStatus == InvoiceApplyHEntity.ApplyStatus.已拒绝) {
                    // The rejection reason is HTML-escaped because it is embedded next to an HTML
                    // link.
                    content = String.format("发票申请单 %s 已被上游拒绝，拒绝原因为：%s。<br/>请重新申请！%s", tbNo, StringEscapeUtils.escapeHtml4(h.getRemark_()),
                            tbNoUrl.toString());
                } else {
                    content = String.format("发票申请单 %s 申请状态由 %s 变更为 %s。<br/>%s", tbNo, oldStatus.name(), applyStatus.name(), tbNoUrl.toString());
                }
                new MVSubscribeSender(h.getAppUser_(), "发票申请状态变更通知！", content).send(new ProducerHandle());
            }
            tx.commit();
        }
        return dataOut.setState(1);
    }

    public DataSet createByCP(IHandle handle, DataSet dataIn) throws SupNotFindException, DataValidateException {
        // Builds a complete application from statement rows in one call. It refuses a statement
        // that already has a non-voided application unless that application was rejected, creates
        // a draft header as append does, adds one line per row while accumulating Amount_ and
        // Tax_, and returns the new number.
        DataRow headIn = dataIn.head();
        // 对账单只能允许申请一次
        String cpNo = headIn.getString("CPNo_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select distinct h.TBNo_,h.ApplyStatus_,Status_ from %s h", "t_invoice_applyh");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "t_invoice_applyb");
        query.add("where h.CorpNo_='%s' and b.CPNo_='%s'", handle.getCorpNo(), Utils.safeString(cpNo));
        query.add("and h.Status_<>%s", TBStatusEnum.已作废.ordinal());
        query.openReadonly();
        // Any non-rejected, non-voided application found for this statement throws, and the
        // message links to that application.
        while (query.fetch()) {
            // 只有被拒绝状态可以允许重复申请
            if (query.getInt("ApplyStatus_") != InvoiceApplyHEntity.ApplyStatus.已拒绝.ordinal()) {
                UIUrl url = new UIUrl();
                url.setSite("FrmCPInvoiceApply.modify");
                url.putParam("tbNo", query.getString("TBNo_"));
                url.setText(query.getString("TBNo_"));
                throw new DataValidateException(
                        String.format("对账单 %s 已抛转申请单 %s，不允许重复申请！", cpNo, url.toString()));
            }
        }

        // 物流TC挂接的科目信息
        Optional<SvrCPInvoiceApply_initSubjectByTC> getArrangeCarTC = PluginsFactory.getPluginsOne(handle,
                SvrCPInvoiceApply_initSubjectByTC.class);

        try (Transaction tx = new Transaction(handle)) {
            // 增加单头
            String supCode = headIn.getString("ObjCode_");
            EntityOne<SupInfoEntity> supOne = EntityOne.open(handle, SupInfoEntity.class, supCode)
                    .isEmptyThrow(() -> new SupNotFindException(supCode));

            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IF);
            // 单号已存在
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isPresentThrow(() -> new DataValidateException(String.format("单据 %s 已存在，请重新新增！", tbNo)));

            entityH.orElseInsert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setTBDate_(new FastDate());
                item.setTBNo_(tbNo);
                item.setObjCode_(supCode);
                item.setAmount_(0.0);
                item.setStatus_(TBStatusEnum.未生效);
                item.setFinal_(false);
                // Here the supplier rate is stored as it is, without the percentage conversion
                // that append applies.
                item.setTaxRate_(supOne.get().getTaxRate_());
                item.setTB_(TBType.CP.name());
                item.setApplyStatus_(InvoiceApplyHEntity.ApplyStatus.未接收);
            });

            InvoiceApplyHEntity h = entityH.get();
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);

            dataIn.first();
            while (dataIn.fetch()) {
                InvoiceApplyBEntity b = entityB.newEntity();
                TBType srcTb = TBType.of(dataIn.getString("SrcTB_"));
                b.setTBNo_(tbNo);
                b.setIt_(entityB.size() + 1);
                // In dataIn, TBNo_ and It_ are the statement number and statement line, and they
                // are stored as CPNo_ and CPIt_.
                b.setSrcNo_(dataIn.getString("SrcNo_"));
                b.setCPIt_(dataIn.getInt("It_"));
                b.setCPNo_(dataIn.getString("TBNo_"));
                b.setAmount_(dataIn.getDouble("Amount_"));
                b.setTax_(dataIn.getDouble("TaxAmount_"));
                // For TC rows with a registered plugin, the plugin sets the subject and related
                // fields from the supplier and statement subject. Other rows copy Subject_ and
                // Remark_ directly.
                if (srcTb == TBType.TC && getArrangeCarTC.isPresent()) {
                    getArrangeCarTC.get().initSubjectByTC(handle, b, supOne.get(), dataIn.getString("Subject_"));
                } else {
                    b.setSubject_(dataIn.getString("Subject_"));
                    b.setRemark_(dataIn.getString("Remark_"));
                }
                entityB.post(b);

                // Header totals grow with each posted line, so after the loop they equal the sum
                // of the new lines.
                h.setAmount_(h.getAmount_() + b.getAmount_());
                h.setTax_(h.getTax_() + b.getTax_());
            }
            entityH.post(h);
            tx.commit();
            // 返回值
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", tbNo);
            return dataOut.setState(1);
        }
    }

    /**
     * 物流TC挂接的科目信息
     */
    public interface SvrCPInvoiceApply_initSubjectByTC extends PluginsImpl {
        /**
         * Called by createByCP for each TC row when a plugin is registered, receiving the unsaved
         * line so it can be filled before posting.
         */
        void initSubjectByTC(IHandle handle, InvoiceApplyBEntity item, SupInfoEntity supInfo, String subject);
    }

    /**
     * Hook that updateStatus calls on every Spring bean of this type after a successful status
     * step, inside the same transaction. An exception from execute prevents the commit.
     */
    public interface SvrCPInvoiceApply_Interface {
        void execute(IHandle handle, String tbNo, TBStatusEnum status)
                throws ServiceExecuteException, DataValidateException;
    }

    /**
     * Plugin used by getArrangeCarTC. The returned set is searched by tb_no_ and read for
     * load_unload_point_, unit_, num_ and unit_price_.
     */
    public interface SvrCPInvoiceApply_getArrangeCarTCImpl extends PluginsImpl {
        DataSet getArrangeCarTC_getRoute(IHandle handle, Set<String> tbNos);
    }

    /**
     * Plugin asked by updateStatus0 and updateStatus1 whether the supplier's goods are online. A
     * false answer skips the supplier-side calls, while a missing plugin behaves like true.
     */
    public interface SvrCPInvoiceApply_PlatformUtils extends PluginsImpl {
        boolean isOnlineGoods(IHandle handle, String objCode) throws ServiceExecuteException;
    }
}
