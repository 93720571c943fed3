/*
 * Manages receivable bills: it lists them, creates and edits them, settles or endorses them, and
 * produces the finance documents that follow from each step. Creating or editing a bill saves it
 * and then builds a receipt through TAppTranAR inside the same transaction, and the returned
 * number is stored on the bill as ar_no_. Settlement and endorsement are allowed only while
 * process_mode_ is 未处理, and the voucher built by createAccBook reads the amounts and account codes
 * that settleAccounts stored. Endorsement creates a payable through TAppTranAP, optionally imports
 * write-off rows, sets the payable effective and links it back as ap_no_. The bill's ar_no_,
 * acc_no_ and ap_no_ columns are the only links between a bill and its downstream documents, and
 * the guards read them to refuse edits, deletes and repeat vouchers.
 */
package site.obvoro.finance.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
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
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.Arrays;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.ReceivableAccountSettings;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.config.BusinessModuleImpl;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.ArBillEntity;
import site.obvoro.common.finance.entity.ArBillEntity.BillTypeEnum;
import site.obvoro.common.finance.entity.ArBillEntity.ProcesaModeEnum;
import site.obvoro.common.scm.entity.SupInfoEntity;

/**
 * @description 票据管理
 */
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-01")
public class SvrArBill implements IService {

    // 查询票据
    public DataSet search(IHandle handle, DataRow headIn) {
        // 查询某时间段的数据
        EntityMany<ArBillEntity> acBillMany = EntityMany.open(handle, ArBillEntity.class, (Consumer<SqlWhere>) where -> {
            where.between("receive_date_", headIn.getDatetime("date_from_"), headIn.getDatetime("date_to_"));
            // 票据编号
            if (headIn.hasValue("tb_number_")) {
                where.eq("tb_number_", headIn.getString("tb_number_"));
            }
            // 票据类型
            if (headIn.hasValue("bill_type_")) {
                where.eq("bill_type_", headIn.getString("bill_type_"));
            }
            // 出票人
            if (headIn.hasValue("drawer_")) {
                where.eq("drawer_", headIn.getString("drawer_"));
            }
            // 处理方式
            if (headIn.hasValue("process_mode_")) {
                where.eq("process_mode_", headIn.getString("process_mode_"));
            }
            // 模糊查询 （按票号）
            if (headIn.hasValue("SearchText_")) {
                // The trimmed text is ANDed onto the other conditions and matched against
                // tb_number_ with LinkOptionEnum.All. The date range on receive_date_ is always
                // applied, whichever optional filters are present.
                String searchText = headIn.getString("SearchText_").trim();
                where.AND().like("tb_number_", searchText, SqlWhere.LinkOptionEnum.All);
            }
        });

        // The entity list's dataset is made writable so the loop below can clear process_date_ and
        // add the three name columns to each row before it is returned.
        DataSet setState = acBillMany.dataSet();
        setState.setReadonly(false);

        // Drawer and endorser codes are resolved against customers, while the endorsee is resolved
        // against suppliers, because createAP endorses a bill to a supplier. Each getOrDefault
        // call is given the row's code as its fallback value.
        BatchCache<SupInfoEntity> phrBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<CusInfoEntity> phrBatch2 = EntityQuery.findBatch(handle, CusInfoEntity.class);

        // Running totals over every fetched row. They are written to the head so the caller
        // receives the sums alongside the detail rows.
        double endorserAmount = 0;
        double amount = 0;

        while (setState.fetch()) {
            // Only in this output, an unprocessed bill shows an empty process_date_. The stored
            // entity is not changed.
            if (setState.getEnum("process_mode_", ArBillEntity.ProcesaModeEnum.class) == ArBillEntity.ProcesaModeEnum.未处理) {
                setState.setValue("process_date_", "");
            }

            // 出票人
            setState.setValue("drawer_name_", phrBatch2.getOrDefault(CusInfoEntity::getName_, setState.getString("drawer_")));
            // 背书人
            setState.setValue("endorser_name_", phrBatch2.getOrDefault(CusInfoEntity::getName_, setState.getString("endorser_")));
            // 被背书人
            setState.setValue("endorsee_name_", phrBatch.getOrDefault(SupInfoEntity::getName_, setState.getString("endorsee_")));

            // Two rows with amount_ 1000 and 500 and endorser_amount_ 300 and 0 give a head with
            // amount_ 1500 and endorser_amount_ 300.
            endorserAmount += setState.getDouble("endorser_amount_");
            amount += setState.getDouble("amount_");
        }

        setState.head().setValue("endorser_amount_", endorserAmount);
        setState.head().setValue("amount_", amount);

        // State 1 marks success. The rows themselves are the result.
        return setState.setState(1);
    }

