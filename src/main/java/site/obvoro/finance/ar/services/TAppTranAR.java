/*
 * Records customer receipts: a header row in ARCashH and body rows in ARCashB, both keyed by the
 * session's CorpNo_ and a document number TBNo_. A receipt is saved as a draft, then update_status
 * moves it to effective, back to draft, or to void. Each of those status methods reloads the
 * document through OpenTranDetail and runs in its own transaction. Status changes post balance
 * changes through UpdateManager books, mark reconciliation lines (crbillb/crbillh) through
 * updateCR, and queue follow-up work for accounting, ERP, wallet and report services. The
 * remaining members are read-only queries and offset jobs that attach reconciliation lines to an
 * effective receipt and recompute its remaining amount.
 */
package site.obvoro.finance.ar.services;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.ARDetailSummary;
import site.obvoro.common.admin.options.corp.BMDefaultDeptCode;
import site.obvoro.common.admin.options.corp.CusCreditLiit;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.DisableRegNotTodayAPAR;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Arcashh;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.ARAmountBook;
import site.obvoro.common.finance.ASAmountBook;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.CreditLineBook;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.ObjTypeAmountBook;
import site.obvoro.common.finance.ObjTypeAmountData;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.ar.ARAmountData;
import site.obvoro.common.finance.config.SvrArrangeCarModifyChild_Center;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.core.VipAmountData;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.services.BankData;
import site.obvoro.common.finance.services.CreditLineData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.finance.services.TAppTranAR_getARInfo;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.common.message.queue.MessageQueue;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.queue.QueueCR;
import site.obvoro.common.queue.QueueOperateEnum;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.trade.retail.services.VipAmountBook;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.finance.accounting.entity.CashFlowEntity;
import site.obvoro.finance.ap.queue.QueueARCashApply;
import site.obvoro.finance.ar.queue.QueueARWriteCusWallet;
import site.obvoro.finance.ar.queue.data.ARWriteCusWalletData;
import site.obvoro.finance.cost.services.TAppTranFY;
import site.obvoro.finance.plugins.SvrTranARAPFP_CusinfoWallet;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 收款单
 */
