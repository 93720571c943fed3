/*
 * Maintains accounts-payable payment documents: an APCashH head row with APCashB detail lines,
 * identified by corp and document number. The service saves and reads these documents, moves them
 * between 未生效, 已生效 and 已作废, starts bank transfers, and answers payable-balance, purchase-order and
 * paid-project queries. Most public methods read parameters from dataIn() and write results to
 * dataOut(), and OpenTranDetail loads the head and line queries that save, download, the status
 * methods and the offset operations work on. A status change runs inside update_status as
 * UpdateStatus0, UpdateStatus1 or UpdateStatus3 plus plugins in one transaction, and subProcessing
 * then queues follow-up work after the commit. Composite calls such as createAndFinalAP,
 * offSetDelete and directUpdateStatus chain save, importCP and the status methods on the same
 * instance and reuse dataIn()/dataOut() as scratch space between steps, so the bean is
 * prototype-scoped and holds per-call state.
 */
package site.obvoro.finance.ap.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.finance.accounting.entity.CashFlowEntity;
import site.obvoro.finance.ap.queue.QueueAPToThreePaymentImpl;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.ArrayList;
import java.util.List;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.EnableVerifyCodePay;
import site.obvoro.common.core.IBillSource;
import site.obvoro.common.core.entity.Apcashb;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.APAmountBook;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.ap.APAmountData;
import site.obvoro.common.finance.config.SvrArrangeCarModifyChild_Center;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.services.BankData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.queue.QueueCP;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.finance.ap.queue.QueueAPCashApply;
import site.obvoro.finance.ap.queue.QueueAPCashWriteback;
import site.obvoro.finance.ap.queue.QueueAPWriteBX;
import site.obvoro.finance.ap.queue.data.APWriteBXData;
import site.obvoro.finance.ap.queue.data.QueueAPCashWritebackData;
import site.obvoro.finance.plugins.ISvrTranCRCPAPBill_UpdateStatus;
import site.obvoro.finance.plugins.SvrTranARAPFP_CusinfoWallet;
import site.obvoro.mis.other.HistoryLevel;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.context.ApplicationContext;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.options.corp.EnableAPBank;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.DisableRegNotTodayAPAR;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.APCashApplyHEntity;
import site.obvoro.common.hr.HrServices;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.scm.ScmServices;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.other.MemoryBuffer;
import com.google.gson.Gson;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import org.springframework.context.annotation.Description;
import redis.clients.jedis.Jedis;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.finance.entity.BankConfigInfoEntity;
import site.obvoro.common.oa.sms.NotifyHistory;
import site.obvoro.common.oa.sms.NotifyVerifyCode;
import site.obvoro.finance.accounting.config.bank.BankConfig;
import site.obvoro.finance.bank.boc.api.QuickShip;
import site.obvoro.finance.bank.boc.api.SignIn;
import site.obvoro.finance.bank.boc.base.BocReturnCode;
import site.obvoro.finance.bank.haixia.BankTransfer1;
import site.obvoro.finance.bank.haixia.BankTransfer2;
import site.obvoro.finance.bank.haixia.ResponseData;
import site.obvoro.finance.bank.haixia.ReturnCodeEnum;
import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.entity.ArBillEntity;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.finance.entity.APCashApplyBEntity;
import site.obvoro.common.core.entity.ApcashbDetailEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.finance.accounting.entity.CashFlowEntity;
import site.obvoro.finance.ap.queue.QueueAPToThreePaymentImpl;

/**
 * @功能: 应付款维护主服务
 */
@Component
@Scope("prototype")
@LastModified(main = "赵明", name = "赵明", date = "2024-04-29")
public class TAppTranAP extends CustomService {
    /**
     * Used by subProcessing to log a failed write-back queue without failing the status change,
     * and by the verify-code and bank-transfer paths for trace lines.
     */
    private static final Logger log = LoggerFactory.getLogger(TAppTranAP.class);
    /**
     * Rate helper used only when the FrmCurrencyRate menu is on: it formats the document-currency
     * total and the total converted to the default currency in save, tranBappend, createAP and
     * updateAmount.
     */
    @Autowired
    public CurrencyRate currencyRate;

    // 从ARAPamount中读取供应商本月期末应付余额
    public boolean GetTotal() throws DataValidateException {
        // Reads the current month's closing payable balance of one supplier from ARAPamount (TB_
        // AP). An empty supplier code is rejected before any query runs.
        String supCode = dataIn().head().getString("SupCode_");
        if ("".equals(supCode))
            throw new DataValidateException("supCode is null");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select EndAmount_ from %s", "ARAPamount");
        // YM_ is embedded without quotes as the numeric year-month of today, so only the current
        // month's row can match; balances of earlier months are never returned here.
        ds.add("where CorpNo_='%s' and YM_=%s", getCorpNo(), new Datetime().getYearMonth());
        ds.add("and TB_='AP' and ObjCode_='%s'", escapeSql(supCode));
        ds.open();
        // With no row for this supplier and month nothing is appended, so callers see no Total0
        // rather than a zero.
        if (!ds.eof()) {
            dataOut().append().setValue("Total0", ds.getDouble("EndAmount_"));
        }
        return true;
    }

    // 下载单据
    public boolean download() throws TBNoNotFindException, DataValidateException, DataQueryException {
        // Loads one document for display. OpenTranDetail fills the head and line queries, the head
        // is copied into dataOut().head() with display names added, and the lines are then
        // appended to dataOut and decorated row by row.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        DataSet dataOut = this.dataOut();
        DataRow headOut = dataOut.head();
        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号为空，请重新进入单据！");
        // The three-argument overload passes AllowEof=false: a missing head throws
        // DataValidateException, and a document without lines gets one line seeded from Remark_
        // and OriAmount_ unless the FrmCheckOrderBill menu is on, so even this read can insert a
        // line.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // The cash-flow name is looked up only when CashCode_ is set; a code with no
        // CashFlowEntity leaves CashName_ unset.
        if (!"".equals(cdsTranH.getString("CashCode_"))) {
            Optional<CashFlowEntity> optional = EntityQuery.findOne(this, CashFlowEntity.class, cdsTranH.getString("CashCode_"));
            if (!optional.isEmpty()) {
                headOut.setValue("CashName_", optional.get().getName_());
            }
        }
        // 表头信息输出到dataOut
        headOut.copyValues(cdsTranH.current());
        // 科目名称
        if (!"".equals(cdsTranH.getString("AccCode_")))
            headOut.setValue("AccName_", FinanceTools.GetAccName(this, cdsTranH.getString("AccCode_")));
        // 采购员名称
        String salesCode = cdsTranH.getString("SalesCode_");
        // SellsName_ holds the display name of the SalesCode_ user; download and getExportDetail
        // use this key while Search uses SalesName.
        headOut.setValue("SellsName_", UserList.getName(salesCode));
        // 创建人名称
        String appUser = headOut.getString("AppUser_");
        // AppUser_ and UpdateUser_ are read back from headOut, which already holds the copied head
        // values.
        headOut.setValue("AppName", UserList.getName(appUser));
        // 更新人名称
        String updateUser = headOut.getString("UpdateUser_");
        headOut.setValue("UpdateName", UserList.getName(updateUser));

        // 明细信息
        while (cdsTranB.fetch()) {
            // Each line gets display text: AccName_ from its account code, ObjName_ from an
            // accounting item or object, and DrCr_ rewritten as text.
            String code = cdsTranB.getString("AccCode_");
            String objCode = cdsTranB.getString("ObjCode_");
            // 核算对象
            BatchCache<AccountingObjEntity> phrBatch2 = EntityQuery.findBatch(this, AccountingObjEntity.class);
            // 核算项目
            BatchCache<AccountingItemEntity> phrBatch3 = EntityQuery.findBatch(this, AccountingItemEntity.class);
            // The ObjCode_ prefix picks the source: codes starting with P are looked up among
            // AccountingItemEntity and codes starting with O among AccountingObjEntity. Any other
            // prefix leaves ObjName_ unset.
            if (!Utils.isEmpty(code))
                cdsTranB.setValue("AccName_", FinanceTools.GetAccName(this, code));
            if (!Utils.isEmpty(objCode)) {
                if (objCode.startsWith("P")) {
                    // 核算项目
                    cdsTranB.setValue("ObjName_", phrBatch3.getOrDefault(AccountingItemEntity::getName_, objCode));
                } else if (objCode.startsWith("O")) {
                    // 核算对象
                    cdsTranB.setValue("ObjName_", phrBatch2.getOrDefault(AccountingObjEntity::getName_, objCode));
                }
            }
            // DrCr_ is stored as a boolean (true = credit) and replaced here by the text 贷 or 借.
            // save turns 借 back into false and any other text into true, so a downloaded line that
            // is saved again keeps its side.
            cdsTranB.setValue("DrCr_", cdsTranB.getBoolean("DrCr_") ? "贷" : "借");
        }
        // The line query is rewound before its rows are appended to dataOut, because the
        // decorating loop above left it at the end.
        cdsTranB.first();
        dataOut.appendDataSet(cdsTranB);
        // 指定帐套需显示采购单金额及付款比例
        boolean is212011 = "212011".equals((this.getCorpNo())) || "212016".equals((this.getCorpNo()));

        // This loop walks dataOut, which now holds the appended lines, and adds per-line display
        // fields.
        dataOut.first();
        while (dataOut.fetch()) {
            // 保留原始款项名称
            dataOut.setValue("Subject1_", dataOut.getString("Subject_"));
            // A line with ExistDetail_ gets an HTML link to apDetail in Subject_, carrying its
            // number and line. Subject1_ keeps the plain text, and offSetDelete restores Subject_
            // from it before it saves the lines again.
            if (dataOut.getBoolean("ExistDetail_")) {
                dataOut.setValue("Subject_", dataOut.getString("Subject_") +
                        String.format(" (<a href='TFrmPaidAP.apDetail?tbNo=%s&it=%s'>明细</a>)", dataOut.getString("TBNo_"), dataOut.getString("It_")));
            }

            // Only for the two corp numbers listed above, each line that has a DANo_ gets the
            // purchase-order total and its paid share. Example: Amount_ 300 against an order total
            // of 1000 gives PayScale_ 30 followed by %. An order total of 0, or an amount equal to
            // the total, gives the text 0 预付.
            if (is212011) {
                // A new query object per line; getDAAmount clears it before adding its SQL.
                MysqlQuery ds = new MysqlQuery(this);
                if (!Utils.isEmpty(dataOut.getString("DANo_"))) {
                    // 总采购金额
                    double daAmount = getDAAmount(ds, dataOut.getString("DANo_"));
                    dataOut().setValue("DAAmount_", daAmount);

                    // 支付比例
                    if (daAmount != 0 && daAmount != dataOut().getDouble("Amount_"))
                        dataOut().setValue("PayScale_", Utils.roundTo(dataOut().getDouble("Amount_") / daAmount * 100.0, -2) + "%");
                    else
                        dataOut().setValue("PayScale_", "0 预付");
                }
            }
        }

        // Only documents in 已送签 or 已生效 ask TradeServices whether a workflow exists. For other
        // statuses, and when that call is not OK, ExistWorkFlow_ stays unset.
        TBStatusEnum status = headOut.getEnum("Status_", TBStatusEnum.class);
        if (status == TBStatusEnum.已送签 || status == TBStatusEnum.已生效) {
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            // 查询是否存在工作流
            ServiceSign svr = TradeServices.SvrMyWorkFlow.existWorkFlow.callLocal(this, headIn);
            if (svr.isOk()) {
                this.dataOut().head().setValue("ExistWorkFlow_", svr.dataOut().head().getBoolean("ExistWorkFlow_"));
            }
        }

        return true;
    }

    /**
     * Reads TOriAmount_ of one PurH order for this corp. The query is cleared first so a reused
     * query object does not keep earlier SQL.
     */
    private double getDAAmount(MysqlQuery ds, String daNo) {
        ds.clear();
        ds.add("select TOriAmount_ from %s", "PurH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(daNo));
        ds.openReadonly();
        return ds.getDouble("TOriAmount_");
    }

    /**
     * Prepares a value for a quoted SQL literal by doubling backslashes and single quotes, e.g.
     * a'b becomes a''b. A null value becomes the empty string.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 保存应付单据信息
    public boolean save() throws TBNoNotFindException, DataValidateException, SupNotFindException, WorkingException, ServiceExecuteException {
        // Creates or rewrites a whole payment document in one transaction. The head is inserted or
        // edited, every existing line is deleted, the lines from dataIn() are inserted again, and
        // the head totals are then recomputed from those lines.
        try (Transaction tx = new Transaction(this)) {
            // A non-empty belong-corp code selects that corp's numbering series for new numbers
            // and is stored as CostCorpNo_ on new heads.
            String corpCode = ObvoroCommon.getBelongCorpCode(this);

            // 付款单主档与明细数据集
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            DataRow headIn = this.dataIn().head();
            // 防止已生效数据被保存
            DataValidateException.stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("Final_") && headIn.getBoolean("OffsetStatus_"));

            // 单号为空时生成新单号
            String tbNo = headIn.getString("TBNo_");
            // An empty TBNo_ means a new document; a number is drawn from BuildTBNo for type AP
            // before the tables are opened.
            if ("".equals(tbNo)) {
                if ("".equals(corpCode)) {
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AP);
                } else {
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AP, corpCode);
                }
            }

            // 打开单据档，准备修改数据
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            // Because OpenTranDetail ran with AllowEof=true, a new number arrives with an empty
            // head and no seeded line. New heads take AppUser_ and AppDate_ from the input when
            // given, otherwise the current user and time, and always start as 未生效 with Final_
            // false.
            if (cdsTranH.eof()) {
                cdsTranH.append();
                if (headIn.hasValue("AppUser_")) {
                    cdsTranH.setValue("AppUser_", (headIn.getString("AppUser_")));
                } else {
                    cdsTranH.setValue("AppUser_", this.getUserCode());
                }
                if (headIn.hasValue("AppDate_")) {
                    cdsTranH.setValue("AppDate_", headIn.getDatetime("AppDate_"));
                } else {
                    cdsTranH.setValue("AppDate_", new Datetime());
                }
                cdsTranH.setValue("CostCorpNo_", corpCode);

                cdsTranH.setValue("Status_", TBStatusEnum.未生效);
                cdsTranH.setValue("Final_", false);

                if (headIn.hasValue("Source_")) {
                    cdsTranH.setValue("Source_", headIn.getString("Source_"));
                }
            } else {
                // For an existing head, changing the supplier is refused while any line carries a
                // SrcNo_, since those offset lines were picked against the old supplier's
                // payables.
                cdsTranH.edit();
                if (!headIn.getString("ObjCode_").equals(cdsTranH.getString("ObjCode_"))) {
                    // This check advances the line cursor; the delete loop below rewinds with
                    // first() before walking the lines again.
                    while (cdsTranB.fetch()) {
                        if (!Utils.isEmpty(cdsTranB.getString("SrcNo_"))) {
                            throw new DataValidateException("已存在冲账明细，不允许变更付款供应商，请先删除冲账明细后再修改收款客户");
                        }
                    }
                }
            }

            // 主档内容赋值
            cdsTranH.copyRecord(headIn, new String[]{
                    "BankName_", "ObjCode_", "ObjName_",
                    "OriAmount_", "Remark_",
                    "SalesCode_", "ManageNo_", "AccCode_"});

            // A missing TBDate_ or DueDate_ defaults to today.
            cdsTranH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            cdsTranH.setValue("DueDate_", headIn.hasValue("DueDate_") ? headIn.getFastDate("DueDate_") : new FastDate());

            // 冲账状态
            if (headIn.hasValue("Offset_")) {
                cdsTranH.setValue("Offset_", headIn.getBoolean("Offset_"));
            } else {
                cdsTranH.setValue("Offset_", false);
            }
            // 款项名称
            if (headIn.hasValue("Subject_")) {
                // The subject is matched against paid projects by name. Only when the caller sends
                // isAppend does the first matching project's Offset_ replace the Offset_ set just
                // above; the subject text itself is stored whether or not a project matches.
                String subject = headIn.getString("Subject_");
                EntityMany<PaidProjectEntity> subjectEntity = EntityMany.open(this, PaidProjectEntity.class, where -> {
                    where.eq("Name_", subject);
                });
                if (headIn.hasValue("isAppend") && subjectEntity.isPresent()) {
                    // 按款项设置带出冲账状态
                    cdsTranH.setValue("Offset_", subjectEntity.get(0).getOffset_());
                }
                cdsTranH.setValue("Subject_", subject);
            }
            // 全额冲账状态
            if (cdsTranH.getBoolean("Offset_") && headIn.hasValue("OffsetStatus_")) {
                // OffsetStatus_ can be true only on an Offset_ document; saving a non-offset
                // document always clears it.
                cdsTranH.setValue("OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            } else {
                cdsTranH.setValue("OffsetStatus_", false);
            }
            // 付款类型
            cdsTranH.setValue("PayType_", headIn.getInt("PayType_"));
            // 关联单号
            if (headIn.hasValue("ABNo_")) {
                cdsTranH.setValue("ABNo_", headIn.getString("ABNo_"));
            }

            // A blank salesperson, whether missing from the input or copied blank by copyRecord,
            // falls back to the current user.
            if (Utils.isEmpty(cdsTranH.getString("SalesCode_"))) {
                // 更新业务员
                cdsTranH.setValue("SalesCode_", this.getUserCode());
            }

            //对象类型
            cdsTranH.setValue("ObjType_", 0);
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", TBType.AP.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            // 供应商收款银行
            cdsTranH.setValue("SupAccountBank_", headIn.getString("SupAccountBank_"));
            // 供应商收款账号
            cdsTranH.setValue("SupAccountNo_", headIn.getString("SupAccountNo_"));
            // 供应商收款户名
            cdsTranH.setValue("SupPayeeName_", headIn.getString("SupPayeeName_"));
            // OriAmount_ is written again from the input here, but both head totals are recomputed
            // from the saved lines further down.
            cdsTranH.setValue("OriAmount_", headIn.getDouble("OriAmount_"));
            // Without a receiving bank the account number is cleared too, so setBankInfo sees
            // missing bank data and fills bank, account and payee name from the staff or supplier
            // master.
            if (Utils.isEmpty(cdsTranH.getString("SupAccountBank_"))) {
                cdsTranH.setValue("SupAccountNo_", "");
            }
            cdsTranH.setValue("CashCode_", headIn.getString("CashCode_"));

            // 设置银行名称
            this.setBankInfo(cdsTranH);
            // The head is posted once here so it exists before its lines are written, and again
            // after the totals are known.
            cdsTranH.post();

            //删除明细数据
            cdsTranB.first();
            // Existing lines are deleted, not merged: fields the caller does not resend, such as
            // TradeStatus_ or BankTradeNo_, are not carried over to the new lines.
            while (cdsTranB.fetch()) {
                cdsTranB.delete();
            }

            // Running sum of the saved line amounts; it becomes the head total below.
            double OriAmount = 0;
            // The cap counts dataIn() rows, which are the lines; 500 lines are accepted and 501
            // are refused.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", this.dataIn().size() > 500);
            // 明细表数据更新
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // It_ takes the current record number, so lines are numbered 1 to n in input
                // order.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.copyRecord(this.dataIn().current(), new String[]{
                        "Subject_", "DANo_", "SrcNo_", "BankAccount_", "BankNo_", "BankName_", "CPNo_", "ManageNo_"});
                // 涉及相关金额时重置值为浮点数
                cdsTranB.setValue("Amount_", this.dataIn().getDouble("Amount_"));
                // Amount fields are read as doubles and line numbers as ints, so text values from
                // the client are stored as numbers.
                cdsTranB.setValue("BillAmount_", this.dataIn().getDouble("BillAmount_"));
                cdsTranB.setValue("CPIt_", this.dataIn().getInt("CPIt_"));
                cdsTranB.setValue("AccCode_", this.dataIn().getString("AccCode_"));
                cdsTranB.setValue("ObjCode_", this.dataIn().getString("ObjCode_"));
                cdsTranB.setValue("BillNumber_", this.dataIn().getString("BillNumber_"));
                // DrCr_ arrives as text: 借 becomes false and any other value true. Rows without a
                // DrCr_ value keep the column default.
                if (this.dataIn().current().hasValue("DrCr_"))
                    if ("借".equals(this.dataIn().getString("DrCr_"))) {
                        cdsTranB.setValue("DrCr_", false);
                    } else {
                        cdsTranB.setValue("DrCr_", true);
                    }
                if (this.dataIn().current().hasValue("SrcTB_"))
                    cdsTranB.setValue("SrcTB_", this.dataIn().getString("SrcTB_"));
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                //预付关联采购
                if (this.dataIn().current().hasValue("PFNo_")) {
                    // PFNo_ and PFIt_ link the line to a payment-apply line; importCP fills them
                    // for payables that are 已请付.
                    cdsTranB.setValue("PFNo_", this.dataIn().getString("PFNo_"));
                    cdsTranB.setValue("PFIt_", this.dataIn().getString("PFIt_"));
                }
                cdsTranB.post();
                // The sum uses the value read back after post, i.e. the stored Amount_.
                OriAmount += cdsTranB.getDouble("Amount_");
            }

            // Head totals: without the FrmCurrencyRate menu both Amount_ and OriAmount_ equal the
            // line sum. With it, Amount_ is the sum formatted in the document currency and
            // OriAmount_ is sum × ExRate_ formatted in the default currency; e.g. lines totalling
            // 100 at ExRate_ 7 give Amount_ 100 and OriAmount_ 700.
            cdsTranH.edit();
            // 更新主表金额
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", OriAmount);
                cdsTranH.setValue("OriAmount_", OriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), OriAmount));
                cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), OriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.post();
            // The third-party payment queue bean is optional; when it is not registered the wallet
            // queueing below is skipped.
            QueueAPToThreePaymentImpl queue = null;
            if (Application.containsBean(QueueAPToThreePaymentImpl.class))
                queue = Application.getBean(QueueAPToThreePaymentImpl.class);
            // 付款方式为小象电子钱包时，加入三方付款队列
            if (BankInfoEntity.DealType.小象电子钱包.name().equals(cdsTranH.getString("BankName_")) && queue != null) {
                // Documents paid through the wallet deal type are queued with true on every save;
                // UpdateStatus3 queues the same number with false when the document is cancelled.
                queue.append(this, tbNo, true);
            }
            // 返回表头及明细
            dataOut().head().copyValues(cdsTranH.current());
            // The saved head and lines are returned directly; createAndFinalAP reads the new TBNo_
            // from this output.
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }

        return true;
    }

    // 查询付款单明细
    public boolean searchTranb() {
        // Returns APCashB lines of this corp, narrowed by TBNo_ and by It when given; with neither
        // filter every line of the corp is returned. The input key for the line number is It, not
        // It_.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            BuildQuery tbs = new BuildQuery(this);
            tbs.byField("CorpNo_", getCorpNo());
            if (headIn.hasValue("TBNo_"))
                tbs.byField("TBNo_", headIn.getString("TBNo_"));
            if (headIn.hasValue("It"))
                tbs.byField("It_", headIn.getString("It"));
            tbs.add("select * from %s", "APCashB");
            tbs.openReadonly();
            dataOut().appendDataSet(tbs.dataSet());
            tx.commit();
        }
        return true;
    }

    // 追加付款明细并更新表头金额
    public boolean tranBappend() throws WorkingException, DataValidateException {
        // Appends one line with a subject and amount to a draft document and adds that amount to
        // the head total without re-reading the other lines.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // 付款单主档与明细数据集
            MysqlQuery dsH = new MysqlQuery(this);
            MysqlQuery dsB = new MysqlQuery(this);

            // 已生效单据不允许修改
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }

            // 单号
            String tbNo = headIn.getString("TBNo_");
            // An empty number returns false with a message instead of throwing, unlike the Final_
            // checks which throw.
            if ("".equals(tbNo)) {
                this.setMessage("单据编号为空，请核查！");
                return false;
            }

            // openData sorts the lines by It_ descending, so the first row holds the highest line
            // number.
            this.openData(dsH, dsB, tbNo);
            // Final_ is checked again on the stored head because the caller's flag can be out of
            // date.
            if (dsH.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }

            double amount1 = headIn.getDouble("amount");
            double amount2 = dsH.getDouble("Amount_");

            int It = 0;
            if (!dsB.eof()) {
                dsB.first();
                It = dsB.getInt("It_");
            }
            It = It + 1;//添加默认单身项次++
            // 追加明细
            dsB.append();
            dsB.setValue("CorpNo_", getCorpNo());
            dsB.setValue("TBNo_", tbNo);
            dsB.setValue("It_", It);
            dsB.setValue("Subject_", headIn.getString("subject"));
            dsB.setValue("Amount_", headIn.getDouble("amount"));
            dsB.setValue("UpdateKey_", Utils.newGuid());
            dsB.post();

            // The new total is the stored head Amount_ plus the appended amount, not a re-sum of
            // the lines; e.g. 250 + 50 = 300. With FrmCurrencyRate on, that total is formatted and
            // converted the same way save does it.
            double OriAmount = amount2 + amount1;
            dsH.edit();
            // 更新主表金额
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                dsH.setValue("Amount_", OriAmount);
                dsH.setValue("OriAmount_", OriAmount);
            } else {
                dsH.setValue("Amount_", currencyRate.formatAmount(this, dsH.getString("Currency_"), OriAmount));
                dsH.setValue("OriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), OriAmount * dsH.getDouble("ExRate_")));
            }

            dsH.post();
            tx.commit();
        }
        return true;
    }

    /**
     * 打开付款单表头与明细，明细按项次倒序
     */
    private void openData(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException {
        // Loads head and lines for tranBappend. Unlike OpenTranDetail it never seeds a default
        // line and throws only when the head is missing.
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' ", "APCashH", this.getCorpNo(),
                escapeSql(tbNo));
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new DataValidateException("错误的调用方法，找不到该单据信息！");

        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' order by It_ desc", "APCashB",
                this.getCorpNo(), escapeSql(tbNo));
        cdsTranB.open();
    }