    // 新增票据
    @DataValidates({
            @DataValidate(value = "tb_number_", message = "票据编号不允许为空！"),
            @DataValidate(value = "bill_type_", message = "票据类型不允许为空！"),
            @DataValidate(value = "receive_date_", message = "收到日期不允许为空！"),
            @DataValidate(value = "drawer_", message = "出票人不允许为空！"),
            @DataValidate(value = "begin_date_", message = "出票日期不允许为空！"),
            @DataValidate(value = "expire_date_", message = "到期日期不允许为空！"),
            @DataValidate(value = "settle_", message = "结算方式不允许为空！"),
            @DataValidate(value = "exchange_rate_", message = "汇率不允许为空！"),
            @DataValidate(value = "amount_", message = "金额不允许为空！"),
            @DataValidate(value = "drawee_", message = "付款人银行不允许为空！")
    })
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException, TBNoNotFindException, DataValidateException {
        // The bill insert, the receipt creation and the ar_no_ write-back share this transaction.
        // If any step throws, commit is never reached.
        try (Transaction tx = new Transaction(handle)) {
            //票据编号
            EntityOne<ArBillEntity> billOne = EntityOne.open(handle, ArBillEntity.class, headIn.getString("tb_number_"));
            // tb_number_ is the bill's key. A duplicate number is rejected before anything is
            // written.
            if (!billOne.isEmpty()) {
                throw new WorkingException(String.format("票据编号：%s 已重复！", headIn.getString("tb_number_")));
            }
            //出票人客户
            EntityOne<CusInfoEntity> cusOne = EntityOne.open(handle, CusInfoEntity.class, headIn.getString("drawer_"));
            // The drawer must be an existing customer, and that customer's currency_ becomes the
            // bill's currency.
            if (cusOne.isEmpty()) {
                throw new WorkingException(String.format("客户：%s，不存在！", headIn.getString("drawer_")));
            }

            // Naming an endorser requires an endorser amount. An amount without an endorser is
            // accepted.
            if (headIn.hasValue("endorser_") && !headIn.hasValue("endorser_amount_")) {
                throw new WorkingException("请输入背书金额！");
            }

           // 原结算方式（不等于商业承兑汇票和银行承兑汇票，则根据银行账来获取默认科目）
            String settle = headIn.getString("settle_");
            // settle_ may hold a bill type name or something else. Only for values other than the
            // two acceptance bill types is a bank account code looked up, and that code becomes
            // settle_code_. For the two bill types, settle_code_ stays empty.
            String settleCode = "";
            if (!BillTypeEnum.商业承兑汇票.name().equals(settle) && !BillTypeEnum.银行承兑汇票.name().equals(settle)) {
                settleCode = FinanceTools.getBankAccCode(handle, settle);
            }

            // settleCode is reassigned above, so the lambda below needs this separate,
            // never-reassigned copy.
            String accCode = settleCode;

            // billOne is known to be empty here, so this always inserts. A new bill starts as 未处理,
            // and its brokerage is the current user's name.
            billOne.orElseInsert(item -> {
                item.setCorp_no_(handle.getCorpNo());
                item.setTb_number_(headIn.getString("tb_number_"));
                item.setBill_type_(headIn.getEnum("bill_type_", BillTypeEnum.class));
                item.setReceive_date_(headIn.getDatetime("receive_date_"));
                item.setDrawer_(headIn.getString("drawer_"));
                item.setCurrency_(cusOne.get().getCurrency_());
                item.setBegin_date_(headIn.getDatetime("begin_date_"));
                item.setExpire_date_(headIn.getDatetime("expire_date_"));
                item.setSettle_(settle);
                item.setSettle_code_(accCode);
                item.setExchange_rate_(headIn.getDouble("exchange_rate_"));
                item.setAmount_(headIn.getDouble("amount_"));
                item.setRemark_(headIn.getString("remark_"));
                item.setSubject_(headIn.getString("subject_"));
                item.setDrawee_(headIn.getString("drawee_"));
                item.setEndorser_(headIn.getString("endorser_"));
                item.setEndorser_amount_(headIn.getDouble("endorser_amount_"));
                item.setProcess_mode_(ProcesaModeEnum.未处理);
                item.setBrokerage_(UserList.getName(handle.getUserCode()));
            });

            //生成收款单
            String tbNo = createAR(handle, billOne.get());
            billOne.update(item -> item.setAr_no_(tbNo));

            tx.commit();
        }
        return new DataSet().setState(1);
    }

