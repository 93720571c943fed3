/*
 * Maintains offset transfer documents that net statement lines of one customer or supplier against
 * another, stored as a header entity plus numbered body lines. search and download read documents
 * and fill in user and partner names. save and deleteBody edit drafts and keep the header amount
 * equal to the sum of the body amounts, while selectCR and selectCP list statement lines that
 * still have an unoffset balance. updateStatus checks the caller's permission, runs the void,
 * cancel or confirm step in one transaction, then notifies the accounting transfer bean for the
 * document type. Confirming generates two expense documents through FinanceServices.TAppTranFY and
 * stores their numbers on every body line, and cancelling voids those documents again.
 */
package site.obvoro.finance.cash.service;

import cn.cerc.db.core.DataException;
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
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.Optional;

import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.entity.ArApOffsetBEntity;
import site.obvoro.common.finance.entity.ArApOffsetHEntity;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Holds no fields, so every method works only from the handle and the input it is given, and one
 * instance can serve all calls.
 */
@Component
@LastModified(main = "王小明", name = "赵大力", date = "2024-03-28")
public class SvrArApOffset implements IService {

    /**
     * Standalone entry point, not part of any service call, that hands this class to
     * ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrArApOffset.class);
    }

    /**
     * Prepares a value for placing inside single quotes in the hand-built SQL below. Each
     * backslash is doubled and each single quote becomes two, so O'Neil turns into O''Neil, and
     * null turns into the empty string.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Lists offset headers matching the optional filters in headIn and replaces the stored user
     * and partner codes with readable names for display.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        SqlWhere where = SqlWhere.create(handle, ArApOffsetHEntity.class);
        where.setDataRow(headIn).eq("tb_no_").eq("offset_type_");
        // The presence of dateFrom switches on the range filter, so a caller sending dateFrom is
        // expected to send dateTo as well.
        if (headIn.hasValue("dateFrom"))
            where.between("tb_date_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        // Status codes used across this class are -1 voided, 0 draft and 1 confirmed. A value of
        // -2 selects every document that is not voided, and any value below -2 applies no status
        // filter at all.
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") > -2)
                where.eq("status_", headIn.getInt("status_"));
            else if (headIn.getInt("status_") == -2)
                where.gt("status_", -1);
        }
        if (headIn.hasValue("SearchText_"))
            where.like("tb_no_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All);
        // The dataset is detached from storage, so the display names written into it below change
        // only the returned rows.
        DataSet ds = EntityMany.open(handle, ArApOffsetHEntity.class, where.build()).dataSet().disableStorage();
        // Batch caches shared by the whole loop, so a partner code repeated on many rows is
        // resolved once instead of once per row.
        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<SupInfoEntity> sup = EntityQuery.findBatch(handle, SupInfoEntity.class);
        while (ds.fetch()) {
            String createUser = ds.getString("create_user_");
            ds.setValue("create_user_", UserList.getName(createUser));
            String offsetName = "", objName = "";
            // A code starting with "C" is resolved as a customer and any other code as a supplier.
            // A code that neither cache knows falls back to the default that getOrDefault
            // supplies.
            if (ds.getString("obj_code_").startsWith("C"))
                objName = cus.getOrDefault(c -> c.getShortName_(), ds.getString("obj_code_"));
            else
                objName = sup.getOrDefault(s -> s.getShortName_(), ds.getString("obj_code_"));
            if (ds.getString("offset_code_").startsWith("C"))
                offsetName = cus.getOrDefault(c -> c.getShortName_(), ds.getString("offset_code_"));
            else
                offsetName = sup.getOrDefault(s -> s.getShortName_(), ds.getString("offset_code_"));
            ds.setValue("obj_name_", objName);
            ds.setValue("offset_name_", offsetName);
        }
        return ds.setOk();
    }

    /**
     * Returns one document, with its body lines as rows and its header fields, user names and
     * partner names copied into the dataset head. An unknown number raises DataQueryException.
     */
    @DataValidate(value = "tb_no_", name = "单据编号", message = "%s不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("tb_no_");
        EntityOne<ArApOffsetHEntity> entityH = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        DataSet dsB = EntityMany.open(handle, ArApOffsetBEntity.class, tbNo).dataSet().disableStorage();
        // Copying the header into the body dataset's head lets the client receive header and lines
        // together in a single dataset.
        dsB.head().copyValues(entityH.dataSet().current());
        var head = dsB.head();
        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<SupInfoEntity> sup = EntityQuery.findBatch(handle, SupInfoEntity.class);
        ArApOffsetHEntity.OffsetType type = (ArApOffsetHEntity.OffsetType) head.getEnum("offset_type_", ArApOffsetHEntity.OffsetType.class);
        String createUser = head.getString("create_user_");
        dsB.head().setValue("create_name_", UserList.getName(createUser));
        String updateUser = head.getString("update_user_");
        dsB.head().setValue("update_name_", UserList.getName(updateUser));
        // Here the main partner's kind follows the document type, so RP documents name a customer
        // and all other types name a supplier.
        if (head.getString("tb_").equals(TBType.RP.name()))
            dsB.head().setValue("obj_name_", cus.getOrDefault(c -> c.getShortName_(), head.getString("obj_code_")));
        else
            dsB.head().setValue("obj_name_", sup.getOrDefault(c -> c.getShortName_(), head.getString("obj_code_")));
        String offsetName = "";
        // The offset partner's kind follows the offset type instead: it is a customer when the
        // offset side is receivable, and a supplier otherwise.
        if (type == ArApOffsetHEntity.OffsetType.应收冲应收 || type == ArApOffsetHEntity.OffsetType.应付冲应收)
            offsetName = cus.getOrDefault(c -> c.getShortName_(), head.getString("offset_code_"));
        else
            offsetName = sup.getOrDefault(s -> s.getShortName_(), head.getString("offset_code_"));
        dsB.head().setValue("offset_name_", offsetName);
        return dsB.setState(1);
    }