    /**
     * Plugin hook for line changes: update_status calls appendDetail after a real confirmation and
     * removeDetail after a revert, skipping both when the confirmation was handed to a workflow;
     * directUpdateStatus also calls removeDetail.
     */
    public interface TAppTranAP_Detail extends PluginsImpl {
        void removeDetail(IHandle IHandle, String tbNo, MysqlQuery cdsTranB);

        void appendDetail(IHandle IHandle, String tbNo, MysqlQuery cdsTranB);
    }

    /**
     * Plugin hook called at the end of UpdateStatus0 and UpdateStatus1 with the document number,
     * supplier code, the lines and the status reached.
     */
    public interface TAppTranAP_ChannelImpl extends PluginsImpl {
        void updateStatus_Channel(IHandle handle, String tbNo, String objCode, MysqlQuery dsTranB, TBStatusEnum status);
    }

    /**
     * 用于更新单据状态
     *
     * @return true
     * @throws ServiceException
     * @throws DataException
     */
    public boolean update_status() throws ServiceException, DataException {
        // Dispatches on the requested Status_: 未生效 reverts, 已生效 confirms, 已作废 cancels, and any
        // other value is rejected. The change and the in-process plugins run in one transaction;
        // subProcessing runs after the commit with the status actually reached.
        var status = dataIn().head().getEnum("Status_", TBStatusEnum.class);
        // 开启数据库连接
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // 查询条件的值开始
        var tbNo = dataIn().head().getString("TBNo_");
        try (Transaction tx = new Transaction(this)) {
            // 根据传入的状态执行不同方法
            switch (status) {
                case 未生效:
                    UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 已生效:
                    UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                case 已作废:
                    UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    // The rejected status is reported by its ordinal, not its name.
                    throw new DataValidateException("错误的调用方式，NewStatus = " + status.ordinal());
            }
            // 处理本地调用的插件（如生效、未生效）;
            for (var plugins : PluginsFactory.getPluginsList(this, ISvrTranCRCPAPBill_UpdateStatus.class)) {
                // Status plugins receive the line query as the status method left it, after that
                // method's own updates.
                plugins.updateStatus_after(this, TBType.AP, status, cdsTranB);
            }

            // The detail plugin is skipped when UpdateStatus1 handed the document to a workflow,
            // since it was not confirmed yet.
            Optional<TAppTranAP_Detail> pluginsOne = PluginsFactory.getPluginsOne(this, TAppTranAP_Detail.class);
            if (pluginsOne.isPresent() && !dataOut().head().getBoolean("WorkFlow_")) {
                // 处理生效和撤销是否通知实收明细变更
                if (status == TBStatusEnum.已生效) {
                    pluginsOne.get().appendDetail(this, cdsTranH.getString("TBNo_"), cdsTranB);
                } else if (status == TBStatusEnum.未生效) {
                    pluginsOne.get().removeDetail(this, cdsTranH.getString("TBNo_"), cdsTranB);
                }
            }
            tx.commit();
        }

        // WorkFlow_ in dataOut is set only by UpdateStatus1 when the workflow takes over;
        // subProcessing then receives 已送签, which maps to a draft for the accounting transfer
        // instead of 生效.
        subProcessing(cdsTranH, cdsTranB, tbNo, dataOut().head().getBoolean("WorkFlow_") ? TBStatusEnum.已送签 : status);
        return true;
    }

    private void subProcessing(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, TBStatusEnum status)
            throws ServiceException, DataException {
        // 供应商付款且非抵消单据抛转总账模块
        if (cdsTranH.getInt("PayType_") == 0 && !cdsTranH.getBoolean("Offset_")) {
            // Runs the follow-up work of a status change after the commit, using the head and
            // lines the status method already loaded, so it must receive those same queries.
            // Supplier payments (PayType_ 0) that are not offset documents go to the accounting
            // transfer queue, where 未生效 and 已送签 both map to draft, 已作废 to 作废 and 已生效 to 生效.
            AcSourceDataEntity.TbStateEnum tbStateEnum = switch (status) {
                case 未生效, 已送签 -> AcSourceDataEntity.TbStateEnum.草稿;
                case 已作废 -> AcSourceDataEntity.TbStateEnum.作废;
                case 已生效 -> AcSourceDataEntity.TbStateEnum.生效;
            };
            // When no transfer bean is registered for AP, getBean returns null and nothing is
            // sent.
            ITransferAcc bean = ITransferAcc.getBean(TBType.AP);
            if (bean != null)
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AP, tbStateEnum);
        }

        // Collects SrcNo_ of lines whose linked CPBillB row has source type TC; they go to the
        // SvrArrangeCarModifyChild_Center plugins only when business-centre mode is on.
        cdsTranB.first();
        List<String> srcNos = new ArrayList<>();
        while (cdsTranB.fetch()) {
            // The CPBillB key is the pair CPNo_, CPIt_; lines without a matching entity or without
            // SrcNo_ are skipped.
            EntityOne<CPBillBEntity> entity = EntityOne.open(this, CPBillBEntity.class,
                    new String[]{cdsTranB.getString("CPNo_"), cdsTranB.getString("CPIt_")});
            if (entity.isPresent() && !Utils.isEmpty(cdsTranB.getString("SrcNo_")) && "TC".equals(entity.get().getSrcTB_()))
                srcNos.add(cdsTranB.getString("SrcNo_"));
        }

        if (!Utils.isEmpty(srcNos) && EnableBusiCenterMode.isOn(this)) {
            for (SvrArrangeCarModifyChild_Center plugins : PluginsFactory.getPluginsList(this, SvrArrangeCarModifyChild_Center.class)) {
                plugins.updateArrangeCar(this, srcNos);
            }
        }

        // For supplier payments with OffsetStatus_, QueueCP is asked to cancel after a revert, but
        // only when the creation type is not manual and Source_ is 0, and to create after
        // confirming an Offset_ document. It reads the row UpdateStatus0 or UpdateStatus1 left in
        // dataOut().head().
        if (cdsTranH.getBoolean("OffsetStatus_") && cdsTranH.getInt("PayType_") == 0) {
            DataRow row = dataOut().head();
            if (status == TBStatusEnum.未生效) {
                FinanceTools.CreateType createType = row.getEnum("createType", FinanceTools.CreateType.class);
                if (createType != FinanceTools.CreateType.手动建立 && row.getInt("Source_") == 0)
                    new QueueCP().request_作废(this, row);
            } else if (status == TBStatusEnum.已生效 && row.getBoolean("Offset_")) {
                new QueueCP().request_创建(this, row);
            }
        }

        // Every status change, including 已送签, is posted to the apply queue with the pay type and
        // TBDate_ as the pay date.
        QueueAPCashApply queue = new QueueAPCashApply();
        DataRow row = DataRow.of("APNo_", tbNo, "Status_", status,
                "PayType_", cdsTranH.getInt("PayType_"), "PayDate_", cdsTranH.getFastDate("TBDate_"));
        queue.append(this, row);