    // 修改票据
    @DataValidate(value = "tb_number_", message = "票据编号不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException, TBNoNotFindException, DataValidateException {
        // The edit, the receipt rebuild and the ar_no_ write-back commit together or not at all.
        try (Transaction tx = new Transaction(handle)) {
            //票据编号
            EntityOne<ArBillEntity> billOne = EntityOne.open(handle, ArBillEntity.class, headIn.getString("tb_number_"));
            // Only existing bills can be modified. An unknown number is reported, not inserted.
            if (billOne.isEmpty()) {
                throw new WorkingException(String.format("票据编号：%s 不存在，不允许修改！", headIn.getString("tb_number_")));
            }
            //检查对应的收款单是否已生效
            String arNo = billOne.get().getAr_no_();
            // The check runs only when the bill already has a receipt. If that ARCashH header
            // exists and its Status_ is 1, the bill becomes read-only.
            if (!Utils.isEmpty(arNo)) {
                MysqlQuery arcashOne = getArcashh(handle, arNo);
                if (!arcashOne.eof() && arcashOne.getInt("Status_") == 1) {
                    throw new WorkingException(String.format("票据对应的收款单：%s 已生效，只能查看！", arNo));
                }
            }

            // 原结算方式（不等于商业承兑汇票和银行承兑汇票，则根据银行账来获取默认科目）
            String settle = headIn.getString("settle_");
            // The settlement account code is derived as in append: it is looked up only for
            // settle_ values that are not one of the two acceptance bill types.
            String settleCode = "";
            if (!BillTypeEnum.商业承兑汇票.name().equals(settle) && !BillTypeEnum.银行承兑汇票.name().equals(settle)) {
                settleCode = FinanceTools.getBankAccCode(handle, settle);
            }

            String accCode = settleCode;

            // corp_no_, tb_number_, currency_, process_mode_ and brokerage_ are not touched. The
            // currency keeps its original value even when drawer_ changes.
            billOne.update(item -> {
                item.setBill_type_(headIn.getEnum("bill_type_", BillTypeEnum.class));
                item.setReceive_date_(headIn.getDatetime("receive_date_"));
                item.setDrawer_(headIn.getString("drawer_"));
                item.setBegin_date_(headIn.getDatetime("begin_date_"));
                item.setExpire_date_(headIn.getDatetime("expire_date_"));
                item.setSettle_(settle);
                item.setSettle_code_(accCode);
                item.setExchange_rate_(headIn.getDouble("exchange_rate_"));
                item.setAmount_(headIn.getDouble("amount_"));
                item.setRemark_(headIn.getString("remark_"));
                item.setSubject_(headIn.getString("subject_"));
                item.setDrawee_(headIn.getString("drawee_"));
                item.setEndorser_(headIn.getString("endorser_"));
                item.setEndorser_amount_(headIn.getDouble("endorser_amount_"));
            });
            //生成收款单
            String tbNo = createAR(handle, billOne.get());
            billOne.update(item -> item.setAr_no_(tbNo));
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    //生成收款单
    private String createAR(IHandle handle, ArBillEntity billEntity) throws WorkingException, TBNoNotFindException, DataValidateException {
        // The receipt service bean is taken from the handle's context. Its dataIn and dataOut are
        // read below around save().
        TAppTranAR ar = Application.getBean(handle, TAppTranAR.class);

        DataSet dataIn = new DataSet();
        DataRow head = dataIn.head();
        String objCode = billEntity.getDrawer_();
        // The drawer may be missing from customers. In that case the code itself becomes ObjName_
        // and IsBE_ is false.
        CusInfoEntity entity = EntityQuery.findOne(handle, CusInfoEntity.class, objCode).orElse(null);
        head.setValue("TBNo_", billEntity.getAr_no_());
        head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(handle, handle.getUserCode()));
        // For the four account sets listed here, ObjName_ uses the customer's full name. All
        // others use the short name.
        boolean isCustom = "164003".equals(handle.getCorpNo()) || "194015".equals(handle.getCorpNo()) || "214009".equals(handle.getCorpNo()) || "214015".equals(handle.getCorpNo());// 指定账套直接用客户名称作为对方单位
        String cusShortName = entity != null ? entity.getShortName_() : objCode;
        head.setValue("ObjName_", isCustom && entity != null ? entity.getName_() : cusShortName);
        head.setValue("ObjCode_", objCode);
        // IsBE_ is true only when the drawer customer's sales mode is 1.
        head.setValue("IsBE_", entity != null && entity.getSalesMode_() == 1);
        head.setValue("BankName_", billEntity.getSettle_());
        head.setValue("Amount_", billEntity.getAmount_());
        head.setValue("Remark_", billEntity.getRemark_());
        head.setValue("TBDate_", billEntity.getReceive_date_());
        // The due date is set equal to the receive date, not to the bill's expire date.
        head.setValue("DueDate_", billEntity.getReceive_date_());
        // The head posts against the 1121 root account. The detail row below uses the receivable
        // account from ReceivableAccountSettings.
        head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_1121_ROOT());
        head.setValue("Offset_", 1);
        head.setValue("Currency_", billEntity.getCurrency_());
        // The exchange rate is fixed at 1 here, whatever exchange_rate_ the bill holds.
        head.setValue("ExRate_", 1);
        head.setValue("Final_", 0);
        head.setValue("BillNumber_", billEntity.getTb_number_());
        head.setValue("OffsetStatus_", 1);
        head.setValue("Source_", 0);
        // A single detail row carries the full bill amount. Its DrCr_ true is the same flag
        // createAccBook pairs with credit amounts.
        dataIn.append();
        {
            dataIn.setValue("Amount_", billEntity.getAmount_());
            dataIn.setValue("AccCode_", ReceivableAccountSettings.getAccCode(handle));
            dataIn.setValue("DrCr_", true);
            dataIn.setValue("It_", 1);
            dataIn.setValue("Subject_", billEntity.getSubject_());
        }
        // Both datasets are taken before save(). dsOut is read afterwards for the number the
        // service assigned.
        DataSet dsIn = ar.dataIn();
        DataSet dsOut = ar.dataOut();
        // The prepared head and detail row are copied into the service's own input dataset.
        dsIn.appendDataSet(dataIn, true);
        // A failed save surfaces the service's message as a WorkingException. The caller's
        // transaction then ends without commit.
        if (!ar.save()) {
            throw new WorkingException(ar.message());
        }

        String arNo = dsOut.head().getString("TBNo_");
        return arNo;
    }