@Scope("prototype")
@Component
@LastModified(main = "张三", name = "张三", date = "2024-04-29")
public class TAppTranAR extends CustomService {
    /**
     * Injected rate helper, used only by save and updateAmount when the FrmCurrencyRate menu is
     * enabled. It formats header amounts in the document currency and in the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Strict load: throws DataValidateException when the header is missing. When the body is empty
     * it may also post one generated body row (see the private overload).
     */
    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws DataValidateException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
    }

    /**
     * Saves a draft inside one transaction. It validates the input, allocates a number when TBNo_
     * is blank, and creates or edits the header. It then deletes every stored body row, rewrites
     * the body from the dataIn rows, and recomputes the header amounts from the body sum. Any
     * exception closes the transaction before commit, so the header edit and body delete are
     * rolled back together. On success dataOut holds the saved header and body, including the
     * allocated TBNo_.
     */
    public boolean save() throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！", ObvoroCommon.isServiceCenter(this));
            DataRow headIn = dataIn().head();

            // 验证
            DataValidateException.stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("Final_") && headIn.getBoolean("OffsetStatus_"));
            // 公司别
            String corpCode = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_") : ObvoroCommon.getBelongCorpCode(this);
            // 单号为空的情况下，赋予新的单号
            String tbNo = headIn.getString("TBNo_");
            // A blank TBNo_ means a new document. A number is built per corp code when CostCorpNo_
            // or the belonging corp code is non-empty, otherwise with the default numbering.
            if ("".equals(tbNo)) {
                if ("".equals(corpCode)) {
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AR);
                } else {
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AR, corpCode);
                }
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // AllowEof is true, so a new number yields an empty header without an exception, and
            // no placeholder body row is generated.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            String objCode = headIn.getString("ObjCode_");
            // 记录主档
            if (cdsTranH.eof()) {
                // New header defaults: the creator and creation time come from the input or the
                // session, status starts as not effective and Final_ false. These fields are only
                // set on insert, so re-saving never changes them.
                cdsTranH.append();

                // 制单人
                if (headIn.hasValue("AppUser_")) {
                    cdsTranH.setValue("AppUser_", headIn.getString("AppUser_"));
                } else {
                    cdsTranH.setValue("AppUser_", this.getUserCode());
                }
                // 制单日期
                if (headIn.hasValue("AppDate_")) {
                    cdsTranH.setValue("AppDate_", headIn.getDatetime("AppDate_"));
                } else {
                    cdsTranH.setValue("AppDate_", new Datetime());
                }
                // 归属公司
                cdsTranH.setValue("CostCorpNo_", corpCode);
                // 状态
                cdsTranH.setValue("Status_", TBStatusEnum.未生效);
                // 生效否
                cdsTranH.setValue("Final_", false);

                if (headIn.hasValue("Source_")) {
                    cdsTranH.setValue("Source_", headIn.getString("Source_"));
                }
            } else {
                cdsTranH.edit();
                // On an existing receipt the customer may only change if no body row carries a
                // SrcNo_. Offsets already taken against the old customer's reconciliation lines
                // would otherwise point at the wrong customer.
                if (!objCode.equals(cdsTranH.getString("ObjCode_"))) {
                    while (cdsTranB.fetch()) {
                        if (!Utils.isEmpty(cdsTranB.getString("SrcNo_"))) {
                            throw new DataValidateException("已存在冲账明细，不允许变更收款客户，请先删除冲账明细后再修改收款客户");
                        }
                    }
                }
            }
            // 科目编码
            cdsTranH.setValue("AccCode_", headIn.getString("AccCode_"));
            // 是否冲账
            if (headIn.hasValue("Offset_")) {
                cdsTranH.setValue("Offset_", headIn.getBoolean("Offset_"));
            } else {
                cdsTranH.setValue("Offset_", false);
            }
            // 收入项目
            if (headIn.hasValue("Subject_")) {
                String subject = headIn.getString("Subject_");
                // Looks up income projects by Name_. Only when the isAppend flag is present and a
                // match exists does the first match's Offset_ replace the Offset_ just taken from
                // the input.
                EntityMany<PaidProjectEntity> subjectEntity = EntityMany.open(this, PaidProjectEntity.class, where -> where.eq("Name_", subject));
                if (headIn.hasValue("isAppend") && subjectEntity.isPresent()) {
                    cdsTranH.setValue("Offset_", subjectEntity.get(0).getOffset_());
                }
                cdsTranH.setValue("Subject_", subject);
            }
            // 完成冲销
            if (cdsTranH.getBoolean("Offset_") && headIn.hasValue("OffsetStatus_")) {
                // OffsetStatus_ is kept from the input only when the header is an offset receipt.
                // Any non-offset receipt is forced to false, so it can never be marked as
                // offset-complete.
                cdsTranH.setValue("OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            } else {
                cdsTranH.setValue("OffsetStatus_", false);
            }
            // 管控否
            cdsTranH.setValue("LockOffset_", headIn.getBoolean("LockOffset_"));
            // 是否预购
            cdsTranH.setValue("IsBE_", headIn.getBoolean("IsBE_"));
            // 管理单号
            if (headIn.hasValue("ManageNo_")) {
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            }
            // 对账单号
            if (headIn.hasValue("BCNo_")) {
                cdsTranH.setValue("BCNo_", headIn.getString("BCNo_"));
            }
            // 会员卡号
            String cardNo = headIn.getString("CardNo_");
            if (!"".equals(cardNo)) {
                // Throws unless the customer exists in cusinfo and a vipcard row links this card
                // to that customer.
                this.validateCusVip(objCode, cardNo);
                cdsTranH.setValue("CardNo_", cardNo);
            }
            // 订单单号
            if (headIn.hasValue("ODNo_")) {
                cdsTranH.setValue("ODNo_", headIn.getString("ODNo_"));
            }
            // 票据号码
            if (headIn.hasValue("BillNumber_")) {
                cdsTranH.setValue("BillNumber_", headIn.getString("BillNumber_"));
            }

            // 客户编码
            cdsTranH.setValue("ObjCode_", objCode);
            // 客户名称
            cdsTranH.setValue("ObjName_", headIn.getString("ObjName_"));
            // 单据日期
            cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            // 到期日
            cdsTranH.setValue("DueDate_", headIn.getFastDate("DueDate_"));
            // 银行行别
            cdsTranH.setValue("BankName_", headIn.getString("BankName_"));
            // 单据备注
            String remark = headIn.getString("Remark_");
            // Stores at most the first 100 characters of the remark. For example, a 130-character
            // remark is cut to 100.
            cdsTranH.setValue("Remark_", remark.length() > 100 ? remark.substring(0, 100) : remark);
            // 业务员
            cdsTranH.setValue("SalesCode_", headIn.hasValue("SalesCode_") ? headIn.getString("SalesCode_") : this.getUserCode());
            // 单据金额
            cdsTranH.setValue("OriAmount_", headIn.getDouble("OriAmount_"));
            // These input amounts are provisional. Both header amounts are overwritten from the
            // body sum after the body is rewritten.
            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
            // 欠款类型
            cdsTranH.setValue("ObjType_", 0);
            // 币种
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            // 汇率
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));

            // 公司别
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", TBType.AR.name());
            cdsTranH.setValue("TBNo_", tbNo);

            // 经手人
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // A fresh GUID on every save, so each saved version of the header gets a new key.
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());

            // 现金流量
            cdsTranH.setValue("CashCode_", headIn.getString("CashCode_"));

            // 记录流水
            cdsTranH.post();
            // Deletes every stored body row. delete moves the cursor to the following row, so the
            // loop ends at eof with the body empty. The body is therefore always fully replaced
            // rather than merged.
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                cdsTranB.delete();
            }

            // Checked after the delete but before commit. Throwing here rolls back the deletion
            // and leaves the stored body intact.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn().size() > 500);
            double oriAmount = 0;
            dataIn().first();
            while (!dataIn().eof()) {
                DataRow current = dataIn().current();
                cdsTranB.append();
                // 公司
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                // 单据编码
                cdsTranB.setValue("TBNo_", tbNo);
                // Copies the line number, subject, source and order numbers, reconciliation
                // number, bank details and management number from the input row. Missing input
                // fields are not set.
                cdsTranB.copyRecord(current, new String[]{"It_", "Subject_", "SrcNo_", "ODNo_", "CRNo_", "BankAccount_", "BankNo_", "BankName_", "ManageNo_"});
                // 核销金额
                cdsTranB.setValue("Amount_", current.hasValue("Amount_") ? current.getDouble("Amount_") : 0);
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                // 收款手续费
                cdsTranB.setValue("HandlingFee_", dataIn().getDouble("HandlingFee_"));
                // 科目编号
                cdsTranB.setValue("AccCode_", dataIn().getString("AccCode_"));
                // 对象代号
                cdsTranB.setValue("ObjCode_", dataIn().getString("ObjCode_"));
                // 借贷
                if (dataIn().current().hasValue("DrCr_")) {
                    // DrCr_ is stored as a boolean: "借" becomes false, and any other non-empty
                    // value becomes true. download maps it back to the text.
                    if ("借".equals(dataIn().getString("DrCr_"))) {
                        cdsTranB.setValue("DrCr_", false);
                    } else {
                        cdsTranB.setValue("DrCr_", true);
                    }
                }
                // 冲销来源单别
                if (dataIn().current().hasValue("SrcTB_")) {
                    cdsTranB.setValue("SrcTB_", dataIn().getString("SrcTB_"));
                }

                // 冲销金额
                cdsTranB.setValue("BillAmount_", dataIn().getDouble("BillAmount_"));
                // 对账单单身项次
                cdsTranB.setValue("CRIt_", dataIn().getInt("CRIt_"));
                // 管理单号
                cdsTranB.setValue("ManageNo_", dataIn().getString("ManageNo_"));

                if (current.hasValue("RFNo_")) {
                    cdsTranB.setValue("RFNo_", dataIn().getString("RFNo_"));
                    cdsTranB.setValue("RFIt_", dataIn().getString("RFIt_"));
                }

                cdsTranB.post();
                // Sums only the posted body Amount_. HandlingFee_ and BillAmount_ are not
                // included. For example, rows of 100 and 50.5 give 150.5.
                oriAmount += cdsTranB.getDouble("Amount_");

                dataIn().next();
            }

            cdsTranH.edit();
            // Without the menu, both header amounts equal the body sum. With it, Amount_ is the
            // sum formatted in the document currency, and OriAmount_ is sum × ExRate_ formatted in
            // the default currency. For example, a sum of 100 at a rate of 7.1 gives OriAmount_
            // 710 before formatting.
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) { // 没有启用单头币种的金额
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("OriAmount_", oriAmount);
            } else {
                //本币原始金额 = 原币金额 × 汇率
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.post();

            // The saved header, including the allocated TBNo_, goes back to the caller.
            // offSetDelete relies on this after calling save.
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);

            tx.commit();
            return true;
        }
    }

    /**
     * Dispatches on the requested Status_. The chosen private method loads the document into
     * cdsTranH and cdsTranB and leaves it there, so the accounting, plugin and queue steps below
     * read the document's final state. Any other requested status throws WorkingException. The
     * three status methods commit their own transactions; the steps after the switch run outside
     * them.
     */
    public boolean update_status() throws ServiceException, DataException {
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！", ObvoroCommon.isServiceCenter(this));
        DataRow headIn = dataIn().head();

        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);

        // 刷报表资料
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        String tbNo = headIn.getString("TBNo_");
        // The wallet queue is optional. Messages are sent only when its bean is registered.
        QueueARWriteCusWallet queue = null;
        if (Application.containsBean(QueueARWriteCusWallet.class))
            queue = Application.getBean(QueueARWriteCusWallet.class);

        switch (status) {
            case 未生效:
                // Reverting queues a wallet message with false so the receipt is removed from the
                // customer's wallet balance.
                UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                // 根据状态更新客户钱包余额 - 未生效状态=>移除
                if (queue != null)
                    queue.appendMsg(this, new ARWriteCusWalletData(tbNo, false));
                break;
            case 已生效:
                UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                // UpdateStatus1 sets WorkFlow_ when it routed the receipt to approval instead of
                // making it effective. In that case status becomes sent-for-approval, no wallet
                // message is sent, and accounting receives the draft state.
                if (dataOut().head().getBoolean("WorkFlow_"))
                    status = TBStatusEnum.已送签;
                else if (queue != null)
                    queue.appendMsg(this, new ARWriteCusWalletData(tbNo, true));
                break;
            case 已作废:
                UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                break;
            default:
                throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(headIn.getInt("Status_")));
        }
        // Only non-offset receipts are sent to the accounting queue. Not effective and
        // sent-for-approval map to draft, effective maps to effective, and void maps to void.
        if (!cdsTranH.getBoolean("Offset_")) {
            AcSourceDataEntity.TbStateEnum state;
            switch (status) {
                case 未生效:
                case 已送签:
                    state = AcSourceDataEntity.TbStateEnum.草稿;
                    break;
                case 已生效:
                    state = AcSourceDataEntity.TbStateEnum.生效;
                    break;
                case 已作废:
                    state = AcSourceDataEntity.TbStateEnum.作废;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            ITransferAcc bean = ITransferAcc.getBean(TBType.AR);
            if (bean != null) {
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AR, state);
            }
        }

        // Collects the SrcNo_ of body rows whose linked reconciliation line exists, whose SrcTB_
        // is TC, and which have a SrcNo_ of their own. These source numbers feed the arrange-car
        // plugins.
        List<String> srcNos = new ArrayList<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            EntityOne<CRBillBEntity> entity = EntityOne.open(this, CRBillBEntity.class, new String[]{cdsTranB.getString("CRNo_"), cdsTranB.getString("CRIt_")});
            if (entity.isPresent() && !Utils.isEmpty(cdsTranB.getString("SrcNo_"))) {
                if ("TC".equals(entity.get().getSrcTB_()))
                    srcNos.add(cdsTranB.getString("SrcNo_"));
            }
        }

        // Plugins are called only when at least one such source exists and business-center mode is
        // on.
        if (!Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(this)) {
            for (SvrArrangeCarModifyChild_Center plugins : PluginsFactory.getPluginsList(this, SvrArrangeCarModifyChild_Center.class)) {
                plugins.updateArrangeCar(this, srcNos);
            }
        }
        // Every status change, including a sent-for-approval result, queues a cash-apply message
        // with the receipt number and final status.
        new QueueARCashApply().append(this, DataRow.of(
                "ARNo_", tbNo,
                "Status_", status
        ));
        return true;
    }

    /**
     * Loads one receipt for display. The header gets account, cash flow, user, customer and card
     * names filled in. Body rows get account and object names, and DrCr_ is turned back into text.
     * A blank TBNo_ or an unknown number throws.
     */
    public boolean download() throws DataValidateException, DataQueryException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        DataSet dataOut = this.dataOut();
        DataRow headOut = dataOut.head();

        DataRow headIn = dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号为空，请重新进入单据！");

        // Strict load. A stored receipt with no body rows gets one generated row from the header,
        // unless the FrmCheckOrderBill menu is enabled.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // Cash flow name is looked up only when the header has a CashCode_; an unknown code leaves
        // CashName_ unset.
        if (!"".equals(cdsTranH.getString("CashCode_"))) {
            Optional<CashFlowEntity> optional = EntityQuery.findOne(this, CashFlowEntity.class, cdsTranH.getString("CashCode_"));
            if (!optional.isEmpty()) {
                headOut.setValue("CashName_", optional.get().getName_());
            }
        }

        headOut.copyValues(cdsTranH.current());

        // 科目名称
        if (!"".equals(cdsTranH.getString("AccCode_"))) {
            // An empty account code yields an empty AccName_ rather than a lookup.
            headOut.setValue("AccName_", FinanceTools.GetAccName(this, cdsTranH.getString("AccCode_")));
        } else {
            headOut.setValue("AccName_", "");
        }

        // 回填制单人、业务人员名称
        String salesCode = cdsTranH.getString("SalesCode_");
        // SellsName_ comes from the document's own SalesCode_.
        headOut.setValue("SellsName_", UserList.getName(salesCode));
        String appUser = headOut.getString("AppUser_");
        headOut.setValue("AppName", UserList.getName(appUser));
        String updateUser = headOut.getString("UpdateUser_");
        headOut.setValue("UpdateName", UserList.getName(updateUser));

        // 回填客户名称
        boolean isCustom = "164003".equals(this.getCorpNo()) || "194015".equals(this.getCorpNo())
                || "214009".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo());
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusCode = headOut.getString("ObjCode_");
        // For these four corp numbers only, the stored ObjName_ is replaced by the current name
        // from the customer master. An unknown code falls back to the code itself.
        if (isCustom)
            headOut.setValue("ObjName_", cusList.getOrDefault(CusInfoEntity::getName_, cusCode));

        // SalesName_ comes from the customer master's salesperson, which can differ from the
        // document's SellsName_. It stays unset when the customer is not in the cache.
        cusList.get(cusCode).ifPresent(item -> headOut.setValue("SalesName_", UserList.getName(item.getSalesCode_())));

        // 回填会员卡信息
        String cardNo = headOut.getString("CardNo_");
        if (!"".equals(cardNo)) {
            MysqlQuery ds = new MysqlQuery(this);
            // Card name lookup by vipcard Code_. An unknown card leaves CardName_ unset.
            ds.add("select * from %s where CorpNo_='%s' and Code_='%s'", "vipcard", this.getCorpNo(), cardNo);
            ds.open();
            if (!ds.eof()) {
                headOut.setValue("CardName_", ds.getString("Name_"));
            }
        }

        while (cdsTranB.fetch()) {
            String code = cdsTranB.getString("AccCode_");
            String objCode = cdsTranB.getString("ObjCode_");
            BatchCache<AccountingObjEntity> phrBatch2 = EntityQuery.findBatch(this, AccountingObjEntity.class);
            BatchCache<AccountingItemEntity> phrBatch3 = EntityQuery.findBatch(this, AccountingItemEntity.class);
            if (!Utils.isEmpty(code)) {
                cdsTranB.setValue("AccName_", FinanceTools.GetAccName(this, code));
            }
            if (!Utils.isEmpty(objCode)) {
                // The body ObjCode_ prefix chooses the lookup: "P" uses accounting items, "O" uses
                // accounting objects. Any other prefix keeps the stored name.
                if (objCode.startsWith("P")) {
                    cdsTranB.setValue("ObjName_", phrBatch3.getOrDefault(AccountingItemEntity::getName_, objCode));
                } else if (objCode.startsWith("O")) {
                    cdsTranB.setValue("ObjName_", phrBatch2.getOrDefault(AccountingObjEntity::getName_, objCode));
                }
            }
            // Reverses the save mapping: true shows as "贷", false as "借".
            cdsTranB.setValue("DrCr_", cdsTranB.getBoolean("DrCr_") ? "贷" : "借");
        }
        cdsTranB.first();

        dataOut.appendDataSet(cdsTranB);

        // 本币。此处作为额外的外币核销金额操作
        while (dataOut.fetch()) {
            // Each output row's OriAmount_ is set to its Amount_. For example, a row with Amount_
            // 200 shows 200 in both fields.
            dataOut.setValue("OriAmount_", dataOut.getDouble("Amount_"));
        }

        return true;
    }

    /**
     * Lists receipt headers with optional filters taken from the input head. Each row is joined to
     * the customer record and vip card, and then gets user names filled in. Unless the ShowAllCus
     * option is on, only receipts created by the current user are returned.
     */
    public boolean Search() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("ar.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            f.byField("ar.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ObjCode_")) {
            f.byField("ar.ObjCode_", headIn.getString("ObjCode_"));
        }
        if (headIn.hasValue("BankName_")) {
            // The bank name is compared as an exact N-prefixed literal after Utils.safeString.
            f.byParam(String.format("ar.BankName_=N'%s' ", Utils.safeString(headIn.getString("BankName_"))));
        }

        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_")) {
                f.byField("ar.AppUser_", headIn.getString("AppUser_"));
            }
        } else {
            f.byField("ar.AppUser_", this.getUserCode());
        }

        if (headIn.hasValue("Remark_")) {
            // Remark_ text is matched against both the remark and the management number.
            f.byLink(new String[]{"ar.Remark_", "ar.ManageNo_",}, headIn.getString("Remark_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"ar.TBNo_", "ar.BankName_", "ar.ObjName_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("ar.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // A value of -2 means every status except void. Values above -2 are matched exactly, and
        // values below -2 add no filter.
        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            if (status > -2) // -1 不做处理
            {
                f.byField("ar.Status_", status);
            } else if (status == -2) {
                f.byParam(String.format("ar.Status_<>%d", TBStatusEnum.已作废.ordinal()));
            }
        }
        if (headIn.hasValue("OffsetStatus_")) {
            // Filtering on OffsetStatus_ also adds a condition that BillNo_ is empty or null.
            f.byField("ar.OffsetStatus_", headIn.getBoolean("OffsetStatus_"));

            // 专用于客户钱包 Param
            f.byParam("ar.BillNo_='' or ar.BillNo_ is null");
        }
        DataCell isOffsetWork = headIn.bind("isOffsetWork");// 是否作业
        // Offset_ is filtered only when isOffsetWork is present and true; false adds no condition.
        if (isOffsetWork.hasValue() && isOffsetWork.getBoolean()) {
            f.byField("ar.Offset_", isOffsetWork.getBoolean());
        }

        // 金额范围
        if (headIn.hasValue("OriAmount_From") && headIn.hasValue("OriAmount_To")) {
            f.byBetween("ar.OriAmount_", headIn.getDouble("OriAmount_From"), headIn.getDouble("OriAmount_To"));
        }
        if (headIn.hasValue("IsBE_")) {
            f.byField("ar.IsBE_", headIn.getBoolean("IsBE_"));
        }
        // Only the customer's level-1 salesperson in CusSales is matched, not the document's
        // SalesCode_.
        if (headIn.hasValue("SalesCode_")) {
            // 只过滤主业务员
            f.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=ar.ObjCode_ " +
                            "and SalesCode_='%s' and Level_=1)", "CusSales", this.getCorpNo(),
                    Utils.safeString(headIn.getString("SalesCode_"))));
        }
        // 管理单号
        if (headIn.hasValue("manage_no_")) {
            // Matches receipts that have at least one body row whose ManageNo_ contains the given
            // text.
            SqlText sqlText = new SqlText("exists(select UID_ from %s b", "ARCashB");
            sqlText.add("where b.CorpNo_='%s' and b.TBNo_=ar.TBNo_ and b.ManageNo_ like '%%%s%%')", this.getCorpNo(), Utils.safeString(headIn.getString("manage_no_")));
            f.byParam(sqlText.text());
        }

        // 只显示最近的历史数据
        Variant ADay = new Variant();
        // When history hiding is on, ADay receives a day count and only receipts dated on or after
        // today minus that many days are kept. For example, 90 keeps the last 90 days.
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));

        f.add("select ar.*,ci.SalesCode_ as CusSalesCode,ci.SalesArea_,vc.Name_ as CardName_");
        f.add("from %s ar", "ARCashH");
        // An inner join, so receipts whose customer is missing from cusinfo are not returned.
        f.add("inner join %s ci on ci.CorpNo_=ar.CorpNo_ and ci.Code_=ar.ObjCode_", "cusinfo");
        f.add("left join %s vc on vc.CorpNo_='%s' and ar.CorpNo_=vc.CorpNo_ and ar.CardNo_=vc.Code_", "vipcard", this.getCorpNo());
        f.setOrderText("order by ar.TBNo_,ar.TBDate_");
        MysqlQuery cdsTmp = f.open();

        // 判断当前是否为指定账套，是否回填客户名称
        boolean isCustom = "164003".equals(this.getCorpNo()) || "194015".equals(this.getCorpNo())
                || "214009".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo());
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        DataSet dataOut = this.dataOut();
        // One output row per receipt, with names for the customer's salesperson, the document
        // salesperson, the creator and the last updater.
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());

            if (isCustom) {
                String cusCode = dataOut.getString("ObjCode_");
                dataOut.setValue("ObjName_", cusList.getOrDefault(CusInfoEntity::getName_, cusCode));
            }

            String cusSalesCode = cdsTmp.getString("CusSalesCode");
            dataOut.setValue("CusSalesName", UserList.getName(cusSalesCode));
            String salesCode = cdsTmp.getString("SalesCode_");
            dataOut.setValue("SalesName", UserList.getName(salesCode));
            String appUser = cdsTmp.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(updateUser));
        }
        return true;
    }

    /**
     * Builds a customer receivable-balance list for the current month. It first carries forward
     * last month's closing balances, then loads balances under the receivable root account. It can
     * add object-type group rows and customers with no balance, and it always ends with a total
     * row whose AccCode_ is "合计".
     */
    public boolean Download_AccAmount() {
        DataRow headIn = dataIn().head();
        final String YM = new FastDate().format("yyyyMM");

        // The correlated NOT EXISTS subquery for the carry-forward. An account that already has a
        // current-month row is skipped, so running this again does not duplicate rows.
        String sql = String.format("select AccCode_ from %s where CorpNo_=N'%s' and YM_='%s' and AccCode_=AA.AccCode_", "AC_Amount2", this.getCorpNo(), YM);
        //将上一个月的资料放入当前月份资料，作为起始、
        BatchScript bs = new BatchScript(this);
        // Each non-zero closing balance from last month becomes this month's opening and closing
        // balance, with debit, credit and profit set to 0. For example, a closing balance of 500
        // gives InitAmount_ 500 and EndAmount_ 500.
        bs.add("insert into %s(CorpNo_,YM_,ParentCode_,AccCode_,InitAmount_,DrAmount_,CrAmount_," +
                        "ProfitAmount_,EndAmount_,UpdateUser_,UpdateDate_,UpdateKey_) " +
                        "select AA.CorpNo_,'%s',AA.ParentCode_,AA.AccCode_,AA.EndAmount_,0,0,0,AA.EndAmount_," +
                        "'%s', getdate(),newid() from %s AA inner join %s AC on AA.CorpNo_=AC.CorpNo_ " +
                        "and AA.AccCode_=AC.Code_ and AA.CorpNo_='%s' and AA.YM_='%s' " +
                        "and AA.EndAmount_<>0 and not exists(%s)", "AC_Amount2", YM, this.getUserCode(), "AC_Amount2",
                "AccType2", this.getCorpNo(), new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth(), sql);
        bs.exec();
        final BuildQuery f1 = new BuildQuery(this);
        final BuildQuery f2 = new BuildQuery(this);

        final String RootCode = AccBaseFactory.get(this).ACC_1400_ROOT();

        f1.byField("aa.CorpNo_", this.getCorpNo());
        f1.byField("aa.ParentCode_", RootCode);
        f1.byField("sc.Disable_", false);
        f1.byField("aa.YM_", YM);
        // The ObjType_ filter is applied only when SearchText_ is blank. A search text overrides
        // the type filter.
        if (headIn.exists("ObjType_")) {
            String objType = headIn.getString("SearchText_").trim();
            if ("".equals(objType)) {
                f1.byField("sc.ObjType_", headIn.getString("ObjType_"));
            }
        }

        if (headIn.exists("OutUPLevel_")) {
            f1.byField("sc.OutUPLevel_", headIn.getInt("OutUPLevel_"));
        }
        if (headIn.exists("CusType_")) {
            f1.byField("sc.CusType_", headIn.getString("CusType_"));
        }
        if (headIn.exists("SalesCode_")) {
            f1.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=sc.Code_ " +
                    "and SalesCode_='%s')", "CusSales", this.getCorpNo(), Utils.safeString(headIn.getString("SalesCode_"))));
        }
        if (headIn.exists("SearchText_")) {
            f1.byLink(new String[]{"sc.Code_", "sc.PYCode_", "sc.ERPCode_", "sc.ShortName_", "sc.Name_", "sc.CorpNo_", "sc.Contact_", "sc.Tel1_", "sc.Mobile_", "sc.Address_",}, headIn.getString("SearchText_"));
        }
        if (headIn.exists("MaxRecord_")) {
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        }

        //根据用户授权过滤客户
        if (PdmTools.enableUserAccredit(this)) {
            // When user authorization is enabled, only customers whose ObjType_ begins with one of
            // the user's authorized ObjCode_ prefixes are kept.
            f1.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(sc.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        f1.add(
                "select sc.Code_,sc.SalesCode_,sc.ShortName_,sc.Tel1_,sc.Contact_,sc.Mobile_,sc.SalesArea_,sc.Address_,sc.Remark_,");
        f1.add("aa.AccCode_,at2.Name_ as AccName,aa.InitAmount_,aa.DrAmount_,aa.CrAmount_,");
        f1.add("aa.ProfitAmount_,aa.EndAmount_,sc.CusType_ ");
        f1.add("from %s sc ", "cusinfo");
        f1.add("inner join %s aa on sc.CorpNo_=aa.CorpNo_ and sc.AccCode_=aa.AccCode_ ", "AC_Amount2");
        f1.add("inner join %s at2 on aa.CorpNo_=at2.CorpNo_ and aa.AccCode_=at2.Code_ ", "AccType2");
        f1.setOrderText("order by sc.Code_");
        MysqlQuery cdsAmount = f1.open();

        double InitAmount = 0;
        double DrAmount = 0;
        double CrAmount = 0;
        double EndAmount = 0;

        dataOut().fields().add("IsType_");
        if (headIn.exists("ObjType_")) {
            // Group rows for the object type are loaded first. GetObjTypeAmount writes sums into
            // the current group row, and those sums are added to the running totals.
            PdmTools.getObjTypeList(this, dataOut(), headIn.getString("ObjType_"), "ShortName_");

            dataOut().first();
            while (dataOut().fetch()) {
                this.GetObjTypeAmount(dataOut().getString("Code_"));
                InitAmount = InitAmount + dataOut().getDouble("InitAmount_");
                DrAmount = DrAmount + dataOut().getDouble("DrAmount_");
                CrAmount = CrAmount + dataOut().getDouble("CrAmount_");
                EndAmount = EndAmount + dataOut().getDouble("EndAmount_");
            }
        }
        cdsAmount.first();
        // Customer balance rows follow the group rows. Their amounts are also added to the totals,
        // and the customer's salesperson name is filled in.
        while (!cdsAmount.eof()) {
            dataOut().append().current().copyValues(cdsAmount.current());
            // 业务员名称
            String salesCode = cdsAmount.getString("SalesCode_");
            dataOut().setValue("SalesName_", UserList.getName(salesCode));

            InitAmount += cdsAmount.getDouble("InitAmount_");
            DrAmount += cdsAmount.getDouble("DrAmount_");
            CrAmount += cdsAmount.getDouble("CrAmount_");
            EndAmount += cdsAmount.getDouble("EndAmount_");

            cdsAmount.next();
        }
        // With IsShow_, customers under the root account with no current-month balance row are
        // appended with all amounts 0. They therefore leave the totals unchanged.
        if (headIn.getBoolean("IsShow_")) {
            f2.byField("ci.CorpNo_", this.getCorpNo());
            f2.byField("ci.Disable_", false);
            if (headIn.exists("ObjType_")) {
                f2.byField("ci.ObjType_", headIn.getString("ObjType_"));
            }
            if (headIn.exists("OutUPLevel_")) {
                f2.byField("ci.OutUPLevel_", headIn.getInt("OutUPLevel_"));
            }
            if (headIn.exists("CusType_")) {
                f2.byField("ci.CusType_", headIn.getString("CusType_"));
            }

            if (headIn.exists("SalesCode_")) {
                f2.byParam(String.format(
                        "exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=ci.Code_ " +
                                "and SalesCode_='%s')",
                        "CusSales", this.getCorpNo(), Utils.safeString(headIn.getString("SalesCode_"))));
            }
            if (headIn.exists("SearchText_")) {
                f2.byLink(new String[]{"ci.Code_", "ci.PYCode_", "ci.ERPCode_", "ci.ShortName_", "ci.Name_", "ci.CorpNo_", "ci.Contact_", "ci.Tel1_", "ci.Mobile_", "ci.Address_"}, headIn.getString("SearchText_"));
            }
            if (headIn.exists("MaxRecord_")) {
                f2.setMaximum(headIn.getInt("MaxRecord_"));
            }
            f2.add(
                    "select ci.Code_,ci.SalesCode_,ci.ShortName_,ci.Tel1_,ci.Contact_,ci.Mobile_,ci.SalesArea_,ci.Address_,");
            f2.add("ci.Remark_,ci.AccCode_,at2.Name_ as AccName,ci.CusType_ from %s ci ", "cusinfo");
            f2.add("inner join %s at2 on ci.CorpNo_=at2.CorpNo_ and ci.AccCode_=at2.Code_ and ", "AccType2");
            f2.add("not exists(select AccCode_ from %s ", "AC_Amount2");
            f2.add("where YM_=N'%s' and CorpNo_=N'%s' and ci.AccCode_=AccCode_ and ParentCode_=N'%s') ",
                    YM, this.getCorpNo(), RootCode);

            MysqlQuery cdsTmp = f2.open();
            cdsTmp.first();
            while (!cdsTmp.eof()) {
                dataOut().append().current().copyValues(cdsTmp.current());
                // 业务员名称
                String salesCode = cdsTmp.getString("SalesCode_");
                dataOut().setValue("SalesName_", UserList.getName(salesCode));

                dataOut().setValue("InitAmount_", 0);
                dataOut().setValue("DrAmount_", 0);
                dataOut().setValue("CrAmount_", 0);
                dataOut().setValue("EndAmount_", 0);
                cdsTmp.next();
            }
        }

        // Flags a warning in the output head when TAppACLockedSet reports one for the current
        // year-month.
        if (TAppACLockedSet.GetCostWarningk(this, new Datetime().getYearMonth())) {
            dataOut().head().setValue("toAccWarn_", true);
        }
        // The closing total row holds the four accumulated sums.
        dataOut().append();
        dataOut().setValue("AccCode_", "合计");
        dataOut().setValue("InitAmount_", InitAmount);
        dataOut().setValue("DrAmount_", DrAmount);
        dataOut().setValue("CrAmount_", CrAmount);
        dataOut().setValue("EndAmount_", EndAmount);
        dataOut().post();
        return true;
    }

    /**
     * Puts the configured footer text for the receivable check report into the output head.
     */
    public boolean GetReportCheckARFoot() {
        ReportOptions app = new ReportOptions(this);
        dataOut().head().setValue("FootRemark", app.GetReportCheckARFoot());
        return true;
    }

    /**
     * Builds print data for one receipt (TB_ AR) or payment (TB_ AP). TB_ picks the header, party
     * and body tables. Blank TBNo_ or TB_ throws. Header fields go into the output head and body
     * lines become output rows ordered by It_.
     */
    public boolean GetReportData1() throws DataValidateException {
        String FTableFlag = "";
        String FTableFlag1 = "";
        String FTableFlag2 = "";

        DataRow headIn = dataIn().head();
        ReportOptions app = new ReportOptions(this);

        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsBank = new MysqlQuery(this);

        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        String TBNo = headIn.getString("TBNo_");
        String TB = headIn.getString("TB_");
        if (TB.equals(TBType.AR.name())) {
            FTableFlag = "ARCashH";
            FTableFlag1 = "cusinfo";
            FTableFlag2 = "ARCashB";
        }
        if (TB.equals(TBType.AP.name())) {
            FTableFlag = "APCashH";
            FTableFlag1 = "supinfo";
            FTableFlag2 = "APCashB";
        }

        DataValidateException.stopRun("单号不允许为空", "".equals(TBNo));
        DataValidateException.stopRun("单别不允许为空", "".equals(TB));

        cdsTmp.add("select h.TBDate_,h.DueDate_,h.TBNo_,h.ObjCode_,h.ObjName_,h.Remark_,h.AppUser_,");
        cdsTmp.add("h.SalesCode_,h.OriAmount_,h.BankName_,c.Address_,c.Tel1_,c.Mobile_,c.Contact_ ");
        cdsTmp.add("from %s h left join %s c on h.CorpNo_=c.CorpNo_ and h.ObjCode_=c.Code_", FTableFlag, FTableFlag1);
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), TBNo);
        cdsTmp.open();

        if (!cdsTmp.eof()) {
            String BankName = cdsTmp.getString("BankName_");
            // The bank's AccountBank_ is looked up by name. When no bank row matches, the bank
            // name itself is printed.
            cdsBank.add("select AccountBank_ from %s where CorpNo_=N'%s' and Name_=N'%s'", "scmbank", this.getCorpNo(), BankName);
            cdsBank.open();

            if (!cdsBank.eof()) {
                cdsTranH.setValue("AccountBank", cdsBank.getString("AccountBank_"));
            } else {
                cdsTranH.setValue("AccountBank", BankName);
            }

            // 抓第一笔的单别、单号、摘要与抬头档的金额
            cdsTranH.setValue("OriAmount_", cdsTmp.getDouble("OriAmount_"));
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("DueDate_", cdsTmp.getDatetime("DueDate_"));

            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("ObjName_", cdsTmp.getString("ObjName_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", UserList.getName(salesCode));
            cdsTranH.setValue("Contact_", cdsTmp.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsTmp.getString("Address_"));
            // 电话为空时取手机号码
            if (!"".equals(cdsTmp.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Mobile_"));
            }
        }

        // 根据客户需求添加
        if ("224005".equals(this.getCorpNo()) && TB.equals(TBType.AP.name())) {
            cdsTmp.clear();
            cdsTmp.add("select b.FlowUser_ from %s h", "wf_flowh");
            cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.HUID_=h.UID_", "wf_flowb");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Status_=1", this.getCorpNo(), TBNo);
            cdsTmp.openReadonly();
            if (!cdsTmp.eof()) {
                StringBuffer wf = new StringBuffer();
                cdsTmp.first();
                while (cdsTmp.fetch()) {
                    wf.append(String.format("%s已核准\n", UserList.getName(cdsTmp.getString("FlowUser_"))));
                }
                // Drops the trailing newline left by the last appended line.
                cdsTranH.setValue("WFFlow_", wf.substring(0, wf.length() - 1));
            }
        }

        cdsTmp.clear();
        // Body lines are printed in It_ order with only the number, line, amount and subject.
        cdsTmp.add("select TBNo_,It_,Amount_,Subject_ from %s " +
                "where CorpNo_=N'%s' and TBNo_=N'%s' order by It_", FTableFlag2, this.getCorpNo(), TBNo);
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "Amount_", "Subject_"});
            cdsTranB.post();

            cdsTmp.next();
        }
        return true;
    }

    /**
     * When TB_ has a value it is blanked before the shared query in getARInfo2 runs.
     */
    public boolean getARInfo() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // 导入不导入已核销的资料
        if (headIn.hasValue("TB_")) {
            headIn.setValue("TB_", "");
        }

        return this.getARInfo2();
    }

    /**
     * Delegates to a separate query object initialised with this service's handle and input.
     */
    public boolean getARInfo2() throws DataValidateException {
        TAppTranAR_getARInfo obj = new TAppTranAR_getARInfo();
        obj.init(this, true);
        return obj.execute();
    }

    /**
     * 查询指定客户在年月区间内的应收、预收资料
     */
    public boolean getARDetailByYear() throws DataValidateException {
        // Returns monthly receivable and advance balances for one customer. Totals are summed per
        // YM_, and placeholder rows are added for leading months that have no data. An empty code
        // or an empty result throws.
        DataRow headIn = dataIn().head();

        String Code = headIn.getString("ObjCode_");
        if ("".equals(Code)) {
            throw new DataValidateException("传入之代码不允许为空！");
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("YM_", headIn.getString("YMFrom_"), headIn.getString("YMTo_"));
        // Without a TB_ value both the AR and AS document types are included.
        if (headIn.hasValue("TB_")) {
            f.byField("TB_", headIn.getString("TB_"));
        } else {
            // 应收 :TBType.AR.name(), 预收:AS
            f.byRange("TB_", new String[]{TBType.AR.name(), "AS",});
        }
        if (headIn.hasValue("Currency_")) {
            f.byField("Currency_", headIn.getString("Currency_"));
        }
        f.byField("ObjCode_", Code);
        // 只显示最近的历史数据
        Variant day = new Variant();
        // With history hiding on, the lower bound is the year-month of (today minus the configured
        // days) moved forward one month. For example, if that date falls in month M, months before
        // M+1 are dropped.
        if (HideHistory.isHideHistoryData(this, day))
            f.byParam(String.format("YM_>=%s", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1).getYearMonth()));

        f.add("select YM_,ObjCode_,Remark_,Currency_,");
        f.add("sum(InitAmount_) as InitAmount_,sum(AddAmount_) as AddAmount_,sum(BackAmount_) as BackAmount_,");
        f.add("sum(ActualAmount_) as ActualAmount_,sum(AdjAmount_) as AdjAmount_,");
        f.add("sum(TaxAmount_) as TaxAmount_,sum(BillAmount_) as BillAmount_,sum(EndAmount_) as EndAmount_");
        f.add("from %s ", "ARAPamount");
        // The grouping clause is placed through setOrderText, so each returned row is one YM_.
        f.setOrderText("group by YM_");
        MysqlQuery ds = f.openReadonly();
        if (ds.eof()) {
            throw new DataValidateException("当前年月区间未找到相应数据！");
        }
        DataSet dataOut = this.dataOut();
        // Adds rows carrying only YM_ for each month from YMFrom_ up to, but not including, the
        // first returned month. For example, if YMFrom_ is three months earlier, three placeholder
        // rows come before the data.
        Datetime ymFrom = new FastDate(headIn.getString("YMFrom_"));
        FastDate ymTo = new FastDate(ds.getString("YM_"));
        if (ymFrom.before(ymTo)) {
            while (Integer.parseInt(ymFrom.getYearMonth()) < Integer.parseInt(ymTo.getYearMonth())) {
                dataOut.append();
                dataOut.setValue("YM_", ymFrom.getYearMonth());

                ymFrom = ymFrom.inc(Datetime.DateType.Month, 1);
            }
        }
        dataOut.appendDataSet(ds);
        return true;
    }

    /**
     * 查询指定对象在年月区间内的付款资料
     */
    public boolean getAPDetailByYear() throws DataValidateException {
        // Same as getARDetailByYear but fixed to TB_ AP and without per-month summing. All
        // ARAPamount columns are returned as stored.
        DataRow headIn = dataIn().head();
        // 当前代码
        String Code = headIn.getString("ObjCode_");
        if ("".equals(Code)) {
            throw new DataValidateException("传入之代码不允许为空！");
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        //付款单只查询AP单别
        f.byField("TB_", TBType.AP.name());
        f.byField("ObjCode_", Code);
        f.byBetween("YM_", headIn.getString("YMFrom_"), headIn.getString("YMTo_"));
        if (headIn.hasValue("Currency_")) {
            f.byField("Currency_", headIn.getString("Currency_"));
        }
        // 只显示最近的历史数据
        Variant day = new Variant();
        // Same history bound as the receivable variant.
        if (HideHistory.isHideHistoryData(this, day))
            f.byParam(String.format("YM_>=%s", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1).getYearMonth()));

        f.add("select * from %s ", "ARAPamount");
        MysqlQuery ds = f.open();
        if (ds.eof()) {
            throw new DataValidateException("当前年月区间未找到相应数据！");
        }
        DataSet dataOut = this.dataOut();
        Datetime ymFrom = new FastDate(headIn.getString("YMFrom_"));
        FastDate ymTo = new FastDate(ds.getString("YM_"));
        // Leading months without data get placeholder rows, as in getARDetailByYear.
        if (ymFrom.before(ymTo)) {
            while (Integer.parseInt(ymFrom.getYearMonth()) < Integer.parseInt(ymTo.getYearMonth())) {
                dataOut.append();
                dataOut.setValue("YM_", ymFrom.getYearMonth());

                ymFrom = ymFrom.inc(Datetime.DateType.Month, 1);
            }
        }
        dataOut.appendDataSet(ds);
        return true;
    }

    /**
     * Deletes a draft receipt, body rows first and then the header, in one transaction. AllowEof
     * is true, so an unknown number deletes nothing and still returns true.
     */
    public boolean delete() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();

            // 打开资料
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String ATBNo = headIn.getString("TBNo_");
            OpenTranDetail(cdsTranH, cdsTranB, ATBNo, true);
            // Refuses when Final_ is set or the stored status is effective. Only draft, sent or
            // void receipts can be deleted.
            DataValidateException.stopRun("已生效的单据不允许删除！", cdsTranH.getBoolean("Final_")
                    || (!cdsTranH.eof() && cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效));

            // 在删除单头档之前需要先删除单身档资料、单身档资料先删除、若存在则执行删除动作
            if (cdsTranB.size() > 0) {
                while (cdsTranB.fetch()) {
                    cdsTranB.delete();
                }
            }
            if (cdsTranH.size() > 0) {
                cdsTranH.delete();
            }

            boolean Result = true;
            tx.commit();
            return Result;
        }
    }

    // 应收部分预收金额创建红冲应收款
    public boolean createRB() throws ServiceException, DataException {
        // Creates and immediately makes effective a fee document of type RB for the customer code
        // read from DeptCode_. It uses today's dates, CNY at rate 1, and a fixed income account.
        // The new number is returned both as an output row and in the output head.
        DataRow headIn = dataIn().head();

        // 客户代码
        String cusCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(cusCode));
        // 费用金额
        double oriAmount = headIn.getDouble("OriAmount_");

        // One header and one body line, both carrying the input OriAmount_ as the amount.
        DataSet dataRB = new DataSet();
        DataRow headRB = dataRB.head();
        // 单别
        headRB.setValue("TB_", TBType.RB.name());
        // 到期日
        headRB.setValue("DueDate_", new FastDate());
        // 单据日期
        headRB.setValue("TBDate_", new FastDate());
        // 客户代码
        headRB.setValue("DeptCode_", cusCode);
        // 业务员
        headRB.setValue("SalesCode_", this.getUserCode());
        // 汇率
        headRB.setValue("ExRate_", 1);
        // 状态
        headRB.setValue("Status_", 0);
        // 币种
        headRB.setValue("Currency_", "CNY");
        headRB.setValue("Final_", false);
        // 是否预购
        headRB.setValue("IsBE_", false);

        // 会计科目编号
        headRB.setValue("AccCode_", AccBaseFactory.get(this).ACC_5100_1030());
        // 会计科目名称
        headRB.setValue("AccName_", "营业收入-主营业外收入");

        // 原币金额
        headRB.setValue("OriAmount_", oriAmount);
        // 单据备注
        headRB.setValue("Remark_", headIn.getString("Remark_"));
        // 管理单号
        headRB.setValue("ManageNo_", headIn.getString("ManageNo_"));

        //空参数模板
        dataRB.append();
        dataRB.setValue("It_", 1);
        // 核销金额
        dataRB.setValue("OriAmount_", oriAmount);
        // 收款项目
        dataRB.setValue("Subject_", headIn.getString("Subject_"));
        // 备注
        dataRB.setValue("Remark_", headIn.getString("Remark_"));
        dataRB.setValue("Final_", false);

        // The fee service bean receives this header and body, and append creates the document; its
        // number is read back from the bean's output head.
        TAppTranFY obj = (TAppTranFY) Application.getBean(this, TAppTranFY.class);
        //费用单新增
        obj.dataIn().head().copyValues(headRB);
        obj.dataIn().appendDataSet(dataRB);
        obj.append();
        String tbNo = obj.dataOut().head().getString("TBNo_");
        this.dataOut().append().setValue("TBNo_", tbNo);

        //费用单生效
        obj.dataIn().clear();
        obj.dataIn().head().setValue("TBNo_", tbNo);
        obj.dataIn().head().setValue("Status_", TBStatusEnum.已生效);
        obj.update_status();

        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }

    // 根据收款单号，查询明细、导出报表
    public boolean getExportDetail() throws DataValidateException, DataQueryException {
        // Exports header and body detail for the receipts listed in the input rows. There is one
        // output row per body line, with user, account, department and card names filled in. At
        // least one input row is required.
        DataValidateException.stopRun("单号不允许为空！", dataIn().eof());
        BuildQuery f = new BuildQuery(this);
        List<String> tbNos = new ArrayList<>();
        while (dataIn().fetch()) {
            tbNos.add(dataIn().getString("TBNo_"));
        }
        f.byField("h.CorpNo_", this.getCorpNo());
        // All listed numbers are matched in one range query on the current corp.
        f.byRange("h.TBNo_", tbNos.toArray(new String[]{}));

        f.add("select h.TBNo_,h.TBDate_,h.DueDate_,h.ObjType_,h.Offset_,h.Currency_,");
        f.add("h.ObjCode_,h.ObjName_,h.CardNo_,h.BankName_,h.SalesCode_,h.OriAmount_,");
        f.add("h.Status_,h.Final_,h.AccCode_,h.Remark_,h.UpdateUser_,h.IsBE_,h.Subject_,");
        f.add("h.UpdateDate_,h.AppUser_,h.AppDate_,h.ManageNo_,c.SalesCode_ as CusSalesCode,");
        f.add("b.It_,b.Subject_ as BSubject_,b.Amount_,b.HandlingFee_");
        f.add("from %s h", "ARCashH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ARCashB");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.ObjCode_", "cusinfo");
        MysqlQuery cdsTmp = f.openReadonly();

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (cdsTmp.fetch()) {
            dataOut().append();
            dataOut().copyRecord(cdsTmp.current());

            String appUser = cdsTmp.getString("AppUser_");
            dataOut().setValue("AppName_", UserList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            dataOut().setValue("UpdateName_", UserList.getName(updateUser));
            String salesCode = cdsTmp.getString("SalesCode_");
            dataOut().setValue("SellsName_", UserList.getName(salesCode));
            String cusSalesCode = cdsTmp.getString("CusSalesCode");
            dataOut().setValue("CusSalesName", UserList.getName(cusSalesCode));

            String accCode = cdsTmp.getString("AccCode_");
            // AccName_ is looked up only for a non-empty header account code.
            if (!"".equals(accCode))
                dataOut().setValue("AccName_", FinanceTools.GetAccName(this, accCode));

            // 回填部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            dataOut().setValue("DeptName", deptName);

            // 回填会员卡信息
            String cardNo = cdsTmp.getString("CardNo_");
            // Card name is looked up per row with a separate query; an unknown card leaves
            // CardName_ unset.
            if (!"".equals(cardNo)) {
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s where CorpNo_='%s' and Code_='%s'", "vipcard", this.getCorpNo(), cardNo);
                ds.open();
                if (!ds.eof()) {
                    dataOut().setValue("CardName_", ds.getString("Name_"));
                }
            }
        }

        return true;
    }

    // 工作流
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        // Pulls a receipt back out of workflow. Unknown numbers and effective receipts are
        // refused. The workflow records are updated first, and then the header is reset to not
        // effective with the current user and time.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号不允许为空");

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "ARCashH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);
        if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        // 更新工作流
        WorkflowConfig.updateFlowH_B(this, tbNo);

        dsH.edit();
        dsH.setValue("Status_", TBStatusEnum.未生效);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    /**
     * Sets lock_ to the boolean Status_ on every receipt listed in the input rows, in one batch.
     * CorpNo_ must be present in the head, but the update uses the session's corp.
     */
    public boolean updateLock() throws DataValidateException {
        DataRow head = this.dataIn().head();
        boolean status = head.getBoolean("Status_");
        DataValidateException.stopRun("公司别不允许为空！", !head.hasValue("CorpNo_"));
        BatchScript bs = new BatchScript(this);

        while (dataIn().fetch()) {
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'", "ARCashH", status, this.getCorpNo(), Utils.safeString(dataIn().getString("TBNo_")));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    /**
     * 查询网购信息 - 类型：0 非完全预收款；1 完全预收款；2 无预收款
     */
    public boolean searchODBill() throws DataValidateException {
        // Lists effective OD orders of one customer in a date range. Each order carries its
        // effective-receipt totals (s1), its advance/deposit total (s2) and the min/max finish
        // state of its lines (s3). Customer, start date and end date are required.
        DataRow headIn = dataIn().head();

        DataValidateException.stopRun("请选择客户进行查询！", !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));

        String cusCode = headIn.getString("CusCode_");

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.CusCode_", cusCode);
        // 已生效
        f.byField("h.Status_", 1);
        // 根据订单单号
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        // 根据管理单号
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"h.ManageNo_",}, headIn.getString("ManageNo_"));
        }
        // 根据出货日期筛选
        if (headIn.hasValue("OutDate_From") && headIn.hasValue("OutDate_To")) {
            f.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        // 添加预收款情况查询
        if (headIn.hasValue("Type_")) {
            // Type_ "0" keeps orders with receipts below the advance total. "1" keeps orders where
            // receipts equal a positive advance total. Any other value keeps orders with no
            // advance.
            switch (headIn.getString("Type_")) {
                case "0":
                    f.byParam("ifnull(s1.ARAmount_,0)<ifnull(s2.BCAmount_,0)");
                    break;
                case "1":
                    f.byParam("ifnull(s1.ARAmount_,0)=ifnull(s2.BCAmount_,0) and ifnull(s2.BCAmount_,0)>0");
                    break;
                default:
                    f.byParam("ifnull(s2.BCAmount_,0)=0");
                    break;
            }
        }
        // 完成状态
        if (headIn.hasValue("Finish_")) {
            // Finish_ "0" keeps orders with any unfinished line, "1" keeps orders whose lines are
            // all 1, and any other value keeps orders with a line at 2.
            switch (headIn.getString("Finish_")) {
                case "0":
                    f.byParam("s3.MinFinish=0");
                    break;
                case "1":
                    f.byParam("s3.MinFinish=1 and s3.MaxFinish=1");
                    break;
                default:
                    f.byParam("s3.MaxFinish=2");
                    break;
            }
        }

        f.add("select h.TBNo_,h.ManageNo_,h.TBDate_,h.OutDate_,h.Amount_,h.Currency_,h.Remark_,s2.BCAmount_,");
        f.add("s1.ARAmount_,s1.FYAmount_,s3.MaxFinish,s3.MinFinish from %s h", "OrdH");
        // 查询此订单的收付款资讯
        f.add("left join (select b.CorpNo_,b.ODNo_,sum(b.Amount_) as ARAmount_,sum(b.HandlingFee_) as FYAmount_");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ARCashH", "ARCashB");
        f.add("where h.CorpNo_='%s' and h.ObjCode_='%s' and h.Status_=%s group by b.ODNo_)s1", this.getCorpNo(), cusCode, TBStatusEnum.已生效.ordinal());
        f.add("on s1.CorpNo_=h.CorpNo_ and s1.ODNo_=h.TBNo_");
        // 查询此单预收/订金情况
        f.add("left join (select b.CorpNo_,b.OrdNo_,sum(b.OriAmount_) as BCAmount_");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H", "TranB1B");
        f.add("where h.CorpNo_='%s' and h.CusCode_='%s' and h.Status_=1 group by b.OrdNo_)s2", this.getCorpNo(), cusCode);
        f.add("on s2.CorpNo_=h.CorpNo_ and s2.OrdNo_=h.TBNo_");
        // 查询完成状态
        f.add("left join(select h.CorpNo_,h.TBNo_,max(b.Finish_) as MaxFinish,min(b.Finish_) as MinFinish");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH", "OrdB");
        f.add("where h.CorpNo_='%s' and h.CusCode_='%s' and h.Status_=1 group by h.TBNo_)s3", this.getCorpNo(), cusCode);
        f.add("on s3.CorpNo_=h.CorpNo_ and s3.TBNo_=h.TBNo_");

        f.setOrderText("order by h.TBDate_,h.TBNo_");

        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        while (dataOut().fetch()) {
            // Min and max both 1 shows "已完成". Otherwise min 0 shows "未完成" and anything else shows
            // "已结案". For example, lines at 1 and 2 give min 1 and max 2, so "已结案".
            if (dataOut().getInt("MinFinish") == 1 && dataOut().getInt("MaxFinish") == 1) {
                dataOut().setValue("FinishName", "已完成");
            } else {
                dataOut().setValue("FinishName", dataOut().getInt("MinFinish") == 0 ? "未完成" : "已结案");
            }
        }
        return true;
    }

    // 网购获取收款单明细
    public boolean getDetailAR() throws DataValidateException {
        // Returns the effective receipt lines whose ODNo_ is the given order, with header date,
        // bank and remark. A blank order number throws.
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun("订单单号不允许为空！", Utils.isEmpty(ordNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.TBDate_,h.BankName_,h.Remark_,b.Amount_,b.HandlingFee_,b.Subject_");
        ds.add("from %s b", "ARCashB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ARCashH");
        ds.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.ODNo_", ordNo).eq("h.Status_", TBStatusEnum.已生效).build();
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Returns the Remark_ of the named scmbank row as the account, or "" when no row matches. It
     * is used for the ERP upload payload.
     */
    private String getBankAccount(String bankName) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Remark_ from %s where CorpNo_='%s' and Name_='%s'", "scmbank", this.getCorpNo(), bankName);
        ds.open();
        return ds.eof() ? "" : ds.getString("Remark_");
    }

    /**
     * Loads the header and body of one receipt into the given queries, replacing their previous
     * contents. With AllowEof false, a missing header throws. An empty body, when the
     * FrmCheckOrderBill menu is off, gets one row posted with It_ 1, the header's Subject_ and the
     * header's OriAmount_. That row then becomes part of the stored document.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo,
                                boolean AllowEof) throws DataValidateException {
        // 打开资料
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ARCashH", this.getCorpNo(), ATBNo);
        cdsTranH.open();
        // 直接抛出错误讯息
        if (!AllowEof && cdsTranH.eof()) {
            throw new DataValidateException(String.format("找不到单据编号：%s", ATBNo));
        }
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ARCashB", this.getCorpNo(), ATBNo);
        cdsTranB.open();

        // 专门处理TL应收单单身为空的问题
        if (!AllowEof && cdsTranB.eof() && !CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", this.getCorpNo());
            cdsTranB.setValue("TBNo_", ATBNo);
            cdsTranB.setValue("It_", 1);
            cdsTranB.setValue("Subject_", cdsTranH.getString("Subject_"));
            cdsTranB.setValue("Amount_", cdsTranH.getDouble("OriAmount_"));
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
            cdsTranB.post();
        }
    }

    // 未生效
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        // Reverts an effective receipt to not effective in one transaction. Plugin write-back,
        // workflow update and web-order release run before the validity checks, so a failed check
        // rolls them back too. Then the reconciliation lines are reset, the header is cleared, and
        // the books are posted with reversed signs. A linked FY fee document is reverted and
        // voided, and the change is synced to ERP, Redis and the wallet. The actual-order plugin
        // and the report queue run after commit.
        try (Transaction tx = new Transaction(this)) {
            boolean isAsync = this.dataIn().head().getBoolean("isAsync");// 是否异步
            // 检查权限
            PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
            // The cancel right on "acc.ar.manage" is required unless isAsync is set.
            DataValidateException.stopRun("您没有收款单撤销权限，不允许撤销！", !ps.isCancel() && !isAsync);

            OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            // 回写状态并生成实销订单
            Optional<TAppTranAR_ActualImpl> pluginsOne = PluginsFactory.getPluginsOne(this, TAppTranAR_ActualImpl.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().updateStatus_isCreateCP(this, cdsTranB);
            }

            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.AR.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // 是否启用工作流
            if (workFlowEnabled) {
                WorkflowConfig.updateFlowStatus(this, tbNo);
            }

            boolean isCustomer = CusMenus.isOrderMenu(this, "FrmMonitorOC");
            // 将对应的网单恢复可收款状态
            withdraw(cdsTranB, isCustomer);
            ITransferAcc bean = ITransferAcc.getBean(TBType.AR);
            // Refused once the accounting bean reports the receipt as transferred. A null bean
            // skips this check.
            if (bean != null && bean.isToAccAR(this, tbNo)) {
                throw new DataValidateException("此单已抛转至财务不允许撤销！");
            }
            if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
                throw new DataValidateException("不可以重复撤消单据！");
            }
            if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
                throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
            }
            boolean syncErp = EnableSyncERP.isOn(this);
            // When SyncERPToVine is present the ERP lock check is skipped, even with ERP sync
            // enabled.
            if (dataIn().head().hasValue("SyncERPToVine"))
                syncErp = false;
            // 走ERP流程
            if (syncErp && cdsTranH.getBoolean("lock_")) {
                throw new DataValidateException("ERP中此收款单已抛转传票，不允许撤销！");
            }

            String billNo = cdsTranH.getString("BillNo_");
            // 校验票据不允许跨期撤销 -- 返回最近一次操作相关对账单
            FinanceTools.CreateType createType = IBillSource.verifyCR(this, billNo, tbNo, false, cdsTranH.getString("ObjCode_"));
            // 是否手动建立
            boolean isManual = cdsTranH.getInt("Source_") == 0;
            // 非手动建立的收款单则不允许撤销
            if (!isManual && !isAsync)
                throw new DataValidateException(String.format("此收款单不是手动建立，不允许手动撤销！如需撤销，请撤销对账单据 %s", billNo));

            // 判断是否结账
            TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

            // 判断是否已同步至u8
            Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
            if (u8.isPresent()) {
                // When the U8 plugin is present, it checks whether the receipt has been synced
                // there.
                u8.get().isSyncToU8(this, tbNo, List.of("accept"));
            }

            UpdateManager um = new UpdateManager(this);
            // All book entries post to the month of TBDate_.
            um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
            // 银行存款整笔冲销
            um.addBook(new BankBook());
            // 客户欠款
            um.addBook(new ARAmountBook());
            // 供应商欠款
            um.addBook(new ASAmountBook());
            // 会员预付款
            um.addBook(new VipAmountBook());
            // 客户类别累计欠款
            um.addBook(new ObjTypeAmountBook());

            // 预收款
            double creditAmount = cdsTranH.getDouble("OriAmount_");

            cdsTranB.first();
            // Each row linked to a reconciliation line is put back to pending with no receipt
            // number. updateCR also recomputes that bill's header total.
            while (cdsTranB.fetch()) {
                if (!Utils.isEmpty(cdsTranB.getString("CRNo_"))) {
                    this.updateCR(cdsTranB.getString("CRNo_"), cdsTranB.getInt("CRIt_"), TBStatusEnum.未生效, "", cdsTranB.getString("SrcNo_"), cdsTranB.getDouble("BillAmount_"), null);
                }
            }

            cdsTranH.edit();
            cdsTranH.setValue("Status_", TBStatusEnum.未生效);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("SyncStatus_", 0);
            // If the stored bill number contains the customer code, OffsetStatus_ is set to true.
            // That flag drives the wallet sync and, together with isManual, report deletion.
            if (billNo.contains(cdsTranH.getString("ObjCode_"))) {
                cdsTranH.setValue("OffsetStatus_", true);
            }
            // 撤销时清除抛转信息
            cdsTranH.setValue("BillNo_", "");
            cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 银行账户
            BankData data = um.add(new BankData());
            data.setDate(cdsTranH.getDatetime("TBDate_"));
            data.setBankCode(cdsTranH.getString("BankName_"));
            // 汇率
            data.setEndExRate(cdsTranH.getDouble("ExRate_"));
            // 金额
            double amount = cdsTranH.getDouble("Amount_");
            double oAmount = cdsTranH.getDouble("OriAmount_");
            if ("代收账户".equals(cdsTranH.getString("BankName_"))) {
                amount = 0;
            }
            // The bank posting mirrors UpdateStatus1 with reversed signs. Amount_ 300 gives an
            // inflow of -300 and a local end of -OriAmount_. A "代收账户" bank forces amount to 0,
            // which takes the outflow branch with 0 and a local end of +OriAmount_.
            if (amount > 0) {
                // 流入
                data.setInAmount(amount * -1);
                data.setLocalEndAmount(oAmount * -1);
            } else {
                // 流出、流入
                data.setOutAmount(amount);
                data.setLocalEndAmount(oAmount);
            }

            // Only offset receipts move customer debt. Pre-purchase (IsBE_) receipts go to the
            // member book; others go to the customer AR book and the object-type chain.
            if (cdsTranH.getBoolean("Offset_")) {
                if (cdsTranH.getBoolean("IsBE_")) {
                    // 会员账款
                    VipAmountData arData = um.add(new VipAmountData());
                    arData.setCusCode(cdsTranH.getString("ObjCode_"));
                    arData.setCardNo(cdsTranH.getString("CardNo_"));
                    arData.setCurrency(cdsTranH.getString("Currency_"));
                    arData.setDate(cdsTranH.getFastDate("TBDate_"));
                    arData.setDiffAmount(cdsTranH.getDouble("Amount_") * -1);
                    // 完全冲账
                    if (cdsTranH.getDouble("RemainAmount_") == 0) {
                        arData.setBillAmount(cdsTranH.getDouble("Amount_"));
                    }
                } else {
                    // 应收账款
                    ARAmountData arData = um.add(new ARAmountData());
                    arData.setCusCode(cdsTranH.getString("ObjCode_"));
                    arData.setDate(cdsTranH.getFastDate("TBDate_"));
                    arData.setDiffAmount(cdsTranH.getDouble("Amount_") * -1);
                    // 完全冲账
                    if (cdsTranH.getDouble("RemainAmount_") == 0) {
                        arData.setBillAmount(cdsTranH.getDouble("Amount_"));
                        arData.setBackCrCpAmount(cdsTranH.getDouble("Amount_") * -1);
                    }
                    arData.setCurrency(cdsTranH.getString("Currency_"));


                    // 客户类别欠款
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    // The cached object type is used first. If it is empty, the customer record is
                    // read directly, and a missing customer throws CusNotFindException.
                    String objType = cl.get(cdsTranH.getString("ObjCode_"))
                            .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("ObjCode_")))
                            .getObjType_();
                    if (objType == null || "".equals(objType)) {
                        objType = this.getCusObjType(cdsTranH.getString("ObjCode_"));
                    }

                    // Posts to the type and then to each parent formed by dropping the last 4
                    // characters, while the length is at least 8. For example, a 12-character type
                    // posts to itself and its first 8 characters, then stops at 4.
                    while (objType.length() >= 8) {
                        ObjTypeAmountData data2 = um.add(new ObjTypeAmountData());

                        data2.setObjType(objType);
                        data2.setCurrency(cdsTranH.getString("Currency_"));
                        data2.setDate(cdsTranH.getFastDate("TBDate_"));
                        data2.setDiffAmount(cdsTranH.getDouble("Amount_") * -1);
                        // 完全冲账才归还
                        if (cdsTranH.getDouble("RemainAmount_") == 0) {
                            data2.setBillAmount(cdsTranH.getDouble("Amount_"));
                        }
                        objType = objType.substring(0, objType.length() - 4);
                    }
                }

                // 预收款
                if (Utils.isEmpty(cdsTranH.getString("BCNo_"))) {
                    um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
                    CreditLineData creditLine = um.add(new CreditLineData());
                    creditLine.setCusCode(cdsTranH.getString("ObjCode_"));
                    creditLine.setDate(cdsTranH.getDatetime("TBDate_"));
                    creditLine.setAmount(creditAmount);
                }
            } else {
                // 预收款（代垫款）
                boolean isMargin = CusCreditLiit.getAttachedValue(this);
                if (isMargin && Utils.isEmpty(cdsTranH.getString("BCNo_"))) {
                    um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
                    CreditLineData creditLine = um.add(new CreditLineData());
                    creditLine.setCusCode(cdsTranH.getString("ObjCode_"));
                    creditLine.setDate(cdsTranH.getDatetime("TBDate_"));
                    creditLine.setAmount(creditAmount);
                }
            }

            um.execute();

            // A ManageNo_ starting with the FY prefix is the fee document generated at
            // effectiveness. It is reverted, then voided, and the link is cleared, all within this
            // transaction.
            String fyNo = cdsTranH.getString("ManageNo_");
            if (!"".equals(fyNo) && fyNo.startsWith(TBType.FY.name())) {
                TAppTranFY app = (TAppTranFY) Application.getBean(this, TAppTranFY.class);
                app.dataIn().head().setValue("TBNo_", fyNo);
                app.dataIn().head().setValue("Status_", TBStatusEnum.未生效);
                if (!app.update_status()) {
                    throw new DataValidateException("费用单撤销失败！");
                }
                app.dataIn().head().setValue("Status_", TBStatusEnum.已作废);
                if (!app.update_status()) {
                    throw new DataValidateException("费用单作废失败！");
                }
                cdsTranH.edit();

                cdsTranH.setValue("ManageNo_", "");
                cdsTranH.post();
            }
            // History entry kept at the one-year level.
            String tempStr = String.format("%s 撤消了已生效的收款单 %s", this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);

            //将资料同步至ERP
            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            String bankAccount = getBankAccount(cdsTranH.getString("BankName_"));
            dsErp.head().setValue("BankAccount_", bankAccount);
            dsErp.appendDataSet(cdsTranB);
            dataIn().head().setValue("Index_", 1);//开启异常重试至队列
            // Sends the reverted header, bank account and body to ERP under "TranAR".
            sync.upload(dataIn(), "TranAR", dsErp);

            // 更新redis中的数据
            if (cdsTranH.getDouble("RemainAmount_") != 0) {
                double billAmount = cdsTranH.getDouble("Amount_");
                MysqlQuery cdsAmount = new MysqlQuery(this);
                cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AR'",
                        "ARAPamount", this.getCorpNo(), cdsTranH.getString("ObjCode_"), new Datetime().getYearMonth());
                cdsAmount.open();
                double endAmount = cdsAmount.eof() ? billAmount : cdsAmount.getDouble("EndAmount_");
                Redis.setValue(String.join("-", this.getCorpNo(), cdsTranH.getString("ObjCode_"), tbNo), Utils.formatFloat("#.##", endAmount), 180);
            }
            // The wallet plugin is called only for offset-complete receipts and only when
            // registered.
            if (cdsTranH.getBoolean("OffsetStatus_")) {
                Optional<SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginsFactory.getPluginsOne(this, SvrTranARAPFP_CusinfoWallet.class);
                //同步数据给v_cusinfo_wallet
                if (pluginsOneWallet.isPresent()) {
                    pluginsOneWallet.get().updateCusinfoWalletAdd(this, cdsTranH.current(), cdsTranB);
                }
            }
            tx.commit();

            // Runs after commit, so a failure here does not undo the revert.
            if (pluginsOne.isPresent() && pluginsOne.get().check(this, cdsTranH, cdsTranB)) {
                pluginsOne.get().updateStatus_ActualQueue(this, cdsTranH.getString("ObjCode_"), tbNo, TBStatusEnum.未生效);
            }

            // 删除报表
            if (cdsTranH.getBoolean("OffsetStatus_") && isManual || createType == FinanceTools.CreateType.历史结转) {
                DataRow headOut = this.dataOut().head();
                headOut.setValue("CorpNo_", this.getCorpNo());
                headOut.setValue("TBNo_", billNo);
                headOut.setValue("SrcNo_", tbNo);
                headOut.setValue("createType", createType);
                headOut.setValue("isAsync", isAsync);// 是否为异步
                // 特殊处理网购生成的收款单
                if (("181013".equals(this.getCorpNo()) || "201002".equals(this.getCorpNo())) && !Utils.isEmpty(cdsTranH.getString("ODNo_"))) {
                    headOut.setValue("isAsync", true);
                }
                headOut.setValue("CusCode_", cdsTranH.getString("ObjCode_"));
                headOut.setValue("Amount_", (amount * -1));// 金额：负数
                headOut.setValue("TB_", cdsTranH.getString("TB_"));
                if (headOut.getBoolean("isAsync")) {
                    QueueCR.syncCRCP_应收(this, QueueOperateEnum.作废, headOut);
                } else {
                    new QueueCR().append_作废(this, headOut);
                }
            }
        }
        return true;
    }

    // 对应的网购退回可收款
    private void withdraw(MysqlQuery cdsTranB, boolean isCustomer) {
        // Runs only under the FrmMonitorOC menu. Each body Subject_ is read as an effective RB
        // document number, and the web order named by that document's ManageNo_ is set back to
        // unpaid.
        if (isCustomer) {
            while (cdsTranB.fetch()) {
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select oc.UID_,oc.TBNo_ as tranOCNo,oc.IsPay_,rb.OriAmount_,rb.TBNo_ from %s oc", "TranOCH");
                cdsTmp.add("inner join %s rb on oc.CorpNo_=rb.CorpNo_ and oc.TBNo_=rb.ManageNo_", "APDeptH");
                cdsTmp.add("where oc.CorpNo_='%s' and rb.TBNo_='%s'", this.getCorpNo(), cdsTranB.getString("Subject_"));
                cdsTmp.add("and rb.Status_=%s and rb.TB_='RB'", TBStatusEnum.已生效.ordinal());
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    // 退回至可收款状态
                    cdsTmp.edit();
                    cdsTmp.setValue("IsPay_", false);
                    cdsTmp.post();
                }
            }
        }
    }

    /**
     * Reads ObjType_ from the customer entity; a missing customer throws CusNotFindException.
     */
    private String getCusObjType(String cusCode) throws CusNotFindException {
        EntityOne<CusInfoEntity> cusInfo = EntityOne.open(this, CusInfoEntity.class, cusCode);
        cusInfo.isEmptyThrow(() -> new CusNotFindException(cusCode));
        return cusInfo.get().getObjType_();
    }

    // 已生效
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        // Makes a receipt effective in one transaction. A document dated in a later month is
        // refused. When workflow applies and the flow's check fails, the receipt is marked
        // sent-for-approval and the method commits early. Otherwise it validates, marks
        // reconciliation lines offset, updates the header and books, creates a fee document for
        // handling fees, and syncs. The actual-order plugin and the report queue run after commit.
        try (Transaction tx = new Transaction(this)) {
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            // Compares month starts. Any date in the current or an earlier month passes, and any
            // date in a later month is refused.
            if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
                throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));
            }

            // 判断是否启用工作流
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.AR.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // SyncERPToVine bypasses workflow even when workflow is enabled for AR.
            boolean flag = workFlowEnabled && !dataIn().head().hasValue("SyncERPToVine");
            if (flag) {
                // 判断使用工作流
                String flowClass = WorkflowConfig.getFlowClass(this, TBType.AR);
                // 判断使用启用状态
                WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
                // check returning false routes the receipt to approval. Returning true falls
                // through to direct effectiveness.
                if (!obj.check(cdsTranH.current())) {
                    cdsTranH.edit();
                    //设为已送签
                    cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                    cdsTranH.setValue("UpdateUser_", this.getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                    cdsTranH.post();
                    // 启用工作流
                    dataOut().head().setValue("WorkFlow_", true);
                    tx.commit();
                    return true;
                }
            }

            boolean isAsync = this.dataIn().head().getBoolean("isAsync");// 是否异步
            // 检查权限
            PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
            // The finish right on "acc.ar.manage" is required unless isAsync is set.
            DataValidateException.stopRun("您没有收款单生效权限，不允许生效！", !ps.isFinish() && !isAsync);
            boolean isCustomer = CusMenus.isOrderMenu(this, "FrmMonitorOC");
            // Marks linked web orders as paid before the duplicate check. A later failure rolls
            // that back with the transaction.
            this.effective(cdsTranB, isCustomer);
            DataValidateException.stopRun("不可以重复确认单据！", cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效 || cdsTranH.getBoolean("Final_"));
            // With this option on, only receipts dated today can be made effective, except through
            // async calls.
            if (DisableRegNotTodayAPAR.isOn(this) && cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Day, new FastDate()) != 0) {
                if (!isAsync)
                    throw new DataValidateException("您不允许补登记非当天的登记收款单据！");
            }

            // 判断是否结账
            TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

            // Groups the SrcNo_ values by CRNo_ for rows that have both. checkCRBillState
            // validates those bills before anything is posted.
            Map<String, List<String>> map = cdsTranB.records().stream()
                    .filter(t -> Utils.isNotEmpty(t.getString("CRNo_")) && Utils.isNotEmpty(t.getString("SrcNo_")))
                    .collect(Collectors.groupingBy(
                            t -> t.getString("CRNo_"),
                            Collectors.mapping(t -> t.getString("SrcNo_"), Collectors.toList())
                    ));
            // 校验应收对账单
            FinanceTools.checkCRBillState(this, map);

            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
            um.addBook(new BankBook());

            // 客户欠款
            um.addBook(new ARAmountBook());
            // 供应商欠款
            um.addBook(new ASAmountBook());
            // 会员预付款
            um.addBook(new VipAmountBook());
            // 客户类别累计欠款
            um.addBook(new ObjTypeAmountBook());

            // 预收款
            double creditAmount = cdsTranH.getDouble("OriAmount_");
            double totalBill = 0;
            DataSet dataSet = new DataSet();
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                // Rows with a non-zero HandlingFee_ are kept (order number, fee, subject) for the
                // fee document built after the books are posted.
                if (cdsTranB.getDouble("HandlingFee_") != 0) {
                    dataSet.append();
                    dataSet.copyRecord(cdsTranB.current(), new String[]{"ODNo_", "HandlingFee_", "Subject_",});
                }

                if (!Utils.isEmpty(cdsTranB.getString("CRNo_"))) {
                    // Marks each linked reconciliation line as offset by this receipt and dated
                    // with TBDate_.
                    this.updateCR(cdsTranB.getString("CRNo_"), cdsTranB.getInt("CRIt_"), TBStatusEnum.已生效, tbNo, cdsTranB.getString("SrcNo_"), cdsTranB.getDouble("BillAmount_"), cdsTranH.getFastDate("TBDate_"));
                }
                totalBill += cdsTranB.getDouble("BillAmount_");
            }

            // 冲账大于收款，不允许生效
            if (cdsTranH.getDouble("Amount_") > 0.0D && Utils.roundTo(totalBill, -2) > Utils.roundTo(cdsTranH.getDouble("Amount_"), -2)) {
                throw new DataValidateException("冲账金额不允许大于收款金额");
            }

            cdsTranH.edit();
            cdsTranH.setValue("Status_", TBStatusEnum.已生效);
            //默认为集团现金
            if ("".equals(cdsTranH.getString("CashCode_"))) {
                // An empty CashCode_ takes the first code returned by the cash-flow branch
                // service. When that service returns nothing, it stays empty.
                ServiceSign svr = FinanceServices.SvrCashFlow.collectBranch.callLocal(this, DataRow.of("CollectBranch_", 0));
                DataSet dataOut = svr.dataOut();
                if (!dataOut.eof()) {
                    cdsTranH.setValue("CashCode_", dataOut.getString("Code_"));
                }
            }
            cdsTranH.setValue("Final_", true);
            cdsTranH.setValue("SyncStatus_", 0);
            // 未核销的金额
            cdsTranH.setValue("RemainAmount_", Utils.roundTo(cdsTranH.getDouble("Amount_") - totalBill, -2));
            // 更新收款日期为当天
            if (UpdateTBDateToEffectiveDate.isOn(this))
                cdsTranH.setValue("TBDate_", new FastDate());
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // Any offset amount marks the receipt offset-complete, and an offset-complete receipt
            // is always flagged as an offset receipt.
            if (totalBill != 0) {
                cdsTranH.setValue("OffsetStatus_", true);
            }
            if (cdsTranH.getBoolean("OffsetStatus_") && !cdsTranH.getBoolean("Offset_")) {
                cdsTranH.setValue("Offset_", true);
            }
            // Interactive calls clear the bill link so the receipt waits for transfer again. Async
            // calls keep the BillNo_ set by their caller.
            if (!isAsync) {
                // 清除抛转信息
                cdsTranH.setValue("BillNo_", "");
                cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
            }


            cdsTranH.post();

            // 银行账户
            BankData data = um.add(new BankData());
            data.setDate(cdsTranH.getDatetime("TBDate_"));
            data.setBankCode(cdsTranH.getString("BankName_"));
            // 汇率
            data.setEndExRate(cdsTranH.getDouble("ExRate_"));
            // 金额
            double amount = cdsTranH.getDouble("Amount_");
            double oAmount = cdsTranH.getDouble("OriAmount_");
            if ("代收账户".equals(cdsTranH.getString("BankName_"))) {
                amount = 0;
            }
            // A positive amount posts an inflow with OriAmount_ as the local end. Otherwise the
            // amount's negation posts as an outflow. For example, Amount_ -50 with OriAmount_ -50
            // gives an outflow of 50 and a local end of 50.
            if (amount > 0) {
                // 流入
                data.setInAmount(amount);
                data.setLocalEndAmount(oAmount);
            } else {
                // 流出、流入
                data.setOutAmount(amount * -1);
                data.setLocalEndAmount(oAmount * -1);
            }

            if (cdsTranH.getBoolean("Offset_")) {
                if (cdsTranH.getBoolean("IsBE_")) {
                    // 会员账款
                    VipAmountData arData = um.add(new VipAmountData());
                    arData.setCusCode(cdsTranH.getString("ObjCode_"));
                    arData.setCardNo(cdsTranH.getString("CardNo_"));
                    arData.setCurrency(cdsTranH.getString("Currency_"));
                    arData.setDate(cdsTranH.getFastDate("TBDate_"));
                    // Signs here are the reverse of UpdateStatus0, so reverting a receipt undoes
                    // exactly what was posted.
                    arData.setDiffAmount(cdsTranH.getDouble("Amount_"));
                    // 完全冲账
                    if (cdsTranH.getDouble("RemainAmount_") == 0) {
                        // 客户的欠款
                        arData.setBillAmount(cdsTranH.getDouble("Amount_") * -1);
                    }
                } else {
                    // 应收账款
                    ARAmountData arData = um.add(new ARAmountData());
                    arData.setCusCode(cdsTranH.getString("ObjCode_"));
                    arData.setDate(cdsTranH.getFastDate("TBDate_"));
                    arData.setDiffAmount(cdsTranH.getDouble("Amount_"));

                    // 完全冲账
                    if (cdsTranH.getDouble("RemainAmount_") == 0) {
                        // 所有的代垫款金额
                        arData.setBackCrCpAmount(cdsTranH.getDouble("Amount_"));
                        // 客户的欠款
                        arData.setBillAmount(cdsTranH.getDouble("Amount_") * -1);
                    }
                    arData.setCurrency(cdsTranH.getString("Currency_"));


                    // 客户类别欠款
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    String objType = cl.get(cdsTranH.getString("ObjCode_"))
                            .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("ObjCode_")))
                            .getObjType_();
                    if (objType == null || "".equals(objType)) {
                        objType = this.getCusObjType(cdsTranH.getString("ObjCode_"));
                    }
                    // Same parent walk as the revert: the type and each 4-character-shorter parent
                    // down to length 8.
                    while (objType.length() >= 8) {
                        ObjTypeAmountData data2 = um.add(new ObjTypeAmountData());
                        data2.setObjType(objType);
                        data2.setCurrency(cdsTranH.getString("Currency_"));
                        data2.setDate(cdsTranH.getFastDate("TBDate_"));
                        data2.setDiffAmount(cdsTranH.getDouble("Amount_"));
                        // 完全冲账才归还
                        if (cdsTranH.getDouble("RemainAmount_") == 0) {
                            data2.setBillAmount(cdsTranH.getDouble("Amount_") * -1);
                        }
                        objType = objType.substring(0, objType.length() - 4);
                    }
                }
                // 预收款
                if (Utils.isEmpty(cdsTranH.getString("BCNo_"))) {
                    // Consumes advance credit with -OriAmount_, and this book skips the
                    // allowed-amount check.
                    um.addBook(new CreditLineBook().setCheckCusAllowAmount(false));
                    CreditLineData creditLine = um.add(new CreditLineData());
                    creditLine.setCusCode(cdsTranH.getString("ObjCode_"));
                    creditLine.setDate(cdsTranH.getDatetime("TBDate_"));
                    creditLine.setAmount(creditAmount * -1);
                }
            } else {
                // 预收款（代垫款）
                boolean isMargin = CusCreditLiit.getAttachedValue(this);
                if (isMargin && Utils.isEmpty(cdsTranH.getString("BCNo_"))) {
                    um.addBook(new CreditLineBook().setCheckCusAllowAmount(false));
                    CreditLineData creditLine = um.add(new CreditLineData());
                    creditLine.setCusCode(cdsTranH.getString("ObjCode_"));
                    creditLine.setDate(cdsTranH.getDatetime("TBDate_"));
                    creditLine.setAmount(creditAmount * -1);
                }
            }
            um.execute();
            // 插入费用数据
            if (!dataSet.eof()) {
                // 从配置项里面获取对应银行默认费用部门
                String deptCode = Application.getBean(BMDefaultDeptCode.class).getValue(this);
                if ("".equals(deptCode)) {
                    throw new DataValidateException("默认银行费用部门代码为空，无法生成费用单！");
                }
                // 自动生成单据
                TAppTranFY app = (TAppTranFY) Application.getBean(this, TAppTranFY.class);
                DataRow headIn = app.dataIn().head();
                DataSet dataIn = app.dataIn();
                headIn.setValue("TB_", TBType.FY.name());
                // 日期
                headIn.setValue("TBDate_", cdsTranH.getDatetime("TBDate_"));
                // 银行行别
                headIn.setValue("BankName_", cdsTranH.getString("BankName_"));
                // 部门代号
                headIn.setValue("DeptCode_", deptCode);
                headIn.setValue("Status_", 0);
                // 币种
                headIn.setValue("Currency_", "CNY");
                // 汇率
                headIn.setValue("ExRate_", 1);
                // 到期日期
                headIn.setValue("DueDate_", cdsTranH.getDatetime("TBDate_"));
                headIn.setValue("Remark_", "");
                headIn.setValue("AccCode_", "");
                headIn.setValue("Final_", false);

                headIn.setValue("SalesCode_", this.getUserCode());
                headIn.setValue("ManageNo_", tbNo);
                // 金额
                double oriAmount = 0D;

                // 单身会自动计算
                while (dataSet.fetch()) {
                    dataIn.append();
                    dataIn.copyRecord(dataSet.current(), new String[]{"ODNo_", "Subject_"});
                    dataIn.setValue("OriAmount_", dataSet.getDouble("HandlingFee_"));
                    dataIn.setValue("Final_", false);
                    dataIn.setValue("BankFee_", false);
                    oriAmount += dataIn.getDouble("Amount_");
                }
                headIn.setValue("OriAmount_", oriAmount);

                if (!app.append()) {
                    throw new DataValidateException("生成费用单失败，请核查！");
                }

                String fyNo = app.dataOut().head().getString("TBNo_");
                // 设为生效状态
                app.dataIn().head().setValue("Status_", TBStatusEnum.已生效);
                app.dataIn().head().setValue("TBNo_", fyNo);
                if (!app.update_status()) {
                    throw new DataValidateException("生成费用单失败，请核查！");
                }
                cdsTranH.edit();
                cdsTranH.setValue("ManageNo_", fyNo);
                cdsTranH.post();
            }

            // Updates the lock status for the month of TBDate_.
            TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);
            // 记录流水
            String tempStr = String.format("%s 确认了草稿状态的收款单 %s", this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);

            // Notifies the customer's salespeople unless the receipt is a pre-purchase.
            sendToSalesCode(cdsTranH);

            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            String bankAccount = getBankAccount(cdsTranH.getString("BankName_"));
            dsErp.head().setValue("BankAccount_", bankAccount);
            dsErp.appendDataSet(cdsTranB);
            dataIn().head().setValue("Index_", 1);//开启异常重试至队列
            sync.upload(dataIn(), "TranAR", dsErp);
            // 更新redis中的数据
            if (cdsTranH.getDouble("RemainAmount_") != 0) {
                // The Redis fallback here is -Amount_, the opposite sign to the revert path.
                double billAmount = cdsTranH.getDouble("Amount_") * -1;
                MysqlQuery cdsAmount = new MysqlQuery(this);
                cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AR'",
                        "ARAPamount", this.getCorpNo(), cdsTranH.getString("ObjCode_"), new Datetime().getYearMonth());
                cdsAmount.open();
                double endAmount = cdsAmount.eof() ? billAmount : cdsAmount.getDouble("EndAmount_");
                Redis.setValue(String.join("-", this.getCorpNo(), cdsTranH.getString("ObjCode_"), tbNo), Utils.formatFloat("#.##", endAmount), 180);
            }
            if (cdsTranH.getBoolean("OffsetStatus_")) {
                //同步数据给v_cusinfo_wallet
                Optional<SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginsFactory.getPluginsOne(this, SvrTranARAPFP_CusinfoWallet.class);
                if (pluginsOneWallet.isPresent()) {
                    pluginsOneWallet.get().updateCusinfoWalletAdd(this, cdsTranH.current(), cdsTranB);
                }
            }
            tx.commit();
        }

        // Runs after commit; when the workflow path returned early, this still runs on the
        // sent-for-approval header.
        Optional<TAppTranAR_ActualImpl> pluginsOne = PluginsFactory.getPluginsOne(this, TAppTranAR_ActualImpl.class);
        if (pluginsOne.isPresent() && pluginsOne.get().check(this, cdsTranH, cdsTranB)) {
            pluginsOne.get()
                    .updateStatus_ActualQueue(this, cdsTranH.getString("ObjCode_"), tbNo, TBStatusEnum.已生效);
        }

        // 写入报表
        if (cdsTranH.getBoolean("OffsetStatus_")) {
            DataRow headOut = this.dataOut().head();
            headOut.setValue("CorpNo_", this.getCorpNo());
            headOut.copyValues(cdsTranH.current(), new String[]{"TBNo_", "TBDate_", "TB_"});
            DataRow headIn = dataIn().head();
            headOut.copyValues(headIn, new String[]{"CRNo_", "CreateType_"});
            headOut.setValue("CusCode_", cdsTranH.getString("ObjCode_"));
            headOut.setValue("isAsync", headIn.getBoolean("isAsync"));// 是否为异步
            if (this.dataIn().head().getBoolean("HasFreeAmount")) {
                // With HasFreeAmount, show_time_ is set 10 seconds ahead.
                headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
            }
            // 特殊处理网购生成的收款单
            if (("181013".equals(this.getCorpNo()) || "201002".equals(this.getCorpNo())) && !Utils.isEmpty(cdsTranH.getString("ODNo_"))) {
                headOut.setValue("isAsync", true);
            }
            // Async input or the two special corps go through syncCRCP; other calls append to the
            // report queue.
            if (headOut.getBoolean("isAsync")) {
                QueueCR.syncCRCP_应收(this, QueueOperateEnum.创建, headOut);
            } else {
                new QueueCR().append_创建(this, headOut);
            }
        }

        return true;
    }

    /**
     * Updates one reconciliation line and then its bill header. When effective, the line's
     * BillAmount_ becomes its full Amount_. When reverting with an AR source, it becomes the
     * source receipt's RemainAmount_ - Amount_ rounded to 4 places; other reverts set 0. For
     * example, a revert with a source receipt holding Remain 200 and Amount 500 gives -300. A
     * TC-sourced line also calls the advance rollback service, and any failure there throws.
     */
    private void updateCR(String tbNo, int it, TBStatusEnum status, String arNo, String srcNo, double billAmount, Datetime tbDate) throws WorkingException, ServiceExecuteException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "crbillb");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        String srcTb = "";
        // A bill with no lines throws. A missing line number only skips the line edit; the header
        // total is still recomputed.
        if (ds.eof()) {
            throw new WorkingException(String.format("应收对账单 %s 不存在", tbNo));
        }
        if (ds.locate("It_", it)) {
            srcTb = ds.getString("SrcTB_");
            ds.edit();
            if (status == TBStatusEnum.已生效) {
                // 冲账金额与对账金额一致
                ds.setValue("BillAmount_", ds.getDouble("Amount_"));
            } else if (TBType.AR.name().equals(srcTb)) {
                MysqlQuery dsAR = new MysqlQuery(this);
                dsAR.add("select RemainAmount_,Amount_ from %s", "ARCashH");
                dsAR.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), srcNo);
                dsAR.open();
                // 冲账金额=未核销金额-收款金额，保留四位小数点
                ds.setValue("BillAmount_", Utils.roundTo(dsAR.getDouble("RemainAmount_") - dsAR.getDouble("Amount_"), -4));
            } else {
                ds.setValue("BillAmount_", 0);
            }
            // 已冲账
            ds.setValue("ARStatus_", status == TBStatusEnum.已生效 ? CRBillBEntity.ARStatusEnum.已冲账 : CRBillBEntity.ARStatusEnum.待冲账);
            ds.setValue("ARNo_", arNo);
            ds.post();
        }

        // Summed from the loaded lines after the edit, so the header BillAmount_ includes the new
        // value.
        double totalBillAmount = ds.records().stream().mapToDouble(item -> item.getDouble("BillAmount_")).sum();

        ds.clear();
        ds.add("select * from %s", "crbillh");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        if (ds.eof())
            throw new WorkingException(String.format("应收对账单 %s 不存在", tbNo));
        ds.edit();
        ds.setValue("BillAmount_", totalBillAmount);
        ds.post();

        // 直接收款到预收款账户，直接回滚预收款（不再走管理预收款）
        if (srcTb.equals(TBType.TC.name())) {
            DataRow headIn = DataRow.of("CRNo_", tbNo, "CRIt_", it, "status", status, "SrcNo_", srcNo);
            if (status == TBStatusEnum.已生效) {
                headIn.setValue("ARNo_", arNo);
                headIn.setValue("ARDate_", tbDate);
            }
            // 请求预付款回调
            FplCommonServices.SvrTranAdvance.advanceRollback.callLocal(this, headIn).isOkElseThrow();
        }
    }

    // 判断网单状态是否可收款
    private void effective(MysqlQuery cdsTranB, boolean isCustomer) throws DataValidateException {
        // 将对应的网单状态变更成不可收款
        if (isCustomer) {
            // Runs only under the FrmMonitorOC menu. Each body Subject_ is read as an effective RB
            // document number, and its web order is marked paid. If the order is already paid it
            // throws with the order number.
            while (cdsTranB.fetch()) {
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select oc.UID_,oc.TBNo_,oc.IsPay_ from %s oc", "TranOCH");
                cdsTmp.add("inner join %s rb on oc.CorpNo_=rb.CorpNo_ and oc.TBNo_=rb.ManageNo_", "APDeptH");
                cdsTmp.add("where oc.CorpNo_='%s' and rb.TBNo_='%s'", this.getCorpNo(), cdsTranB.getString("Subject_"));
                cdsTmp.add("and rb.Status_=%s and rb.TB_='RB'", TBStatusEnum.已生效.ordinal());
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    if (!cdsTmp.getBoolean("IsPay_")) {
                        cdsTmp.edit();
                        cdsTmp.setValue("IsPay_", true);
                        cdsTmp.post();
                    } else {
                        DataValidateException.stopRun(String.format("网单%s已经付款了！", cdsTmp.getString("TBNo_")), true);
                    }
                }
            }
        }
    }

    /**
     * Sends a message to each of the customer's salespeople with Source_ 0, in Level_ order,
     * skipping empty codes. The subject holds the customer short name, OriAmount_ formatted "0.##"
     * (1200.50 becomes 1200.5), and the remark, or "（空）" when it is empty.
     */
    private void sendToSalesCode(MysqlQuery cdsTranH) {
        // 若为预购，不需要发消息
        boolean isBE = cdsTranH.getBoolean("IsBE_");
        if (isBE)
            return;
        String cusCode = cdsTranH.getString("ObjCode_");
        String subject;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // 获取用户信息
        cdsTmp.add("select SalesCode_ from %s", "CusSales");
        cdsTmp.add("where CorpNo_='%s' and CusCode_='%s' and Source_=0", this.getCorpNo(), cusCode);
        cdsTmp.add("order by Level_");

        cdsTmp.open();
        if (cdsTmp.eof())
            return;

        // 获取客户简称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        // 获取单据金额
        double amount = cdsTranH.getDouble("OriAmount_");
        String remark = cdsTranH.getString("Remark_");
        remark = "".equals(remark) ? "（空）" : remark;
        subject = String.format("【收款单】生效，%s款项%s元，备注：%s", cusName, Utils.formatFloat("0.##", amount), remark);

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            String userCode = cdsTmp.getString("SalesCode_");
            if (Utils.isEmpty(userCode))
                continue;
            MessageQueue queue = new MessageQueue(userCode);
            queue.setCorpNo(this.getCorpNo());
            queue.setSubject(subject);
            // 发送队列
            queue.send(this);
        }
    }

    // 作废
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB,
                                  String ATBNo) throws TBNoNotFindException, DataValidateException, WorkingException, CusNotFindException {
        // Voids a draft receipt in one transaction. The recycle right is required unless isAsync
        // is set. Already-void or Final_ receipts are refused. Only the header status and update
        // fields change, and no balances are posted.
        try (Transaction tx = new Transaction(this)) {
            boolean isAsync = this.dataIn().head().getBoolean("isAsync");// 是否异步

            // 检查权限
            PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
            DataValidateException.stopRun("您没有收款单作废权限，不允许作废！", !ps.isRecycle() && !isAsync);

            OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
            if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
                throw new DataValidateException("不可以重复作废单据！");
            }
            if (cdsTranH.getBoolean("Final_")) {
                throw new DataValidateException("您不可以直接作废已生效的单据！");
            }
            cdsTranH.edit();
            // 设置状态为已作废
            cdsTranH.setValue("Status_", TBStatusEnum.已作废);
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 记录流水
            String tempStr = String.format("%s 作废了草稿状态的收款单 %s", this.getSession().getUserName(), ATBNo);
            HistoryLevel.Year1.append(this, tempStr);

            tx.commit();
        }
        return true;
    }

    /**
     * Sums the current month's balances under parent account 1400 for customers of one object
     * type. The results go into the current dataOut row. A "*" is appended when Utils.pos reports
     * 0 for it in the type.
     */
    private void GetObjTypeAmount(String ObjType) {
        final BuildQuery f = new BuildQuery(this);

        f.byField("aa.CorpNo_", this.getCorpNo());
        f.byField("aa.ParentCode_", 1400);
        f.byField("sc.Disable_", false);
        f.byField("aa.YM_", new FastDate().format("yyyyMM"));
        if (Utils.pos("*", ObjType) == 0) {
            ObjType = ObjType + "*";
        }
        f.byField("sc.ObjType_", ObjType);

        f.add("select sum(aa.InitAmount_) as InitAmount,sum(aa.DrAmount_) as DrAmount,");
        f.add("sum(aa.CrAmount_) as CrAmount,sum(aa.EndAmount_) as EndAmount");
        f.add("from %s sc ", "cusinfo");
        f.add("inner join %s aa on sc.CorpNo_=aa.CorpNo_ and sc.AccCode_=aa.AccCode_ ", "AC_Amount2");

        MysqlQuery cdsAmount = f.open();

        if (!cdsAmount.eof()) {
            dataOut().setValue("InitAmount_", cdsAmount.getDouble("InitAmount"));
            dataOut().setValue("DrAmount_", cdsAmount.getDouble("DrAmount"));
            dataOut().setValue("CrAmount_", cdsAmount.getDouble("CrAmount"));
            dataOut().setValue("EndAmount_", cdsAmount.getDouble("EndAmount"));
        }
    }

    /**
     * Throws when either code is empty, when the customer is not in cusinfo, or when no vipcard
     * row links this card to this customer.
     */
    private void validateCusVip(String cusCode, String cardNo) throws DataValidateException {
        DataValidateException.stopRun("调用错误，客户代码不允许为空！", "".equals(cusCode));
        DataValidateException.stopRun("调用错误，会员代码不允许为空！", "".equals(cardNo));

        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_,SalesMode_ from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", this.getCorpNo(), cusCode);
        cdsCus.open();
        DataValidateException.stopRun("客户代码不存在，请检查您的输入或退出系统再试一次！", cdsCus.eof());

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("CusCode_", cusCode);
        f.byField("Code_", cardNo);
        f.add("select * from %s ", "vipcard");
        DataSet cdsVip = f.open();
        DataValidateException.stopRun(String.format("当前客户代码【%s】与会员卡号【%s】不匹配，收款单无法保存！", cusCode, cardNo), cdsVip.eof());
    }

    // 收款单核销查询
    public DataSet selectCR(IHandle handle, DataRow headIn) throws DataValidateException {
        // 直接传入代码即可
        String cusCode = headIn.getString("CusCode_");
        // Lists open reconciliation lines for offsetting. Each line's open amount is Amount_ -
        // BillAmount_. Lines are kept when their bill is effective and their status matches the
        // mode, then filtered by the input. Walking them in order, Check_ is set while the
        // remaining input Amount_ covers the line. Lines already in a draft application (detail
        // mode) or on a draft or sent receipt are removed.
        double amount = headIn.getDouble("Amount_");
        String dueDate = headIn.getFastDate("TBDate_To").getDate();
        boolean isAdvance = headIn.getBoolean("isAdvance");

        // 查询收款来源是否为收款单申请
        boolean isARApply = headIn.getBoolean("isARApply");

        // 需要对账明细分录需要
        boolean isCRDetail = headIn.getBoolean("isCRDetail");

        // A customer code is required except in detail mode.
        if (!isCRDetail)
            DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(cusCode));

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select b.TBNo_,b.It_,b.SrcNo_,b.Amount_-b.BillAmount_ as Amount_,b.Subject_,h.TBDate_,h.DueDate_,");
        cdsTmp.add("h.CusCode_,h.Remark_,b.ManageNo_ from %s h", "crbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("CusCode_")) {
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        }

        // 查询日期范围
        if (headIn.hasValue("TBDate_From")) {
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From").getDate(), dueDate);
        } else if (headIn.hasValue("DueDate_From")) {
            where.between("h.DueDate_", headIn.getFastDate("DueDate_From").getDate(), dueDate);
        } else {
            where.lte("h.DueDate_", dueDate);
        }

        // 已生效
        where.eq("h.Final_", 1);
        // 收款申请审核中的金额
        if (isARApply || isCRDetail) {
            where.eq("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账);
        } else {
            // 是否允许核销送签中的收款申请
            where.in("b.ARStatus_", List.of(CRBillBEntity.ARStatusEnum.待冲账, CRBillBEntity.ARStatusEnum.已请款));
        }

        // 主单号
        if (headIn.hasValue("TBNo_")) {
            String tbNo = headIn.getString("TBNo_");
            // Comma lists are split, blanks are dropped, and duplicates are removed. For example,
            // "A,,A,B" matches A and B.
            if (tbNo.contains(",")) {
                List<String> tbNos = Arrays.stream(tbNo.split(",")).filter(t -> Utils.isNotEmpty(t)).distinct().toList();
                if (!Utils.isEmpty(tbNos)) {
                    where.in("b.TBNo_", tbNos);
                }
            } else {
                where.eq("b.TBNo_", tbNo);
            }
        }

        // 原单单号
        if (headIn.hasValue("SrcNo_")) {
            String srcNo = headIn.getString("SrcNo_");
            if (srcNo.contains(",")) {
                List<String> srcNos = Arrays.stream(srcNo.split(",")).filter(t -> Utils.isNotEmpty(t)).distinct().toList();
                if (!Utils.isEmpty(srcNos)) {
                    where.in("b.SrcNo_", srcNos);
                }
            } else {
                where.eq("b.SrcNo_", headIn.getString("SrcNo_"));
            }
        }

        // 预购
        if (headIn.getBoolean("IsBE_")) {
            where.eq("b.ObjCode_", headIn.getString("CardNo_"));
        }
        // 若用于预收款核销，则查询单据类型为订单的
        if (isAdvance) {
            where.eq("b.SrcTB_", TBType.TC.name());
        }
        // 模糊查询
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("h.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("b.ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // 是否为预收款
        if (isAdvance) {
            // 筛选掉已核销的预收款
            cdsTmp.add("and not exists(select CRNo_ from %s", "t_cash_advanceb");
            cdsTmp.add("where CorpNo_='%s'", handle.getCorpNo());
            if (!Utils.isEmpty(headIn.getString("fpNo"))) {
                cdsTmp.add("and TBNo_='%s'", headIn.getString("fpNo"));
            }
            cdsTmp.add("and (CRNo_=b.TBNo_ and CRIt_=b.It_) and (ARStatus_>%d or Final_=1))", CRBillBEntity.ARStatusEnum.待冲账.ordinal());
        }
        if (isCRDetail) {
            // Outside detail mode, lines are sorted by open amount ascending, so the Check_ walk
            // covers the smallest lines first.
            cdsTmp.add("order by h.DueDate_,h.CusCode_");
        } else {
            cdsTmp.add("order by b.Amount_-b.BillAmount_,b.TBNo_,b.It_");
        }
        // 关闭存储传输
        cdsTmp.openReadonly().disableStorage();

        // Bills on the returned lines. Lines already in pending applications (mq) or in draft or
        // sent receipts (mq1) are loaded for removal below.
        List<String> crNos = cdsTmp.records().stream().map(m -> m.getString("TBNo_")).distinct().toList();
        MysqlQuery mq = null;
        MysqlQuery mq1 = null;
        if (!Utils.isEmpty(crNos)) {
            mq = new MysqlQuery(handle);
            mq.add("select b.CRNo_,b.CRIt_ from %s h", "arcash_applyh");
            mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "arcash_applyb");
            SqlWhere where11 = mq.addWhere();
            where11.eq("h.CorpNo_", handle.getCorpNo());
            if (headIn.hasValue("CusCode_")) {
                where11.eq("h.ObjCode_", headIn.getString("CusCode_"));
            }
            where11.eq("h.Status_", TBStatusEnum.未生效).in("b.CRNo_", crNos);
            where11.build();
            mq.openReadonly();

            mq1 = new MysqlQuery(handle);
            mq1.add("select b.CRNo_,b.CRIt_ from %s h", "ARCashH");
            mq1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ARCashB");
            SqlWhere where21 = mq1.addWhere();
            where21.eq("h.CorpNo_", handle.getCorpNo());
            if (headIn.hasValue("CusCode_")) {
                where21.eq("h.ObjCode_", headIn.getString("CusCode_"));
            }
            where21.in("h.Status_", List.of(TBStatusEnum.未生效, TBStatusEnum.已送签)).in("b.CRNo_", crNos);
            where21.build();
            mq1.openReadonly();
        }

        // 获取客户名称缓存
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);

        DataSet obtainAR = new DataSet();
        // Locked receipts are looked up only when the ARDetailSummary option is on; otherwise the
        // lock filter finds nothing.
        if (ARDetailSummary.isOn(handle))
            // 获取锁定管控的应收款金额
            obtainAR = obtainAR(handle, cdsTmp);

        while (cdsTmp.fetch()) {
            // 该100%已预收才允许收款
            if (headIn.getBoolean("LockOffset_")) {
                // With LockOffset_, lines whose source is a locked AR receipt are dropped before
                // the amount walk.
                if (obtainAR.locate("TBNo_", cdsTmp.getString("SrcNo_"))) {
                    cdsTmp.delete();
                    continue;
                }
            }

            String tbNo = cdsTmp.getString("TBNo_");
            String it = cdsTmp.getString("It_");

            // 核销的金额可以为负数
            if (amount >= cdsTmp.getDouble("Amount_")) {
                // 可被核销的完全表示方式
                cdsTmp.setValue("Check_", true);
            }
            amount = Utils.roundTo(amount - cdsTmp.getDouble("Amount_"), -2);// 需要去除多余的零

            // 回填客户名称
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_"));
            cdsTmp.setValue("CusName_", cusName);

            // 删除已被请款的收款单
            if ((mq != null && mq.locate("CRNo_;CRIt_", tbNo, it) && isCRDetail)
                    || (mq1 != null && mq1.locate("CRNo_;CRIt_", tbNo, it))) {
                cdsTmp.delete();
            }
        }

        return cdsTmp.setState(1);
    }

    // 收款单导入核销
    @DataValidate(value = "ARNo_", message = "收款单号不允许为空！")
    public DataSet importCR(IHandle handle, DataSet dataIn) throws WorkingException, DataValidateException {
        // Appends the selected reconciliation lines to receipt ARNo_ as offset rows. Each new row
        // has Amount_ 0, BillAmount_ set to the line's open amount, and CRNo_/CRIt_ linking back.
        // A line whose SrcNo_ and item are already on the receipt is skipped when SrcNo_ is
        // non-empty. Returns the last inserted UID_, or 0 when nothing was added.
        DataValidateException.stopRun("当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！", ObvoroCommon.isServiceCenter(handle));
        DataRow headIn = dataIn.head();
        // 收款单代码
        String arNo = headIn.getString("ARNo_");
        // 查询已核销了哪些明细账
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "ARCashB");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", arNo).build();
        dsB.open();

        int uid = 0;
        dataIn.first();
        while (dataIn.fetch()) {
            // 查看客户对账单表
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select TBNo_,It_,SrcTB_,SrcNo_,Amount_-BillAmount_ as Amount_,Subject_,BankAccount_,");
            cdsTmp.add("BankNo_,BankName_,ManageNo_ from %s", "crbillb");
            cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", dataIn.getString("TBNo_")).eq("It_", dataIn.getString("It_")).build();
            cdsTmp.open();
            if (dsB.locate("SrcNo_;CRIt_", cdsTmp.getString("SrcNo_"), cdsTmp.getInt("It_"))) {
                // 跳过已经导入过的
                if (!Utils.isEmpty(cdsTmp.getString("SrcNo_"))) {
                    continue;
                }
            }
            // 插入资料
            dsB.append();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", arNo);
            // It_ is the new row's position. For example, a receipt with three body rows gets It_
            // 4.
            dsB.setValue("It_", dsB.recNo());
            dsB.copyRecord(cdsTmp.current(), new String[]{"Subject_", "SrcNo_", "Subject_", "BankAccount_", "BankNo_", "BankName_", "SrcTB_"});
            // 收款项目
            if (dataIn.current().hasValue("Subject_"))
                dsB.setValue("Subject_", dataIn.getString("Subject_"));
            dsB.setValue("Amount_", 0);
            // 冲账金额
            dsB.setValue("BillAmount_", cdsTmp.getDouble("Amount_"));
            dsB.setValue("CRNo_", cdsTmp.getString("TBNo_"));
            dsB.setValue("CRIt_", cdsTmp.getInt("It_"));
            dsB.setValue("UpdateKey_", Utils.newGuid());
            dsB.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            dsB.post();
            uid = dsB.getInt("UID_");
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("UID_", uid);
        return dataOut.setState(1);
    }

    // 收款单冲账作业导入
    @Description("收款单冲账作业导入操作")
    @DataValidate(value = "ARNo_", message = "收款单号不允许为空！")
    public DataSet offSetImportCR(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // 冲账作业新增权限
        PassportRecord ps = new PassportRecord(handle, "acc.tran.ar.hedge");
        // Needs the append right on "acc.tran.ar.hedge". The import and the reconciliation
        // write-back share one transaction, committed only when the import reports state 1.
        DataValidateException.stopRun("您没有收款单冲账作业的新增权限，不允许导入！", !ps.isAppend());

        try (Transaction tx = new Transaction(handle)) {
            DataSet importCR = this.importCR(handle, dataIn);
            if (importCR.state() == 1) {
                // 获取应收单号
                DataRow headIn = dataIn.head();
                String arNo = headIn.getString("ARNo_");
                // 回写对账单冲账金额
                this.arAmountRollback(dataIn, arNo, TBStatusEnum.已生效);
                tx.commit();
            } else {
                return importCR;
            }
        }
        return new DataSet().setState(1);
    }

    // 收款单冲账作业删除
    @Description("收款单冲账作业删除操作")
    @DataValidate(value = "ARNo_", message = "收款单号不允许为空！")
    public DataSet offSetDelete(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(handle, "acc.tran.ar.hedge");
        DataValidateException.stopRun("您没有收款单冲账作业的删除权限，不允许删除！", !ps.isDelete());

        // 获取收款单号
        String tbNo = headIn.getString("ARNo_");
        // 收款单单序
        String it = headIn.getString("It_");
        try (Transaction tx = new Transaction(handle)) {
            // 打开应收款
            dataIn().head().setValue("TBNo_", tbNo);
            // Loads the receipt into dataOut. Its text DrCr_ values are mapped back to booleans
            // when save reads them.
            this.download();
            if (dataOut().head().getBoolean("OffsetStatus_"))
                throw new DataValidateException(String.format("单据 %s 已冲账完成, 删除失败!", tbNo));
            dataIn().clear();
            dataIn().head().copyValues(dataOut().head());

            dataOut().first();
            int NO = 0;
            while (dataOut().fetch()) {
                // 自身过滤掉
                if (dataOut().getString("It_").equals(it)) {
                    if (dataOut().getDouble("Amount_") > 0) {
                        throw new DataValidateException(String.format("单序 %s 删除失败！如需删除收款金额, 请撤销收款单！", it));
                    }
                    // 冲账的情况下加回来
                    DataSet data = new DataSet().append().setValue("TBNo_", dataOut().getString("CRNo_")).setValue("It_", dataOut().getString("CRIt_"));
                    this.arAmountRollback(data, tbNo, TBStatusEnum.未生效);
                    continue;
                }
                dataIn().append();
                dataIn().copyRecord(dataOut().current());
                dataIn().setValue("It_", ++NO);
            }
            // dataOut is cleared before save writes the saved receipt into it.
            dataOut().clear();
            this.save();

            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * Only effective, final receipts qualify; others throw. Rows whose CRNo_/CRIt_ appear in data
     * have their reconciliation lines set to the given status. When reverting, those rows'
     * BillAmount_ is left out of the total. The rounded total must not exceed Amount_, and
     * RemainAmount_ becomes Amount_ minus the total. For example, Amount_ 1000 with rows of 300
     * (rolled back) and 200 leaves 800.
     */
    private void arAmountRollback(DataSet data, String tbNo, TBStatusEnum status) throws ServiceException, DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getBoolean("Final_") && cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            double totalBill = 0;
            while (cdsTranB.fetch()) {
                if (data.locate("TBNo_;It_", cdsTranB.getString("CRNo_"), cdsTranB.getString("CRIt_"))) {
                    // 回滚对账单表
                    this.updateCR(cdsTranB.getString("CRNo_"), cdsTranB.getInt("CRIt_"), status, status == TBStatusEnum.未生效 ? "" : tbNo, cdsTranB.getString("SrcNo_"), cdsTranB.getDouble("BillAmount_"), status == TBStatusEnum.未生效 ? null : cdsTranH.getFastDate("TBDate_"));
                    // 回滚的明细不计入冲账金额
                    if (status == TBStatusEnum.未生效)
                        continue;
                }
                totalBill += cdsTranB.getDouble("BillAmount_");
            }
            totalBill = Utils.roundTo(totalBill, -2);// 需要去除多余的零

            // 1. 大于收款冲账不允许审核
            if (totalBill > cdsTranH.getDouble("Amount_")) {
                throw new DataValidateException("冲账金额不允许大于收款金额");
            }
            // 2. 跟新应收单冲账未冲账金额
            cdsTranH.edit();
            cdsTranH.setValue("RemainAmount_", cdsTranH.getDouble("Amount_") - totalBill);
            cdsTranH.post();
        } else {
            throw new DataValidateException(String.format("单据 %s 不是已生效状态, 请重新进入单据！", tbNo));
        }
    }

    // 收款单冲账作业执行完成
    @DataValidate(value = "ARNo_", message = "收款单号不允许为空！")
    public DataSet workFinish(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // Needs the finish right on "acc.tran.ar.hedge". Marks the receipt offset-complete and,
        // when nothing remains unoffset, posts -Amount_ as billed debt. It then asks the
        // reconciliation service to create a bill. The transaction commits only when that service
        // succeeds, so a failure rolls back the status change.
        PassportRecord ps = new PassportRecord(handle, "acc.tran.ar.hedge");
        DataValidateException.stopRun("您没有收款单冲账作业的审核权限，不允许执行冲账完成操作！", !ps.isFinish());

        //收款单号
        String tbNo = headIn.getString("ARNo_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            // 设置应收冲账完成
            if (!cdsTranH.getBoolean("OffsetStatus_")) {
                cdsTranH.edit();
                cdsTranH.setValue("OffsetStatus_", true);
                cdsTranH.post();
                // Posting happens only on the first completion and only for an exact 0 remainder.
                if (cdsTranH.getDouble("RemainAmount_") == 0.0) {
                    UpdateManager um = new UpdateManager(this);
                    um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
                    // 客户欠款
                    um.addBook(new ARAmountBook());
                    // 应收款
                    ARAmountData arData = um.add(new ARAmountData());
                    arData.setCusCode(cdsTranH.getString("ObjCode_"));
                    arData.setDate(cdsTranH.getFastDate("TBDate_"));
                    arData.setCurrency(cdsTranH.getString("Currency_"));
                    // 完全冲账：利用新增的字段将这个金额归还回去
                    arData.setBillAmount(cdsTranH.getDouble("Amount_") * -1);
                    // 实际归还的金额为整个收款单的金额
                    um.execute();
                }
            }

            // 创建应收对账单
            DataRow of = DataRow.of("TBNo_", tbNo, "CusCode_", cdsTranH.getString("ObjCode_"));
            of.setValue("TBDate_", cdsTranH.getString("TBDate_"));
            of.setValue("TB_", cdsTranH.getString("TB_"));
            ServiceSign svr = FinanceServices.SvrTranCRBill.createCRBill.callLocal(handle, of);

            if (!svr.isFail()) {
                Optional<SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginsFactory.getPluginsOne(this, SvrTranARAPFP_CusinfoWallet.class);
                //同步数据给v_cusinfo_wallet
                if (pluginsOneWallet.isPresent()) {
                    pluginsOneWallet.get().updateCusinfoWalletAdd(this, cdsTranH.current(), cdsTranB);
                }
                tx.commit();
            }
            return svr.dataOut();
        }
    }

    // 更新单头 OriAmount_ 收款金额 Amount_ 已核销金额 为 单身核销金额只和 收款手续费不记入其中
    public DataSet updateAmount(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataValidateException {
        // Makes the receipt's amounts follow its offsets. The sum of body BillAmount_ is written
        // to the first body row's Amount_, and the header gets the same sum. The header amounts
        // are computed as in save, including currency handling. Other body rows keep their
        // amounts. For example, offsets of 120 and 80 give the first row and the header 200.
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // 单身核销金额总和
        double billAmount = cdsTranB.records().stream().mapToDouble(b -> b.getDouble("BillAmount_")).sum();
        cdsTranB.first();
        // 更新第一笔单身金额
        cdsTranB.edit();
        cdsTranB.setValue("Amount_", billAmount);
        cdsTranB.post();

        // 更新单头表
        cdsTranH.edit();
        if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) { // 没有启用单头币种的金额
            cdsTranH.setValue("Amount_", billAmount);
            cdsTranH.setValue("OriAmount_", billAmount);
        } else {
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), billAmount));
            cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), billAmount * cdsTranH.getDouble("ExRate_")));
        }
        cdsTranH.post();
        return new DataSet().setState(1);
    }

    // 收款单勾稽查询
    public DataSet searchCheckTotal(IHandle handle, DataRow headIn) throws DataValidateException {
        // Lists effective TranB1 lines of one customer in a date range. Lines with a review record
        // are merged per ManageNo_: the first copy is kept, and later lines add their unit price
        // and amount. For "沙发" classes the first copy takes the review quantity. Lines without a
        // review are listed individually, with description and spec in the model and spec columns.
        DataValidateException.stopRun("日期不能为空！", Utils.isEmpty(headIn.getString("TBDate_From_")));
        DataValidateException.stopRun("客户不能为空！", Utils.isEmpty(headIn.getString("CusCode_")));

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.TBNo_,r.ConfigPZYQ_,r.OutDate_,r.ConfigTDYQ_,r.ConfigSCYQ_,r.CusName_,r.Maitou_,p.Class2_,");
        ds.add("r.PartModel_,r.ConfigML_,r.ConfigGG_,r.ConfigBZGY_,r.OutDate_,b.ManageNo_,b.Desc_,r.Num_ as RNum_,");
        ds.add("b.OriUP_ as BCOriUP,r.OriUP_,b.OriAmount_,r.ManageNo_ as RManageNo,h.CusCode_,b.Spec_,b.Num_");
        ds.add("from %s b", "TranB1B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.add("left join %s r on r.CorpNo_=b.CorpNo_ and r.ManageNo_=b.ManageNo_", "t_reviewod");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From_"), headIn.getFastDate("TBDate_To_"));
        where.eq("h.CusCode_", headIn.getString("CusCode_"));
        where.eq("h.Status_", 1);
        where.build();
        ds.open();

        DataSet dataSet = new DataSet();
        // 获取客户缓存
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, headIn.getString("CusCode_"));
        while (ds.fetch()) {
            if (!Utils.isEmpty(ds.getString("RManageNo"))) {
                // locate leaves the cursor on the found row, so the edit below adds to that row.
                if (!dataSet.locate("ManageNo_", ds.getString("ManageNo_"))) {
                    dataSet.append();
                    dataSet.copyRecord(ds.current());
                    if (ds.getString("Class2_").contains("沙发")) {
                        dataSet.setValue("Num_", ds.getDouble("RNum_"));
                    }
                } else {
                    dataSet.edit();
                    dataSet.setValue("BCOriUP", ds.getDouble("BCOriUP") + dataSet.getDouble("BCOriUP"));
                    dataSet.setValue("OriAmount_", ds.getDouble("OriAmount_") + dataSet.getDouble("OriAmount_"));
                }
            } else {
                dataSet.append();
                dataSet.setValue("Num_", ds.getDouble("Num_"));
                dataSet.setValue("OriAmount_", ds.getDouble("OriAmount_"));
                dataSet.setValue("BCOriUP", ds.getDouble("BCOriUP"));
                dataSet.setValue("OriUP_", ds.getDouble("BCOriUP"));
                dataSet.setValue("ManageNo_", ds.getString("ManageNo_"));
                dataSet.setValue("TBNo_", ds.getString("TBNo_"));
                dataSet.setValue("PartModel_", ds.getString("Desc_"));
                dataSet.setValue("ConfigGG_", ds.getString("Spec_"));
                dataSet.setValue("CusName_", cusName);
                dataSet.setValue("CusCode_", ds.getString("CusCode_"));
            }
        }

        return dataSet.setState(1);
    }

    // 请款核销
    public DataSet searchRF(IHandle handle, DataRow headIn) throws DataValidateException {
        // Lists reconciliation lines in the requested status whose payment application is final.
        // It keeps bills that are final and due strictly before TBDate_To, with optional bill,
        // source and application numbers. Lines already on an effective receipt are removed.
        FastDate dueDate = headIn.getFastDate("TBDate_To");

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select b.TBNo_,b.It_,b.SrcNo_,b.Amount_-b.BillAmount_ as Amount_,b.Subject_,h.DueDate_,");
        cdsTmp.add("h.CusCode_,b.ManageNo_,rfh.TBNo_ as RFNo_,rfb.It_ as RFIt_");

        cdsTmp.add("from %s h", "crbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        cdsTmp.add("inner join %s rfb on rfb.CorpNo_=b.CorpNo_ and rfb.CRNo_=b.TBNo_ and rfb.CRIt_=b.It_", "arcash_applyb");
        cdsTmp.add("inner join %s rfh on rfb.CorpNo_=rfh.CorpNo_ and rfb.TBNo_=rfh.TBNo_", "arcash_applyh");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("CusCode_")) {
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        }

        where.lt("h.DueDate_", dueDate).eq("h.Final_", 1).eq("rfh.Final_", 1);
        // 请款中的对账单
        where.eq("b.ARStatus_", CRBillBEntity.ARStatusEnum.已请款);
        // 主单号
        if (headIn.hasValue("TBNo_")) {
            where.eq("b.TBNo_", headIn.getString("TBNo_"));
        }
        // 原单单号
        if (headIn.hasValue("SrcNo_")) {
            where.eq("b.SrcNo_", headIn.getString("SrcNo_"));
        }
        // 请款单号
        if (headIn.hasValue("RFNo_")) {
            where.eq("rfb.TBNo_", headIn.getString("RFNo_"));
        }
        where.build();

        cdsTmp.add("order by h.DueDate_,h.CusCode_");
        cdsTmp.openReadonly().disableStorage();

        List<String> crNos = cdsTmp.records().stream().map(m -> m.getString("TBNo_")).distinct().toList();
        MysqlQuery mq = null;
        if (!Utils.isEmpty(crNos)) {
            mq = new MysqlQuery(handle);
            mq.add("select b.CRNo_,b.CRIt_ from %s h", "ARCashH");
            mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ARCashB");
            SqlWhere where11 = mq.addWhere();
            where11.eq("h.CorpNo_", handle.getCorpNo());
            if (headIn.hasValue("CusCode_")) {
                where11.eq("h.ObjCode_", headIn.getString("CusCode_"));
            }
            where11.eq("h.Status_", TBStatusEnum.已生效).in("b.CRNo_", crNos);
            where11.build();
            mq.openReadonly();
        }

        // 获取客户名称缓存
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (cdsTmp.fetch()) {
            // 回填客户名称
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_"));
            cdsTmp.setValue("CusName_", cusName);

            // 删除已被收款核销的对账明细
            if ((mq != null && mq.locate("CRNo_;CRIt_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_")))) {
                cdsTmp.delete();
            }
        }

        return cdsTmp.setState(1);
    }

    /**
     * Sums AddAmount_ - BackAmount_ for one customer from January of the current year through the
     * current month, over every TB_. An empty code throws CusNotFindException.
     */
    public DataSet getARAPAmount(IHandle handle, DataRow headIn) throws CusNotFindException {
        if (Utils.isEmpty(headIn.getString("cus_code_")))
            throw new CusNotFindException(headIn.getString("cus_code_"));

        String beginYearMonth = new Datetime().getYear() + "01";
        String endYearMonth = new Datetime().getYearMonth();

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select sum(AddAmount_-BackAmount_) as Amount from %s", "ARAPamount");
        ds.add("where CorpNo_='%s' and ObjCode_='%s' and YM_ between '%s' and '%s'", handle.getCorpNo(), headIn.getString("cus_code_"),
                beginYearMonth, endYearMonth);
        ds.open();

        return ds.setOk();
    }

    // 获取锁定管控的应收款金额
    public DataSet obtainAR(IHandle handle, DataSet cdsTmp) {
        // Collects SrcNo_ values beginning with "AR" and returns the locked receipt headers among
        // them, or an empty set. The cursor is rewound before returning so the caller's loop
        // starts at the first line.
        List<String> srcNos = new ArrayList<>();
        while (cdsTmp.fetch()) {
            if (Utils.isNotEmpty(cdsTmp.getString("SrcNo_")) && TBType.AR.name().equals(cdsTmp.getString("SrcNo_").substring(0, 2))) {
                srcNos.add(cdsTmp.getString("SrcNo_"));
            }
        }
        cdsTmp.first();
        if (srcNos.size() == 0)
            return new DataSet();
        EntityMany<Arcashh> arcashMany = EntityMany.open(handle, Arcashh.class, where -> {
            where.in("TBNo_", srcNos);
            where.eq("LockOffset_", true);
        });
        if (arcashMany.isEmpty())
            return new DataSet();
        return arcashMany.dataSet();
    }

    /**
     * 返回客户的期末余额 (应收)
     */
    public DataSet getEndAmount(IHandle handle, DataRow headIn) throws CusNotFindException {

        // Returns the customer's current-month AR EndAmount_; the set is empty when no balance row
        // exists. An empty code throws CusNotFindException.
        if (Utils.isEmpty(headIn.getString("cus_code_")))
            throw new CusNotFindException(headIn.getString("cus_code_"));

        String endYearMonth = new Datetime().getYearMonth();

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select EndAmount_ from %s", "ARAPamount");
        ds.add("where CorpNo_='%s' and ObjCode_='%s' and YM_='%s' and TB_='AR'", handle.getCorpNo(), headIn.getString("cus_code_"), endYearMonth);
        ds.open();

        return ds.setOk();
    }

    // 实销订单相关插件
    public interface TAppTranAR_ActualImpl extends PluginsImpl {
        /**
         * Decides whether the actual-order queue update runs. It is checked after commit in both
         * the revert and the effective paths.
         */
        boolean check(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB);

        /**
         * Called inside the revert transaction before the validity checks, so its changes roll
         * back if the revert fails.
         */
        boolean updateStatus_isCreateCP(IHandle handle, MysqlQuery cdsTranB)
                throws WorkingException;

        /**
         * Queues the actual-order update with the customer, receipt number and the new status.
         */
        void updateStatus_ActualQueue(IHandle handle, String objCode, String tbNo, TBStatusEnum status);
    }
}