        //单据撤销生效同步明细
        try {
            // The write-back queue is best effort: any exception is logged and swallowed so the
            // committed status change is still reported as done.
            if (Application.containsBean(QueueAPWriteBX.class)) {
                QueueAPWriteBX queueBX = Application.getBean(QueueAPWriteBX.class);
                if (queueBX != null) {
                    queueBX.appendMsg(this, new APWriteBXData(tbNo, status));
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
    }

    /**
     * Loads a document that must exist: a missing head throws and an empty line set may be seeded.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
    }

    /**
     * With AllowEof=true, used by save and createAP where the number may be new, a missing head is
     * allowed and no line is seeded. The number is escaped before it is put into both queries.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof)
            throws DataValidateException {
        // 单号转义后再拼入SQL
        String safeTbNo = tbNo == null ? null : tbNo.replace("\\", "\\\\").replace("'", "''");
        // 开启cdsTranH查询
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "APCashH", getCorpNo(), safeTbNo);
        cdsTranH.open();

        if (!AllowEof) {
            if (cdsTranH.eof()) {
                throw new DataValidateException(String.format("找不到单据编号：%s", tbNo));
            }
        }

        cdsTranB.clear();
        cdsTranB.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "APCashB", getCorpNo(), safeTbNo);
        cdsTranB.open();

        // A document without lines gets one line built from the head, with Remark_ as subject and
        // OriAmount_ as amount, and it is posted right away, even on read paths such as download.
        // The FrmCheckOrderBill menu turns this seeding off.
        if (!AllowEof && cdsTranB.eof() && !CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            cdsTranB.setValue("It_", 1);
            cdsTranB.setValue("Subject_", cdsTranH.getString("Remark_"));
            cdsTranB.setValue("Amount_", cdsTranH.getDouble("OriAmount_"));
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
            cdsTranB.post();
        }
    }

    private void UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        // Reverts a confirmed payment to 未生效 and undoes its effects. The order is: permission,
        // workflow reset, transfer and state checks, ERP lock, source bill, bank trade states,
        // month close and external sync; then linked payable lines are released, the head is
        // reset, wallet and books are reversed, ERP is told, the cache entry and history are
        // written, and dataOut is filled for subProcessing. isAsync callers skip the permission
        // check and the manual-source check.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        // 明确"操作码"，用于进一步安全验证
        var ps = new PassportRecord(this, "acc.ap.manage");
        // Reverting needs the cancel right on acc.ap.manage unless the call is isAsync.
        DataValidateException.stopRun("您没有付款单撤销权限，不允许撤销！", !ps.isCancel() && !isAsync);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // When AP workflow is enabled, the flow status is updated before any of the checks below
        // run.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                DataRow.of("tb", TBType.AP.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }

        // A document already transferred to the formal ledger cannot be reverted; without a
        // transfer bean this check is skipped.
        ITransferAcc bean = ITransferAcc.getBean(TBType.AP);
        // 如果已抛转至财务正式账，不允许撤销；
        if (bean != null && bean.isToAccAP(this, tbNo))
            throw new DataValidateException("此单已抛转至财务不允许撤销！");

        // Reverting twice is refused, and so is reverting a cancelled document, whose message
        // names the user and time from UpdateUser_ and UpdateDate_. Documents in 已送签 pass this
        // check.
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效)
            throw new DataValidateException("不可以重复撤消单据！");
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废)
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        // A SyncERPToVine value in the input turns off the ERP lock check even when ERP sync is
        // on.
        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().hasValue("SyncERPToVine"))
            syncErp = false;

        // 判断ERP是否已锁定单据
        if (syncErp && cdsTranH.getBoolean("lock_"))
            throw new DataValidateException("ERP中此付款单已抛转传票，不允许撤销！");

        // BillNo_ is captured before the head is reset; it is returned as headOut TBNo_ and used
        // below to detect deduction documents.
        String billNo = cdsTranH.getString("BillNo_");
        // 验证对应应付款单
        var createType = IBillSource.verifyCP(this, cdsTranH.getString("BillNo_"), tbNo, false,
                cdsTranH.getString("ObjCode_"));
        // Only Source_ 0 documents can be reverted by hand; other sources must be reverted through
        // their reconciliation bill unless the call is isAsync.
        boolean isManual = cdsTranH.getInt("Source_") == 0;
        if (!isManual && !isAsync)
            throw new DataValidateException(String
                    .format("此付款单不是手动建立，不允许手动撤销！如需撤销，请撤销对账单据 %s", billNo));

        // 验证交易状态
        cdsTranB.first();
        // A line with a bank trade number blocks the revert while its trade is 受理中 or 交易成功; failed
        // or pending trades do not block it.
        while (cdsTranB.fetch()) {
            int it = cdsTranB.getInt("It_");
            int tradeStatus = cdsTranB.getInt("TradeStatus_");
            String bankTradeNo = cdsTranB.getString("BankTradeNo_");
            if (!Utils.isEmpty(bankTradeNo)) { // 调用的银行交易
                if (Apcashb.TradeStatus.受理中.ordinal() == tradeStatus) {
                    throw new DataValidateException(String.format("单序 %s 银行交易受理中，不允许撤销单据", it));
                }
                if (Apcashb.TradeStatus.交易成功.ordinal() == tradeStatus) {
                    throw new DataValidateException(String.format("单序 %s 银行交易已成功，不允许撤销单据", it));
                }
            }
        }

        // PayType_ 0 marks a supplier payment, as opposed to other payee types.
        boolean isSup = cdsTranH.getInt("PayType_") == 0;
        // 验证财务是否已关账
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // u8单据判断
        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        // If this plugin is present, isSyncToU8 is called for pay documents; its result is not
        // used, so it can stop the revert only by throwing.
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("pay"));
        }

        // 处理财务账
        UpdateManager um = new UpdateManager(this);
        // Book entries are posted for the month of the document's TBDate_, not the current month.
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());

        // 正常采购对账逻辑，自动生成、修改账期
        cdsTranB.first();
        // Each line linked to a payable is released through updateCP with status 未生效 and no
        // payment number.
        while (cdsTranB.fetch()) {
            if (!Utils.isEmpty(cdsTranB.getString("CPNo_")))
                updateCP(cdsTranB.getString("CPNo_"), cdsTranB.getInt("CPIt_"), TBStatusEnum.未生效, "",
                        cdsTranB.getDouble("BillAmount_"));
        }

        // Head reset: status 未生效, Final_ false, SyncStatus_ 0 so sync picks it up again, BillNo_
        // cleared and ToBill_ back to 待抛转.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);

        // 如果是扣款，需要将单号取消。 
        if (billNo.contains(cdsTranH.getString("ObjCode_"))) {
            // A captured BillNo_ containing the supplier code marks a deduction; such documents
            // get OffsetStatus_ true. Example: supplier S01 with a BillNo_ that contains S01.
            cdsTranH.setValue("OffsetStatus_", true);
        }
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);

        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        //付款单撤消同时将钱包余额退回
        if (cdsTranH.getBoolean("OffsetStatus_")) {
            // The same wallet method is called on confirm, revert and workFinish; it receives the
            // head and lines as they stand after this change.
            Optional<SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginsFactory.getPluginsOne(this, SvrTranARAPFP_CusinfoWallet.class);
            if (pluginsOneWallet.isPresent()) {
                pluginsOneWallet.get().updateCusinfoWalletMinus(this, cdsTranH.current(), cdsTranB);
            }
        }

        // ---------------------------------------------------------------
        // 登记总账，包括应付账、银行现金账
        // ---------------------------------------------------------------
        double amount = cdsTranH.getDouble("Amount_");

        // 仅对扣款单生效，通知账期管理更新账期
        if (isSup && cdsTranH.getBoolean("Offset_")) {
            // Offset supplier payments post DiffAmount_ = −Amount_, the reverse of UpdateStatus1.
            // When RemainAmount_ is 0 (fully offset) they also post BillAmount_ +Amount_ and
            // BackCrCpAmount_ −Amount_. Example: Amount_ 500 fully offset posts −500, +500 and
            // −500.
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("ObjCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setDiffAmount(amount * -1);
            if (cdsTranH.getDouble("RemainAmount_") == 0) {
                data.setBillAmount(amount);
                // 更新扣款金额
                data.setBackCrCpAmount(-1 * amount);
            }
        }

        // The bank entry mirrors UpdateStatus1 with signs flipped: Amount_ 500 with OriAmount_
        // 3500 posts OutAmount_ −500 and LocalEndAmount_ +3500. An amount of 0 or less posts
        // InAmount_ = Amount_ and LocalEndAmount_ = −OriAmount_, e.g. −200 posts InAmount_ −200.
        um.addBook(new BankBook());
        BankData data = um.add(new BankData());
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setBankCode(cdsTranH.getString("BankName_"));
        data.setEndExRate(cdsTranH.getDouble("ExRate_"));
        if (amount > 0) {// 正数为减
            data.setOutAmount(amount * -1);
            data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_"));
        } else {// 负数为加
            data.setInAmount(amount);
            data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1);
        }
        // execute applies every entry queued on the UpdateManager for the books added above.
        um.execute();

        // 若启用ERP，则需要撤销单据状态信息
        SyncERP sync = new SyncERP(this);
        // ERP receives the reset head together with all lines.
        DataSet dsErp = new DataSet();
        var head = dsErp.head();
        head.copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);

        // 指定为撤销
        dataIn().head().setValue("Index_", 1);
        sync.upload(dataIn(), "TranAP", dsErp);

        // 仅撤消当前企业编号相关缓存信息
        Redis.delete(String.join("-", getCorpNo(), cdsTranH.getString("ObjCode_"), tbNo));

        // 履历记录处理
        String tempStr = String.format("%s 撤消了已生效的付款单 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // headOut feeds subProcessing and the caller: TBNo_ holds the captured reconciliation
        // BillNo_, SrcNo_ the payment number, and Amount_ is negated.
        DataRow headOut = dataOut().head();
        headOut.setValue("CorpNo_", getCorpNo());
        headOut.setValue("TBNo_", billNo);
        headOut.setValue("SrcNo_", tbNo);
        headOut.setValue("createType", createType);
        headOut.setValue("isAsync", isAsync);
        headOut.setValue("SupCode_", cdsTranH.getString("ObjCode_"));
        headOut.setValue("Amount_", amount * -1);
        headOut.setValue("TB_", cdsTranH.getString("TB_"));
        headOut.setValue("Source_", cdsTranH.getInt("Source_"));

        Optional<TAppTranAP_ChannelImpl> pluginsOne = PluginsFactory.getPluginsOne(this, TAppTranAP_ChannelImpl.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().updateStatus_Channel(this, tbNo, cdsTranH.getString("ObjCode_"), cdsTranB, TBStatusEnum.未生效);
        }

        // Cash payments whose lines have a SrcNo_ queue a write-back with false on revert;
        // UpdateStatus1 sends true for the same lines.
        List<Object> list = cdsTranB.records().stream().filter(row -> row.hasValue("SrcNo_")).map(row -> row.getValue("SrcNo_")).toList();
        if (!list.isEmpty() && "现金".equals(cdsTranH.getString("BankName_"))) {
            QueueAPCashWriteback queue = null;
            if (Application.containsBean(QueueAPCashWriteback.class)) {
                queue = Application.getBean(QueueAPCashWriteback.class);
            }
            if (queue != null) {
                queue.appendMsg(this, new QueueAPCashWritebackData(list, false));
            }
        }
    }

    /**
     * Every Spring bean of this type is run by UpdateStatus1 after the books are posted; a
     * DataValidateException from any of them propagates and stops the confirmation.
     */
    public interface TAppTranAP_UpdateStatus1 {
        void execute(IHandle iHandle, String tbNo) throws DataValidateException;
    }

    /**
     * 确认单据，产生金额
     */
    private void UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        // Confirms a draft. It checks workflow, permission, dates, bank data, state and month
        // close, marks linked payables as offset, sets the head to 已生效 with RemainAmount_, posts
        // AP and bank book entries, runs hooks and ERP sync, caches the supplier balance and fills
        // dataOut for subProcessing.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // 判断 单据是否已经开启了 工作流，如果开启了需要走流程
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                DataRow.of("tb", TBType.AP.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // With AP workflow enabled, the configured flow bean checks the head. When check returns
        // false the document becomes 已送签, WorkFlow_ is set in dataOut, and confirmation stops with
        // no other effect.
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(this, TBType.AP);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
            // 判断是否需要走流程
            if (!obj.check(cdsTranH.current())) {
                // 修改单据状态
                cdsTranH.edit();
                cdsTranH.setValue("Status_", TBStatusEnum.已送签);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);

                return;
            }
        }

        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        // Confirming needs the finish right on acc.ap.manage unless the call is isAsync.
        DataValidateException.stopRun("您没有付款单生效权限，不允许生效！", !ps.isFinish() && !isAsync);
        // Comparing month starts allows any TBDate_ in the current month or earlier and rejects
        // any date in a later month, such as the first day of next month.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));
        }
        // With EnableAPBank on, the receiving bank, account number and payee name must all be
        // filled.
        if (EnableAPBank.isOn(this) && (Utils.isEmpty(cdsTranH.getString("SupAccountBank_")) || Utils.isEmpty(cdsTranH.getString("SupAccountNo_")) || Utils.isEmpty(cdsTranH.getString("SupPayeeName_")))) {
            throw new DataValidateException("银行信息填写不完整，不允许生效");
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException("不可以重复确认单据！");
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以确认已作废单据！");
        }
        // With DisableRegNotTodayAPAR on, a non-async confirmation is refused unless TBDate_ is
        // today, i.e. the day difference from today is 0.
        if (DisableRegNotTodayAPAR.isOn(this) && !isAsync && cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Day, new FastDate()) != 0) {
            throw new DataValidateException("您不允许补登记非当天的登记付款单据！");
        }
        // ERP sync needs the supplier account and bank, unless SyncERPToVine is present in the
        // input, which turns sync off for this check.
        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (syncErp && (Utils.isEmpty(cdsTranH.getString("SupAccountNo_")) || Utils.isEmpty(cdsTranH.getString("SupAccountBank_")))) {
            throw new DataValidateException("供应商银行不允许为空！");
        }
        // 付款类型，是否是供应商
        boolean isSup = cdsTranH.getInt("PayType_") == 0;
        // 核对月关, 月份关禁止更新数据
        TAppACLockedSet.checkFinancialColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查来源单据的状态
        Map<String, List<String>> map = cdsTranB.records().stream()
                .filter(t -> Utils.isNotEmpty(t.getString("CPNo_")) && Utils.isNotEmpty(t.getString("SrcNo_")))
                .collect(Collectors.groupingBy(
                        t -> t.getString("CPNo_"),
                        Collectors.mapping(t -> t.getString("SrcNo_"), Collectors.toList())));
        // Source states are checked per payable bill: lines with both CPNo_ and SrcNo_ are grouped
        // as CPNo_ to its SrcNo_ list, e.g. lines (CP1,S1), (CP1,S2), (CP2,S3) give CP1 → [S1,S2]
        // and CP2 → [S3].
        FinanceTools.checkCPBillState(this, map);

        // 开始更新金额
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new APAmountBook());
        double totalBill = 0;
        // Each line linked to a payable is marked as offset by this payment, and BillAmount_ of
        // all lines is summed as the offset total.
        while (cdsTranB.fetch()) {
            if (!Utils.isEmpty(cdsTranB.getString("CPNo_"))) {
                updateCP(cdsTranB.getString("CPNo_"), cdsTranB.getInt("CPIt_"), TBStatusEnum.已生效, tbNo,
                        cdsTranB.getDouble("BillAmount_"));
            }
            totalBill += cdsTranB.getDouble("BillAmount_");
        }

        if (cdsTranH.getDouble("Amount_") > 0 && Utils.roundTo(totalBill, -2) > Utils.roundTo(cdsTranH.getDouble("Amount_"), -2)) {
            throw new DataValidateException("冲账金额不允许大于付款金额");
        }

        // 生效单据
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);
        // An empty cash-flow code is filled from the first row that SvrCashFlow.collectBranch
        // returns for CollectBranch_ 1; with no rows it stays empty.
        if ("".equals(cdsTranH.getString("CashCode_"))) {
            ServiceSign svr1 = FinanceServices.SvrCashFlow.collectBranch.callLocal(this, DataRow.of("CollectBranch_", 1));
            DataSet dataOut = svr1.dataOut();
            if (!dataOut.eof()) {
                cdsTranH.setValue("CashCode_", dataOut.getString("Code_"));
            }
        }
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0); // 用户ERP同步
        // RemainAmount_ is Amount_ minus the offset total at two decimals, e.g. 1000 − 650 leaves
        // 350.
        cdsTranH.setValue("RemainAmount_", Utils.roundTo(cdsTranH.getDouble("Amount_") - totalBill, -2)); // 剩余账款
        // 登记时间和生效时间是否可以是同一天
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            // With UpdateTBDateToEffectiveDate on, TBDate_ becomes today, so later reads of
            // TBDate_ from the head (book entry dates, lock month, dataOut) see today's date.
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // 是冲账的，也需要将这个状态打开
        if (totalBill != 0) {
            // Any non-zero offset total marks the head as offset, and an OffsetStatus_ head is
            // then forced to Offset_ true as well.
            cdsTranH.setValue("OffsetStatus_", true);
        }
        // 如果是冲账单，那么自动加上一个属性冲账来源单据
        if (cdsTranH.getBoolean("OffsetStatus_") && !cdsTranH.getBoolean("Offset_")) {
            cdsTranH.setValue("Offset_", true);
        }
        // 非异步调用时，标记为待抛转
        if (!isAsync) {
            // Manual confirmations clear BillNo_ and mark the head 待抛转; isAsync callers keep the
            // BillNo_ they set.
            cdsTranH.setValue("BillNo_", "");
            cdsTranH.setValue("ToBill_", IBillSource.ToBillTypeEnum.待抛转);
        }
        cdsTranH.post();

        // 更新客户钱包
        if (cdsTranH.getBoolean("OffsetStatus_")) {
            Optional<SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginsFactory.getPluginsOne(this, SvrTranARAPFP_CusinfoWallet.class);
            if (pluginsOneWallet.isPresent()) {
                SvrTranARAPFP_CusinfoWallet interface_Wallet = pluginsOneWallet.get();
                interface_Wallet.updateCusinfoWalletMinus(this, cdsTranH.current(), cdsTranB);
            }
        }

        // 结存金额
        double amount = cdsTranH.getDouble("Amount_");

        // 有冲账记录于未清账款中，金额会调低
        if (cdsTranH.getBoolean("Offset_") && isSup) {
            // Offset supplier payments post DiffAmount_ +Amount_; a fully offset one
            // (RemainAmount_ 0) also posts BillAmount_ −Amount_ and BackCrCpAmount_ +Amount_.
            // UpdateStatus0 posts the same fields with opposite signs.
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("ObjCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setDiffAmount(amount);
            // 全冲账时，记录冲账金额
            if (cdsTranH.getDouble("RemainAmount_") == 0) {
                data.setBillAmount(amount * -1);
                data.setBackCrCpAmount(amount); // 统计全冲账金额
            }
        }

        // 银行账目处理
        um.addBook(new BankBook());
        // A positive Amount_ is money out: OutAmount_ = Amount_ and LocalEndAmount_ = −OriAmount_.
        // An amount of 0 or less posts InAmount_ = −Amount_ and LocalEndAmount_ = OriAmount_, e.g.
        // −200 posts InAmount_ 200.
        BankData data = um.add(new BankData());
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setBankCode(cdsTranH.getString("BankName_"));
        data.setEndExRate(cdsTranH.getDouble("ExRate_"));
        if (amount > 0) {
            data.setOutAmount(amount);
            data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_") * -1);
        } else {
            data.setInAmount(amount * -1);
            data.setLocalEndAmount(cdsTranH.getDouble("OriAmount_"));
        }

        // 更新应付帐目
        um.execute();

        // Every bean implementing TAppTranAP_UpdateStatus1 runs here, inside the transaction that
        // update_status holds.
        ApplicationContext context = Application.getContext();
        Collection<TAppTranAP_UpdateStatus1> apInterfaces = context.getBeansOfType(TAppTranAP_UpdateStatus1.class).values();
        for (TAppTranAP_UpdateStatus1 apInterface : apInterfaces) {
            apInterface.execute(this, tbNo);
        }

        // 更新锁定状态即可，该方法会判断是否需要锁月关
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        // 同步到ERP
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        dataIn().head().setValue("Index_", 1);
        sync.upload(dataIn(), "TranAP", dsErp);

        // 记录确认单据日志
        String tempStr = String.format("%s 确认了草稿状态的付款单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // When part of the payment is not offset, the supplier balance is cached under
        // corp-supplier-number with timeout 180, formatted as #.##. The value is this month's
        // ARAPamount EndAmount_, or −Amount_ when no row exists; e.g. no row and Amount_ 350
        // caches -350. UpdateStatus0 deletes the same key.
        if (cdsTranH.getDouble("RemainAmount_") != 0) {
            // 如果有剩余金额，将余额放在redis里
            double billAmount = cdsTranH.getDouble("Amount_") * -1;
            MysqlQuery cdsAmount = new MysqlQuery(this);
            cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AP'"
                    , "ARAPamount", sqlLiteral(this.getCorpNo()), sqlLiteral(cdsTranH.getString("ObjCode_")),
                    new Datetime().getYearMonth());
            cdsAmount.open();
            double endAmount;
            if (cdsAmount.eof()) {
                endAmount = billAmount;
            } else {
                endAmount = cdsAmount.getDouble("EndAmount_");
            }
            Redis.setValue(String.join("-", this.getCorpNo(), cdsTranH.getString("ObjCode_"), tbNo)
                    , Utils.formatFloat("#.##", endAmount ), 180);
        }

        DataRow headOut = dataOut().head();
        headOut.setValue("CorpNo_", this.getCorpNo());
        // headOut carries what subProcessing and QueueCP need: TBNo_, TBDate_, TB_ and Offset_
        // from the head, and CPNo_ and CreateType_ from the input.
        headOut.copyValues(cdsTranH.current(), "TBNo_", "TBDate_", "TB_", "Offset_");
        headOut.copyValues(dataIn().head(), "CPNo_", "CreateType_");
        headOut.setValue("SupCode_", cdsTranH.getString("ObjCode_"));
        headOut.setValue("isAsync", dataIn().head().getBoolean("isAsync"));

        Optional<TAppTranAP_ChannelImpl> pluginsOne = PluginsFactory.getPluginsOne(this, TAppTranAP_ChannelImpl.class);
        if (pluginsOne.isPresent()) {
            TAppTranAP_ChannelImpl channelImpl = pluginsOne.get();
            channelImpl.updateStatus_Channel(this, tbNo, cdsTranH.getString("ObjCode_"), cdsTranB, TBStatusEnum.已生效);
        }
        // 现金付款时，回写来源单据
        List<Object> list = cdsTranB.records().stream().filter(row -> row.hasValue("SrcNo_")).map(row -> row.getValue("SrcNo_")).toList();
        // Cash payments with source lines queue a write-back with true on confirm.
        if (!list.isEmpty() && "现金".equals(cdsTranH.getString("BankName_"))) {
            QueueAPCashWriteback queue = null;
            if (Application.containsBean(QueueAPCashWriteback.class)) {
                queue = (QueueAPCashWriteback) Application.getBean(QueueAPCashWriteback.class);
            }
            if (queue != null) {
                queue.appendMsg(this, new QueueAPCashWritebackData(list, true));
            }
        }
    }

    private void setBankInfo(MysqlQuery cdsTranH) throws ServiceExecuteException {
        // Fills the payee fields only when SupAccountBank_ is empty. Payments of pay type 个人 read
        // the staff record, payments of pay type 企业 read the supplier record, and other pay types
        // leave the fields as they are. A failing remote call throws through getHeadOutElseThrow
        // or getDataOutElseThrow.
        if (!Utils.isEmpty(cdsTranH.getString("SupAccountBank_"))) {
            return;
        }
        // 员工信息
        if (cdsTranH.getInt("PayType_") == APCashApplyHEntity.PayTypeEnum.个人.ordinal()) {
            DataRow data = HrServices.SvrStaffMan.download.callLocal(this, DataRow.of("Code_", cdsTranH.getString("ObjCode_"))).getHeadOutElseThrow();
            cdsTranH.setValue("SupAccountBank_", data.getString("AccountBank_"));
            cdsTranH.setValue("SupAccountNo_", data.getString("AccountNo_"));
            cdsTranH.setValue("SupPayeeName_", data.getString("Name_"));
        } else if (cdsTranH.getInt("PayType_") == APCashApplyHEntity.PayTypeEnum.企业.ordinal()) {
            // 供应商信息
            DataSet data = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", cdsTranH.getString("ObjCode_"))).getDataOutElseThrow();
            cdsTranH.setValue("SupAccountBank_", data.getString("SupAccountBank_"));
            cdsTranH.setValue("SupAccountNo_", data.getString("SupAccountNo_"));
            cdsTranH.setValue("SupPayeeName_", data.getString("Name_"));
        }
    }

    /**
     * Same escaping as escapeSql, used for the balance lookup in UpdateStatus1.
     */
    private static String sqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 调用网银接口，进行付款、转账
     */
    public boolean payAP() throws WorkingException, TBNoNotFindException, DataValidateException, ServiceExecuteException, CorpNotFindException {
        // Starts a bank payment for one document: finish permission, an optional SMS code, a lock
        // per corp and number against double submission, then either the wallet checks or bankPay.
        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun("您没有付款权限", !ps.isFinish());
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // checkVerifyCode deletes the cached code once it matches, so each payment needs a fresh
        // code.
        if (EnableVerifyCodePay.isOn(this)) {
            String phone = headIn.getString("phone");
            String code = headIn.getString("code");
            // The verification code is checked whenever the company option 付款需短信验证码 is on.
            checkVerifyCode(phone, code);
        }
        // The lock is keyed by corp and document number; a failed lock means another payment
        // request for the same document holds it.
        var locker = new TranAPLocker(getCorpNo(), tbNo);
        if (!locker.lock()) {
            throw new DataValidateException("已经存在付款请求，不允许重复提交");
        }
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // The caller's password is passed unchanged to the bank requests in bankPay.
        final String prePassword = dataIn().head().getString("pwd");
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        String bankName = cdsTranH.getString("BankName_");
        // The plain 电子钱包 bank name is refused before any check.
        if("电子钱包".equals(bankName)) {
            throw new DataValidateException("电子钱包转账功能正在开发中");
        }
        if(BankInfoEntity.DealType.小象电子钱包.name().equals(bankName)) {
            double totalAmount = Utils.roundTo(cdsTranH.getDouble("OriAmount_"), -2);
            double totalBillAmount = cdsTranB.records().stream().mapToDouble(dataRow -> dataRow.getDouble("BillAmount_")).sum();
            totalBillAmount = Utils.roundTo(totalBillAmount, -2);
            if(totalBillAmount != totalAmount) {
                throw new DataValidateException(String.format("单身冲账金额汇总 %s 与单头付款金额不一致 %s", totalBillAmount, totalAmount));
            }
            if(totalAmount <= 0) {
                throw new DataValidateException(String.format("%s 付款单转账金额必须为正数", tbNo));
            }
            String bankCard = cdsTranH.getString("SupAccountNo_");
            if(Utils.isEmpty(bankCard)) {
                throw new DataValidateException("供应商银行卡号 不允许为空");
            }
            String supBankName = cdsTranH.getString("SupAccountBank_");
            if(Utils.isEmpty(supBankName)) {
                throw new DataValidateException("供应商开户银行 不允许为空");
            }
            String bankUser = cdsTranH.getString("SupPayeeName_");
            if(Utils.isEmpty(bankUser)) {
                throw new DataValidateException("供应商银行户名 不允许为空");
            }
        } else {
            this.bankPay(tbNo, prePassword, cdsTranH, cdsTranB);
        }
        // The lock is released on this normal return path after either branch finishes.
        locker.unlock();
        return true;
    }

    @Description("发送验证码（用于付款单付款）")
    @DataValidate(value = "phone", message = "手机号码不允许为空")
    public DataSet sendVerifyCode(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        // Sends a 6-digit code to the phone and keeps it in Redis under a key built from this
        // class and the phone. While a code is still cached, a new request is refused, so a phone
        // gets at most one code per expiry window.
        String phone = Utils.safeString(headIn.getString("phone"));
        
        // 发送短信并缓存验证码
        String verifyCode;
        try (Jedis redis = JedisFactory.getJedis()) {
            String key = MemoryBuffer.buildObjectKey(TAppTranAP.class, phone);
            String value = redis.get(key);
            if (!Utils.isEmpty(value)) {
                log.info("{} buff verifyCode exists", phone);
                throw new DataValidateException("验证码5分钟内有效，请检查您的手机短信。");
            }

            verifyCode = Utils.getNumRandom(6);
            log.info("{} new verifyCode created", phone);
            // The expiry is 60 × 5 = 300 seconds; checkVerifyCode reads and deletes this key.
            redis.setex(key, 60 * 5, verifyCode);
        }
        NotifyVerifyCode obj = new NotifyVerifyCode(verifyCode);
        // The code is cached before the SMS is sent, so a failed send still blocks a new request
        // until the key expires.
        if (!obj.send(Application.getSystemTable().getManageBook(), phone))
            throw new DataValidateException(String.format("验证码发送失败：%s", obj.getMessage()));
        NotifyHistory.append(handle, handle.getUserCode(), phone, obj.getTemplateText());

        // 安全输出，测试环境加输出验证码
        phone = Utils.confused(phone, 3, 4);
        String message = String.format("已将验证码发送至手机 %s", phone);
        if (ServerConfig.isServerDevelop())
            message = String.format("%s（测试版本，验证码：%s）", message, verifyCode);
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Message_", message);
        return dataOut.setState(1);
    }

    // 校验验证码
    private void checkVerifyCode(String secretMobile, String verifyCode) throws DataValidateException {
        // A missing or expired key and a different code both throw. The key is removed only after
        // a match, which makes each code single-use.
        try (Jedis redis = JedisFactory.getJedis()) {
            String key = MemoryBuffer.buildObjectKey(TAppTranAP.class, secretMobile);
            var buffVerify = redis.get(key);
            DataValidateException.stopRun("您的验证码已过期，请重新获取！", Utils.isEmpty(buffVerify));
            DataValidateException.stopRun("您的验证码输入错误，请重新输入！", !verifyCode.equals(buffVerify));
            redis.del(key);
        }
    }

    // 银行付款：海峡银行转账、中国银行快捷支付
    private boolean bankPay(String tbNo, String prePassword, MysqlQuery cdsTranH, MysqlQuery cdsTranB)
            throws DataValidateException, WorkingException, TBNoNotFindException, ServiceExecuteException,
            CorpNotFindException {
        // 判断付款银行信息是否存在
        String paymentBank = cdsTranH.getString("BankName_");
        // The paying bank must exist by name in both BankInfoEntity and BankConfigInfoEntity; each
        // lookup throws its own message when it finds nothing.
        BankInfoEntity entity = EntityOne
                .open(this, BankInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("Name_", paymentBank))
                .getElseThrow(() -> new DataValidateException(String.format("%s 付款银行信息不存在", paymentBank)));
        BankConfigInfoEntity config = EntityOne
                .open(this, BankConfigInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("Name_", paymentBank))
                .getElseThrow(() -> new DataValidateException(String.format("%s 付款银行信息配置不存在", paymentBank)));
        // Only the runtime class of the bean named by ConfigClass_ is used, as the Gson target
        // type for the stored JSON.
        Class<? extends Object> configClass = Application.getBean(config.getConfigClass_(), Object.class)
                .getClass();

        BankConfig bankConfig = null;
        // Any parse failure, including a config class that is not a BankConfig, is reported as an
        // incorrect configuration.
        try {
            bankConfig = (BankConfig) new Gson().fromJson(config.getConfigContent_(), configClass);
        } catch (Exception e) {
            throw new DataValidateException(String.format("%s 付款银行信息配置不正确", paymentBank));
        }
        // 只有开启了自动，配置了才会扣款
        if (!bankConfig.isAutomatic() || bankConfig.getDealType() == BankInfoEntity.DealType.未配置)
            throw new DataValidateException(String.format("%s 不是对接银行或未配置对接信息，请手工处理转账", paymentBank));

        // 检查是否已有受理中或成功的交易记录，如有则不允许再次扣款
        cdsTranB.first();
        // Any line already in 受理中 or 交易成功 blocks a new request, whether or not it has a bank trade
        // number.
        while (cdsTranB.fetch()) {
            int tradeStatus = cdsTranB.getInt("TradeStatus_");
            int it = cdsTranB.getInt("It_");
            if (Apcashb.TradeStatus.受理中.ordinal() == tradeStatus)
                throw new DataValidateException(
                        String.format("单序 %s 银行交易受理中，不允许再次发起付款申请", it));
            if (Apcashb.TradeStatus.交易成功.ordinal() == tradeStatus)
                throw new DataValidateException(
                        String.format("单序 %s 银行交易已成功，不允许再次发起付款申请", it));
        }
        // 判断是否为指定帐套的付款，如是则校验支付条件
        boolean isZy = "222003".equals(cdsTranH.getString("CorpNo_")) && cdsTranH.getString("CorpNo_").equals(this.getCorpNo());

        // Only the listed corp, and only for its own documents, goes on to a real transfer; every
        // other corp returns true here after the checks above without contacting a bank.
        if (!isZy)
            return true;

        // 检查单头的金额和单身是否一致
        double totalAmount = Utils.roundTo(cdsTranH.getDouble("OriAmount_"), -2);
        // Same rule as the wallet branch: line BillAmount_ total equals head OriAmount_ at two
        // decimals, and the amount must be positive.
        double totalBillAmount = cdsTranB.records().stream()
                .mapToDouble(dataRow -> dataRow.getDouble("BillAmount_"))
                .sum();
        totalBillAmount = Utils.roundTo(totalBillAmount, -2);
        if (totalBillAmount != totalAmount)
            throw new DataValidateException(
                    String.format("单身冲账金额汇总 %s 与单头付款金额不一致 %s", totalBillAmount, totalAmount));
        if (totalAmount <= 0)
            throw new DataValidateException(String.format("%s 付款单转账金额必须为正数", tbNo));
        // 检查单身是否有多个不同的供应商银行卡
        Set<String> bodyBanks = new HashSet<>();
        // Collects distinct non-empty line card numbers. More than one card is refused, and the
        // head SupAccountNo_ must be in the set; e.g. lines with card A twice pass when the head
        // has A, while lines with no card leave the set empty and fail the match.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String bankCard = cdsTranB.getString("BankNo_");
            if (!Utils.isEmpty(bankCard))
                bodyBanks.add(bankCard);
        }
        if (bodyBanks.size() > 1)
            throw new DataValidateException("付款单身出现多张银行卡，不允许多卡同时发起转账");
        // 判断单头的供应商信息是否与单身一致
        String bankCard = cdsTranH.getString("SupAccountNo_");
        if (Utils.isEmpty(bankCard))
            throw new DataValidateException("供应商银行卡号 不允许为空");
        if (!bodyBanks.stream().anyMatch(item -> item.equals(bankCard)))
            throw new DataValidateException("单身、单头银行卡号不一致，不满足转账支付条件");
        String bankName = cdsTranH.getString("SupAccountBank_");
        if (Utils.isEmpty(bankName))
            throw new DataValidateException("供应商开户银行 不允许为空");
        String bankUser = cdsTranH.getString("SupPayeeName_");
        if (Utils.isEmpty(bankUser))
            throw new DataValidateException("供应商银行户名 不允许为空");

        // 非正式环境不允许调用银行接口
        if (!ServerConfig.isServerMaster()) {
            // Outside the master server this returns false with a message and no bank call; payAP
            // does not read this result and still unlocks and returns true.
            log.warn("非正式环境不允许调用银行接口");
            dataOut().setMessage("非正式环境不允许调用银行接口");
            return false;
        }

        // Dispatch on the configured deal type; types other than the two handled here fall through
        // and return true with no transfer.
        BankInfoEntity.DealType dealtype = bankConfig.getDealType();
        switch (dealtype) {
            case 海峡银行:
                ResponseData transfer = null;
                // A supplier bank name equal to this literal uses BankTransfer1, any other uses
                // BankTransfer2. Lines with this number and card get the trade number, time and
                // bank message; the BankTransfer2 path also sets TradeStatus_ to 待处理 before the
                // result below is applied.
                if ("海峡银行".equals(bankName)) {
                    // 海峡银行转账
                    transfer = new BankTransfer1(entity.getAccountNo_(), entity.getAccountName_(),
                            bankCard, bankUser).transfer(bankConfig.getPrefixHost(), totalAmount, tbNo,
                                    prePassword);
                    final String bizNo = transfer.getBizNo();
                    final Datetime time = new Datetime();
                    final String msg = (String) transfer.getItems().get("ReturnMsg");
                    EntityMany.open(this, Apcashb.class, where -> {
                        where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                    }).updateAll(item -> {
                        item.setBankTradeNo_(bizNo);
                        item.setTradeTime_(time);
                        item.setTradeInfo_(msg);
                    });
                } else {
                    // 转账至其他银行
                    transfer = new BankTransfer2(entity.getAccountNo_(), entity.getAccountName_(),
                            bankCard, bankUser).transfer(bankConfig.getPrefixHost(), totalAmount, tbNo,
                                    prePassword);
                    final String bizNo = transfer.getBizNo();
                    final Datetime time = new Datetime();
                    final String msg = (String) transfer.getItems().get("ReturnMsg");
                    EntityMany.open(this, Apcashb.class, where -> {
                        where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                    }).updateAll(item -> {
                        item.setBankTradeNo_(bizNo);
                        item.setTradeTime_(time);
                        item.setTradeInfo_(msg);
                        item.setTradeStatus_(Apcashb.TradeStatus.待处理.ordinal());
                    });
                }

                // 根据银行返回码更新交易状态
                ReturnCodeEnum returnCode = ReturnCodeEnum.getEnum((String) transfer.getItems().get("ReturnCode"));
                switch (returnCode) {
                    case 交易成功1:
                    case 交易成功:
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll(item -> {
                            item.setTradeStatus_(Apcashb.TradeStatus.交易成功.ordinal());
                        });
                        break;
                    case 银行已受理:
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll(item -> {
                            item.setTradeStatus_(Apcashb.TradeStatus.受理中.ordinal());
                        });
                        break;
                    default:
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll(item -> {
                            item.setTradeStatus_(Apcashb.TradeStatus.交易失败.ordinal());
                        });
                        break;
                }
                log.info("银行卡{}，收款人 {}， 转账金额 {}，执行结果 {}", bankCard, bankUser, totalAmount,
                        returnCode.name());
                break;
            // A session token is cached in Redis under boc plus the terminal, customer and
            // operator ids and reused. When none is cached, a sign-in with the caller's password
            // runs, and the token is stored for 13 minutes only if the response code is B001.
            case 中国银行:
                // 先登录,从缓存中读取密钥,如果过期就重新登录
                String key = String.join(":", "boc",
                        bankConfig.getTerminateId(),
                        bankConfig.getCustomerId(),
                        bankConfig.getOperatorId());
                String token = null;
                try (Jedis redis = JedisFactory.getJedis()) {
                    token = redis.get(key);
                }
                if (Utils.isEmpty(token)) {
                    SignIn.SignInRequest signInRequest = new SignIn.SignInRequest(
                            bankConfig.getPrefixHost(),
                            bankConfig.getTerminateId(),
                            Utils.getNumRandom(10),
                            bankConfig.getCustomerId(),
                            bankConfig.getOperatorId());
                    signInRequest.setPassword(prePassword);
                    SignIn.SignInResponse response = signInRequest.request();
                    if (response.status()
                            .rspcod()
                            .equals(BocReturnCode.B001.name())) {
                        token = response.token();
                        // 密钥缓存13分钟
                        try (Jedis redis = JedisFactory.getJedis()) {
                            redis.setex(key, 60 * 13, token);
                        }
                    }
                }

                // 快捷支付代发
                String insid = String.join("", this.getCorpNo(), tbNo);
                // The instruction id is the corp number followed by the document number, cut to 32
                // characters; e.g. a 6-character corp and a 30-character number keep the first 32
                // characters.
                if (insid.length() > 32) {
                    insid = insid.substring(0, 32);
                }
                QuickShip.QuickShipRequest ship = new QuickShip.QuickShipRequest(
                        bankConfig.getPrefixHost(),
                        bankConfig.getTerminateId(),
                        Utils.getNumRandom(10),
                        bankConfig.getCustomerId(),
                        bankConfig.getOperatorId(),
                        insid,
                        token);
                ship.setFrActnam(entity.getAccountName_())
                        .setFrActacn(entity.getAccountNo_());

                // 获取本单位信息，仅 FPL 来源的单位支持代发
                String idNum = "";
                // The corp must exist in OurInfoList; only corps whose Original_ is FPL may use
                // this payout, and all others get an error.
                OurInfoEntity ourinfo = OurInfoList.get(this.getCorpNo())
                        .orElseThrow(() -> new CorpNotFindException(this.getCorpNo()));
                if (ourinfo.getOriginal_().ordinal() == Original.FPL.ordinal()) {
                    // 查询收款人身份证号
                    MysqlQuery query = new MysqlQuery(this);
                    // The payee's identity number comes from p_payee_register by payee name and
                    // card; no row or an empty number is an error.
                    query.add("select * from %s", "p_payee_register");
                    query.addWhere().eq("payee_name_", bankUser).eq("bank_card_", bankCard).build();
                    query.open();
                    if (query.eof()) {
                        throw new DataValidateException(String.format("未查找到 %s 的身份证号", bankUser));
                    }
                    idNum = query.getString("identity_card_");
                    if (Utils.isEmpty(idNum)) {
                        throw new DataValidateException(String.format("未查找到 %s 的身份证号", bankUser));
                    }
                    // 收款人信息
                    ship.setToactn(bankCard) // 收款人账号
                            .setToname(bankUser) // 收款人户名
                            .setPydcur("CNY") // 收款币种
                            .setPydamt(String.valueOf(totalAmount)) // 收款金额
                            .setToidtp("01") // 收款人证件类型，01为身份证
                            .setTobank(bankName) // 收款人银行
                            .setToidet(idNum);// 身份证号
                    // One payment of the whole total; amounts are sent with String.valueOf, e.g.
                    // 1234.5 is sent as 1234.5.
                    ship.setPybcur("CNY") // 汇款人币种
                            .setPybnum("1") // 汇款笔数
                            .setPybamt(String.valueOf(totalAmount));// 业务总金额
                    // 判断是否为同行，同行为7，他行为6
                    if (bankName.contains("中国银行"))
                        ship.setCrdtyp("7");
                    else
                        ship.setCrdtyp("6");
                    // 汇款用途：EH 运费
                    ship.setFurinfo("EH");// 汇款附言
                    ship.setUseinf(String.join(" ", "运费", tbNo));// 用途信息
                    // The scheduled transfer date is today, formatted yyyyMMdd.
                    ship.setTrfdate(new FastDate().format("yyyyMMdd"));// 预约转账日期

                    QuickShip.QuickShipResponse response = ship.request();
                    QuickShip.QuickShipRs rs = (QuickShip.QuickShipRs) response.bizResponse();
                    // Success needs a business response and code B001: lines become 受理中 with the
                    // response insid as trade number. Otherwise lines become 交易失败 with the bank's
                    // message.
                    if (rs != null && response.status().rspcod().equals(BocReturnCode.B001.name())) {
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll(item -> {
                            item.setTradeStatus_(Apcashb.TradeStatus.受理中.ordinal());
                            item.setBankTradeNo_(rs.insid());
                            item.setTradeTime_(new Datetime());
                            item.setTradeInfo_(rs.status().rspmsg());
                        });
                    } else {
                        EntityMany.open(this, Apcashb.class, where -> {
                            where.eq("TBNo_", tbNo).eq("BankNo_", bankCard);
                        }).updateAll(item -> {
                            item.setTradeStatus_(Apcashb.TradeStatus.交易失败.ordinal());
                            item.setTradeTime_(new Datetime());
                            item.setTradeInfo_(response.status().rspmsg());
                        });
                    }
                    log.info("银行卡{}，收款人 {}， 转账金额 {}，执行结果 {}", bankCard, bankUser, totalAmount,
                            response.status().rspmsg());
                } else {
                    throw new DataValidateException("目前仅支持呈链");
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void updateCP(String tbNo, int it, TBStatusEnum status, String apNo, double billAmount)
            throws WorkingException, ServiceExecuteException, DataValidateException {
        // 读取应付对账单明细
        MysqlQuery ds = new MysqlQuery(this);
        // Updates one payable line, given by bill number and line, for a payment status change,
        // then rewrites the payable head's BillAmount_ as the sum of its lines. A missing bill
        // throws; a missing line number skips the line update but still recomputes the head.
        ds.add("select * from %s", "cpbillb");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(tbNo));
        ds.open();
        if (ds.eof()) {
            throw new DataValidateException(String.format("应付对账单 %s 不存在", tbNo));
        }

        // 更新指定序号的明细
        if (ds.locate("It_", it)) {
            ds.edit();
            // Confirming sets the line fully offset (BillAmount_ = Amount_). Otherwise BillAmount_
            // becomes 0, except for lines whose source is itself an AP document, which get that
            // document's RemainAmount_ − Amount_; e.g. remaining 0 and amount 500 gives −500.
            if (status == TBStatusEnum.已生效) {
                // 已生效时以明细金额作为冲账金额
                ds.setValue("BillAmount_", ds.getDouble("Amount_"));
            } else {
                // 判断是否应付款单
                if (TBType.AP.name().equals(ds.getString("SrcTB_"))) {
                    MysqlQuery dsAP = new MysqlQuery(this);
                    dsAP.add("select RemainAmount_,Amount_ from %s", "APCashH");
                    dsAP.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(ds.getString("SrcNo_")));
                    dsAP.open();
                    ds.setValue("BillAmount_", dsAP.getDouble("RemainAmount_") - dsAP.getDouble("Amount_"));
                } else {
                    ds.setValue("BillAmount_", 0);
                }
            }
            // Line status becomes 已冲账 on confirm and 待冲账 otherwise; APNo_ is empty when called
            // from a revert.
            ds.setValue("APStatus_", status == TBStatusEnum.已生效 ? CPBillBEntity.APStatusEnum.已冲账 : CPBillBEntity.APStatusEnum.待冲账);
            ds.setValue("APNo_", apNo);
            ds.post();
        }

        // 明细单据冲回累计金额
        double totalBill = ds.records().stream().mapToDouble((DataRow r) -> r.getDouble("BillAmount_")).sum();
        ds.clear();
        ds.add("select * from %s", "cpbillh");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(tbNo));
        ds.open();
        if (ds.eof()) {
            throw new DataValidateException(String.format("应付对账单 %s 不存在", tbNo));
        }
        ds.edit();
        ds.setValue("BillAmount_", totalBill);
        ds.post();
    }

    private void UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException,
            ServiceExecuteException, SupNotFindException {
        // 异步调用时不检查作废权限
        boolean isAsync = this.dataIn().head().getBoolean("isAsync");
        // 测试权限
        PassportRecord ps = new PassportRecord(this, "acc.ap.manage");
        DataValidateException.stopRun("您没有付款单作废权限，不允许作废！", !ps.isRecycle() && !isAsync);
        // 打开单据
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // Cancels a draft. A cancelled or confirmed document is refused, so a confirmed one must
        // be reverted first, as directUpdateStatus does. The head becomes 已作废 with SyncStatus_ 0,
        // linked AR bill records are reset to 未处理, wallet payments are queued with false, and a
        // history line is written.
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }

        // 将付款单改为已作废
        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已作废);
        cdsTranH.setValue("SyncStatus_", 0);// 重置同步状态
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 还原关联票据的处理状态
        cdsTranB.first();
        // Lines without BillNumber_ are skipped, and a number with no ArBillEntity is ignored.
        while (cdsTranB.fetch()) {
            String billNumber = cdsTranB.getString("BillNumber_");
            if (Utils.isEmpty(billNumber)) {
                continue;
            }
            EntityOne<ArBillEntity> arbillOne = EntityOne.open(this, ArBillEntity.class, billNumber);
            // 存在时
            if (!(arbillOne.isEmpty())) {
                arbillOne.update(r -> {
                    r.setProcess_mode_(ArBillEntity.ProcesaModeEnum.未处理);
                    r.setEndorsee_("");
                    r.setProcess_amount_(0.0);
                    r.setAcc_no_("");
                });
            }
        }

        // 小象电子钱包付款时加入第三方支付队列
        QueueAPToThreePaymentImpl queue = null;
        if (Application.containsBean(QueueAPToThreePaymentImpl.class))
            queue = (QueueAPToThreePaymentImpl) Application.getBean(QueueAPToThreePaymentImpl.class);
        if (BankInfoEntity.DealType.小象电子钱包.name().equals(cdsTranH.getString("BankName_")) && queue != null) {
            queue.append(this, tbNo, false);
        }

        // 历史记录
        String tempStr = String.format("%s 作废了草稿状态的付款单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Sets lock_ on every listed document in one batch. Status_ is read from the head as a boolean
     * and written into the SQL as its text; the CorpNo_ check needs only the head field to be
     * present, while the updates use the caller's own corp.
     */
    public boolean updateLock() throws DataValidateException {
        DataRow head = dataIn().head();
        boolean status = head.getBoolean("Status_");
        DataValidateException.stopRun("公司别不允许为空！", !head.hasValue("CorpNo_"));

        // 更新付款单的锁定状态
        BatchScript bs = new BatchScript(this);
        // One update per dataIn() row, each followed by a semicolon, executed together.
        while (dataIn().fetch()) {
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'",
                    "APCashH", status, this.getCorpNo(),
                    escapeSqlText(dataIn().getString("TBNo_")));
            bs.addSemicolon();
        }
        bs.exec();

        return true;
    }

    /**
     * Like escapeSql, but a null value stays null.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Lists payment heads by optional filters, adds user display names, and for 已送签 documents adds
     * the workflow audit record.
     */
    public boolean Search() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("ah.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            // TBDate_To is read whenever TBDate_From is present, so callers send both bounds.
            f.byBetween("ah.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("ObjCode_")) {
            f.byField("ah.ObjCode_", headIn.getString("ObjCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("ah.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("BankName_")) {
            f.byParam(String.format("ah.BankName_=N'%s' ",
                    headIn.getString("BankName_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("ah.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("Remark_")) {
            f.byLink(new String[]{"ah.Remark_", "ah.ManageNo_"}, headIn.getString("Remark_"));
        }
        if (headIn.hasValue("OffsetStatus_")) {
            // Filtering by OffsetStatus_ also restricts the list to heads with no BillNo_.
            f.byField("ah.OffsetStatus_", headIn.getBoolean("OffsetStatus_"));
            f.byParam("ah.BillNo_='' or ah.BillNo_ is null");
        }

        // 按冲账标记筛选
        DataCell isOffsetWork = headIn.bind("isOffsetWork");
        // Only a true isOffsetWork filters to Offset_ documents; false or missing applies no
        // filter.
        if (isOffsetWork.hasValue() && isOffsetWork.getBoolean()) {
            f.byField("ah.Offset_", isOffsetWork.getBoolean());
        }

        // 增加状态条件的判断
        if (headIn.hasValue("Status_")) {
            // A Status_ above −2 selects that exact status, −2 selects every status except 已作废,
            // and lower values apply no status filter.
            if (headIn.getInt("Status_") > -2) {
                f.byField("ah.Status_", headIn.getInt("Status_"));
            } else if (headIn.getInt("Status_") == -2) {
                f.byParam(String.format("ah.Status_<>%d", TBStatusEnum.已作废.ordinal()));
            }
        }
        if (headIn.hasValue("OriAmount_From") && headIn.hasValue("OriAmount_To")) {
            f.byBetween("ah.OriAmount_", headIn.getDouble("OriAmount_From"), headIn.getDouble("OriAmount_To"));
        }

        //超级查询方案
        if (headIn.hasValue("SuperSearchText_")) {
            f.byLink(new String[]{"ah.ObjCode_", "ah.ObjName_"}, headIn.getString("SuperSearchText_"));
        }
        // 标准查询方案
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"ah.Remark_", "ah.Subject_", "ah.SupAccountBank_", "ah.TBNo_", "ah.BankName_"}, headIn.getString("SearchText_"));
        }

        // 按明细的管理编号查询
        if (headIn.hasValue("manage_no_")) {
            // manage_no_ matches heads that have any line whose ManageNo_ contains the text,
            // through an EXISTS subquery; %% in the format gives a literal %.
            SqlText sqlText = new SqlText("exists(select UID_ from %s b", "APCashB");
            sqlText.add("where b.CorpNo_='%s' and b.TBNo_=ah.TBNo_ and b.ManageNo_ like '%%%s%%')", this.getCorpNo(), escapeSql(headIn.getString("manage_no_")));
            f.byParam(sqlText.text());
        }

        // 隐藏历史资料
        Variant ADay = new Variant();
        // With history hiding on, only heads dated within the last ADay days are listed;
        // isHideHistoryData fills ADay.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("ah.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        f.add("select * from %s ah", "APCashH");
        f.setOrderText("order By ah.TBNo_,ah.TBDate_");
        MysqlQuery cdsTmp = f.open();

        while (cdsTmp.fetch()) {
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", UserList.getName(appUser));

            // 更新人
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", UserList.getName(updateUser));

            // 业务员
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName", UserList.getName(salesCode));
            cdsTmp.setValue("Name_", UserList.getName(salesCode));

            // 送签中的单据取审核记录
            if (cdsTmp.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                // Line breaks in the audit record become non-breaking spaces so it displays on one
                // line.
                DataRow result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this, DataRow.of("TBNo_", cdsTmp.getString("TBNo_"), "data", "")).getHeadOutElseThrow();
                String record = result.getString("result");
                cdsTmp.setValue("CheckRecord", record.replace("<br>", "&nbsp;"));// 转换字串
            }
        }
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 查询供应商应付余额
    public boolean Download_AccAmount() {
        // Builds a current-month supplier balance report from AC_Amount2. It first carries last
        // month's non-zero closing balances into this month for accounts that have no row yet;
        // each carried row starts with InitAmount_ and EndAmount_ equal to last month's EndAmount_
        // and zero movement.
        DataRow headIn = this.dataIn().head();
        String ym = new FastDate().format("yyyyMM");// 当前年月
        String lastMonth = new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth(); // 上一个月
        // The carry-forward INSERT … SELECT skips accounts already present for this month, so
        // calling the report again does not duplicate rows.
        BatchScript bs = new BatchScript(this);
        // 将上一期的期末余额复制到本期的期初
        bs.add("insert into %s(CorpNo_,YM_,ParentCode_,AccCode_,InitAmount_,DrAmount_,", "AC_Amount2");
        bs.add("CrAmount_,ProfitAmount_,EndAmount_,UpdateUser_,UpdateDate_,UpdateKey_)");
        bs.add("select AA.CorpNo_,'%s',AA.ParentCode_,AA.AccCode_,AA.EndAmount_,0,0,0,", ym);
        bs.add("AA.EndAmount_,'%s',getdate(),newid() from %s AA", this.getUserCode(), "AC_Amount2");
        bs.add("inner join %s AC on AA.CorpNo_=AC.CorpNo_ and AA.AccCode_=AC.Code_", "AccType2");
        bs.add("and AA.CorpNo_='%s' and AA.YM_='%s' and AA.EndAmount_<>0 and not exists(", getCorpNo(), lastMonth);
        bs.add("select AccCode_ from %s where CorpNo_=N'%s' and YM_='%s' and AccCode_=AA.AccCode_)",
                "AC_Amount2", getCorpNo(), ym);
        bs.exec();

        // 取得供应商的期初余额资料
        String rootCode = AccBaseFactory.get(this).ACC_2100_ROOT();// 供应商根科目
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("aa.CorpNo_", this.getCorpNo());
        f1.byField("aa.ParentCode_", rootCode);
        f1.byField("sc.Disable_", false);
        f1.byField("aa.YM_", ym);
        // 无查询文字时按供应商分类查询
        boolean hasSearchText = !"".equals(headIn.getString("SearchText_").trim());
        // The supplier category filter applies only when there is no search text.
        if (!hasSearchText && headIn.hasValue("ObjType_")) {
            f1.byField("sc.ObjType_", headIn.getString("ObjType_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f1.byLink(new String[]{"sc.Code_", "sc.ShortName_", "sc.Name_", "sc.PYCode_", "sc.Tel1_", "sc.Remark_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f1.add("select aa.AccCode_,at2.Name_ as AccName,aa.InitAmount_,");
        f1.add("aa.DrAmount_,aa.CrAmount_,aa.ProfitAmount_,aa.EndAmount_,sc.*");
        f1.add("from %s sc ", "supinfo");// 供应商
        f1.add("inner join %s aa on sc.CorpNo_=aa.CorpNo_ and sc.AccCode_=aa.AccCode_ ", "AC_Amount2");
        f1.add("inner join %s at2 on aa.CorpNo_=at2.CorpNo_ and aa.AccCode_=at2.Code_ ", "AccType2");
        f1.setOrderText("order By sc.Code_");
        MysqlQuery cdsAmount = f1.open();

        double initAmount = 0, drAmount = 0, crAmount = 0, endAmount = 0;

        // 按供应商分类
        this.dataOut().fields().add("IsType_");
        // With a category and no search text, category rows from PdmTools are listed first,
        // GetObjTypeAmount fills each one's sums, and these sums go into the totals; supplier rows
        // are then appended and added to the same totals.
        if (!hasSearchText && headIn.exists("ObjType_")) {
            PdmTools.getObjTypeList(this, this.dataOut(), headIn.getString("ObjType_"), "ShortName_");
            this.dataOut().first();
            while (dataOut().fetch()) {
                /*统计供应商分类的金额
                   计算出每个分类的期初,本期增加,本期减少,当前余额的合计*/
                GetObjTypeAmount(dataOut().getString("Code_"));
                initAmount += dataOut().getDouble("InitAmount_");
                drAmount = drAmount + dataOut().getDouble("DrAmount_");
                crAmount = crAmount + dataOut().getDouble("CrAmount_");
                endAmount = endAmount + dataOut().getDouble("EndAmount_");
            }
        }
        // 设置供应商资料
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            this.dataOut().append().current().copyValues(cdsAmount.current());
            initAmount += cdsAmount.getDouble("InitAmount_");
            drAmount += cdsAmount.getDouble("DrAmount_");
            crAmount += cdsAmount.getDouble("CrAmount_");
            endAmount += cdsAmount.getDouble("EndAmount_");
        }
        // 显示没有应付款余额的供应商
        if (this.dataIn().head().getBoolean("IsShow_")) {
            // IsShow_ adds active suppliers that have no AC_Amount2 row under the root for this
            // month, with all four amounts set to zero.
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("sc.CorpNo_", this.getCorpNo());
            f2.byField("sc.Disable_", false);
            if (headIn.hasValue("ObjType_")) {
                f2.byField("sc.ObjType_", headIn.getString("ObjType_"));
            }
            if (headIn.hasValue("SearchText_")) {
                f2.byLink(new String[]{"sc.Code_", "sc.ShortName_", "sc.Name_", "sc.PYCode_", "sc.Tel1_", "sc.Remark_"},
                        headIn.getString("SearchText_"));
            }
            if (headIn.hasValue("MaxRecord_")) {
                f2.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
            }
            f2.add("select at2.Name_ as AccName,sc.*");
            f2.add("from %s sc ", "supinfo");// 供应商
            f2.add("inner join %s at2 on sc.CorpNo_=at2.CorpNo_ and sc.AccCode_=at2.Code_",
                    "AccType2");
            f2.add("and not exists(select AccCode_ from %s ", "AC_Amount2");
            f2.add("where CorpNo_='%s' and YM_=N'%s' and sc.AccCode_=AccCode_ and ParentCode_=N'%s') ",
                    this.getCorpNo(), ym, rootCode);
            MysqlQuery cdsTmp = f2.open();

            // 生成供应商资料
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                this.dataOut().append().current().copyValues(cdsTmp.current());
                this.dataOut().setValue("InitAmount_", 0);
                this.dataOut().setValue("DrAmount_", 0);
                this.dataOut().setValue("CrAmount_", 0);
                this.dataOut().setValue("EndAmount_", 0);
            }
        }

        // 当前月份需提示时设置提示标记
        if (TAppACLockedSet.GetCostWarningk(this, new Datetime().getYearMonth())) {
            this.dataOut().head().setValue("toAccWarn_", true);
        }

        // 计算合计行
        dataOut().append();
        // The total row is marked by AccCode_ 合计 and holds the running sums gathered above.
        dataOut().setValue("AccCode_", "合计");
        dataOut().setValue("InitAmount_", initAmount);
        dataOut().setValue("DrAmount_", drAmount);
        dataOut().setValue("CrAmount_", crAmount);
        dataOut().setValue("EndAmount_", endAmount);
        dataOut().post();

        return true;
    }

    // 按供应商分类，统计该分类的期初，期末余额
    private void GetObjTypeAmount(String ObjType) {
        // Sums AC_Amount2 balances of active suppliers in one category for the current month and
        // writes them onto the current dataOut row. A trailing * is appended when the category
        // contains none.
        BuildQuery f = new BuildQuery(this);
        f.byField("aa.CorpNo_", this.getCorpNo());
        f.byField("aa.ParentCode_", 2100);
        f.byField("sc.Disable_", false);
        f.byField("aa.YM_", new FastDate().format("yyyyMM"));
        // 按供应商分类
        if (Utils.pos("*", ObjType) == 0) {
            ObjType = ObjType + "*";
        }
        f.byField("sc.ObjType_", ObjType);
        f.add("select sum(aa.InitAmount_) as InitAmount,sum(aa.DrAmount_) as DrAmount,");
        f.add("sum(aa.CrAmount_) as CrAmount,sum(aa.EndAmount_) as EndAmount");
        f.add("from %s sc ", "supinfo");// 供应商
        f.add("inner join %s aa on sc.CorpNo_=aa.CorpNo_ and sc.AccCode_=aa.AccCode_ ",
                "AC_Amount2");

        MysqlQuery cdsAmount = f.open();
        if (!cdsAmount.eof()) {
            this.dataOut().setValue("InitAmount_", cdsAmount.getDouble("InitAmount"));
            this.dataOut().setValue("DrAmount_", cdsAmount.getDouble("DrAmount"));
            this.dataOut().setValue("CrAmount_", cdsAmount.getDouble("CrAmount"));
            this.dataOut().setValue("EndAmount_", cdsAmount.getDouble("EndAmount"));
        }
    }


    // 下载摘要（科目）
    public boolean paidDownload() throws WorkingException, ServiceExecuteException {
        // Lists paid projects of this corp. EnableAR_ true returns only AR-enabled projects,
        // otherwise EnableAP_ true returns only AP-enabled ones, otherwise all of them.
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Code_")) {
            f.byField("Code_", headIn.getString("Code_"));
        }
        if (headIn.hasValue("EnableAR_")) {
            f.byField("EnableAR_", headIn.getBoolean("EnableAR_"));
        }
        if (headIn.hasValue("EnableAP_")) {
            f.byField("EnableAP_", headIn.getBoolean("EnableAP_"));
        }
        if (headIn.hasValue("searchText_")) {
            f.byLink(new String[]{"Code_", "Name_", "EnableAR_", "EnableAP_", "Group_", "System_", "Remark_"}, headIn.getString("searchText_"));
        }
        f.add("Select * from %s ", "paidproject");
        f.setOrderText("order by It_");
        MysqlQuery ds = f.open();


        // 检测是否搜索过，必须和查询条件一致
        boolean hasSearch = headIn.hasValue("Code_") || headIn.hasValue("searchText_");

        // 自动创建缺省摘要
        if (ds.eof() && !hasSearch) {
            // When the corp has no projects and neither Code_ nor searchText_ was given, nine
            // built-in projects are created. The two booleans set AR and AP use, e.g. 商品采购 is
            // AP-only and 商品销售 AR-only.
            appendDefaultPaid(ds, "商品采购", false, true);
            appendDefaultPaid(ds, "商品销售", true, false);
            appendDefaultPaid(ds, "商品退货", true, true);
            appendDefaultPaid(ds, "期初开帐", true, true);
            appendDefaultPaid(ds, "余额调整", true, true);
            appendDefaultPaid(ds, "应收登记", true, false);
            appendDefaultPaid(ds, "应收调整", true, false);
            appendDefaultPaid(ds, "应付登记", false, true);
            appendDefaultPaid(ds, "应付调整", false, true);
        }


        ds.first();

        while (ds.fetch()) {
            if (headIn.getBoolean("EnableAR_")) {
                if (ds.getBoolean("EnableAR_")) {
                    this.dataOut().append();
                    this.dataOut().copyRecord(ds.current());
                }
            } else if (headIn.getBoolean("EnableAP_")) {
                if (ds.getBoolean("EnableAP_")) {
                    this.dataOut().append();
                    this.dataOut().copyRecord(ds.current());
                }
            } else {
                this.dataOut().append();
                this.dataOut().copyRecord(ds.current());
            }
        }

        return true;
    }

    private void appendDefaultPaid(MysqlQuery ds, String name, boolean AR, boolean AP) throws WorkingException, ServiceExecuteException {
        // Each built-in project gets It_ 1, System_ true, group 系统内置, and a code from GetObjCode,
        // which creates a matching object type.
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("It_", 1);
        ds.setValue("Code_", this.GetObjCode(name));
        ds.setValue("Name_", name);
        ds.setValue("System_", true);
        ds.setValue("EnableAR_", AR);
        ds.setValue("EnableAP_", AP);
        ds.setValue("Group_", "系统内置");
        ds.setValue("Remark_", "");
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();

    }

    public boolean paidAppend() throws WorkingException, ServiceExecuteException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {

            // Creates one paid project. When IsDefault_ is set, existing defaults of the same side
            // lose the flag first; It_ defaults to the next number; a duplicate name is refused;
            // then an object-type code is created and the row inserted.
            String name = this.dataIn().head().getString("Name_");
            DataRow headIn = this.dataIn().head();
            boolean isDef = headIn.getBoolean("IsDefault_");

            if (isDef) {
                // 按应收还是应付来检测在同一个类别中是否存在默认档案，存在的话取消该档案的默认状态
                SqlWhere where = SqlWhere.create(this, PaidProjectEntity.class);
                // AR_ and AP_ each add a condition, so both narrow the reset to projects enabled
                // for both; with neither set, no side condition is added at all.
                if (headIn.getBoolean("AR_")) {
                    where.eq("EnableAR_", true);
                }
                if (headIn.getBoolean("AP_")) {
                    where.eq("EnableAP_", true);
                }
                EntityMany.open(this, PaidProjectEntity.class, where.build()).updateAll(item -> item.setIsDefault_(false));
            }

            // 生成 It 序号
            MysqlQuery cdsTmp = new MysqlQuery(this);
            int it = headIn.getInt("It_");
            // It_ 0 means automatic: highest existing It_ + 1, with ifnull giving 1 for a corp
            // with no projects; e.g. a highest value of 7 gives 8.
            if (it == 0) {
                cdsTmp.add("select (ifnull(max(It_),0)) as It_ from %s where CorpNo_=N'%s'", "paidproject", this.getCorpNo());
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    it = cdsTmp.getInt("It_") + 1;
                } else {
                    it = 1;
                }
            }

            // 检查 Name是否存在
            EntityOne<PaidProjectEntity> entity = EntityOne.open(this, PaidProjectEntity.class, where -> where.eq("Name_", name));
            // The name check runs before GetObjCode, so a duplicate name does not create an object
            // type.
            if (entity.isPresent()) {
                throw new DataValidateException(String.format("摘要 %s 已经存在，不允许重复建立！", name));
            }

            // 初始化数据后插入数据
            String code = GetObjCode(name);
            int recNo = it;
            entity.orElseInsert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setIt_(recNo);
                item.setCode_(code);
                item.setName_(name);
                item.setSystem_(false);
                item.setEnableAR_(headIn.getBoolean("AR_"));
                item.setEnableAP_(headIn.getBoolean("AP_"));
                item.setGroup_(headIn.getString("Group_"));
                item.setRemark_(headIn.getString("Remark_"));
                item.setIsDefault_(isDef);
                item.setOffset_(headIn.getBoolean("Offset_"));
                item.onInsertPost(this);
            });

            this.dataOut().head().setValue("Code_", code);
            tx.commit();
            return true;
        }
    }


    // 申请摘要编码
    private String GetObjCode(String Name) throws ServiceExecuteException {
        // Asks PdmServices.TAppObjType.Append to add an object type under PCode_ 1004 with this
        // name and returns its Code_; a failed call throws through getHeadOutElseThrow.
        DataRow headIn = DataRow.of("PCode_", "1004", "Name_", Name, "Remark_", "(自动建立)", "IgnoreError", true);
        return PdmServices.TAppObjType.Append.callLocal(this, headIn).getHeadOutElseThrow().getString("Code_");
    }

    public boolean paidModify() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {

            // Updates a paid project by Code_ and renames its object type to match. The default
            // reset here reads EnableAR_ and EnableAP_, whereas paidAppend reads AR_ and AP_.
            DataRow headIn = dataIn().head();
            boolean isDef = headIn.getBoolean("IsDefault_");

            if (isDef) {
                // 按应收还是应付来检测在同一个类别中是否存在默认档案，存在的话取消该档案的默认状态
                SqlWhere where = SqlWhere.create(this, PaidProjectEntity.class);
                if (headIn.getBoolean("EnableAR_")) {
                    where.eq("EnableAR_", true);
                }
                if (headIn.getBoolean("EnableAP_")) {
                    where.eq("EnableAP_", true);
                }
                EntityMany.open(this, PaidProjectEntity.class, where.build()).updateAll(item -> item.setIsDefault_(false));
            }

            String code = headIn.getString("Code_");

            EntityOne<PaidProjectEntity> entity = EntityOne.open(this, PaidProjectEntity.class, code);
            if (entity.isEmpty()) {
                throw new DataValidateException(String.format("摘要 %s 不存在，无法执行修改动作！", code));
            }
            // 对摘要档案进行修改
            entity.update(item -> {
                item.setIt_(headIn.getInt("It_"));
                item.setName_(headIn.getString("Name_"));
                item.setGroup_(headIn.getString("Group_"));
                item.setRemark_(headIn.getString("Remark_"));
                if (headIn.exists("EnableAR_")) {
                    item.setEnableAR_(headIn.getBoolean("EnableAR_"));
                }
                if (headIn.exists("EnableAP_")) {
                    item.setEnableAP_(headIn.getBoolean("EnableAP_"));
                }
                if (headIn.exists("System_")) {
                    item.setSystem_(headIn.getBoolean("System_"));
                }
                item.setIsDefault_(isDef);
                item.setOffset_(headIn.getBoolean("Offset_"));
            });

            // 检查同类摘要中名称是否重复
            EntityMany<PaidProjectEntity> entityMany = EntityMany.open(this, PaidProjectEntity.class, where -> {
                where.eq("Name_", headIn.getString("Name_"));
                // A present EnableAP_ checks for duplicates among AP projects, otherwise among AR
                // projects. The updated row counts itself, so a size above 1 means another project
                // has the same name.
                if (headIn.hasValue("EnableAP_")) {
                    where.eq("EnableAP_", true);
                } else {
                    where.eq("EnableAR_", true);
                }
            });
            DataValidateException.stopRun("该摘要已存在，请重新修改！", entityMany.size() > 1);

            // 对往来对象类别进行修改
            EntityOne<ObjectTypeEntity> entityObj = EntityOne.open(this, ObjectTypeEntity.class, code)
                    .isEmptyThrow(() -> new DataValidateException(String.format("摘要 %s 对应的往来对象类别不存在，无法执行修改动作！", code)));

            entityObj.update(item -> item.setName_(headIn.getString("Name_")));
            tx.commit();
            return true;
        }
    }

    // 删除摘要（科目）
    public boolean paidDelete() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            // Deletes the project and its object type; a missing object type throws. A missing
            // project returns false with a message and nothing is committed.
            String code = dataIn().head().getString("Code_");

            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("Code_", code);
            f.add("select * from %s", "paidproject");
            MysqlQuery ds = f.open();
            if (!ds.eof()) {
                ds.delete();

                EntityOne<ObjectTypeEntity> entityObj = EntityOne.open(this, ObjectTypeEntity.class, code)
                        .isEmptyThrow(() -> new DataValidateException(String.format("摘要 %s 对应的往来对象类别不存在，无法执行删除动作！", code)));
                entityObj.delete();

                tx.commit();
                return true;
            }
            this.setMessage("未找到此摘要，请检查！");
            return false;
        }
    }


    // 查询应收应付明细资料
    public boolean getARAPDetail() {
        // Both branches copy one balance row into the head, then list confirmed Offset_ documents
        // of that type; any TB_ other than AR is handled as AP.
        String tb = this.dataIn().head().getString("TB_");
        if (tb.equals(TBType.AR.name())) {
            this.getARAPAmount();
            this.getARAPDetailA(TBType.AR.name(), true);

        } else {
            this.getARAPAmount();
            this.getARAPDetailA(TBType.AP.name(), true);
        }
        return true;
    }

    // 查询银行明细资料
    public boolean getBankDetail() {
        // 查询期初资料
        this.getBankAmount();
        // 收入明细
        this.getARAPDetailA(TBType.AR.name(), false);
        // 支出明细
        this.getARAPDetailA(TBType.AP.name(), false);

        return true;
    }

    // 查询应收应付期初资料
    public boolean getARAPAmount() {
        // Copies one ARAPamount row of the object into the head; without YM_ rows of several
        // months can match and only one is copied.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("ObjCode_", this.dataIn().head().getString("ObjCode_"));
        if (this.dataIn().head().exists("YM_")) {
            f.byField("YM_", this.dataIn().head().getInt("YM_"));
        }
        f.add("select * from %s", "ARAPamount");
        MysqlQuery ds = f.open();

        if (!ds.eof()) {
            this.dataOut().head().copyValues(ds.current());
        }
        return true;
    }

    // 查询银行期初资料
    public boolean getBankAmount() {
        // The input key is BankName, matched against BankCode_.
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("BankCode_", headIn.getString("BankName"));
        if (headIn.hasValue("YM_")) {
            f.byField("YM_", headIn.getInt("YM_"));
        }
        f.add("select * from %s", "BankAmount");
        MysqlQuery ds = f.open();

        if (!ds.eof()) {
            this.dataOut().head().copyValues(ds.current());
        }
        return true;
    }

    // 从 ARCashH 或 APCashH 查询收付款明细
    private void getARAPDetailA(String tb, boolean flag) {
        // Lists confirmed documents of one type for one object code from ARCashH or APCashH,
        // limited to Offset_ documents when flag is true. Rows are labelled 实收 or 实付, or 收入 or 支出
        // when filtered by bank, and Amount_ is taken from OriAmount_.
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = dataIn().head();

        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", tb);
        f.byField("Final_", true);
        if (flag) {
            f.byField("Offset_", true);
        }
        f.byField("ObjCode_", headIn.getString("ObjCode_"));
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("BankName")) {
            f.byField("BankName_", headIn.getString("BankName"));
        }
        String Table_ARAP;
        if (tb.equals(TBType.AR.name())) {
            Table_ARAP = "ARCashH";
        } else {
            Table_ARAP = "APCashH";
        }
        f.add("select * from %s", Table_ARAP);
        f.setOrderText("order by TBDate_");
        MysqlQuery ds = f.open();

        ds.first();
        while (ds.fetch()) {
            this.dataOut().append();
            if (tb.equals(TBType.AR.name())) {
                this.dataOut().setValue("TB_", "实收");
                if (headIn.hasValue("BankName")) {
                    this.dataOut().setValue("TB_", "收入");
                }
            } else {
                this.dataOut().setValue("TB_", "实付");
                if (headIn.hasValue("BankName")) {
                    this.dataOut().setValue("TB_", "支出");
                }
            }
            this.dataOut().copyRecord(ds.current(), "TBNo_", "TBDate_", "Subject_", "AppUser_", "AppDate_", "UpdateUser_", "UpdateDate_", "Remark_", "ObjCode_", "ObjName_");
            this.dataOut().setValue("Amount_", ds.getDouble("OriAmount_"));
            this.dataOut().post();
        }
    }

    public boolean getAPInfo() throws DataValidateException {
        // Loads the per-supplier summary, then drops rows: IsNoTrade_ removes rows whose six
        // amounts are all zero, and IsEndAmount_ removes rows with a zero closing balance. Sort
        // picks descending InitAmount_ or AddAmount_, and any other value sorts by EndAmount_.
        DataValidateException.stopRun("未收到需要查找的起始年月！", !dataIn().head().hasValue("YMFrom_"));
        DataValidateException.stopRun("未收到需要查找的截止年月！", !dataIn().head().hasValue("YMTo_"));
        getAPInfoByYMFromTo();
        boolean IsNoTrade = dataIn().head().getBoolean("IsNoTrade_");
        boolean IsEndAmount = dataIn().head().getBoolean("IsEndAmount_");
        dataOut().first();
        while (dataOut().fetch()) {
            if ((IsNoTrade && dataOut().getDouble("InitAmount_") == 0 && dataOut().getDouble("AddAmount_") == 0 && dataOut().getDouble("BackAmount_") == 0 && dataOut().getDouble("ActualAmount_") == 0 && dataOut().getDouble("AdjAmount_") == 0 && dataOut().getDouble("EndAmount_") == 0) || (IsEndAmount && dataOut().getDouble("EndAmount_") == 0)) {
                dataOut().delete();
            }
        }
        if (dataIn().head().hasValue("Sort")) {
            if ("InitAmount".equals(dataIn().head().getString("Sort"))) {
                dataOut().setSort("InitAmount_ DESC");
            } else if ("AddAmount".equals(dataIn().head().getString("Sort"))) {
                dataOut().setSort("AddAmount_ DESC");
            } else {
                dataOut().setSort("EndAmount_ DESC");
            }
        }
        return true;
    }

    // 根据 YM_ 取开始月与结束月之间的所有供应商的合计余额
    public boolean getAPInfoByYMFromTo() {
        // Sums ARAPamount movements per supplier between YMFrom_ and YMTo_, then adds the opening
        // balance of YMFrom_, the closing balance of YMTo_ and the January balance of the current
        // year, each by locating the supplier in a separate query.
        BuildQuery builder = new BuildQuery(this);
        MysqlQuery cdsInit = new MysqlQuery(this);
        MysqlQuery cdsJanuary = new MysqlQuery(this);
        MysqlQuery cdsEnd = new MysqlQuery(this);

        DataRow headIn = this.dataIn().head();

        String ym1 = headIn.getString("YMFrom_");
        String ym2 = headIn.getString("YMTo_");
        builder.byField("a.CorpNo_", this.getCorpNo());
        builder.byBetween("a.YM_", ym1, ym2);
        builder.byField("a.TB_", headIn.getString("TB_"));
        if (headIn.hasValue("Disable_"))
            builder.byField("si.Disable_", headIn.getBoolean("Disable_"));
        if (headIn.hasValue("SupCode_")) {
            builder.byField("si.Code_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("SupName_")) {
            builder.byField("si.ShortName_", headIn.getString("SupName_"));
        }
        if (headIn.hasValue("SearchText_")) {
            builder.byLink(new String[]{"si.Code_", "si.PYCode_", "si.ShortName_", "si.Contact_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Currency_")) {
            builder.byField("a.Currency_", headIn.getString("Currency_"));
        }

        boolean hasSearchText = !"".equals(headIn.getString("SearchText_").trim());
        if (!hasSearchText && !headIn.hasValue("SupCode_") && headIn.hasValue("ObjType_") && !headIn.getBoolean("isExport")) {
            builder.byField("si.ObjType_", headIn.getString("ObjType_"));
        }
        // 隐藏历史资料
        Variant day = new Variant();
        boolean hideHistoryData = HideHistory.isHideHistoryData(this, day);
        if (hideHistoryData) {
            // With history hiding, YM_ must be at or after the month that follows the cutoff date
            // of today minus the configured days.
            builder.byParam(String.format("a.YM_>=%s", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1).getYearMonth()));
        }

        builder.add("select a.UID_,a.CorpNo_,a.YM_,a.ObjCode_,a.TB_,a.Remark_,si.Name_,si.ShortName_,sum(a.AddAmount_) as AddAmount_,");
        builder.add("sum(a.AddCrCpAmount_) as AddCrCpAmount_,sum(a.BackCrCpAmount_) as BackCrCpAmount_,");
        builder.add("sum(a.BackAmount_) as BackAmount_,sum(a.ActualAmount_) as ActualAmount_,sum(a.AdjAmount_) as AdjAmount_,");
        builder.add("sum(a.TaxAmount_) as TaxAmount_,sum(a.BillAmount_) as BillAmount_,si.Code_,si.Remark_ as SupRemark,si.ObjType_");
        builder.add("from %s a", "ARAPamount");
        builder.add("inner join %s si on si.CorpNo_=a.CorpNo_ and si.Code_=a.ObjCode_", "supinfo");
        // GROUP BY is passed as order text so it is placed after the WHERE clause that byField and
        // byBetween build.
        builder.setOrderText("group by a.ObjCode_ order by a.ObjCode_");
        MysqlQuery ds = builder.open();

        OpenInitAndEndDetail(cdsInit, ym1, headIn.getString("Currency_"), hideHistoryData, day);
        // Closing balances are read without history hiding.
        OpenInitAndEndDetail(cdsEnd, ym2, headIn.getString("Currency_"), false, day);
        OpenInitAndEndDetail(cdsJanuary, new FastDate().format("yyyy01"), headIn.getString("Currency_"), hideHistoryData, day);

        dataOut().fields().add("IsType_");
        // Same category condition as the filter above; category rows with their sums come before
        // the supplier rows.
        if (!hasSearchText && !headIn.hasValue("SupCode_") && headIn.hasValue("ObjType_") && !headIn.getBoolean("isExport")) {
            PdmTools.getObjTypeList(this, dataOut(), headIn.getString("ObjType_"), "ShortName_");
            dataOut().first();
            while (dataOut().fetch()) {
                GetObjTypesumAmount(dataOut().getString("Code_"), ym1, ym2, headIn.getString("Currency_"), hideHistoryData, day);
            }
        }

        String dateFrom = new Datetime(ym1).toMonthBof().getDate();
        String dateTo = new Datetime(ym2).toMonthEof().getDate();
        BatchCache<ObjectTypeEntity> typeList = EntityQuery.findBatch(this, ObjectTypeEntity.class);

        ds.first();
        while (ds.fetch()) {
            dataOut().append().current().copyValues(ds.current());

            // 按每 4 位一级向上拼接类别名称
            String objType = dataOut().getString("ObjType_");
			// Builds a category label from nested codes, 4 characters per level: each pass names
			// the current code and drops its last 4 characters, stopping at 4. A 12-character code
			// gives name(first 8 characters)-name(full code), and the top 4-character level is
			// never named. The code 1002 alone gives 未分类.
			String objName = "1002".equals(objType) ? "未分类" : null;
            while (objType.length() > 4) {
                String temp = typeList.getOrDefault(ObjectTypeEntity::getName_, objType);
                objName = objName != null ? String.join("-", temp, objName) : temp;
                objType = objType.substring(0, objType.length() - 4);
            }
            dataOut().setValue("ObjName_", objName);

            // Opening and closing default to zero, so a supplier missing from those lookups shows
            // 0; JanuaryAmount_ stays unset in that case.
            dataOut().setValue("InitAmount_", 0);
            dataOut().setValue("EndAmount_", 0);

            dataOut().setValue("TBDate_From", dateFrom);
            dataOut().setValue("TBDate_To", dateTo);
            dataOut().setValue("Currency_", headIn.getString("Currency_"));
            // 将期初、期末合并
            if (cdsInit.locate("ObjCode_", ds.getString("ObjCode_")))
                dataOut().setValue("InitAmount_", cdsInit.getDouble("InitAmount_"));
            if (cdsEnd.locate("ObjCode_", ds.getString("ObjCode_")))
                dataOut().setValue("EndAmount_", cdsEnd.getDouble("EndAmount_"));
            if (cdsJanuary.locate("ObjCode_", ds.getString("ObjCode_")))
                dataOut().setValue("JanuaryAmount_", cdsJanuary.getDouble("InitAmount_"));

            // 该帐套的备注取供应商备注
            if ("184022".equals(this.getCorpNo()))
                dataOut().setValue("Remark_", ds.getString("SupRemark"));
        }
        return true;
    }

    public DataSet getExportDetail(IHandle handle, DataSet dataIn) throws DataValidateException, DataQueryException {
        // Joins heads with their lines for every TBNo_ in the dataIn rows and adds user and
        // account names; an empty dataIn is refused.
        DataValidateException.stopRun("单号不允许为空！", dataIn.eof());
        List<String> tbNos = new ArrayList<>();
        dataIn.records().forEach(row -> {
            tbNos.add(row.getString("TBNo_"));
        });

        BuildQuery builder = new BuildQuery(this);
        builder.add("select h.*,b.It_,b.Subject_ as BSubject_,b.Amount_ as BAmount");
        builder.add("from %s h", "APCashH");
        builder.add("inner join %s b", "APCashB");
        builder.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        builder.byField("h.CorpNo_", getCorpNo());
        builder.byRange("h.TBNo_", tbNos.toArray(new String[0]));

        MysqlQuery query = builder.openReadonly();
        query.first();
        while (query.fetch()) {
            query.setValue("AppName_", UserList.getName(query.getString("AppUser_")));
            query.setValue("UpdateName_", UserList.getName(query.getString("UpdateUser_")));
            query.setValue("SellsName_", UserList.getName(query.getString("SalesCode_")));
            String accCode = query.getString("AccCode_");
            if (!Utils.isEmpty(accCode)) {
                query.setValue("AccName_", FinanceTools.GetAccName(this, accCode));
            }
        }
        return query.setState(1).disableStorage();
    }

    public boolean supAnalysis() throws DataValidateException {
        // Summarises one delivery unit's confirmed receipts (TranA2H TB_ AB) and returns (BG) per
        // supplier: AddAmount_ from AB, BackAmount_ from BG and TotalAmount_ = AB − BG, e.g. 1000
        // and 150 give 850.
        DataRow headIn = dataIn().head();
        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun("发货单位不允许为空！", "".equals(recCode));

        BuildQuery builder = new BuildQuery(this);
        builder.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            builder.byParam(String.format("TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }
        // AB 蓝字，BG 红字
        builder.byParam("TB_ in('AB','BG')");

        builder.byField("RecCode_", recCode);
        builder.byField("Final_", true);
        builder.add("select SupCode_,");
        builder.add("sum(case when TB_='AB' then TOriAmount_ else 0 end) as AddAmount_,");
        builder.add("sum(case when TB_='BG' then TOriAmount_ else 0 end) as BackAmount_,");
        builder.add("sum(case when TB_='AB' then TOriAmount_ else -TOriAmount_ end) as TotalAmount_");
        builder.add("from %s", "TranA2H");
        builder.setOrderText("group by SupCode_");
        builder.open();
        dataOut().appendDataSet(builder.dataSet());

        BatchCache<SupInfoEntity> supCache = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut().fetch())
            dataOut().setValue("SupName_",
                    supCache.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
        return true;
    }

    public boolean detailExportExcel() throws DataValidateException {
        // Line-level export for the same delivery unit: confirmed AB and BG lines with the
        // ManageNo_ of each line's purchase order, without history hiding.
        DataRow headIn = dataIn().head();
        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun("发货单位不允许为空！", "".equals(recCode));

        BuildQuery builder = new BuildQuery(this);
        builder.byField("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // AB 蓝字，BG 红字
        builder.byParam("h.TB_ in('AB','BG')");

        builder.byField("h.RecCode_", recCode);
        builder.byField("b.Final_", true);
        builder.add("select ph.ManageNo_,h.SupCode_,h.TBDate_,b.* from %s as b ", "TranA2B");
        builder.add("inner join %s as h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
        builder.add("left join %s as ph on ph.CorpNo_=b.CorpNo_ and ph.TBNo_=b.PurNo_", "PurH");
        builder.open();
        dataOut().appendDataSet(builder.dataSet());

        BatchCache<SupInfoEntity> supCache = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut().fetch())
            dataOut().setValue("SupName_",
                    supCache.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
        return true;
    }

    public boolean supDetail() throws DataValidateException {
        // Lines for one supplier and delivery unit. BG lines get Num_ and OriAmount_ negated so
        // they read as returns, e.g. a BG line of 3 units worth 90 shows −3 and −90.
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun("收款供应商不允许为空！", "".equals(supCode));
        DataValidateException.stopRun("发货单位不允许为空！", "".equals(recCode));

        // AB 蓝字，BG 红字
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,h.TBDate_,h.TB_ from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        ds.add("where h.CorpNo_='%s'", this.getCorpNo());
        ds.add("and h.TBDate_ between '%s' and '%s'", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        ds.add("and h.TB_ in('AB','BG') and h.SupCode_='%s' and h.RecCode_='%s' and h.Final_=1", escapeSqlText(supCode),
                escapeSqlText(recCode));
        Variant day = new Variant();
        if (HideHistory.isHideHistoryData(this, day)) {
            ds.add("and h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString());
        }
        ds.open();

        dataOut().appendDataSet(ds);
        while (dataOut().fetch()) {
            if (TBType.BG.name().equals(dataOut().getString("TB_"))) {
                dataOut().setValue("Num_", -dataOut().getDouble("Num_"));
                dataOut().setValue("OriAmount_", -dataOut().getDouble("OriAmount_"));
            }
        }
        return true;
    }

    public boolean Update_PayRemark() throws DataValidateException {
        // Numbers of type AB or BG are updated in TranA2H, any other TB_ value in APCashH; a
        // number that is not found is ignored.
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("错误的调用：单号不允许为空！", !headIn.hasValue("TBNo_"));
        String remark = headIn.getString("Remark_");
        String payRemark = headIn.getString("PayRemark_");
        String tb = headIn.getString("TB_");
        String table;
        if (TBType.AB.name().equals(tb) || TBType.BG.name().equals(tb))
            table = "TranA2H";
        else
            table = "APCashH";
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and TBNo_='%s'", escapeSqlText(headIn.getString("TBNo_")));
        ds.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("Remark_", remark);
            ds.setValue("PayRemark_", payRemark);
            ds.post();
        }
        return true;
    }

    /**
     * 查询采购订单对帐单开票情况
     */
    public boolean searchDABill() throws DataValidateException {
        // Lists confirmed purchase orders (PurH, TB_ DA, Status_ 1) with three derived sums: s1 is
        // confirmed payments per order through APCashB.DANo_, s2 is confirmed AB receipt amounts
        // per order, and s3 is the lowest and highest Finish_ of the order lines.
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));

        String supCode = headIn.getString("SupCode_");

        BuildQuery builder = new BuildQuery(this);
        builder.byField("h.CorpNo_", this.getCorpNo());
        builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        builder.byField("h.TB_", TBType.DA.name());
        if (!Utils.isEmpty(supCode)) {
            builder.byField("h.SupCode_", supCode);
        }
        builder.byField("h.Status_", 1);
        if (headIn.hasValue("TBNo_")) {
            builder.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            builder.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("OutDate_From") && headIn.hasValue("OutDate_To")) {
            builder.byBetween("h.ReceiveDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if (headIn.hasValue("Type_")) {
            // Type_ 0 means paid less than received, 1 means paid equals received with something
            // received, and any other value means nothing received.
            switch (headIn.getString("Type_")) {
                case "0":
                    builder.byParam("ifnull(s1.APAmount_,0)<ifnull(s2.ABAmount_,0)");
                    break;
                case "1":
                    builder.byParam("ifnull(s1.APAmount_,0)=ifnull(s2.ABAmount_,0) and ifnull(s2.ABAmount_,0)>0");
                    break;
                default:
                    builder.byParam("ifnull(s2.ABAmount_,0)=0");
                    break;
            }
        }
        //是否结案
        if (headIn.hasValue("Finish_")) {
            // Finish_ 0 means some line has Finish_ 0, 1 means every line has 1, and any other
            // value means some line has 2.
            switch (headIn.getString("Finish_")) {
                case "0":
                    builder.byParam("s3.MinFinish=0");
                    break;
                case "1":
                    builder.byParam("s3.MinFinish=1 and s3.MaxFinish=1");
                    break;
                default:
                    builder.byParam("s3.MaxFinish=2");
                    break;
            }
        }
        builder.add("select h.SupCode_,h.TBNo_,h.ManageNo_,h.TBDate_,h.ReceiveDate_,h.Amount_,h.Currency_,h.Remark_,");
        builder.add("s2.ABAmount_,s1.APAmount_,s3.MaxFinish,s3.MinFinish from %s h", "PurH");
        builder.add("left join (select b.CorpNo_,b.DANo_,sum(b.Amount_) as APAmount_");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APCashH", "APCashB");
        builder.add("where h.CorpNo_='%s'", this.getCorpNo());
        if (!Utils.isEmpty(supCode)) {
            builder.add("and h.ObjCode_='%s'", escapeSqlText(supCode));
        }
        builder.add("and h.Status_=%s and b.DANo_<>'' and b.DANo_ is not null group by b.DANo_)s1", TBStatusEnum.已生效.ordinal());
        builder.add("on s1.CorpNo_=h.CorpNo_ and s1.DANo_=h.TBNo_");
        builder.add("left join (select b.CorpNo_,b.PurNo_,sum(b.OriAmount_) as ABAmount_");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H", "TranA2B");
        builder.add("where h.CorpNo_='%s'", this.getCorpNo());
        if (!Utils.isEmpty(supCode)) {
            builder.add("and h.SupCode_='%s'", escapeSqlText(supCode));
        }
        builder.add("and h.TB_='%s' and h.Status_=1 and b.PurNo_<>'' and b.PurNo_ is not null group by b.PurNo_)s2", TBType.AB.name());
        builder.add("on s2.CorpNo_=h.CorpNo_ and s2.PurNo_=h.TBNo_");

        builder.add("left join(select h.CorpNo_,h.TBNo_,max(b.Finish_) as MaxFinish,min(b.Finish_) as MinFinish");
        builder.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH", "PurB");
        builder.add("where h.CorpNo_='%s'", this.getCorpNo());
        if (!Utils.isEmpty(supCode)) {
            builder.add("and h.SupCode_='%s'", escapeSqlText(supCode));
        }
        builder.add("and h.Status_=1 group by h.TBNo_)s3");
        builder.add("on s3.CorpNo_=h.CorpNo_ and s3.TBNo_=h.TBNo_");

        builder.setOrderText("order by h.TBDate_,h.TBNo_");
        builder.openReadonly();
        dataOut().appendDataSet(builder.dataSet());

        BatchCache<SupInfoEntity> supCache = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("SupName_",
                    supCache.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
            // FinishName is 已完成 when every line is 1, otherwise 未完成 when some line is 0, otherwise
            // 已结案. NotPayAmount_ is the order Amount_ minus the paid sum, e.g. 1000 − 300 = 700.
            if (dataOut().getInt("MinFinish") == 1 && dataOut().getInt("MaxFinish") == 1) {
                dataOut().setValue("FinishName", "已完成");
            } else
                dataOut().setValue("FinishName", dataOut().getInt("MinFinish") == 0 ? "未完成" : "已结案");
            dataOut().setValue("NotPayAmount_", dataOut().getDouble("Amount_") - dataOut().getDouble("APAmount_"));
        }
        return true;
    }

    // 采购单已生效的付款记录
    public boolean getDetailAP() throws DataValidateException {
        // Confirmed payment lines that reference the purchase order through DANo_.
        DataRow headIn = this.dataIn().head();
        String purNo = headIn.getString("PurNo_");
        DataValidateException.stopRun("采购单号不允许为空！", Utils.isEmpty(purNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.TBDate_,h.BankName_,h.Remark_,b.Amount_,b.Subject_");
        ds.add("from %s b", "APCashB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "APCashH");
        ds.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.DANo_", purNo).eq("h.Status_", TBStatusEnum.已生效).build();
        ds.openReadonly();

        this.dataOut().appendDataSet(ds);
        return true;
    }

    // 采购单已生效的进货明细
    public boolean getDetailIn() throws DataValidateException {
        // Confirmed AB receipt lines of the order, each with the ordered quantity from its PurB
        // line.
        DataRow headIn = this.dataIn().head();
        String purNo = headIn.getString("PurNo_");
        DataValidateException.stopRun("采购单号不允许为空！", Utils.isEmpty(purNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("t.CorpNo_", this.getCorpNo());
        f.byField("t.PurNo_", purNo);
        f.byField("t.Final_", true);
        f.add("select t.TBNo_,t.It_,t.Desc_,t.Spec_,t.PartCode_,t.Num_,t.Unit_,t.OriUP_,t.OriAmount_,ph.ManageNo_,");
        f.add("pb.Num_ as DANum_,t.Remark_");
        f.add("from %s t", "TranA2B");
        f.add("inner join %s d on t.CorpNo_=d.CorpNo_ and t.TBNo_=d.TBNo_ and d.TB_='%s'", "TranA2H",
                TBType.AB.name());
        f.add("inner join %s pb on t.CorpNo_=pb.CorpNo_ and t.PurNo_=pb.TBNo_ and t.PurIt_=pb.It_", "PurB");
        f.add("inner join %s ph on pb.CorpNo_=ph.CorpNo_ and ph.TBNo_=pb.TBNo_", "PurH");
        f.openReadonly();

        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 明细
    public boolean getDetailDA() throws DataValidateException {
        // Order lines with received and outstanding quantities, plus the order-level paid sum over
        // all payment lines with this DANo_ and the unpaid rest; every line repeats the same
        // order-level amounts, e.g. order 1000 and paid 400 show NotPayAmount_ 600.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("采购单号不允许为空！", Utils.isEmpty(tbNo));
        // 转义后再拼入 SQL
        tbNo = tbNo.replace("\\", "\\\\").replace("'", "''");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,b.OriAmount_,b.InNum_,(b.Num_-b.InNum_) as NotFNum,");
        ds.add("ifnull(s.Amount_,0) as PayAmount_,h.TOriAmount_,(h.TOriAmount_-ifnull(s.Amount_,0)) as NotPayAmount_");
        ds.add("from %s h", "PurH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        ds.add("left join (select sum(Amount_) as Amount_,CorpNo_,DANo_ from %s where CorpNo_='%s' and DANo_='%s')s",
                "APCashB", this.getCorpNo(), tbNo);
        ds.add("on s.CorpNo_=h.CorpNo_ and s.DANo_=h.TBNo_");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.add("order by b.It_");
        ds.openReadonly();

        this.dataOut().appendDataSet(ds);
        return true;
    }

    // 产生付款单
    public boolean createAP() throws DataValidateException, TBNoNotFindException, SupNotFindException,
            WorkingException {
        // Creates a draft offset payment for one supplier from purchase-order rows in dataIn: each
        // row becomes a line against its order, and the head total is the sum of those lines.
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("供应商代码不允许为空！", Utils.isEmpty(supCode));

        DataSet dataIn = this.dataIn();
        // 获取一个付款单号
        try (Transaction tx = new Transaction(this);) {
            // A new number is drawn every time; AllowEof=true means no line is seeded for it.
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.AP);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // 打开付款单主单明细
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            cdsTranH.append();
            cdsTranH.setValue("TBDate_", new FastDate());
            cdsTranH.setValue("DueDate_", new FastDate());
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", TBType.AP.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("SalesCode_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.setValue("CostCorpNo_", "");
            cdsTranH.setValue("Status_", TBStatusEnum.未生效);
            cdsTranH.setValue("ObjType_", 0);
            cdsTranH.setValue("Subject_", "商品采购");
            cdsTranH.setValue("ObjCode_", supCode);
            cdsTranH.setValue("Offset_", true);
            cdsTranH.setValue("Final_", false);

            // 供应商资料字段赋值
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            // A missing supplier has already thrown SupNotFindException; name and bank fields come
            // from its master record.
            cdsTranH.setValue("ObjName_", supInfo.getShortName_());
            cdsTranH.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            cdsTranH.setValue("SupAccountBank_", supInfo.getSupAccountBank_());

            // 币别、汇率赋值
            double exRate = EntityQuery.findOne(this, CurrencyHeadEntity.class, supInfo.getCurrency_())
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1d);
            // ExRate_ is the currency's NewRate_, or 1 when the currency is unknown.
            cdsTranH.setValue("Currency_", supInfo.getCurrency_());
            cdsTranH.setValue("ExRate_", exRate);
            // getDefaultBank throws when no default bank is set.
            String bankName = this.getDefaultBank();
            cdsTranH.setValue("BankName_", bankName);

            cdsTranH.setValue("OriAmount_", 0);
            cdsTranH.setValue("Amount_", 0);
            cdsTranH.post();
            double oriAmount = 0;
            // 循环生成明细
            while (dataIn.fetch()) {
                // PayType_ is a pay fraction: a missing or unparsable value becomes 1, and
                // anything outside the range 0 (exclusive) to 1 is clamped to 1.
                double payType = Utils.strToDoubleDef(dataIn.getString("PayType_"), 1);
                if (payType > 1 || payType <= 0) {
                    payType = 1;
                }
                // 未付金额与采购单金额不相等时按未付金额付款，否则 付款金额 = 采购单金额*预付款方式
                double daAmount = dataIn.getDouble("DAAmount_");
                double notPayAmount = dataIn.getDouble("Amount_");
                double amount = notPayAmount;
                // The fraction applies only when the unpaid amount equals the order total.
                // Example: order 1000, unpaid 1000 and PayType_ 0.3 give 300, while unpaid 700
                // gives 700.
                if (daAmount == notPayAmount) {
                    amount = notPayAmount * payType;
                }

                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("DANo_", dataIn.getString("TBNo_"));
                cdsTranB.setValue("Subject_", "采购订单冲账" + dataIn.getString("TBNo_"));
                cdsTranB.setValue("Amount_", amount);
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();

                oriAmount += cdsTranB.getDouble("Amount_");
            }

            cdsTranH.edit();
            // Same totals rule as save, with or without the FrmCurrencyRate menu.
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("OriAmount_", oriAmount);
            } else {
                // 本位币金额
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                // 原币金额
                cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this,
                        currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.post();

            // 将生成的单号第一时间返回
            this.dataOut().head().copyValues(cdsTranH.current());
            // 付款单细单不需重新查询，直接由该服务返回
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }

        return true;
    }

    // 获取凭证主单内容
    public boolean getVoucherData() throws DataValidateException, ServiceExecuteException {
        // Builds voucher data: the head joins the payment with its supplier, and the lines join
        // each payment line with its purchase-order lines.
        String tbNo = this.dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("付款单号不允许为空！", Utils.isEmpty(tbNo));
        // 转义后再拼入 SQL
        tbNo = tbNo.replace("\\", "\\\\").replace("'", "''");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBNo_,h.ObjCode_,h.TBDate_,h.OriAmount_,s.ShortName_,s.SupAccountNo_,s.Mobile_,s.Tel1_,");
        cdsTmp.add("h.AppUser_ from %s h", "APCashH");
        cdsTmp.add("inner join %s s on h.CorpNo_=s.CorpNo_ and h.ObjCode_=s.Code_", "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTmp.openReadonly();
        this.dataOut().head().copyValues(cdsTmp.current());
        this.dataOut().head().setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));

        // 凭证细单内容
        cdsTmp.clear();
        cdsTmp.add("select pb.DANo_,pb.Amount_,b.It_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,b.OriAmount_,h.TOriAmount_,");
        cdsTmp.add("b.Remark_ as RemarkB,h.ManageNo_ from %s pb", "APCashB");
        cdsTmp.add("inner join %s b on pb.CorpNo_=b.CorpNo_ and pb.DANo_=b.TBNo_", "PurB");
        cdsTmp.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        cdsTmp.add("where pb.CorpNo_='%s' and pb.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTmp.add("order by pb.It_,b.TBNo_,b.It_");
        cdsTmp.openReadonly();
        String daNo = "";
        // Rows come ordered by payment line, then order line. The first row's order summary goes
        // to the head Remark_. When DANo_ changes, the row appended last (the previous order's
        // final row) gets the new order's summary before the new row is appended.
        while (cdsTmp.fetch()) {
            if (!"".equals(daNo) && !daNo.equals(cdsTmp.getString("DANo_"))) {
                this.dataOut().setValue("Remark_", this.getDAInfo(cdsTmp.current(), tbNo));
            }
            if (cdsTmp.recNo() == 1) {
                this.dataOut().head().setValue("Remark_", this.getDAInfo(cdsTmp.current(), tbNo));
            }
            this.dataOut().append().copyRecord(cdsTmp.current());
            daNo = cdsTmp.getString("DANo_");
        }
        return true;
    }

    /**
     * Formats one order summary: order number and total, a pay fraction read from ManageNo_ as a
     * number (0 shows 0预付, 0.3 shows 30%), this line's amount, and 首付款 when no other payment
     * references the order, otherwise 尾款.
     */
    private String getDAInfo(DataRow record, String tbNo) {
        String daNo = record.getString("DANo_");
        // 转义后再拼入 SQL
        String daNoSql = daNo.replace("\\", "\\\\").replace("'", "''");
        double payType = record.getDouble("ManageNo_");
        double amount = record.getDouble("Amount_");
        double oriAmount = record.getDouble("TOriAmount_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select TBNo_ from %s", "APCashB");
        // tbNo arrives already escaped by getVoucherData, and the order number is escaped above.
        ds.add("where CorpNo_='%s' and TBNo_<>'%s' and DANo_='%s'", this.getCorpNo(), tbNo, daNoSql);
        ds.openReadonly();

        String result = String.format("采购单号：%s　采购金额：%s　预付方式：%s　本次付款：%s　支付阶段：%s", daNo,
                Utils.formatFloat("#.##", oriAmount),
                payType == 0 ? "0预付" : Utils.formatFloat("#.##", Utils.roundTo(payType * 100, -2)) + "%",
                Utils.formatFloat("#.##", amount),
                ds.eof() ? "首付款" : "尾款");
        return result;
    }

    private String getDefaultBank() throws WorkingException, DataValidateException {
        // Returns the default bank name from scmbank; an error is raised when none is set.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Name_ from %s", "scmbank");
        ds.add("where CorpNo_='%s' and IsDefault_=1", this.getCorpNo());
        ds.openReadonly();

        if (ds.eof()) {
            throw new DataValidateException("请先到银行资料设置中设置默认银行！");
        }
        return ds.getString("Name_");
    }

    private void GetObjTypesumAmount(String objType, String ymFrom, String ymTo, String currency,
                                     boolean hideHistory, Variant day) {
        // Fills a category row: movement sums from suppliers joined with ARAPamount over the
        // period, the opening balance of YMFrom, the closing balance of YMTo and the January
        // balance of the current year, each restricted to suppliers whose ObjType_ starts with the
        // category.
        BuildQuery f = new BuildQuery(this);
        MysqlQuery cdsInit = new MysqlQuery(this);
        MysqlQuery cdsEnd = new MysqlQuery(this);
        MysqlQuery cdsJanuary = new MysqlQuery(this);
        String newObjType = "";

        f.byField("si.CorpNo_", this.getCorpNo());
        if (this.dataIn().head().exists("Disable_")) {
            f.byField("si.Disable_", this.dataIn().head().getBoolean("Disable_"));
        }
        if (Utils.pos("*", objType) == 0) // 未含通配符时追加 *
            newObjType = objType + "*";
        f.byField("si.ObjType_", newObjType);

        f.add("select sum(ifnull(a.AddAmount_,0)) as AddAmount_,sum(ifnull(a.BackAmount_,0)) as BackAmount_,");
        f.add("sum(ifnull(a.ActualAmount_,0)) as ActualAmount_,sum(ifnull(a.AdjAmount_,0)) as AdjAmount_,");
        f.add("sum(ifnull(a.TaxAmount_,0)) as TaxAmount_,sum(ifnull(a.BillAmount_,0)) as BillAmount_");
        f.add("from %s si", "supinfo");
        f.add("left join (select CorpNo_,ObjCode_,Remark_,");
        f.add("sum(AddAmount_) as AddAmount_,sum(BackAmount_) as BackAmount_,sum(ActualAmount_) as ActualAmount_,");
        f.add("sum(AdjAmount_) as AdjAmount_,sum(TaxAmount_) as TaxAmount_,sum(BillAmount_) as BillAmount_");
        f.add("from %s ", "ARAPamount");
        if (!"".equals(currency)) // 如果外币币种有输入，则按外币统计
            f.add("where CorpNo_='%s' and TB_='AP' and YM_ between '%s' and '%s' and Currency_='%s' ",
                    this.getCorpNo(), escapeSql(ymFrom), escapeSql(ymTo), escapeSql(currency));
        else
            f.add("where CorpNo_='%s' and TB_='AP' and YM_ between '%s' and '%s' ", this.getCorpNo(), escapeSql(ymFrom), escapeSql(ymTo));
        if (hideHistory)
            f.add("and YM_>=%s",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1)
                            .getYearMonth());
        f.add("group by ObjCode_) a");
        f.add("on a.CorpNo_='%s' and si.CorpNo_=a.CorpNo_ and si.Code_=a.ObjCode_ ", this.getCorpNo());
        MysqlQuery ds = f.open();
        // 取得初期数
        this.OpenInitAndEndSum(objType, cdsInit, ymFrom, currency, hideHistory, day);
        // 取得期末数
        this.OpenInitAndEndSum(objType, cdsEnd, ymTo, currency, false, day);
        // 取得年初数
        this.OpenInitAndEndDetail(objType, cdsJanuary, new FastDate().format("yyyy01"), currency, hideHistory, day);

        // The three lookup queries each aggregate to a single row, which is read directly without
        // fetching.
        this.dataOut().setValue("JanuaryAmount_", cdsJanuary.getDouble("InitAmount_"));
        this.dataOut().setValue("InitAmount_", cdsInit.getDouble("InitAmount_"));
        this.dataOut().setValue("AddAmount_", ds.getDouble("AddAmount_"));
        this.dataOut().setValue("BackAmount_", ds.getDouble("BackAmount_"));
        this.dataOut().setValue("AdjAmount_", ds.getDouble("AdjAmount_"));
        this.dataOut().setValue("ActualAmount_", ds.getDouble("ActualAmount_"));
        this.dataOut().setValue("BillAmount_", ds.getDouble("BillAmount_"));
        this.dataOut().setValue("TaxAmount_", cdsEnd.getDouble("TaxAmount_"));
        this.dataOut().setValue("EndAmount_", cdsEnd.getDouble("EndAmount_"));
    }

    /**
     * Sums opening and closing AP balances of one month over suppliers in a category prefix,
     * optionally in one currency; with history hiding the month after the cutoff replaces the
     * given month.
     */
    private void OpenInitAndEndDetail(String objType, MysqlQuery ds, String ym, String currency, boolean hideHistory,
                                      Variant day) {
        ds.add("select ci.ObjType_,sum(aa.InitAmount_) as InitAmount_,sum(aa.EndAmount_) as EndAmount_ from %s aa",
                "ARAPamount");
        ds.add("inner join %s ci on aa.CorpNo_=ci.CorpNo_ and aa.ObjCode_=ci.Code_", "supinfo", ym);
        ds.add("where aa.CorpNo_='%s' and aa.TB_='AP'", this.getCorpNo());
        if (hideHistory)
            ds.add("and aa.YM_='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1)
                            .getYearMonth());
        else
            ds.add("and aa.YM_='%s'", ym);
        // The object type filter always applies; the currency filter only when a currency is given.
        ds.add("and ci.ObjType_ like '%s%%'", objType);
        if (!"".equals(currency))
            ds.add("and aa.Currency_='%s'", escapeSql(currency));
        ds.open();
    }

    /**
     * Same aggregate as the category overload of OpenInitAndEndDetail, used for the opening and
     * closing months.
     */
    private void OpenInitAndEndSum(String objType, MysqlQuery ds, String ym, String currency, boolean hideHistory,
                                   Variant day) {
        ds.add("select ci.ObjType_,sum(aa.InitAmount_) as InitAmount_,sum(aa.EndAmount_) as EndAmount_ from %s aa",
                "ARAPamount");
        ds.add("inner join %s ci on aa.CorpNo_=ci.CorpNo_ and aa.ObjCode_=ci.Code_", "supinfo", ym);
        ds.add("where aa.CorpNo_='%s'", this.getCorpNo());
        if (hideHistory) // 对于隐藏以前年份资料的情况，只查询最近一个月
            ds.add("and aa.YM_=%s",
                    new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1)
                            .getYearMonth());
        else
            ds.add("and aa.YM_='%s'", escapeSql(ym));
        ds.add("and aa.TB_='AP' and ci.ObjType_ like '%s%%'", objType);
        if (!"".equals(currency)) {
            ds.add("and aa.Currency_='%s'", escapeSql(currency));
        }
        ds.open();
    }

    /**
     * Per-supplier AP opening and closing balances for one month, optionally in one currency;
     * callers locate rows by ObjCode_.
     */
    private void OpenInitAndEndDetail(MysqlQuery ds, String ym,
                                      String currency, boolean hideHistory, Variant day) {
        ds.add("select ObjCode_,InitAmount_,EndAmount_ from %s", "ARAPamount");
        ds.add("where CorpNo_='%s' and TB_='AP'", getCorpNo());
        if (hideHistory) {
            ds.add("and YM_='%s'", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).inc(Datetime.DateType.Month, 1).getYearMonth());
        } else {
            ds.add("and YM_='%s'", escapeSql(ym));
        }
        if (!"".equals(currency)) {
            ds.add("and Currency_='%s'", escapeSql(currency));
        }
        ds.open();
    }

    /*
     * 功能：查询待核销应付帐款单身 参数说明： SupCode_：供应商代码，不为空 TBNo_：单号 SrcNo_：来源单号 Amount_：核销金额
     * isAPApply：是否请付核销 isAPOffset：是否按单据日期查询 SearchText_：查询关键字 SearchPayee_：收款账号
     * TBDate_From：日期（起） TBDate_To：日期（止） endorser_date_：到期日
     * MaxRecord_：记录笔数 return：待核销应付帐款单身资料
     */
    @DataValidate(value = "SupCode_", message = "供应商代码不允许为空！")
    public DataSet selectCP(IHandle handle, DataRow headIn) {
        // Finds confirmed payable lines of one supplier that are still open for offset, and
        // pre-ticks lines against Amount_. Each line's Amount_ is its unoffset part, Amount_ −
        // BillAmount_.
        String supCode = headIn.getString("SupCode_");
        double amount = headIn.getDouble("Amount_");
        boolean isAPApply = headIn.getBoolean("isAPApply");
        // 拼接到子查询中的供应商代码需转义
        String safeSupCode = supCode.replace("\\", "\\\\").replace("'", "''");

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select b.TBNo_,b.It_,b.SrcNo_,b.SrcTB_,b.Amount_-b.BillAmount_ as Amount_,b.Subject_,h.DueDate_,");
        cdsTmp.add("b.BankAccount_,b.Remark_,b.ManageNo_,b.SrcTB_ as TB_,h.TBDate_,h.Remark_ as HRemark_ from %s h", "cpbillh");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "cpbillb");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        // With isAPOffset the date range applies to TBDate_, otherwise to DueDate_.
        if (headIn.hasValue("TBDate_From")) {
            String dateFrom = headIn.getFastDate("TBDate_From").getDate();
            String dueDate = headIn.getFastDate("TBDate_To").getDate();
            if (headIn.hasValue("isAPOffset")) {
                where.between("h.TBDate_", dateFrom, dueDate); // 查询核销需用日期查询
            } else {
                where.between("h.DueDate_", dateFrom, dueDate);
            }
        }
        if (headIn.hasValue("endorser_date_")) {
            where.lte("h.DueDate_", headIn.getFastDate("endorser_date_"));
        }
        where.eq("h.SupCode_", supCode).eq("h.Final_", 1);
        // 只选择待冲帐和被请付的取出来
        if (isAPApply) {
            where.eq("b.APStatus_", CPBillBEntity.APStatusEnum.待冲账);
        } else {
            where.in("b.APStatus_", List.of(CPBillBEntity.APStatusEnum.待冲账, CPBillBEntity.APStatusEnum.已请付));
        }
        // 查询条件
        if (headIn.hasValue("TBNo_")) {
            where.like("b.TBNo_", headIn.getString("TBNo_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SrcNo_")) {
            where.eq("b.SrcNo_", headIn.getString("SrcNo_"));
        }
        // Search text matches the head remark, line remark or manage number, any one of them.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("h.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                .or().like("b.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                .or().like("b.ManageNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SearchPayee_")) { // 这里按收款账号查询
            where.like("b.BankAccount_", headIn.getString("SearchPayee_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // 排除掉已经在未生效付款单里占用了的冲账
        cdsTmp.add("and not exists(select ap.TBNo_ from %s ap", "APCashH");
        // Lines already taken by any draft payment of this supplier are excluded, so two drafts
        // cannot claim the same line; in apply mode lines in draft apply documents are excluded as
        // well.
        cdsTmp.add("inner join %s ab on ap.CorpNo_=ab.CorpNo_ and ap.TBNo_=ab.TBNo_", "APCashB");
        cdsTmp.add("where ap.CorpNo_='%s' and ap.ObjCode_='%s' and ap.Status_=%s", handle.getCorpNo(), safeSupCode, TBStatusEnum.未生效.ordinal());
        cdsTmp.add("and ab.CPNo_=b.TBNo_ and ab.CPIt_=b.It_)");
        if (isAPApply) {
            cdsTmp.add("and not exists(select ap.TBNo_ from %s ap", "apcash_applyh");
            cdsTmp.add("inner join %s ab on ap.CorpNo_=ab.CorpNo_ and ap.TBNo_=ab.TBNo_", "apcash_applyb");
            cdsTmp.add("where ap.CorpNo_='%s' and ap.ObjCode_='%s' and ap.Status_='%s'", handle.getCorpNo(), safeSupCode, TBStatusEnum.未生效.ordinal());
            cdsTmp.add("and ab.CPNo_=b.TBNo_ and ab.CPIt_=b.It_)");
        }
        // 设置最大返回笔数
        cdsTmp.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        // 绑订排序规则
        cdsTmp.add("order by b.Amount_,b.TBNo_,b.It_");
        // At most MaxRecord_ rows, 500 by default, ordered by line amount so smaller lines are
        // considered first.
        cdsTmp.openReadonly().disableStorage();
        // 剩余核销金额不小于应付金额时设为勾选状态
        while (cdsTmp.fetch()) {
            if (amount >= cdsTmp.getDouble("Amount_")) {
                cdsTmp.setValue("Check_", true);
            }
            amount = Utils.roundTo(amount - cdsTmp.getDouble("Amount_"), -2);
        }
        return cdsTmp.setState(1);
    }

    /*
     * 功能：付款单导入应付帐款单身 参数说明： APNo_：付款单号,不允许为空 ChangeAmount：付款金额是否有变更
     * PayAmount_：付款金额 Remark_：单头说明 单身：TBNo_、It_：应付帐款单号及项次 Subject_：科目
     */
    @DataValidate(value = "APNo_", message = "付款单号不允许为空！")
    public DataSet importCP(IHandle handle, DataSet dataIn) {
        // Adds selected payable lines to an existing payment as offset lines with Amount_ 0 and
        // BillAmount_ equal to the open amount. The payment amount is reset first when
        // ChangeAmount is given, and all lines are renumbered at the end. Returns the UID_ of the
        // last line added.
        DataRow headIn = dataIn.head();
        String apNo = headIn.getString("APNo_");
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "APCashB");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", apNo).build();
        dsB.add("order by It_");
        dsB.open();
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "APCashH");
        dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", apNo).build();
        dsH.open();
        // 若单头的金额有变更，去掉没核销的，这句在拷贝前位置，拷贝后dsb金额就变了
        if (headIn.hasValue("ChangeAmount")) {
            // Amount_为PayAmount_加单身BillAmount_之和，OriAmount_也一样
            dsH.edit();
            // Example: PayAmount_ 500 with existing lines offsetting 300 gives 800 for both head
            // totals and for the first line without a source number.
            double bSum = dsB.records().stream().mapToDouble(dr -> dr.getDouble("BillAmount_")).sum();
            double payAmount = headIn.getDouble("PayAmount_") + bSum;
            dsH.setValue("Amount_", payAmount);
            dsH.setValue("OriAmount_", payAmount);
            dsH.setValue("UpdateUser_", handle.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();
            // Only the first blank-source body row is kept. modified turns false after that row,
            // so later blank-source rows are deleted.
            boolean modified = true;
            // 首笔无来源单号的单身更新金额，其余无来源单号的单身删除
            while (dsB.fetch()) {
                if (Utils.isEmpty(dsB.getString("SrcNo_"))) {
                    if (modified) {
                        dsB.edit();
                        dsB.setValue("Amount_", payAmount);
                        dsB.post();
                    } else {
                        dsB.delete();
                    }
                    modified = false;
                }
            }
        }
        // 要记录最后新增单身的UID_
        int uid = 0;
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select TBNo_,It_,SrcTB_,SrcNo_,Amount_-BillAmount_ as Amount_,Subject_,BankAccount_,");
            cdsTmp.add("BankNo_,BankName_,Remark_,ManageNo_,APStatus_,APNo_ from %s", "cpbillb");
            cdsTmp.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", dataIn.getString("TBNo_"))
                    .eq("It_", dataIn.getString("It_")).build();
            cdsTmp.open();
            // A line already holding the same SrcNo_ and CPIt_ is skipped when SrcNo_ is
            // non-empty; payables without a source number are always appended.
            if (dsB.locate("SrcNo_;CPIt_", cdsTmp.getString("SrcNo_"), cdsTmp.getInt("It_"))) {
                if (!Utils.isEmpty(cdsTmp.getString("SrcNo_"))) {
                    continue;
                }
            }
            dsB.append();
            dsB.setValue("CorpNo_", handle.getCorpNo());
            dsB.setValue("TBNo_", apNo);
            dsB.setValue("It_", dsB.recNo());
            dsB.copyRecord(cdsTmp.current(), "Subject_", "SrcNo_", "Subject_", "BankAccount_", "BankNo_", "BankName_", "SrcTB_");
            if (dataIn.current().hasValue("Subject_")) {
                dsB.setValue("Subject_", dataIn.getString("Subject_"));
            }
            // Offset lines carry no payment amount; BillAmount_ is the payable's open part from
            // the query.
            dsB.setValue("Amount_", 0);
            dsB.setValue("BillAmount_", cdsTmp.getDouble("Amount_"));
            String cpNo = cdsTmp.getString("TBNo_");
            int cpIt = cdsTmp.getInt("It_");
            dsB.setValue("CPNo_", cpNo);
            dsB.setValue("CPIt_", cpIt);
            dsB.setValue("UpdateKey_", Utils.newGuid());
            dsB.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));// 同步管理编号
            // 已请付的应付单身关联到请付单
            if (cdsTmp.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) == CPBillBEntity.APStatusEnum.已请付) {
                // For 已请付 payables, the confirmed, not-yet-paid apply line with the same bill,
                // line and source gets this APNo_, and its number and line are stored as PFNo_ and
                // PFIt_.
                String pfNo = cdsTmp.getString("APNo_");
                // 现在假设只有一条已请付记录，关联也只关联一张
                var apCashApplyB = EntityOne.open(handle, APCashApplyBEntity.class, where -> where.eq("TBNo_", pfNo).eq("CPNo_", cpNo)
                        .eq("CPIt_", cpIt).eq("SrcNo_", cdsTmp.getString("SrcNo_")).neq("APStatus_", APCashApplyBEntity.APApplyStatusEnum.已付款)
                        .eq("Final_", true));
                if (apCashApplyB.isPresent()) {
                    apCashApplyB.update(t -> t.setAPNo_(apNo));
                    var applyBEntity = apCashApplyB.get();
                    dsB.setValue("PFNo_", applyBEntity.getTBNo_());
                    dsB.setValue("PFIt_", applyBEntity.getIt_());
                }
            }
            dsB.post();
            // UID_ is read after post, so it holds the key just assigned.
            uid = dsB.getInt("UID_");
            // Unless the caller sent Remark_, a payable remark not already inside the head remark
            // replaces the head remark; String.join with a single value returns that value.
            if (!dsH.getString("Remark_").contains(cdsTmp.getString("Remark_"))
                    && !headIn.hasValue("Remark_")) {// 导入单身的备注放到单头去
                dsH.edit();
                dsH.setValue("Remark_", String.join(",", cdsTmp.getString("Remark_")));
                dsH.post();
            }
        }
        // 重新排序项次
        dsB.first();
        // Renumbers It_ as 1 to n by position, so skipped and deleted lines leave no gaps.
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("UID_", uid);
        return dataSet.setState(1);
    }

    /*
     *
     * 功能：撤销生效并作废付款单
     * 参数说明：
     * TBNo_：单号，不为空
     */
    @DataValidate(value = "TBNo_", message = "付款单号不允许为空！")
    public DataSet directUpdateStatus(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // Reverts and then cancels a payment in one transaction. dataIn is reset, so isAsync is
        // false and the caller needs both the cancel and recycle rights. Plugins are told of the
        // revert, UpdateStatus3 reloads the reverted document and cancels it, and after the commit
        // post-processing runs twice, for 未生效 and 已作废, from the revert queries.
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsRevokeH = new MysqlQuery(handle);
        MysqlQuery cdsRevokeB = new MysqlQuery(handle);
        MysqlQuery cdsCancelH = new MysqlQuery(handle);
        MysqlQuery cdsCancelB = new MysqlQuery(handle);

        try (Transaction tx = new Transaction(handle)) {
            dataIn().clear();
            dataIn().head().setValue("TBNo_", tbNo)
                    .setValue("Status_", TBStatusEnum.未生效);
            // 撤销生效
            UpdateStatus0(cdsRevokeH, cdsRevokeB, tbNo);

            // 状态变更插件
            for (ISvrTranCRCPAPBill_UpdateStatus plugins : PluginsFactory.getPluginsList(this, ISvrTranCRCPAPBill_UpdateStatus.class)) {
                plugins.updateStatus_after(this, TBType.AP, TBStatusEnum.未生效, cdsRevokeB);
            }

            // 明细插件
            {
                Optional<TAppTranAP_Detail> pluginsOne = PluginsFactory.getPluginsOne(this, TAppTranAP_Detail.class);
                if (pluginsOne.isPresent()) {
                    pluginsOne.get().removeDetail(this, tbNo, cdsRevokeB);
                }
            }

            // 作废
            UpdateStatus3(cdsCancelH, cdsCancelB, tbNo);

            tx.commit();
        }

        subProcessing(cdsRevokeH, cdsRevokeB, tbNo, TBStatusEnum.未生效);
        subProcessing(cdsRevokeH, cdsRevokeB, tbNo, TBStatusEnum.已作废);

        return new DataSet().setState(1);
    }

    /*
     *
     * 功能：根据单身重新计算付款金额
     * 参数说明：
     * TBNo_：单号，不为空
     */
    public DataSet updateAmount(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, DataValidateException {
        // Puts the sum of all lines' BillAmount_ onto the first line's Amount_ and onto the head
        // totals, using the same currency rule as save; e.g. lines offsetting 200 and 300 make
        // both 500. No transaction is opened here.
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // 单身BillAmount_之和为单头Amount_
        double billAmount = cdsTranB.records().stream().mapToDouble(b -> b.getDouble("BillAmount_")).sum();
        cdsTranB.first();
        cdsTranB.edit();
        cdsTranB.setValue("Amount_", billAmount);
        cdsTranB.post();
        // 更新单头金额
        cdsTranH.edit();
        if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            cdsTranH.setValue("Amount_", billAmount);
            cdsTranH.setValue("OriAmount_", billAmount);
        } else {
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), billAmount));
            cdsTranH.setValue("OriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), billAmount * cdsTranH.getDouble("ExRate_")));
        }
        cdsTranH.post();
        return new DataSet().setState(1);
    }

    public boolean updateFlowH_B() throws WorkingException, TBNoNotFindException, DataValidateException {
        // Returns a document from workflow to 未生效; every status except 已生效 is accepted.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "APCashH");
        dsH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        dsH.open();
        // The head is checked before the workflow is updated, so a missing or already 已生效
        // document leaves the workflow as it is.
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        } else if (dsH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        } else {
            WorkflowConfig.updateFlowH_B(this, tbNo);
            dsH.edit();
            dsH.setValue("Status_", TBStatusEnum.未生效);
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();
            return true;
        }
    }

    public DataSet createAndFinalAP(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // One-shot flow for a supplier and a date range: builds head defaults, collects open
        // payable lines through selectCP, saves a one-line payment for their total, imports the
        // lines as offsets and confirms the payment, all inside one transaction.
        if (!headIn.hasValue("SupCode_")) {
            throw new DataValidateException("供应商代码不允许为空！");
        }

        if (!headIn.hasValue("TBDate_From")) {
            throw new DataValidateException("开始时间不允许为空！");
        }

        if (!headIn.hasValue("TBDate_To")) {
            throw new DataValidateException("截止时间不允许为空！");
        }

        try (Transaction tx = new Transaction(handle)) {
            String supCode = headIn.getString("SupCode_");
            String from = headIn.getString("TBDate_From");
            String to = headIn.getString("TBDate_To");

            // 先新增
            DataRow apH = new DataRow();

            // s3.供应商主档
            SupInfoEntity supInfo = EntityOne
                    .open(handle, SupInfoEntity.class, supCode)
                    .getElseThrow(() -> new DataValidateException(String.format("找不到供应商： %s ！", supCode)));

            apH.setValue("ObjCode_", supCode);
            apH.setValue("ObjName_", supInfo.getName_());

            // 取得本国币种信息
            String currency = supInfo.getCurrency_();
            // A supplier without a currency uses the default currency.
            if (Utils.isEmpty(currency)) {
                currency = new CurrencyRate().getDefaultCurrency(handle);
            }
            apH.setValue("Currency_", currency);

            apH.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
            apH.setValue("SupAccountBank_", supInfo.getSupAccountBank_());
            apH.setValue("SupPayeeName_", supInfo.getName_());

            // m4.默认银行账号
            BankInfoEntity bankInfo = EntityOne.open(handle, BankInfoEntity.class, e -> {
                e.eq("IsDefault_", true);
            }).getElseThrow(() -> new DataValidateException("您还未设置默认银行卡号，无法直接登记相关财务单据！"));

            // 设置银行信息
            String bankName = bankInfo.getName_();
            apH.setValue("BankName_", bankName);
            // AccCode_ comes from the default bank record, or from FinanceTools.getBankAccCode by
            // bank name when that field is blank.
            String bankAccCode = bankInfo.getAccCode_();
            if (Utils.isEmpty(bankAccCode)) {
                apH.setValue("AccCode_", FinanceTools.getBankAccCode(handle, bankName));
            } else {
                apH.setValue("AccCode_", bankAccCode);
            }

            // d6.付款项目，取启用应付且为默认的项目
            EntityOne<PaidProjectEntity> open = EntityOne.open(handle, PaidProjectEntity.class, (e) -> {
                e.eq("EnableAP_", true).eq("IsDefault_", true);
            });
            // Subject_ is the default AP paid project, or 应付登记 when there is none.
            if (open.isPresent()) {
                apH.setValue("Subject_", open.get().getName_());
            } else {
                // 默认取“应付登记”
                apH.setValue("Subject_", "应付登记");
            }

            // 默认值
            apH.setValue("TBDate_", new FastDate());
            apH.setValue("DueDate_", new FastDate());
            apH.setValue("SalesCode_", handle.getUserCode());
            apH.setValue("Offset_", true);
            Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency);
            apH.setValue("ExRate_", ch
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            apH.setValue("Final_", false);

            // 应付明细
            DataSet dataCP = selectCP(handle, DataRow.of("SupCode_", supCode, "TBDate_From", from, "TBDate_To", to));
            DataSet dataSet = new DataSet();
            // selectCP is called without Amount_, so nothing is ticked and every returned line (up
            // to 500) is imported.
            if (dataCP.eof()) {
                throw new DataValidateException("找不到应付明细！");
            }

            // 合计应付金额
            double amount = 0;
            // The total is the sum of open amounts, e.g. lines with 300 and 200 open give 500.
            for (DataRow row : dataCP) {
                dataSet.append()
                        .setValue("TBNo_", row.getString("TBNo_"))
                        .setValue("It_", row.getInt("It_"));

                amount += row.getDouble("Amount_");
            }
            apH.setValue("OriAmount_", amount);

            // dataIn is rebuilt as a save request: the head from apH and one line carrying the
            // total. TBNo_ is absent, so save draws a new number.
            dataIn().head().clear();
            dataIn().head().copyValues(apH);

            dataIn().append()
                    .setValue("Amount_", amount)
                    .setValue("Subject_", apH.getString("Subject_"));
            dataIn().setValue("It_", 1);

            this.save();

            // 更新状态欲使用的单号
            String tbNo = dataOut().head().getString("TBNo_");

            dataSet.head().setValue("APNo_", tbNo);

            // 导入+自动核销
            this.importCP(handle, dataSet);

            // 自动生效
            dataIn().head().clear();
            // Confirmation through update_status runs the normal checks and subProcessing; isAsync
            // is not set, so the finish permission applies.
            dataIn().head().setValue("TBNo_", tbNo).setValue("Status_", TBStatusEnum.已生效);
            this.update_status();
            tx.commit();
        }
        return new DataSet().setOk();
    }

    public DataSet payThirdParty(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException {
        // Delegates to the registered TAppTranAP_PayThirdParty plugin; without one the call
        // succeeds and does nothing. Input keys are tbNo and password.
        String tbNo = headIn.getString("tbNo");
        String password = headIn.getString("password");
        try (Transaction tx = new Transaction(handle)) {
            Optional<TAppTranAP_PayThirdParty> pluginsOne = PluginsFactory.getPluginsOne(this, TAppTranAP_PayThirdParty.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().execute(handle, tbNo, password);
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    public DataSet apDetail(IHandle handle, DataRow headIn) {
        // Returns the ApcashbDetailEntity rows for a number and line; with no rows an empty
        // dataset is returned.
        String tbNo = headIn.getString("tb_no_");
        String it = headIn.getString("it_");

        EntityMany<ApcashbDetailEntity> apDetailMany = EntityMany.open(handle, ApcashbDetailEntity.class, tbNo, it);
        if (apDetailMany.isEmpty()) {
            return new DataSet().setOk();
        }

        return apDetailMany.dataSet().setOk();
    }

    @Description("付款单冲账作业导入操作")
    @DataValidate(value = "APNo_", message = "付款单号不允许为空！")
    public DataSet offSetImportCP(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Imports payable lines into a confirmed payment and offsets them at once; this needs the
        // append right on acc.tran.ar.hedge. When importCP does not return state 1, its dataset is
        // returned and nothing is committed.
        PassportRecord ps = new PassportRecord(handle, "acc.tran.ar.hedge");
        DataValidateException.stopRun("您没有付款单冲账作业的新增权限，不允许导入！", !ps.isAppend());

        try (Transaction tx = new Transaction(handle)) {
            DataSet importCP = this.importCP(handle, dataIn);

            if (importCP.state() == 1) {
                DataRow headIn = dataIn.head();
                String apNo = headIn.getString("APNo_");
                // With 已生效, each imported line is marked offset against this payment and
                // RemainAmount_ is recomputed.
                this.apAmountRollback(dataIn, apNo, TBStatusEnum.已生效);

                tx.commit();
                return new DataSet().setState(1);
            } else {
                return importCP;
            }
        }
    }

    private void apAmountRollback(DataSet data, String tbNo, TBStatusEnum status) throws ServiceException, DataException {
        // Applies an offset change to a confirmed payment: lines whose CPNo_ and CPIt_ appear in
        // data as TBNo_ and It_ go through updateCP with the given status. RemainAmount_ is then
        // recomputed and refused if offsets exceed Amount_. A document that is not confirmed
        // throws.
        MysqlQuery cdsTranH = new MysqlQuery(this), cdsTranB = new MysqlQuery(this);
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        if (cdsTranH.getBoolean("Final_") && cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效) {
            // 核销
            double totalBill = 0;  // 累计本次冲账的金额
            // totalBill sums the detail lines' BillAmount_, leaving out lines matched in data when
            // status is 未生效, so RemainAmount_ reflects all offsets held by this payment after the
            // change.
            while (cdsTranB.fetch()) {
                boolean matched = data.locate("TBNo_;It_", cdsTranB.getString("CPNo_"), cdsTranB.getString("CPIt_"));
                if (matched) {
                    this.updateCP(cdsTranB.getString("CPNo_"), cdsTranB.getInt("CPIt_"), status, status == TBStatusEnum.未生效 ? "" : tbNo,
                            cdsTranB.getDouble("BillAmount_"));
                }
                if (!matched || status != TBStatusEnum.未生效)
                    totalBill += cdsTranB.getDouble("BillAmount_");
            }

            totalBill = Utils.roundTo(totalBill, -2);   // 保留两位

            // 冲账金额不允许大于付款金额，否则更新未冲金额
            if (totalBill > cdsTranH.getDouble("Amount_")) {
                throw new DataValidateException("冲账金额不允许大于付款金额");
            }
            cdsTranH.edit();
            // Example: Amount_ 1000 with kept offsets 400 and 250 gives RemainAmount_ 350.
            cdsTranH.setValue("RemainAmount_", cdsTranH.getDouble("Amount_") - totalBill);
            cdsTranH.post();
        } else {
            throw new DataValidateException(String.format("单据 %s 不是已生效状态, 请重新进入单据！", tbNo));
        }
    }


    @Description("付款单冲账作业删除操作")
    @DataValidate(value = "APNo_", message = "付款单号不允许为空！")
    public DataSet offSetDelete(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // Removes one line from a payment that is not fully offset. download loads it, the other
        // lines are copied back into dataIn renumbered 1 to n with their plain Subject1_, the
        // removed line's payable is released through apAmountRollback, and save rewrites the
        // document. Lines with a positive Amount_ cannot be removed this way.
        String tbNo = headIn.getString("APNo_");
        String it = headIn.getString("It_");

        try (Transaction tx = new Transaction(handle)) {
            // 打开单据
            this.dataIn().head().setValue("TBNo_", tbNo);
            this.download();
            if (this.dataOut().head().getBoolean("OffsetStatus_")) {
                throw new DataValidateException(String.format("单据 %s 已冲账完成, 删除失败!", tbNo));
            }

            // The loaded head becomes the save request head. OffsetStatus_ was just checked to be
            // false, so save's guard against final offset data passes.
            this.dataIn().clear();
            this.dataIn().head().copyValues(this.dataOut().head());

            this.dataOut().first();
            int NO = 0;
            while (this.dataOut().fetch()) {
                // Line numbers are compared as text.
                if (this.dataOut().getString("It_").equals(it)) {
                    if (dataOut().getDouble("Amount_") > 0) {
                        throw new DataValidateException(String.format("单序 %s 删除失败！如需删除付款金额, 请撤销收款单！", it));
                    } else {
                        DataSet data = new DataSet().append().setValue("TBNo_", this.dataOut().getString("CPNo_")).setValue("It_", this.dataOut().getString("CPIt_"));
                        // Unlinks the payable line this row offset, then recomputes RemainAmount_
                        // from the rows that are kept.
                        this.apAmountRollback(data, tbNo, TBStatusEnum.未生效);
                    }
                } else {
                    this.dataIn().append();
                    this.dataIn().copyRecord(this.dataOut().current(), new String[0]);
                    this.dataIn().setValue("It_", ++NO);
                    this.dataIn().setValue("Subject_", dataOut().current().getString("Subject1_"));
                }
            }

            // dataOut is cleared so save's output is not mixed with the downloaded rows.
            this.dataOut().clear();

            this.save();
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    public DataSet workFinish(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // Marks a payment as offset-complete once; when nothing is left unoffset it posts
        // BillAmount_ −Amount_ to the AP book for the document's month. createCPBill is then
        // requested. Only if that call does not fail are the wallet plugin called and the
        // transaction committed; the service output is returned in both cases.
        String tbNo = headIn.getString("APNo_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(this), cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            // 单据是否本次核销完成
            if (!cdsTranH.getBoolean("OffsetStatus_")) {
                cdsTranH.edit();
                cdsTranH.setValue("OffsetStatus_", true);
                cdsTranH.post();

                // 账期表更新
                if (cdsTranH.getDouble("RemainAmount_") == 0) {
                    UpdateManager um = new UpdateManager(this);
                    um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
                    um.addBook(new APAmountBook());
                    APAmountData apData = um.add(new APAmountData());
                    apData.setObjCode(cdsTranH.getString("ObjCode_"));
                    apData.setDate(cdsTranH.getFastDate("TBDate_"));
                    apData.setCurrency(cdsTranH.getString("Currency_"));
                    apData.setBillAmount(cdsTranH.getDouble("Amount_") * -1);
                    um.execute();
                }
            }

            // 生成请款单
            DataRow of = DataRow.of("TBNo_", tbNo, "SupCode_", cdsTranH.getString("ObjCode_"));
            of.setValue("TBDate_", cdsTranH.getString("TBDate_"));
            of.setValue("TB_", cdsTranH.getString("TB_"));
            ServiceSign svr = FinanceServices.SvrTranCPBill.createCPBill.callLocal(handle, of);
            if (!svr.isFail()) {
                Optional<SvrTranARAPFP_CusinfoWallet> pluginsOneWallet = PluginsFactory.getPluginsOne(this, SvrTranARAPFP_CusinfoWallet.class);
                if (pluginsOneWallet.isPresent()) {
                    pluginsOneWallet.get().updateCusinfoWalletMinus(this, cdsTranH.current(), cdsTranB);
                }
                tx.commit();
            }
            return svr.dataOut();
        }
    }

    /**
     * Plugin contract called by payThirdParty with the number and password; it may throw to stop
     * the payment.
     */
    public interface TAppTranAP_PayThirdParty extends PluginsImpl {
        void execute(IHandle handle, String tbNo, String password) throws ServiceExecuteException, DataValidateException;
    }
}