    // 删除票据
    @DataValidate(value = "tb_number_", message = "票据编号不允许为空！")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        // Only the bill number is read from the input.
        String tbNumber = headIn.getString("tb_number_");
        try (Transaction tx = new Transaction(handle)) {
            //票据编号
            EntityOne<ArBillEntity> arBillOne = EntityOne.open(handle, ArBillEntity.class, tbNumber);
            if (arBillOne.isEmpty()) {
                throw new WorkingException(String.format("票据编号：%s 不存在，删除失败！", tbNumber));
            }
            //检查对应的收款单是否已生效
            String arNo = arBillOne.get().getAr_no_();
            // The linked receipt header is looked up by the bill's ar_no_. Deletion continues
            // whether or not a header is found.
            MysqlQuery arcashh = getArcashh(handle, arNo);
            // An effective receipt (Status_ 1) blocks deletion. Any other found header is kept,
            // but marked Final_ false and Status_ -1, before the bill row is removed.
            if (!arcashh.eof()) {
                Integer status = arcashh.getInt("Status_");
                if (status == 1) {
                    throw new WorkingException(String.format("删除失败，原因为：票据对应的收款单：%s 已生效，只能查看！", arNo));
                }
                arcashh.edit();
                arcashh.setValue("Final_", false);
                arcashh.setValue("Status_", -1);
                arcashh.post();
            }

            // The bill is deleted after its receipt has been voided, and both changes commit
            // together.
            arBillOne.delete();

            tx.commit();
        }

