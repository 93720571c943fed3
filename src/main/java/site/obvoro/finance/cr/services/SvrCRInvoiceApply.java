/*
 * Keeps CR-type invoice apply documents: one InvoiceApplyHEntity header and its
 * InvoiceApplyBEntity body rows, both keyed by the document number. createIFByCP builds a new
 * document from rows sent over by a linked customer corporation, maps the customer's part codes to
 * local parts through searchSupPart, and sums line amounts and tax into the header. search and
 * download read documents and add display names. modify, updateStatus and updateApplyStatus edit
 * lines, void a document or move its progress; updateApplyStatus recomputes the totals and pushes
 * header and body back to the customer's corporation through sendMsg and getCusUserCode. The
 * optional SvrCRInvoiceApply_TBNo plugin maps source numbers and adds CR lines, and createVR turns
 * a document into a VR invoice through the local finance services.
 */
package site.obvoro.finance.cr.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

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
import site.obvoro.common.core.entity.Part_cus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.finance.entity.InvoiceApplyBEntity;
import site.obvoro.finance.entity.InvoiceApplyHEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 *  发票接收单
 */
@Component
@LastModified(main = "王明", name = "赵强", date = "2024-04-18")
public class SvrCRInvoiceApply implements IService {
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException, IOException {
        // The single-argument eq calls below take their values from the row given to setDataRow.
        // Results are limited to the caller's corporation and to TB_ = CR.
        SqlWhere where = SqlWhere.create(handle, InvoiceApplyHEntity.class)
                .setDataRow(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("TBNo_").eq("TB_", TBType.CR.name())
                .eq("ObjCode_").eq("InvoiceNo_");
        where.eq("ApplyStatus_");
        // A Status_ at or above the ordinal of 未生效 filters on that exact status. "-2" means every
        // status except 已作废. Any other value, such as "-1", adds no status filter.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") >= TBStatusEnum.未生效.ordinal()) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else if ("-2".equals(headIn.getString("Status_"))) {
                where.neq("Status_", TBStatusEnum.已作废);
            }
        }
        // The search text is matched against the remark, management number, invoice number and
        // document number, joined with OR.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("IVNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        EntityMany<InvoiceApplyHEntity> entityH = EntityMany.open(handle, InvoiceApplyHEntity.class, where.build());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // The result is detached from entity storage before display columns are added to it.
        DataSet ds = entityH.dataSet().disableStorage();
        while (ds.fetch()) {
            // The customer name is looked up in a batch cache keyed by ObjCode_, so there is no
            // query per row.
            ds.setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getName_, ds.getString("ObjCode_")));
        }
        return ds.setState(1);
    }

    //'CP'销售发票接收单  生成 CR进货发票接收单
    public DataSet createIFByCP(IHandle handle, DataSet dataIn) throws WorkingException, CorpNotFindException {
        // Header, body lines and totals are all written in one transaction, which is committed
        // only after every incoming row has been processed.
        try (Transaction tx = new Transaction(handle)) {
            String cusCorp = dataIn.head().getString("CusCorpNo_");
            // The sending corporation must be known locally. The customer record must also carry
            // that corporation in VineCorp_, otherwise no document is made.
            OurInfoEntity our = OurInfoList.get(cusCorp)
                    .orElseThrow(() -> new CorpNotFindException(cusCorp));
            EntityOne<CusInfoEntity> cusOne = EntityOne.open(handle, CusInfoEntity.class, where -> where.eq("VineCorp_", cusCorp))
                    .isEmptyThrow(() -> new WorkingException(String.format("未与客户公司 %s 建立互联关系！", our.getPayShortName_())));
            // The number is drawn from the IF series, while TB_ is set to CR further down, which
            // is the value search filters on.
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IF);
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isPresentThrow(() -> new WorkingException(String.format("单据 %s 已存在，请重新新增！", tbNo)));
            // The header starts with zero amount and tax and is already in effect and final. Its
            // progress is 未接收 until the customer answers.
            entityH.orElseInsert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setTBDate_(new FastDate());
                item.setTBNo_(tbNo);
                item.setObjCode_(cusOne.get().getCode_());
                item.setAmount_(0d);
                item.setStatus_(TBStatusEnum.已生效);
                item.setFinal_(true);
                //写入客户的税率
                item.setTaxRate_(cusOne.get().getTaxRate_());
                item.setTax_(0d);
                item.setTB_(TBType.CR.name());
                item.setApplyStatus_(InvoiceApplyHEntity.ApplyStatus.未接收);
                item.setManageNo_(dataIn.head().getString("ManageNo_"));
            });
            InvoiceApplyHEntity h = entityH.get();

            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            DataSet supPart = new DataSet();
            // Fills supPart with local part records as a side effect. It returns the customer-part
            // mappings used to find them.
            DataSet query = this.searchSupPart(handle, dataIn, cusCorp, cusOne, supPart);
            // The customer's tax rate may be stored as a percentage. For example, 13 becomes 0.13,
            // rounded to four places, while 0.13 is kept as it is.
            double taxRate = cusOne.get().getTaxRate_();
            if (taxRate >= 1) {
                taxRate = Utils.roundTo(taxRate / 100, -4);
            }
            Set<String> srcNoSet = new HashSet<>();
            while (dataIn.fetch()) {
                // Each incoming row becomes a body row under the new number. Clearing UID_ makes
                // it insert as a new record.
                InvoiceApplyBEntity b = dataIn.current().asEntity(InvoiceApplyBEntity.class);
                b.setUID_(null);
                b.setCorpNo_(handle.getCorpNo());
                b.setTBNo_(tbNo);
                b.setFinal_(true);
                // The customer's part code is first located in the mappings and then in the local
                // parts. Only when both are found are the code, description and spec replaced with
                // local values.
                if (!query.eof() && query.locate("CusPart_", dataIn.getString("PartCode_"))
                        && supPart.locate("Code_", query.getString("PartCode_"))) {
                    b.setPartCode_(supPart.getString("Code_"));
                    b.setDesc_(supPart.getString("Desc_"));
                    b.setSpec_(supPart.getString("Spec_"));
                }
                String srcNo = b.getSrcNo_();
                // Rows whose source number passes FinanceTools.checkTC are collapsed to one
                // placeholder line per source number. Later rows with the same number are skipped.
                if (FinanceTools.checkTC(srcNo)) {
                    if (srcNoSet.contains(srcNo)) {
                        continue;
                    }
                    Optional<SvrCRInvoiceApply_TBNo> applyTbNo = PluginsFactory.getPluginsOne(handle, SvrCRInvoiceApply_TBNo.class);
                    if (applyTbNo.isPresent()) {
                        // The plugin, when present, maps the customer's source number to a local
                        // one. The line number is then set to 1.
                        b.setSrcNo_(applyTbNo.get().getTBNo(handle, srcNo));
                        b.setSrcIt_(1);
                    }
                    // The placeholder carries no quantity, price, amount or tax. For that reason
                    // it is posted without adding anything to the header totals.
                    b.setDesc_("");
                    b.setNum_(0d);
                    b.setUnit_("");
                    b.setOriUP_(0d);
                    b.setSubject_("");
                    b.setAmount_(0d);
                    b.setTax_(0d);
                    b.setRemark_("");
                    srcNoSet.add(srcNo);
                    entityB.post(b);
                    continue;
                }
                // For ordinary rows the customer's own source reference becomes the local source
                // reference.
                b.setSrcNo_(b.getSupSrcNo_());
                b.setSrcIt_(b.getSupSrcIt_());
                if (!Utils.isEmpty(b.getSupSrcNo_())) {
                    // The first two characters of the source number give its document type. A
                    // number shorter than two characters would throw here. Any type other than BC
                    // or AG keeps the incoming subject.
                    switch (TBType.of(b.getSupSrcNo_().substring(0, 2))) {
                        //若是销售发货单
                        case BC:
                            b.setSubject_("商品销售");
                            break;
                        //若是销售退货单
                        case AG:
                            b.setSubject_("商品退回单");
                            break;
                    }
                }
                // Tax is taken out of a tax-inclusive amount. For example, 113 at a rate of 0.13
                // gives 113 / 1.13 × 0.13 = 13.00.
                b.setTax_(Utils.roundTo(dataIn.getDouble("Amount_") / (1 + taxRate) * taxRate, -2));
                entityB.post(b);
                // The header accumulates the incoming line amount and the tax computed above.
                h.setAmount_(h.getAmount_() + b.getAmount_());
                h.setTax_(h.getTax_() + b.getTax_());
            }
            // The header is posted once, after every line, so it carries the final totals.
            entityH.post(h);
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", tbNo);
            dataOut.head().setValue("CusName_", cusOne.get().getShortName_());
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Returns the Part_cus rows that link this customer's part codes to local part codes. The
     * matching PartinfoEntity rows are appended into the supPart argument. If there are no
     * incoming codes, or none of them are mapped, an empty set comes back and supPart is left
     * untouched.
     */
    private DataSet searchSupPart(IHandle handle, DataSet dataIn, String cusCorp, EntityOne<CusInfoEntity> cusOne, DataSet supPart) {
        List<String> cusPartList = dataIn.records().stream().map(item -> item.getString("PartCode_")).collect(Collectors.toList());
        DataSet dsPart = new DataSet();
        if (Utils.isEmpty(cusPartList)) {
            return dsPart;
        }
        dsPart = EntityQuery.findDataSet(handle, Part_cus.class, where -> where
                .eq("CusCorpNo_", cusCorp)
                .eq("CusCode_", cusOne.get().getCode_())
                .in("CusPart_", cusPartList));
        List<String> partCodeList = dsPart.records().stream().map(item -> item.getString("PartCode_")).collect(Collectors.toList());
        if (Utils.isEmpty(partCodeList)) {
            return dsPart;
        }
        DataSet ds = EntityQuery.findDataSet(handle, PartinfoEntity.class, where -> where.in("Code_", partCodeList));
        supPart.appendDataSet(ds);
        return dsPart;
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // The header is read as a detached row so the display names added below stay out of
        // storage.
        DataRow head = entityH.dataSet().disableStorage().current();
        DataSet dataOut = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo).dataSet().disableStorage();
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        head.setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getName_, head.getString("ObjCode_")));
        head.setValue("UpdateName_", UserList.getName(head.getString("UpdateUser_")));
        head.setValue("AppName_", UserList.getName(head.getString("AppUser_")));
        // The returned data set holds the body lines as records, with the enriched header copied
        // into its head.
        dataOut.head().copyValues(head);
        return dataOut.setState(1).disableStorage();
    }

    //暂定无作废及审核状态不允许修改
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            InvoiceApplyHEntity h = entityH.get();
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            if (headIn.hasValue("TBDate_")) {
                h.setTBDate_(headIn.getFastDate("TBDate_"));
            }
            h.setManageNo_(headIn.getString("ManageNo_"));
            h.setRemark_(headIn.getString("Remark_"));
            h.setInvoiceNo_(headIn.getString("InvoiceNo_"));
            // 删除单身数据
            entityB.deleteIf(item -> !dataIn.locate("It_", item.getIt_()));
            //更新单身
            double[] amounts = {0, 0};
            entityB.updateAll(item -> {
                if (dataIn.locate("It_", item.getIt_())) {
                    item.setAmount_(dataIn.getDouble("Amount_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setSubject_(dataIn.getString("Subject_"));
                    item.setTax_(dataIn.getDouble("Tax_"));
                    // Matched lines get It_ renumbered to their record position, which closes any
                    // gaps left by deletions.
                    item.setIt_(item.findRecNo());
                }
                // 更新合计
                amounts[0] += item.getAmount_();
                amounts[1] += item.getTax_();
            });
            h.setAmount_(amounts[0]);
            h.setTax_(amounts[1]);
            entityH.post(h);
            DataSet dataOut = entityB.dataSet().disableStorage();
            // The caller gets the updated lines plus the header with its new totals.
            dataOut.head().copyValues(entityH.current());
            tx.commit();
            return dataOut.setState(1);
        }
    }

    //作废操作
    @DataValidate(value = "ManageNo_", message = "管理编号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws ServiceException, UserNotFindException {
        String manageNo = headIn.getString("ManageNo_");
        // Only a document that is currently in effect is looked up. If there is none, the call
        // succeeds and does nothing.
        EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class,
                where -> where.eq("ManageNo_", manageNo)
                        .eq("Status_", TBStatusEnum.已生效));
        if (entityH.isEmpty()) {
            return new DataSet().setState(1);
        }
        InvoiceApplyHEntity h = entityH.get();
        //用户未接收才可以撤销
        if (h.getApplyStatus_() != InvoiceApplyHEntity.ApplyStatus.未接收) {
            throw new WorkingException(String.format("申请单 %s 当前进度为 %s 不允许撤销！", h.getManageNo_(), h.getApplyStatus_().name()));
        }
        // Voiding clears Final_ on the header and on every body line, and writes a history entry
        // kept at the Year1 level.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废);
            item.setFinal_(false);
        });
        EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, h.getTBNo_());
        entityB.updateAll(item -> item.setFinal_(false));
        String tempStr = String.format("%s 作废了生效状态的发票接收单 %s", handle.getSession().getUserName(), h.getTBNo_());
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setState(1);
    }

    //修改单据进度
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet updateApplyStatus(IHandle handle, DataRow headIn) throws ServiceException, UserNotFindException, CorpNotFindException, DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // isCancel is not used locally. It is only forwarded to the customer's corporation in
        // sendMsg.
        boolean isCancel = headIn.getBoolean("isCancel");
        InvoiceApplyHEntity.ApplyStatus applyStatus = headIn.getEnum("ApplyStatus_", InvoiceApplyHEntity.ApplyStatus.class);
        try (Transaction tx = new Transaction(handle)) {
            // A missing document is treated as success with no changes.
            EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo);
            if (entityH.isEmpty()) {
                return new DataSet().setState(1);
            }
            InvoiceApplyHEntity h = entityH.get();
            InvoiceApplyHEntity.ApplyStatus oldStatus = h.getApplyStatus_();
            EntityMany<InvoiceApplyBEntity> entityB = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo);
            h.setApplyStatus_(applyStatus);
            //进度为已拒绝时，单头作废，单身批量更新为不生效
            if (applyStatus == InvoiceApplyHEntity.ApplyStatus.已拒绝) {
                h.setStatus_(TBStatusEnum.已作废);
                h.setFinal_(false);
                h.setRemark_(headIn.getString("Remark_"));
                entityB.updateAll(item -> item.setFinal_(false));
            }
            Optional<SvrCRInvoiceApply_TBNo> applyTbNo = PluginsFactory.getPluginsOne(handle, SvrCRInvoiceApply_TBNo.class);
            //若接收单没有传入 发票号 且 进度为已接收
            if (!headIn.hasValue("IVNo_") && (applyStatus == InvoiceApplyHEntity.ApplyStatus.已接收) && applyTbNo.isPresent()) {
                applyTbNo.get().checkAndAddCR(handle, h.getTBNo_(), h.getTaxRate_(), entityB);
            }
            // 更新合计
            double tax = entityB.stream().mapToDouble(InvoiceApplyBEntity::getTax_).sum();
            double amount = entityB.stream().mapToDouble(InvoiceApplyBEntity::getAmount_).sum();
            h.setTax_(tax);
            h.setAmount_(amount);
            entityH.post(h);
            //若进度在两端传输后一样，则不需要再次传输
            if (oldStatus == InvoiceApplyHEntity.ApplyStatus.审核中 && applyStatus == InvoiceApplyHEntity.ApplyStatus.审核中) {
                return new DataSet().setState(1);
            }
            // sendMsg runs before the commit. If the remote call fails, it throws and the local
            // changes are not committed.
            sendMsg(handle, h, isCancel, entityB.dataSet().disableStorage());
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Sends the header, the isCancel flag and the body lines to the linked customer's corporation.
     * The remote call runs as a user found in that corporation, and the method returns quietly
     * when no such user is found. The customer must be enabled and linked, otherwise an exception
     * is thrown.
     */
    private void sendMsg(IHandle handle, InvoiceApplyHEntity caH, boolean isCancel,
                         DataSet dsB) throws UserNotFindException, ServiceException, CorpNotFindException {
        String cusCode = caH.getObjCode_();
        CusInfoEntity cusInfo = EntityOne.open(handle, CusInfoEntity.class,
                        where -> where.eq("Code_", cusCode).eq("Disable_", false))
                .isEmptyThrow(() -> new CusNotFindException(cusCode)).get();
        String cusCorpNo = cusInfo.getVineCorp_();
        if (Utils.isEmpty(cusCorpNo)) {
            throw new WorkingException(String.format("未与客户 %s 建立互联关系！", cusInfo.getShortName_()));
        }
        String mobile = cusInfo.getMobile_();

        String cusUserCode = getCusUserCode(handle, cusCorpNo, mobile);
        if (Utils.isEmpty(cusUserCode)) {
            return;
        }

        // 刷新 token
        RemoteToken remoteToken = new RemoteToken(handle, cusCorpNo);
        // The remote session acts as the customer's user, so the remote updateApplyStatus runs on
        // that user's behalf.
        remoteToken.getSession().setProperty("user_code", cusUserCode);

        DataSet dsIn = new DataSet();
        dsIn.head().loadFromEntity(caH);
        dsIn.head().setValue("isCancel", isCancel);
        dsIn.appendDataSet(dsB);
        FinanceServices.SvrCPInvoiceApply.updateApplyStatus.callRemote(remoteToken, dsIn).isOkElseThrow();
    }

    /**
     * First looks for a user by the customer's mobile number. The corporation's phone number from
     * OurInfoList is tried only when no mobile is set or the lookup returned an empty code. A
     * failed or empty lookup returns "" at once, without falling back.
     */
    private String getCusUserCode(IHandle handle, String cusCorpNo, String mobile) throws ServiceExecuteException, CorpNotFindException {
        String cusUserCode = "";
        if (!Utils.isEmpty(mobile)) {
            ServiceSign user = AdminServices.ApiUserInfo.getUserInfoByCorpCodeAndPhone.callRemote(new CenterToken(handle),
                    DataRow.of("CorpNo_", cusCorpNo, "Mobile_", mobile));
            if (user.isFail() || user.dataOut().eof()) {
                return "";
            }
            cusUserCode = user.dataOut().getString("Code_");
        }
        if (Utils.isEmpty(cusUserCode)) {
            OurInfoEntity supCorp = OurInfoList.get(cusCorpNo)
                    .orElseThrow(() -> new CorpNotFindException(cusCorpNo));
            mobile = supCorp.getTel_();
            ServiceSign user = AdminServices.ApiUserInfo.getUserInfoByCorpCodeAndPhone.callRemote(new CenterToken(handle),
                    DataRow.of("CorpNo_", cusCorpNo, "Mobile_", mobile));
            if (user.isFail() || user.dataOut().eof()) {
                return "";
            }
            cusUserCode = user.dataOut().getString("Code_");
        }
        return cusUserCode;
    }

    @DataValidate(value = "TBNo_", message = "单据号不允许为空！")
    public DataSet createVR(IHandle handle, DataRow headIn) throws TBNoNotFindException, ServiceExecuteException {
        String tbNo = headIn.getString("TBNo_");
        // The header is detached and relabelled as VR before it is handed to the invoice service,
        // which returns the created header with its own number.
        EntityOne<InvoiceApplyHEntity> entityH = EntityOne.open(handle, InvoiceApplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        DataRow head = entityH.dataSet().disableStorage().current();
        head.setValue("TB_", TBType.VR.name());
        // 生成单头
        head = FinanceServices.SvrInvoiceInfo.append.callLocal(handle, head).getHeadOutElseThrow();
        DataSet body = EntityMany.open(handle, InvoiceApplyBEntity.class, tbNo).dataSet().disableStorage();
        // 生成单身
        body.head().copyValues(head);
        FinanceServices.SvrInvoiceInfo.appendBody.callLocal(handle, body).isOkElseThrow();
        DataSet dataSet = new DataSet();
        // Only the number of the created invoice is returned.
        dataSet.head().setValue("TBNo_", head.getString("TBNo_"));
        return dataSet.setState(1);
    }

    /**
     * Optional plugin used by createIFByCP and updateApplyStatus. getTBNo gives the SrcNo_ stored
     * on collapsed placeholder lines. checkAndAddCR receives the live body entity when a document
     * is accepted without IVNo_, so the lines it adds or changes count toward the recomputed
     * totals.
     */
    public interface SvrCRInvoiceApply_TBNo extends PluginsImpl {
        String getTBNo(IHandle handle, String srcNo);

        void checkAndAddCR(IHandle handle, String tbNo, double taxRate,
                           EntityMany<InvoiceApplyBEntity> entityB) throws DataValidateException;
    }
}