    /**
     * Removes one body line, identified by it_, from a draft document, renumbers the lines that
     * remain and rewrites the header total.
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("tb_no_");
        var it = headIn.getInt("it_");
        var entityH = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        // Confirmed documents keep their lines, because their amounts have already been turned
        // into generated expense documents.
        if (entityH.get().getFinal_())
            throw new DataQueryException("单据已生效，不允许删除单身：%s", tbNo);
        var entityB = EntityMany.open(handle, ArApOffsetBEntity.class, tbNo);
        entityB.deleteIf(item1 -> item1.getIt_() == it);
        entityB.updateAll(item1 -> {
            item1.setIt_(item1.findRecNo());
        });
        // The header amount is recalculated from the remaining lines, so removing a line of 40
        // from lines of 100 and 40 leaves a header amount of 100.
        double totalAmount = entityB.stream().mapToDouble(row -> row.getAmount_()).sum();
        ArApOffsetHEntity item = entityH.get();
        item.setAmount_(totalAmount);
        item.post();
        return new DataSet().setOk();
    }

    /**
     * Creates or updates a draft document and its lines inside one transaction. Input rows are
     * matched to stored lines by position, and the header amount is set to the sum of the input
     * amounts.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataValidateException {
        try (Transaction tx = new Transaction(handle)) {
            var headIn = dataIn.head();
            // The caller's Final_ flag is checked here, and the stored header's state is checked
            // again further down.
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            TBType tb = TBType.of(headIn.getString("tb_"));
            String tbNo = headIn.getString("tb_no_");
            // An empty document number means a new document, and BuildTBNo assigns the number for
            // its type.
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(handle, tb);
            var entityH = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo);
            var entityB = EntityMany.open(handle, ArApOffsetBEntity.class, tbNo);
            // The stored header is replaced by one built from headIn, restricted to the fields the
            // header table has, so the caller's values overwrite the stored ones. A document that
            // is already final or not a draft is refused.
            ArApOffsetHEntity h = entityH.get();
            if (entityH.isPresent()) {
                if (h.getFinal_() || h.getStatus_() != 0)
                    throw new DataValidateException("单据已生效或已作废，不允许保存！");
                var row = new DataRow();
                row.copyValues(headIn, entityH.dataSet().fields());
                h = row.asEntity(ArApOffsetHEntity.class);
            } else {
                // A new header starts with amount 0 and not final. The real total is filled in
                // after the lines are written.
                h = new ArApOffsetHEntity();
                h.setTb_no_(tbNo).setTb_date_(headIn.getFastDate("tb_date_"));
                h.setTb_(tb.name()).setObj_code_(headIn.getString("obj_code_"));
                h.setAmount_(0.00).setOffset_code_(headIn.getString("offset_code_"));
                h.setOffset_type_(headIn.getInt("offset_type_"));
                h.setFinal_(false).setRemark_(headIn.getString("remark_"));
            }
            // Binds the entity to entityH so that the later post writes it into that header.
            h.setEntityHome(entityH);
            // 限制保存的数据条数：500
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！",
                    dataIn.size() > 500);
            // 插入与更新明细表
            double amount = 0;
            var dsB = entityB.dataSet().setReadonly(false);
            // Input row N updates the stored line whose it_ is N, or appends a new line with it_
            // N. The source statement number and line (cr_no_ and cr_it_) are written only on
            // append, so an existing line keeps its original source even if the input changes it.
            for (dataIn.first(); dataIn.fetch(); ) {
                if (dsB.locate("it_", dataIn.recNo())) {
                    dsB.edit();
                } else {
                    dsB.append();
                    dsB.setValue("tb_no_", tbNo);
                    dsB.setValue("corp_no_", handle.getCorpNo());
                    dsB.setValue("it_", dataIn.recNo());
                    dsB.setValue("cr_no_", dataIn.getString("cr_no_"));
                    dsB.setValue("cr_it_", dataIn.getString("cr_it_"));
                    dsB.setValue("final_", false);
                }
                dsB.setValue("subject_", dataIn.getString("subject_"));
                dsB.setValue("remark_", dataIn.getString("remark_"));
                dsB.setValue("amount_", dataIn.getDouble("amount_"));
                // version_ is incremented on every write, whether the line was edited or newly
                // appended.
                dsB.setValue("version_", dsB.getInt("version_") + 1);
                dsB.post();
                amount += dataIn.getDouble("amount_");
            }
            // The header amount is the sum of the input amounts, so inputs of 100 and -30 give 70.
            // Stored lines beyond the input count are neither deleted nor included in this sum.
            h.setAmount_(amount);
            entityH.post(h);
            DataSet dataOut = entityB.dataSet().disableStorage();
            dataOut.head().copyValues(entityH.dataSet().current());
            // The commit comes only after the header and lines are posted. An exception before
            // this point ends the try block without a commit.
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Changes a document's status, where -1 voids, 0 cancels back to draft and 1 confirms, and
     * afterwards queues the new state for the accounting transfer of the document's type.
     */
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws Exception {
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");
        var entityH = EntityOne.open(handle, ArApOffsetHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        try (Transaction tx = new Transaction(handle)) {
            // 验证用户是否拥有该单据操作的权限
            verifyPassport(handle, status, entityH.get().getTb_());
            boolean result;
            var entityB = EntityMany.open(handle, ArApOffsetBEntity.class, tbNo);
            // Each step either throws or returns true, so the commit below runs exactly when the
            // chosen step finished.
            result = switch (status) {
                case -1 -> //状态若为作废时
                    updateStatus3(handle, entityH, entityB, tbNo);
                case 0 -> //状态若为撤销时
                    updateStatus0(handle, entityH, entityB, tbNo);
                case 1 -> //状态若为生效时
                    updateStatus1(handle, entityH, entityB, tbNo);
                default ->
                        throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            };
            if (result)
                tx.commit();
        }
        // The header is read again after the transaction so that the accounting queue receives the
        // document's type and date as they are now.
        ArApOffsetHEntity arAp = entityH.get();
        TBType tbType = TBType.of(arAp.getTb_());
        ITransferAcc bean = ITransferAcc.getBean(tbType);
        if (bean != null) {
            // Maps the requested status onto the accounting state: -1 becomes voided, 0 becomes
            // draft and 1 becomes confirmed.
            AcSourceDataEntity.TbStateEnum tse = switch (status) {
                case -1 -> AcSourceDataEntity.TbStateEnum.作废;
                case 0 -> AcSourceDataEntity.TbStateEnum.草稿;
                case 1 -> AcSourceDataEntity.TbStateEnum.生效;
                default -> throw new DataValidateException("Unexpected value: " + status);
            };
            AcSourceDataEntity.TbStateEnum state = tse;
            bean.sendToAccQueue(handle, tbNo, arAp.getTb_date_().toFastDate(), tbType, state);
        }
        return new DataSet().setOk();
    }

    // 撤销单据
    private boolean updateStatus0(IHandle handle, EntityOne<ArApOffsetHEntity> entityH, EntityMany<ArApOffsetBEntity> entityB, String tbNo) throws Exception {
        ArApOffsetHEntity caH = entityH.get();
        // Only documents that are confirmed can be cancelled. Drafts and voided documents are
        // refused, and the message names who voided the document and when.
        if (caH.getStatus_() == 0)
            throw new DataValidateException("不可以重复撤消单据！");
        if (caH.getStatus_() == -1)
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", caH.getUpdate_time_(), caH.getUpdate_user_()));
        //单据日期期间财务已关账，则禁止撤单
        TAppACLockedSet.checkFinancialColse(handle, caH.getTb_date_().format("yyyyMM"));
        //已抛转至财务的单据不允许撤销
        TBType tbType = TBType.of(caH.getTb_());
        ITransferAcc bean = ITransferAcc.getBean(tbType);
        if (bean != null && bean.isToAcc(handle, tbNo))
            throw new DataValidateException("此单已抛转至财务不允许撤销！");
        //修改单身里单据状态
        var dsB = entityB.dataSet().setReadonly(false);
        // Every line carries the same out_no_ and in_no_ written at confirmation, so the current
        // row is enough to find both generated expense documents. Each one is set back to not
        // effective and then voided.
        if (!dsB.eof()) {
            String outNo = dsB.getString("out_no_");
            DataRow in = DataRow.of("Status_", TBStatusEnum.未生效, "TBNo_", outNo, "isAsync", true);
            FinanceServices.TAppTranFY.update_status.callLocal(handle, in).isOkElseThrow();
            in.setValue("Status_", TBStatusEnum.已作废);
            FinanceServices.TAppTranFY.update_status.callLocal(handle, in).isOkElseThrow();
            String inNo = dsB.getString("in_no_");
            in.setValue("Status_", TBStatusEnum.未生效).setValue("TBNo_", inNo);
            FinanceServices.TAppTranFY.update_status.callLocal(handle, in).isOkElseThrow();
            in.setValue("Status_", TBStatusEnum.已作废);
            FinanceServices.TAppTranFY.update_status.callLocal(handle, in).isOkElseThrow();
        }
        // Each line is reset to not final with its generated document numbers cleared, so a later
        // confirmation starts from empty references.
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("final_", false);
            dsB.setValue("out_no_", "");
            dsB.setValue("in_no_", "");
            dsB.setValue("version_", dsB.getInt("version_") + 1);
            dsB.post();
        }
        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });
        // 写入日志
        String tableName = caH.getTb_().equals(TBType.RP.name()) ? "应收转账单" : "应付转账单";
        String tempStr = String.format("%s 撤销了生效状态的%s %s", handle.getSession().getUserName(), tableName, tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 生效单据
    private boolean updateStatus1(IHandle handle, EntityOne<ArApOffsetHEntity> entityH, EntityMany<ArApOffsetBEntity> entityB, String tbNo) throws Exception {
        // Refuses a document that is already confirmed or voided, and refuses it when the
        // accounting period of its date is closed.
        ArApOffsetHEntity caH = entityH.get();
        if (caH.getStatus_() == 1 || caH.getFinal_() == true)
            throw new DataValidateException("不可以重复确认单据！");
        if (caH.getStatus_() == -1)
            throw new DataValidateException("此单据已作废，不允许生效！");
        //凭证日期期间财务已关账，则禁止审核
        TAppACLockedSet.checkFinancialColse(handle, caH.getTb_date_().format("yyyyMM"));
        boolean isRP = caH.getTb_().equals(TBType.RP.name());
        var dsB = entityB.dataSet().setReadonly(false);
        // For each line, the query compares the source statement line's open balance (Amount_
        // minus BillAmount_) with the sum of its offset amounts taken from confirmed lines and
        // from this document. Customer statements are used for RP and supplier statements
        // otherwise.
        MysqlQuery ds = new MysqlQuery(handle);
        while (dsB.fetch()) {
            var crNo = dsB.getString("cr_no_");
            var crIt = dsB.getString("cr_it_");
            ds.clear();
            ds.add("select b.Amount_-b.BillAmount_ as CRAmount_,sum(o.amount_) as amount");
            ds.add("from %s b", (isRP ? "crbillb" : "cpbillb"));
            ds.add("inner join %s o on b.CorpNo_=o.corp_no_", "t_arap_offsetb");
            ds.add("and b.TBNo_=o.cr_no_ and b.It_=o.cr_it_");
            ds.add("where CorpNo_='%s' and b.TBNo_='%s' and b.It_=%s", escapeSql(handle.getCorpNo()), escapeSql(crNo),
                    dsB.getInt("cr_it_"));
            ds.add("and (o.final_=1 or (o.tb_no_='%s'))", escapeSql(tbNo)).openReadonly();
            // A line fails when the absolute open balance is smaller than the absolute offset sum.
            // For example, a balance of 100 with 60 already confirmed elsewhere and 50 in this
            // document gives 100 - 110 < 0, and the line is rejected.
            if (!ds.eof() && Math.abs(ds.getDouble("CRAmount_")) - Math.abs(ds.getDouble("amount")) < 0) {
                throw new DataValidateException(String.format("对账单 %s-%s 金额不足冲转，请检查！", crNo, crIt));
            }
        }
        // offset_type_ is stored as the enum's ordinal, so the stored number indexes values()
        // directly.
        ArApOffsetHEntity.OffsetType type = ArApOffsetHEntity.OffsetType.values()[caH.getOffset_type_()];
        TBType tb1, tb2;
        // Picks the two document types from the offset type and the sign of the header amount. An
        // offset of receivable against receivable of 300 gives RB for the main partner and RA for
        // the offset partner, while -300 swaps them to RA and RB.
        switch (type) {
            case 应收冲应收:
                tb1 = (caH.getAmount_() < 0 ? TBType.RA : TBType.RB);
                tb2 = (caH.getAmount_() < 0 ? TBType.RB : TBType.RA);
                break;
            case 应付冲应付:
                tb1 = (caH.getAmount_() < 0 ? TBType.PA : TBType.PB);
                tb2 = (caH.getAmount_() < 0 ? TBType.PB : TBType.PA);
                break;
            case 应付冲应收:
                tb1 = (caH.getAmount_() < 0 ? TBType.PA : TBType.PB);
                tb2 = (caH.getAmount_() < 0 ? TBType.RA : TBType.RB);
                break;
            case 应收冲应付:
                tb1 = (caH.getAmount_() < 0 ? TBType.RA : TBType.RB);
                tb2 = (caH.getAmount_() < 0 ? TBType.PA : TBType.PB);
                break;
            default:
                throw new IllegalArgumentException("不存在的单据类别: " + type);
        }
        // The first generated document belongs to the main partner and the second to the offset
        // partner. Both cover all lines and use the header date.
        String rbNo = createTB(handle, dsB, caH.getObj_code_(), caH.getTb_date_(), caH.getAmount_(), tb1);
        String inNo = createTB(handle, dsB, caH.getOffset_code_(), caH.getTb_date_(), caH.getAmount_(), tb2);
        // createTB leaves the line cursor at the end, so it must be rewound before the generated
        // numbers are stored on every line.
        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("out_no_", rbNo);
            dsB.setValue("in_no_", inNo);
            dsB.setValue("final_", true);
            dsB.setValue("version_", dsB.getInt("version_") + 1);
            dsB.post();
        }
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });
        // 写入日志
        String tableName = isRP ? "应收转账单" : "应付转账单";
        String tempStr = String.format("%s 确认了草稿状态的%s %s", handle.getSession().getUserName(), tableName, tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 按单身生成费用单并使其生效，返回新单号
    private String createTB(IHandle handle, DataSet dsB, String code, Datetime tbDate, double amount, TBType tb) throws CusNotFindException, ServiceExecuteException, SupNotFindException {
        // Builds an expense document for one partner containing every offset line, appends it
        // through TAppTranFY and then makes it effective. It returns the new document number.
        DataSet dataIn = new DataSet();
        DataRow head = dataIn.head();
        head.setValue("DueDate_", new FastDate());
        // SalesCode_ starts as the current user. For RA and RB it is replaced by the customer's
        // sales code, which may be null.
        head.setValue("SalesCode_", handle.getUserCode());
        head.setValue("SellsName_", handle.getSession().getUserName());
        head.setValue("DeptCode_", code);
        head.setValue("AppUser_", handle.getUserCode());
        head.setValue("ExRate_", 1);
        head.setValue("Currency_", "CNY");
        head.setValue("TB_", tb.name());
        head.setValue("Status_", TBStatusEnum.未生效);
        head.setValue("AppDate_", new Datetime().toString());
        head.setValue("Final_", false);
        head.setValue("IsArAPOffset_", true);
        // The type chooses the account and the name written here. RA and RB require the customer
        // to exist. PA and PB look up the supplier only when the currency-rate menu is enabled,
        // and in that case the supplier's currency replaces CNY.
        switch (tb) {
            case RA -> {
                head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_4100_1020());
                head.setValue("AccName_", "营业费用-主营业外支出");
                var entity = EntityQuery.findOne(handle, CusInfoEntity.class, code)
                        .orElseThrow(() -> new CusNotFindException(code));
                head.setValue("IsBE_", 0 != entity.getSalesMode_());
                String salesCode = entity.getSalesCode_();
                // CostCorpNo_ is set only when the customer has a sales code, using the
                // corporation that code belongs to.
                Optional.ofNullable(salesCode).ifPresent(val -> head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(handle, val)));
                head.setValue("SalesCode_", salesCode);
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate"))
                    head.setValue("Currency_", entity.getCurrency_());
            }
            case RB -> {
                head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_5100_1030());
                head.setValue("AccName_", "营业收入-主营业外收入");
                var entity = EntityQuery.findOne(handle, CusInfoEntity.class, code)
                        .orElseThrow(() -> new CusNotFindException(code));
                head.setValue("IsBE_", 0 != entity.getSalesMode_());
                String salesCode = entity.getSalesCode_();
                Optional.ofNullable(salesCode).ifPresent(val -> head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(handle, val)));
                head.setValue("SalesCode_", salesCode);
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate"))
                    head.setValue("Currency_", entity.getCurrency_());
            }
            case PA -> {
                head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_5100_1030());
                head.setValue("AccName_", "营业收入-主营业外收入");
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    var supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, code)
                            .orElseThrow(() -> new SupNotFindException(code));
                    head.setValue("Currency_", supInfo.getCurrency_());
                }
            }
            case PB -> {
                head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_4100_1020());
                head.setValue("AccName_", "营业费用-主营业外支出");
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    var supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, code)
                            .orElseThrow(() -> new SupNotFindException(code));
                    head.setValue("Currency_", supInfo.getCurrency_());
                }
            }
            // Any other type receives the unclassified expense account and no partner lookup.
            default -> {
                head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_4100_1000());
                head.setValue("AccName_", "营业费用-未分类");
            }
        }
        head.setValue("UpdateKey_", Utils.newGuid());
        head.setValue("UpdateUser_", handle.getUserCode());
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("UpdateDate_", new Datetime().toString());
        head.setValue("TBDate_", tbDate);
        head.setValue("OriAmount_", 0);
        dsB.first();
        // Each line's amount takes the sign of the header amount. With a header of -200, a line of
        // 50 becomes -50 and a line of -20 becomes 20.
        while (dsB.fetch()) {
            dataIn.append().setValue("Subject_", dsB.getString("subject_"))
                    .setValue("OriAmount_", dsB.getDouble("amount_") * (amount < 0 ? -1 : 1))
                    .setValue("Remark_", dsB.getString("remark_"))
                    .setValue("Final_", false);
        }
        // A failed append or status change throws, so updateStatus1 stops before it marks any line
        // as final.
        DataRow headOut = FinanceServices.TAppTranFY.append.callLocal(handle, dataIn).getHeadOutElseThrow();
        String tbNo = headOut.getString("TBNo_");
        DataRow in = DataRow.of("Status_", TBStatusEnum.已生效, "TBNo_", tbNo, "isAsync", true);
        FinanceServices.TAppTranFY.update_status.callLocal(handle, in).isOkElseThrow();
        return tbNo;
    }

    // 作废单据
    private boolean updateStatus3(IHandle handle, EntityOne<ArApOffsetHEntity> entityH, EntityMany<ArApOffsetBEntity> entityB, String tbNo) throws DataException {
        // Voids a draft document. Confirmed documents must be cancelled first, because voiding
        // does not touch generated documents or lines.
        ArApOffsetHEntity caH = entityH.get();
        if (caH.getStatus_() == -1)
            throw new DataValidateException("不可以重复作废单据！");
        if (caH.getFinal_())
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        //修改单头状态为作废
        entityH.update(item -> {
            item.setStatus_(-1);
            item.setFinal_(false);
        });
        // 写入日志
        String tableName = caH.getTb_().equals(TBType.RP.name()) ? "应收转账单" : "应付转账单";
        String tempStr = String.format("%s 作废了草稿状态的%s %s", handle.getSession().getUserName(), tableName, tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    // 验证当前单据操作权限
    private void verifyPassport(IHandle handle, int status, String tb) throws DataValidateException {
        // RP documents are checked against the receivable management passport, and every other
        // type against the payable one.
        PassportRecord ps;
        if (tb.equals(TBType.RP.name()))
            ps = new PassportRecord(handle, "acc.ar.manage");
        else
            ps = new PassportRecord(handle, "acc.ap.manage");
        String msg = "";
        boolean permission = false;
        // Each status maps to its own right: recycle for void, cancel for undo and finish for
        // confirm.
        switch (status) {
            case -1: //状态若为作废时
                permission = ps.isRecycle();
                msg = "作废";
                break;
            case 0: //状态若为撤销时
                permission = ps.isCancel();
                msg = "撤销";
                break;
            case 1: //状态若为生效时
                permission = ps.isFinish();
                msg = "生效";
                break;
            // An unlisted status keeps permission false and the action text empty, so the check
            // below always rejects it.
            default:
                break;
        }
        String tbStr = tb.equals(TBType.RP.name()) ? "应收转账单" : "应付转账单";
        DataValidateException.stopRun(String.format("您没有%s的%s权限，不允许%s！", tbStr, msg, msg), !permission);
    }

    /**
     * Lists a customer's confirmed statement lines still awaiting offset, due by TBDate_To, with
     * each amount reduced by what offset documents already claim. Lines with nothing left are
     * dropped.
     */
    @DataValidate(value = "CusCode_", message = "客户代码不允许为空！")
    public DataSet selectCR(IHandle handle, DataRow headIn) {
        String offsetNo = headIn.getString("offset_no_");
        String cusCode = headIn.getString("CusCode_");
        // TBDate_To is read without a presence check and gives the upper bound on the due date.
        String dueDate = headIn.getFastDate("TBDate_To").getDate();
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select b.TBNo_,b.It_,b.SrcNo_,b.Amount_-b.BillAmount_ as Amount_,b.Subject_,h.DueDate_,");
        cdsTmp.add("b.ManageNo_,b.SrcTB_ from %s h", "crbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).lte("h.DueDate_", dueDate).eq("h.CusCode_", cusCode).eq("h.Final_", 1);
        where.eq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账);
        // isPositive limits the list to lines whose open balance is above zero, so the caller can
        // leave out credit lines.
        if (headIn.getBoolean("isPositive")) {
            where.gt("b.Amount_-b.BillAmount_", 0);
        }
        if (headIn.hasValue("TBNo_"))
            where.eq("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("SrcNo_"))
            where.eq("b.SrcNo_", headIn.getString("SrcNo_"));
        // The search text matches either the remark or the management number, combined as one OR
        // group inside the other conditions.
        if (headIn.hasValue("SearchText_"))
            where.AND().like("b.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("b.ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        // Leaves out lines that a not-yet-effective receipt document of the same customer already
        // references. The ordinal of 未生效 is compared with the stored status.
        cdsTmp.add("and not exists(select ar.TBNo_ from %s ar", "ARCashH");
        cdsTmp.add("inner join %s ab on ar.CorpNo_=ab.CorpNo_ and ar.TBNo_=ab.TBNo_", "ARCashB");
        cdsTmp.add("where ar.CorpNo_='%s' and ar.ObjCode_='%s' and ar.Status_=%s", escapeSql(handle.getCorpNo()), escapeSql(cusCode), TBStatusEnum.未生效.ordinal());
        cdsTmp.add("and ab.CRNo_=b.TBNo_ and ab.CRIt_=b.It_)");
        cdsTmp.add("order by b.TBNo_,b.It_");
        cdsTmp.openReadonly().disableStorage();
        // For each listed line, the second query sums offset amounts from RP documents. It counts
        // lines in the document named offset_no_ that are draft or confirmed, plus confirmed lines
        // in any document.
        MysqlQuery query8 = new MysqlQuery(handle);
        while (cdsTmp.fetch()) {
            var tbNo = cdsTmp.getString("TBNo_");
            var it = cdsTmp.getInt("It_");
            query8.clear();
            query8.add("select sum(b.amount_) as amount_ from %s h", "t_arap_offseth");
            query8.add("inner join %s b on h.corp_no_=b.corp_no_", "t_arap_offsetb");
            query8.add("and h.tb_no_=b.tb_no_ where h.corp_no_='%s' and tb_='%s'", escapeSql(handle.getCorpNo()), TBType.RP.name());
            query8.add("and ((b.tb_no_='%s' and b.cr_no_='%s' and b.cr_it_=%s", escapeSql(offsetNo), escapeSql(tbNo), it);
            query8.add("and h.status_ in (0, 1)) or (b.cr_no_='%s' and b.cr_it_=%s and b.final_=1))", escapeSql(tbNo), it);
            query8.openReadonly();
            // A missing sum row leaves the line as listed, with its full open balance and no
            // TBName_.
            if (query8.eof()) continue;
            // The remaining amount is |open| - |claimed|, so 500 open with 200 claimed lists 300.
            // A result of 0 or less removes the line.
            double amount = Math.abs(cdsTmp.getDouble("Amount_")) - Math.abs(query8.getDouble("amount_"));
            if (amount <= 0)
                cdsTmp.delete();
            else {
                cdsTmp.setValue("Amount_", amount);
                cdsTmp.setValue("TBName_", TBType.of(cdsTmp.getString("SrcTB_")).title());
            }
        }
        return cdsTmp.setState(1);
    }

    /**
     * Mirrors selectCR for a supplier, using supplier statements, payment documents and lines
     * awaiting payable offset.
     */
    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空！")
    public DataSet selectCP(IHandle handle, DataRow headIn) {
        String offsetNo = headIn.getString("offset_no_");
        String supCode = headIn.getString("SupCode_");
        String dueDate = headIn.getFastDate("TBDate_To").getDate();
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select b.TBNo_,b.It_,b.SrcNo_,b.Amount_-b.BillAmount_ as Amount_,b.Subject_,h.DueDate_,");
        cdsTmp.add("b.ManageNo_,b.SrcTB_ from %s h", "cpbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).lte("h.DueDate_", dueDate).eq("h.SupCode_", supCode).eq("h.Final_", 1);
        where.eq("b.APStatus_", CPBillBEntity.APStatusEnum.待冲账);
        if (headIn.getBoolean("isPositive")) {
            where.gt("b.Amount_-b.BillAmount_", 0);
        }
        if (headIn.hasValue("TBNo_"))
            where.eq("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("SrcNo_"))
            where.eq("b.SrcNo_", headIn.getString("SrcNo_"));
        if (headIn.hasValue("SearchText_"))
            where.AND().like("b.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("b.ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        // Leaves out lines that a not-yet-effective payment document of the same supplier already
        // references.
        cdsTmp.add("and not exists(select ar.TBNo_ from %s ar", "APCashH");
        cdsTmp.add("inner join %s ab on ar.CorpNo_=ab.CorpNo_ and ar.TBNo_=ab.TBNo_", "APCashB");
        cdsTmp.add("where ar.CorpNo_='%s' and ar.ObjCode_='%s' and ar.Status_=%s", escapeSql(handle.getCorpNo()), escapeSql(supCode), TBStatusEnum.未生效.ordinal());
        cdsTmp.add("and ab.CPNo_=b.TBNo_ and ab.CPIt_=b.It_)");
        cdsTmp.add("order by b.TBNo_,b.It_");
        cdsTmp.openReadonly().disableStorage();
        MysqlQuery query8 = new MysqlQuery(handle);
        while (cdsTmp.fetch()) {
            var tbNo = cdsTmp.getString("TBNo_");
            var it = cdsTmp.getInt("It_");
            query8.clear();
            query8.add("select sum(b.amount_) as amount_ from %s h", "t_arap_offseth");
            query8.add("inner join %s b on h.corp_no_=b.corp_no_", "t_arap_offsetb");
            // The claimed sum here is taken from offset documents whose type is PR.
            query8.add("and h.tb_no_=b.tb_no_ where h.corp_no_='%s' and tb_='%s'", escapeSql(handle.getCorpNo()), TBType.PR.name());
            query8.add("and ((b.tb_no_='%s' and b.cr_no_='%s' and b.cr_it_=%s", escapeSql(offsetNo), escapeSql(tbNo), it);
            query8.add("and h.status_ in (0, 1)) or (b.cr_no_='%s' and b.cr_it_=%s and b.final_=1))", escapeSql(tbNo), it);
            query8.openReadonly();
            if (query8.eof()) continue;
            // Same reduction as for customers: for example, 80 open with 80 claimed leaves 0, and
            // the line is removed.
            double amount = Math.abs(cdsTmp.getDouble("Amount_")) - Math.abs(query8.getDouble("amount_"));
            if (amount <= 0)
                cdsTmp.delete();
            else {
                cdsTmp.setValue("Amount_", amount);
                cdsTmp.setValue("TBName_", TBType.of(cdsTmp.getString("SrcTB_")).title());
            }
        }
        return cdsTmp.setState(1);
    }
}