        return new DataSet().setState(1);
    }

    // 结算
    @DataValidate(value = "tb_number_", message = "票据编号不允许为空！")
    public DataSet settleAccounts(IHandle handle, DataRow headIn) throws WorkingException {
        // The amount, interest and cost are read as doubles from the input.
        String tbNumber = headIn.getString("tb_number_");
        double amount = headIn.getDouble("amount_");
        double interest = headIn.getDouble("interest_");
        double cost = headIn.getDouble("cost_");

        //票据编号
        EntityOne<ArBillEntity> arBillOne = EntityOne.open(handle, ArBillEntity.class, tbNumber);
        if (arBillOne.isEmpty()) {
            throw new WorkingException(String.format("票据编号：%s 不存在，结算失败！", tbNumber));
        }
        ArBillEntity arBillEntity = arBillOne.get();
        // The settled amount less the interest plus the cost must come to the bill's amount, so that the
        // voucher (settlement and cost against the bill and the interest) balances.
        double balance = arBillEntity.getAmount_();
        // For example, a bill of 10,000 settled at 10,100 with interest 200 and cost 100 gives
        // 10,100 - 200 + 100 = 10,000, so it passes. Both sides go through the same Utils.roundTo
        // before the comparison.
        if (Utils.roundTo(amount - interest + cost, -2) != Utils.roundTo(balance, -2)) {
            throw new WorkingException(String.format("结算金额-利息+费用应等于余额%s", balance));
        }
        // A null process mode counts as unprocessed, so such bills can still be settled. The
        // balance check above runs first, so a wrong amount is reported before an
        // already-processed state.
        if (arBillEntity.getProcess_mode_() != null && arBillEntity.getProcess_mode_() != ProcesaModeEnum.未处理) {
            throw new WorkingException(String.format("票据编号：%s 已被处理，结算失败！", tbNumber));
        }
        // A settlement account is always required. The cost and interest accounts are required
        // only when their amount is greater than zero.
        if (!headIn.hasValue("settle_code_")) {
            throw new WorkingException("结算科目不允许为空！");
        }
        if (cost > 0 && !headIn.hasValue("cost_code_")) {

            throw new WorkingException("票据费用大于0时，费用科目不允许为空！");
        }

        if (interest > 0 && !headIn.hasValue("interest_code_")) {
            throw new WorkingException("票据利息大于0时，利息科目不允许为空！");
        }

        // No transaction is opened. This single update writes the settlement fields that
        // createAccBook later reads, and the input's receive_date_ becomes the process date.
        arBillOne.update(item -> {
            item.setProcess_mode_(ProcesaModeEnum.结算);
            item.setInterest_(interest);
            item.setProcess_amount_(amount);
            item.setCost_(cost);
            item.setExchange_rate_(headIn.getDouble("exchange_rate_"));
            item.setSettle_code_(headIn.getString("settle_code_"));
            item.setInterest_code_(headIn.getString("interest_code_"));
            item.setCost_code_(headIn.getString("cost_code_"));
            item.setProcess_date_(headIn.getFastDate("receive_date_"));
        });

        return new DataSet().setState(1);
    }

    // 生成凭证
    @DataValidate(value = "tb_number_", message = "票据编号不允许为空！")
    public DataSet createAccBook(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException, DataQueryException {
        // Holds only the result head (voucher number and item). It is returned with state 1.
        DataSet data = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // A voucher is built only when the cash module is linked to the general ledger.
            if (!FinanceTools.isEnable(handle, BusinessModuleImpl.CASH)) {
                throw new DataValidateException("资金模组还未开启与总账连接，请先去系统参数设置！");
            }

            String tbNumber = headIn.getString("tb_number_");
            EntityOne<ArBillEntity> arBillOne = EntityOne.open(handle, ArBillEntity.class, tbNumber);
            if (arBillOne.isEmpty()) {
                throw new DataQueryException(String.format("票据编号：%s 不存在，生成凭证失败！", tbNumber));
            }

            // A non-empty acc_no_ means a voucher was already generated, so a second call is
            // refused.
            if (!Utils.isEmpty(arBillOne.get().getAcc_no_())) {
                throw new DataValidateException(String.format("票据编号：%s 已生成凭：%s 证，不允许重复生成！", tbNumber, arBillOne.get().getAcc_no_()));
            }

            ArBillEntity arBillEntity = arBillOne.get();

            // The voucher head is dated with the bill's process_date_ and created as an unposted
            // AC voucher. TAppAccBook.append returns the new TBNo_ and It_, and its dataOut
            // becomes the dataset the lines are appended to.
            DataRow head = new DataRow();
            head.setValue("TBDate_", arBillEntity.getProcess_date_());
            head.setValue("TB_", TBType.AC.name());
            head.setValue("It_", 1);
            head.setValue("Status_", TBStatusEnum.未生效);
            head.setValue("Desc_", arBillEntity.getSubject_());
            head.setValue("Remark_", arBillEntity.getRemark_());
            head.setValue("AccType_", 0);
            head.setValue("Final_", false);

            DataSet dataOut = FinanceServices.TAppAccBook.append.callLocal(handle, head).getDataOutElseThrow();
            String tbNo = dataOut.head().getString("TBNo_");
            int it = dataOut.head().getInt("It_");

            // 结算科目
            dataOut.append()
                    .setValue("Pit_", 1)
                    .setValue("DrCr_", false)
                    .setValue("AccCode_", arBillEntity.getSettle_code_())
                    .setValue("Name_", FinanceTools.GetAccName(handle, arBillEntity.getSettle_code_()))
                    .setValue("Desc_", "票据结算")
                    .setValue("DrAmount_", arBillEntity.getProcess_amount_())
                    .setValue("Amount_", arBillEntity.getProcess_amount_())
                    .setValue("Final_", false);

            // 费用科目
            if (arBillEntity.getCost_() > 0) {
                // Debit lines are the settled amount plus the cost, and credit lines are the bill
                // amount plus the interest. For example, 10,100 + 100 = 10,000 + 200, which is the
                // balance settleAccounts enforced.
                dataOut.append()
                        .setValue("Pit_", 1)
                        .setValue("DrCr_", false)
                        .setValue("AccCode_", arBillEntity.getCost_code_())
                        .setValue("Name_", FinanceTools.GetAccName(handle, arBillEntity.getCost_code_()))
                        .setValue("Desc_", "票据费用")
                        .setValue("DrAmount_", arBillEntity.getCost_())
                        .setValue("Amount_", arBillEntity.getCost_())
                        .setValue("Final_", false);
            }

            // 票据科目（贷方）
            dataOut.append()
                    .setValue("Pit_", 1)
                    .setValue("DrCr_", true)
                    .setValue("AccCode_", AccBaseFactory.get(handle).ACC_1121_ROOT())
                    .setValue("Name_", FinanceTools.GetAccName(handle, AccBaseFactory.get(handle).ACC_1121_ROOT()))
                    .setValue("Desc_", "票据结算")
                    .setValue("CrAmount_", arBillEntity.getAmount_())
                    .setValue("Amount_", arBillEntity.getAmount_())
                    .setValue("Final_", false);


            // When the 1121 root account has assist control, the accounting object is attached.
            // This happens before the interest line is appended so that setValue lands on the
            // bill's credit row, which is the current record.
            EntityOne<Acctype2Entity> accOne = EntityOne.open(handle, Acctype2Entity.class, AccBaseFactory.get(handle).ACC_1121_ROOT());
            if (!accOne.isEmpty() && accOne.get().getAssistControl_()) {
                BatchCache<CusInfoEntity> phrBatch1 = EntityQuery.findBatch(handle, CusInfoEntity.class);
                BatchCache<AccountingObjEntity> phrBatch2 = EntityQuery.findBatch(handle, AccountingObjEntity.class);

                // The object code comes from the drawer customer's ObjCode_. The name is then
                // looked up among accounting objects by that code, with the code itself as
                // fallback.
                dataOut.setValue("ObjCode_", phrBatch1.getOrDefault(CusInfoEntity::getObjCode_, arBillEntity.getDrawer_()));
                dataOut.setValue("ObjName_", phrBatch2.getOrDefault(AccountingObjEntity::getName_, dataOut.getString("ObjCode_")));
            }

            // 利息科目
            if (arBillEntity.getInterest_() > 0) {
                // The interest line is added only for positive interest, mirroring the cost line
                // on the debit side.
                dataOut.append()
                        .setValue("Pit_", 1)
                        .setValue("DrCr_", true)
                        .setValue("AccCode_", arBillEntity.getInterest_code_())
                        .setValue("Name_", FinanceTools.GetAccName(handle, arBillEntity.getInterest_code_()))
                        .setValue("Desc_", "票据利息")
                        .setValue("CrAmount_", arBillEntity.getInterest_())
                        .setValue("Amount_", arBillEntity.getInterest_())
                        .setValue("Final_", false);
            }

            // The full set of lines is saved through TAppAccBook.modify. A failure throws, and the
            // transaction is not committed.
            FinanceServices.TAppAccBook.modify.callLocal(handle, dataOut).getDataOutElseThrow();
            // Storing acc_no_ is what makes the repeat-voucher guard above refuse later calls.
            arBillOne.update(item -> item.setAcc_no_(tbNo));
            // The caller receives the voucher number and the item value returned by append.
            data.head().setValue("TBNo_", tbNo).setValue("AIt_", it);
            tx.commit();
        }
        return data.setState(1);
    }

    // 生成应付单
    public DataSet createAP(IHandle handle, DataSet dataIn) throws ServiceException, UserNotFindException {
        DataSet dataSet = new DataSet();

        DataRow headIn = dataIn.head();
        // These checks run before the transaction opens, so rejected input touches nothing.
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.CASH)) {
            throw new WorkingException("资金模组还未开启与总账连接，请先去系统参数设置！");
        }

        if (!headIn.hasValue("tb_number_")) {
            throw new WorkingException("票据编号不允许为空！");
        }

        if (!headIn.hasValue("endorsee_")) {
            throw new WorkingException("被背书人不允许为空！");
        }

        try (Transaction tx = new Transaction(handle)) {
            // 票据编号，多个以分号分隔
            String tbNumber = headIn.getString("tb_number_");
            // Several bills can be endorsed at once: "A001;A002" opens both. Numbers with no
            // matching bill are simply absent, and an error is raised only when none match.
            EntityMany<ArBillEntity> billOne = EntityMany.open(handle, ArBillEntity.class, (Consumer<SqlWhere>) where -> where.in("tb_number_", Arrays.asList(tbNumber.split(";"))));
            // Each found bill must be 未处理. Unlike settleAccounts, a null process mode is rejected
            // here.
            for (int i = 0; i < billOne.size(); i++) {
                ArBillEntity entity = billOne.get(i);
                if (entity.getProcess_mode_() != ProcesaModeEnum.未处理) {
                    throw new WorkingException(String.format("票据编号：%s，已处理！", entity.getTb_number_()));
                }
            }
            // Emptiness is checked after the loop. With no bills, the loop does nothing and this
            // error is what the caller sees.
            if (billOne.isEmpty()) {
                throw new WorkingException(String.format("票据编号：%s 不存在！", headIn.getString("tb_number_")));
            }

            // 更新票据信息
            billOne.updateAll(item -> {
                item.setProcess_mode_(ProcesaModeEnum.背书);     // 处理方式：背书
                item.setEndorsee_(headIn.getString("endorsee_")); // 被背书人
                // A bill with an endorser records its endorser amount as the process amount.
                // Otherwise it records the full amount. All bills share the input's endorsee and
                // endorser_date_.
                if (!Utils.isEmpty(item.getEndorser_())) {
                    item.setProcess_amount_(item.getEndorser_amount_());  // 发生金额
                } else {
                    item.setProcess_amount_(item.getAmount_());
                }
                item.setProcess_date_(headIn.getFastDate("endorser_date_"));  // 背书日期
            });

            // 生成应付单
            DataSet dataSet2 = new DataSet();
            DataRow head = dataSet2.head();
            String objCode = headIn.getString("endorsee_");     // 被背书人编号

            // The endorsee is a supplier. If none is found, the code stands in as ObjName_ and
            // both bank fields are empty.
            SupInfoEntity entity = EntityQuery.findOne(handle, SupInfoEntity.class, objCode).orElse(null);    // 被背书人
            String cusShortName = entity != null ? entity.getShortName_() : objCode;

            head.setValue("ObjName_", cusShortName);
            head.setValue("ObjCode_", objCode);   // 被背书人编号
            head.setValue("SupAccountNo_", entity != null ? entity.getSupAccountNo_() : "");
            head.setValue("SupAccountBank_", entity != null ? entity.getSupAccountBank_() : "");
            // BankName_ is always the bank acceptance bill type name, and the due date is the
            // current time.
            head.setValue("BankName_", BillTypeEnum.银行承兑汇票.name());
            head.setValue("DueDate_", new Datetime());
            // OriAmount_ is taken from the input's endorser_amount_, not summed over the selected
            // bills.
            head.setValue("OriAmount_", headIn.getDouble("endorser_amount_"));  // 背书人金额
            head.setValue("Subject_", "应付登记");
            head.setValue("Remark_", headIn.getString("subject_"));       // 摘要
            head.setValue("AccCode_", AccBaseFactory.get(handle).ACC_1121_ROOT());
            head.setValue("TBDate_", headIn.getFastDate("endorser_date_"));           // 单据日期
            head.setValue("Offset_", 1);
            // The currency is read from the bill dataset's current record, so it reflects a single
            // bill.
            head.setValue("Currency_", billOne.dataSet().getString("currency_"));
            head.setValue("ExRate_", 1);
            head.setValue("Final_", 0);
            head.setValue("OffsetStatus_", 1);
            head.setValue("Source_", 0);

            // 明细
            DataSet dataSet4 = billOne.dataSet();
            BatchCache<CusInfoEntity> phrBatch2 = EntityQuery.findBatch(handle, CusInfoEntity.class);

            while (dataSet4.fetch()) {
                DataRow current = dataSet4.current();
                dataSet2.append();
                // With an endorser, the row uses process_amount_ and the endorser's customer
                // object code. Otherwise it uses amount_ and the drawer's object code.
                if (current.hasValue("endorser_")) {
                    dataSet2.setValue("Amount_", current.getDouble("process_amount_"));
                    dataSet2.setValue("ObjCode_", phrBatch2.getOrDefault(CusInfoEntity::getObjCode_, current.getString("endorser_")));
                } else {
                    dataSet2.setValue("Amount_", current.getDouble("amount_"));
                    dataSet2.setValue("ObjCode_", phrBatch2.getOrDefault(CusInfoEntity::getObjCode_, current.getString("drawer_")));
                }
                dataSet2.setValue("BillNumber_", current.getString("tb_number_"));
                dataSet2.setValue("DrCr_", true);
                dataSet2.setValue("It_", 1);
                dataSet2.setValue("Subject_", headIn.getString("subject_"));
                dataSet2.setValue("AccCode_", AccBaseFactory.get(handle).ACC_1121_ROOT());
            }

            // Saving the payable must succeed before write-offs are imported or the status
            // changed. Any failure aborts the whole transaction.
            ServiceSign svr1 = FinanceServices.TAppTranAP.save.callLocal(handle, dataSet2);
            if (svr1.isFail()) {
                throw new WorkingException(svr1.message());
            }

            // The service's output dataset supplies the new payable number. It is later cleared
            // and reused as input to update_status.
            DataSet dsIn = svr1.dataOut();
            String apNo = dsIn.head().getString("TBNo_");

            // 导入核销明细
            if (!dataIn.eof()) {
                DataSet dataSet3 = new DataSet();
                dataSet3.head().copyValues(dataIn.current(), new String[]{"ChangeAmount", "PayAmount_"});
                dataSet3.head().setValue("APNo_", apNo);
                dataSet3.head().setValue("Remark_", headIn.getString("subject_"));
                dataSet3.appendDataSet(dataIn, false);

                if (!dataSet3.eof()) {
                    ServiceSign svr2 = FinanceServices.TAppTranAP.importCP.callLocal(handle, dataSet3);
                    if (svr2.isFail()) {
                        throw new WorkingException(svr2.message());
                    }
                }
            }

            // 应付单生效
            dsIn.clear();
            // The payable is made effective with isAsync set, after the optional import so that
            // imported write-offs are already attached.
            dsIn.head().setValue("Status_", TBStatusEnum.已生效).setValue("TBNo_", apNo).setValue("isAsync", true);
            ServiceSign svr3 = FinanceServices.TAppTranAP.update_status.callLocal(handle, dsIn);
            if (svr3.isFail()) {
                throw new WorkingException(svr3.message());
            }

            // The response carries the payable number and the first selected bill's number.
            dataSet.head().setValue("TBNo", apNo);
            dataSet.head().setValue("tb_number_", billOne.get(0).getTb_number_());

            // ap_no_ is written on every selected bill only after the payable is effective. It
            // commits with the rest.
            billOne.updateAll(item -> item.setAp_no_(apNo));

            tx.commit();
        }

        return dataSet.setState(1);
    }

    // 导入新增票据
    @DataValidates({
            @DataValidate(value = "tb_number_", message = "票据编号不允许为空！"),
            @DataValidate(value = "bill_type_", message = "票据类型不允许为空！"),
            @DataValidate(value = "receive_date_", message = "收到日期不允许为空！"),
            @DataValidate(value = "drawer_name_", message = "出票人不允许为空！"),
            @DataValidate(value = "begin_date_", message = "出票日期不允许为空！"),
            @DataValidate(value = "expire_date_", message = "到期日期不允许为空！"),
            @DataValidate(value = "settle_", message = "结算方式不允许为空！"),
            @DataValidate(value = "exchange_rate_", message = "汇率不允许为空！"),
            @DataValidate(value = "amount_", message = "金额不允许为空！"),
            @DataValidate(value = "drawee_", message = "付款人银行不允许为空！")
    })
    public DataSet exportAppend(IHandle handle, DataRow headIn) throws DataValidateException {
        //票据编号
        EntityOne<ArBillEntity> arBillOne = EntityOne.open(handle, ArBillEntity.class, headIn.getString("tb_number_"));
        // An existing bill number is refused, so an import never overwrites a bill.
        if (arBillOne.isPresent()) {
            throw new DataValidateException(String.format("票据编号：%s 已存在，不允许重复生成票据！", headIn.getString("tb_number_")));
        }
        //出票人
        EntityOne<CusInfoEntity> cusOne = EntityOne.open(handle, CusInfoEntity.class, (Consumer<SqlWhere>) wh -> wh.eq("Name_", headIn.getString("drawer_name_")));
        // The endorser amount rule is checked before the drawer is resolved, so a missing amount
        // is reported first.
        if (headIn.hasValue("endorser_name_") && !headIn.hasValue("endorser_amount_")) {
            throw new DataValidateException("请输入背书金额！");
        }
        // The drawer is matched by exact customer name rather than by code.
        if (cusOne.isEmpty()) {
            throw new DataValidateException(String.format("出票人：%s，不存在！", headIn.getString("drawer_name_")));
        }

        // The resolved code is written back into headIn so the insert below reads drawer_ just as
        // append does.
        headIn.setValue("drawer_", cusOne.get().getCode_());

        // 背书人
        if (headIn.hasValue("endorser_name_")) {
            // The endorser is resolved the same way, by exact customer name to its code. An
            // unknown name rejects the import.
            EntityOne<CusInfoEntity> cusOne2 = EntityOne.open(handle, CusInfoEntity.class, (Consumer<SqlWhere>) wh -> wh.eq("Name_", headIn.getString("endorser_name_")));
            if (cusOne2.isEmpty()) {
                throw new DataValidateException(String.format("背书人：%s，不存在！", headIn.getString("endorser_name_")));
            }

            headIn.setValue("endorser_", cusOne2.get().getCode_());
        }

        // 原结算方式（不等于商业承兑汇票和银行承兑汇票，则根据银行账来获取默认科目）
        String settle = headIn.getString("settle_");
        // The settlement account is derived as in append: it is looked up only for settle_ values
        // that are not one of the two acceptance bill types.
        String settleCode = "";
        if (!BillTypeEnum.商业承兑汇票.name().equals(settle) && !BillTypeEnum.银行承兑汇票.name().equals(settle)) {
            settleCode = FinanceTools.getBankAccCode(handle, settle);
        }

        String accCode = settleCode;

        // No receipt is generated and no transaction is opened. Only the bill row is inserted.
        arBillOne.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setTb_number_(headIn.getString("tb_number_"));
            // Any bill type text other than the commercial acceptance name becomes a bank
            // acceptance bill.
            if (BillTypeEnum.商业承兑汇票.name().equals(headIn.getString("bill_type_"))) {
                item.setBill_type_(BillTypeEnum.商业承兑汇票);
            } else {
                item.setBill_type_(BillTypeEnum.银行承兑汇票);
            }
            item.setReceive_date_(headIn.getDatetime("receive_date_"));
            item.setDrawer_(headIn.getString("drawer_"));
            item.setCurrency_(cusOne.get().getCurrency_());
            item.setBegin_date_(headIn.getDatetime("begin_date_"));
            item.setExpire_date_(headIn.getDatetime("expire_date_"));
            item.setSettle_(settle);
            item.setSettle_code_(accCode);
            item.setExchange_rate_(headIn.getDouble("exchange_rate_"));
            item.setAmount_(headIn.getDouble("amount_"));
            item.setRemark_(headIn.getString("remark_"));
            item.setSubject_(headIn.getString("subject_"));
            item.setDrawee_(headIn.getString("drawee_"));
            item.setEndorser_(headIn.getString("endorser_"));
            item.setEndorser_amount_(headIn.getDouble("endorser_amount_"));
            item.setProcess_mode_(ProcesaModeEnum.未处理);
            item.setBrokerage_(UserList.getName(handle.getUserCode()));
        });

        // The inserted row's dataset is made writable so UID_ can be copied onto it for the
        // caller.
        DataSet dataSet = arBillOne.dataSet();
        dataSet.setReadonly(false);
        dataSet.setValue("UID_", arBillOne.get().getUID_());
        return dataSet.setState(1);
    }

    /**
     * Reads the ARCashH header for the current account set and the given number. Callers test
     * eof() to tell whether it exists, and delete edits and posts it through this same query.
     */
    private MysqlQuery getArcashh(IHandle handle, String arNo) {
        MysqlQuery query = new MysqlQuery(handle);
        // The table name is supplied as the %s argument to the query text.
        query.add("select * from %s", new Object[]{"ARCashH"});
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("TBNo_", arNo);
        where.build();
        // The query is opened before it is returned, so callers can read and edit fields directly.
        query.open();
        return query;
    }
}
