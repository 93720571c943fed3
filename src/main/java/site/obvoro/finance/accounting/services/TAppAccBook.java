/*
 * Reads, saves, confirms, reverses, voids and reports accounting vouchers: a header row in
 * AC_TranH and body rows in AC_TranB, matched on CorpNo_, TBNo_ and header It_ equal to body Pit_.
 * Most public methods take their request from dataIn() and fill dataOut(); the handle-taking
 * methods return a new DataSet instead. Write paths run in a Transaction and send ledger effects
 * to an UpdateManager loaded with account, item, object and cash books; posting direction 1 books
 * a line and 0 reverses it. Status requests go from update_status or updateStatusAll to
 * UpdateStatus0, UpdateStatus1 and UpdateStatus3, and each loads the voucher through
 * OpenTranDetail. The balance sheet keeps running totals and two root-account holders in instance
 * fields. Search_BalanceSheet fills those fields before AppendLeft, AppendRight and AppendTotal
 * read them, so the four calls must run in that order.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.admin.options.corp.CarryForwardAccSettings;
import site.obvoro.common.admin.options.corp.CarryForwardDescSettings;
import site.obvoro.common.admin.options.corp.EnableMonthAccNo;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Ac_tranb;
import site.obvoro.common.core.entity.Ac_tranh;
import site.obvoro.common.core.entity.WareInfoEntity;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.BankBook;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.core.AccBook;
import site.obvoro.common.finance.core.CashAccBook;
import site.obvoro.common.finance.core.CashFlowBook;
import site.obvoro.common.finance.core.CashFlowData;
import site.obvoro.common.finance.core.ItemAccBook;
import site.obvoro.common.finance.core.ObjAccBook;
import site.obvoro.common.finance.entity.AcInitEntity;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.ArBillEntity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.finance.entity.TAccType;
import site.obvoro.common.finance.services.BankData;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.finance.accounting.entity.CashFlowEntity;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.mis.other.HistoryType;

/**
 * Prototype scope gives each bean lookup its own instance, so the balance-sheet fields below
 * belong to one service instance and are not shared across requests.
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-18")
public class TAppAccBook extends CustomService {
    /**
     * Balance-sheet running totals: total1 and total2 are the asset side's opening and closing
     * sums added by AppendLeft, total3 and total4 the liability and equity side's sums added by
     * AppendRight, and AppendTotal prints all four.
     */
    private double total1 = 0;
    private double total2 = 0;
    private double total3 = 0;
    private double total4 = 0;
    /**
     * Holds the receivables root row read by Search_BalanceSheet. AppendLeft prints it once in
     * place of the raw row and then blanks accName to show it has been printed. acc2100 plays the
     * same part for payables in AppendRight.
     */
    private AccAmountRecord acc1400 = new AccAmountRecord();
    private AccAmountRecord acc2100 = new AccAmountRecord();


    /**
     * Loads one voucher with its body for display or printing. It adds a type label, the company
     * name, user display names, each line's account page format and assist-control flag, and
     * missing object, item and cash-flow names.
     */
    public boolean download() throws TBNoNotFindException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        // A number such as "X100-2" is split at its last dash into voucher "X100" and line group
        // "2". This overrides any It_ sent, and the number part may itself contain dashes.
        String ATBNo = this.dataIn().head().getString("TBNo_");
        String AIt = this.dataIn().head().getString("It_");
        if (ATBNo.lastIndexOf("-") > -1) {
            AIt = ATBNo.substring(ATBNo.lastIndexOf("-") + 1, ATBNo.length());
            ATBNo = ATBNo.substring(0, ATBNo.lastIndexOf("-"));
        }
        // Without AllowEof, a missing header throws TBNoNotFindException, so every later read of
        // cdsTranH has a current row.
        this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, AIt);

        // Maps AccType_ 0 to 3 to receipt, payment, general journal and profit-and-loss
        // carry-forward labels. Any other value leaves the label empty.
        String typeName = "";
        if (cdsTranH.getInt("AccType_") == 0) {
            typeName = "收款凭证";
        } else if (cdsTranH.getInt("AccType_") == 1) {
            typeName = "付款凭证";
        } else if (cdsTranH.getInt("AccType_") == 2) {
            typeName = "记账凭证";
        } else if (cdsTranH.getInt("AccType_") == 3) {
            typeName = "损益结转凭证";
        }
        cdsTranH.setValue("TypeName_", typeName);

        ReportOptions reportOptions = new ReportOptions(this);
        String corpName = reportOptions.getCorpName();
        cdsTranH.setValue("CorpName_", corpName);

        //返回数值
        dataOut().head().copyValues(cdsTranH.current());
        // 设置app_user
        String appUser = cdsTranH.getString("AppUser_");
        // UserList turns the stored user codes into display names for the creator and the last
        // editor.
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        // 设置update_user
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        // Distinct account codes of the body. With no body rows the method returns at once, so
        // dataOut carries only the header and no body set.
        Set<String> codeList = cdsTranB.records().stream().map(item -> item.getString("AccCode_"))
                .collect(Collectors.toSet());
        if (Utils.isEmpty(codeList)) {
            return true;
        }
        // 查询会计科目
        SqlQuery accType2 = EntityMany
                .open(this, Acctype2Entity.class, where -> where.in("Code_", codeList))
                .dataSet();
        // Batch caches resolve object, item and cash-flow names by code during the loop.
        // getOrDefault falls back to its second argument, the code, when nothing matches.
        BatchCache<AccountingObjEntity> objBatch = EntityQuery.findBatch(this, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> itemBatch = EntityQuery.findBatch(this, AccountingItemEntity.class);
        BatchCache<CashFlowEntity> cashBatch = EntityQuery.findBatch(this, CashFlowEntity.class);
        while (cdsTranB.fetch()) {
            // The page format is looked up per line. An account code with no Acctype2 row gets
            // format 0 instead of failing.
            EntityOne<Acctype2Entity> entity = EntityOne.open(this, Acctype2Entity.class, cdsTranB.getString("AccCode_"));
            if (!entity.isEmpty()) {
                cdsTranB.setValue("AccPageFormat_", entity.get().getAccPageFormat_());
            } else {
                cdsTranB.setValue("AccPageFormat_", 0);
            }
            // locate moves the accType2 cursor. When the code is not found, AssistControl_ keeps
            // whatever the body row already held.
            if (accType2.locate("Code_", cdsTranB.getString("AccCode_"))) {
                cdsTranB.setValue("AssistControl_", accType2.getBoolean("AssistControl_"));
            }

            // A zero debit or credit is replaced by an empty string so the printed voucher shows a
            // blank cell instead of 0.
            if (cdsTranB.getDouble("DrAmount_") == 0) {
                cdsTranB.setValue("DrAmount_", "");
            }
            if (cdsTranB.getDouble("CrAmount_") == 0) {
                cdsTranB.setValue("CrAmount_", "");
            }
            //设置对象、项目、现金流量的名称
            if (cdsTranB.current().hasValue("ObjCode_") && !cdsTranB.current().hasValue("ObjName_")) {
                cdsTranB.setValue("ObjName_", objBatch.getOrDefault(AccountingObjEntity::getName_, cdsTranB.getString("ObjCode_")));
            }
            if (cdsTranB.current().hasValue("ItemCode_") && !cdsTranB.current().hasValue("ItemName_")) {
                cdsTranB.setValue("ItemName_", itemBatch.getOrDefault(AccountingItemEntity::getName_, cdsTranB.getString("ItemCode_")));
            }
            if (cdsTranB.current().hasValue("CashCode_") && !cdsTranB.current().hasValue("CashName_")) {
                cdsTranB.setValue("CashName_", cashBatch.getOrDefault(CashFlowEntity::getName_, cdsTranB.getString("CashCode_")));
            }
        }
        // The fetch loop leaves the cursor at the end, so it is rewound before the body is added
        // to the output.
        cdsTranB.first();
        dataOut().appendDataSet(cdsTranB);

        return true;
    }

    // 插入凭证
    public boolean append() throws TBNoNotFindException, TBNotSupportException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            DataRow headIn = this.dataIn().head();

            // 已生效单据中止生效
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }
            String TBNo = headIn.getString("TBNo_");
            String AIt = headIn.getString("It_");
            boolean isRed = headIn.getBoolean("isRed_");
            String leftTBNo = headIn.getString("LeftTBNo_");
            Datetime tbDate = headIn.getDatetime("TBDate_");

            //判断前端是否传了LeftTBNo_ 是否被红冲过,已经红冲了不允许再红冲
            if (headIn.hasValue("LeftTBNo_") && hasLeftTBNo(leftTBNo)) {
                throw new DataValidateException("该凭证已经存在红冲凭证，保存失败！");
            }

            // 单号为空时重新生成单号
            if (TBType.AC.name().equals(TBNo) || "".equals(TBNo)) {
                BuildTBNo tbNo = new BuildTBNo(this, TBType.ofElseThrow(headIn.getString("TB_")), tbDate);
                TBNo = tbNo.build();
            }
            // An empty header sequence defaults to "1", the value body rows use as Pit_.
            if ("".equals(AIt)) {
                AIt = "1";
            }
            // AllowEof is true because a new voucher normally has no header yet, so an empty
            // result must not throw before the append.
            this.OpenTranDetail(cdsTranH, cdsTranB, TBNo, AIt, true);

            // AccType_ is used as an index into TAccType.values(), so it must be between 0 and the
            // count of constants minus one, or an ArrayIndexOutOfBoundsException is thrown.
            TAccType accType = TAccType.values()[headIn.getInt("AccType_")];

            this.dataIn().first();
            cdsTranH.append();
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.copyRecord(headIn, "TBDate_", "Desc_", "Status_", "Remark_", "Final_");
            cdsTranH.setValue("AccType_", accType.ordinal());
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", TBType.AC.name());
            cdsTranH.setValue("TBNo_", TBNo);
            cdsTranH.setValue("It_", AIt);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            // Header totals are written only when the input head carries the field, so a request
            // without DrAmount_ or CrAmount_ leaves the columns at their table defaults.
            if (headIn.exists("DrAmount_")) {
                cdsTranH.setValue("DrAmount_", headIn.getDouble("DrAmount_"));
            }
            if (headIn.exists("CrAmount_")) {
                cdsTranH.setValue("CrAmount_", headIn.getDouble("CrAmount_"));
            }
            cdsTranH.setValue("BusNo_", headIn.getString("BusNo_"));
            // 如果前端传递的isRed为真且红冲原单号存在，则保存红冲
            if (isRed && !Utils.isEmpty(leftTBNo)) {
                cdsTranH.setValue("isRed_", isRed);
                cdsTranH.setValue("LeftTBNo_", leftTBNo);
            }
            cdsTranH.post();

            DataSet dataIn = this.dataIn();
            dataIn.first();
            while (!dataIn.eof()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", TBNo);
                cdsTranB.copyRecord(dataIn.current(), "Pit_", "DrCr_", "AccCode_", "Name_", "Desc_",
                        "Amount_", "Remark_", "Final_");
                cdsTranB.setValue("It_", dataIn.recNo());
                // Body amounts are copied only when the head has the matching field, the same test
                // used for the header totals.
                if (headIn.exists("DrAmount_")) {
                    cdsTranB.setValue("DrAmount_", dataIn.getDouble("DrAmount_"));
                }
                if (headIn.exists("CrAmount_")) {
                    cdsTranB.setValue("CrAmount_", dataIn.getDouble("CrAmount_"));
                }
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
                dataIn.next();
            }

            // append / modify 保存需要返回的数据
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);

            // Commit comes after both header and body are posted. A failure before this line
            // leaves the transaction uncommitted.
            tx.commit();
        }
        return true;
    }

    // 修改凭证
    public boolean modify()
            throws TBNoNotFindException, TBNotSupportException, ServiceExecuteException, DataValidateException {
        //如果是保存， 需要走一遍insert逻辑
        if (this.dataIn().head().getBoolean("isAppend")) {
            this.append();
            dataOut().head().setValue("isAppend", true);
        }

        try (Transaction tx = new Transaction(this)) {
            boolean Result = false;
            DataSet dataIn = this.dataIn();

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            DataRow Head = dataIn.head();
            FastDate TBDate = Head.getFastDate("TBDate_");
            // checkGeneralLedgerColse answers true for a closed period, so openAccount is true
            // when the voucher's month is still open. It takes part only in the renumbering choice
            // further down.
            Boolean openAccount = !TAppACLockedSet.checkGeneralLedgerColse(this, TBDate.getYearMonth());
            Boolean openAccNo = EnableMonthAccNo.isOn(this);
            // The normalized FastDate is written back into the input head because the renumbering
            // path later feeds this head to append again.
            this.dataIn().head().setValue("TBDate_", TBDate);
            if (Head.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }
            String TBNo = Head.getString("TBNo_");
            String AIt = Head.getString("It_");
            // 如果流水相关的单号为空，那么使用系统产生的单据单号
            if (TBType.AC.name().equals(TBNo) || "".equals(TBNo)) {
                TBNo = dataOut().head().getString("TBNo_");
                if (Utils.isEmpty(TBNo))
                    throw new DataValidateException("单据编号不允许为空！");
            }
            if ("".equals(AIt)) {
                AIt = "1";
            }
            // A number such as "X100-2" becomes voucher "X100" and line group "2" by split; any
            // text after a second dash is ignored.
            if (TBNo.indexOf("-") > -1) {
                String[] params = TBNo.split("-");
                TBNo = params[0];
                AIt = params[1];
            }
            this.OpenTranDetail(cdsTranH, cdsTranB, TBNo, AIt, true);
            // True when the new date is in a different year-month from the stored header, e.g.
            // moving a voucher from the 31st of one month to the 1st of the next.
            Boolean changeDate = !TBDate.getYearMonth().equals(cdsTranH.getFastDate("TBDate_").getYearMonth());
            if (Head.getBoolean("isAppend") && cdsTranB.eof()) {
                throw new DataValidateException("单身数据为空不允许保存！");
            }

            // 校验前端传递过来的值是否合法
            BigDecimal drAmount = new BigDecimal("0");
            BigDecimal crAmount = new BigDecimal("0");
            TAccType AccType = TAccType.values()[Head.getInt("AccType_")];
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                String drAmountStr = dataIn.getString("DrAmount_");
                DataValidateException.stopRun(String.format("序 %d 借方金额格式输入有误！", it),
                        Utils.isNotEmpty(drAmountStr) & Utils.isNotNumeric(drAmountStr));
                String crAmountStr = dataIn.getString("CrAmount_");
                DataValidateException.stopRun(String.format("序 %d 贷方金额格式输入有误！", it),
                        Utils.isNotEmpty(crAmountStr) && Utils.isNotNumeric(crAmountStr));
                drAmount = drAmount.add(dataIn.getBigDecimal("DrAmount_"));
                crAmount = crAmount.add(dataIn.getBigDecimal("CrAmount_"));
            }
            // An unbalanced voucher is not an error here. The response carries flag = true for the
            // page to warn, and no header or body change is posted by this method.
            if (drAmount.compareTo(crAmount) != 0) {
                // 过账验证：借贷金额不相等，不能保存，页面弹窗，确定后返回上一页
                dataOut().head().setValue("flag", true);
                return true;
            }
            cdsTranH.edit();
            cdsTranH.copyRecord(Head, new String[]{"Status_", "Remark_", "Final_", "AnnexNum_"});
            dataIn.first();

            // 单身序1的摘要不为空时作为单头摘要，否则使用单头传入的摘要
            if (dataIn.eof() || Utils.isEmpty(dataIn.getString("Desc_"))) {
                cdsTranH.setValue("Desc_", Head.getString("Desc_"));
            } else {
                cdsTranH.setValue("Desc_", dataIn.getString("Desc_"));
            }

            cdsTranH.setValue("TBDate_", TBDate);
            cdsTranH.setValue("AccType_", AccType.ordinal());
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("It_", Head.getInt("It_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            // Header totals come from the validated sums, not from any totals the client sent.
            cdsTranH.setValue("DrAmount_", drAmount);
            cdsTranH.setValue("CrAmount_", crAmount);
            cdsTranH.post();

            // Reversal status is read from the stored header, so a client cannot turn a voucher
            // into a reversal during an edit.
            boolean isRed = cdsTranH.getBoolean("isRed_") && !Utils.isEmpty(cdsTranH.getString("LeftTBNo_"));

            // 删除前端没有返回的数据
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (dataIn.locate("AccCode_;Pit_;It_",
                        new Object[]{cdsTranB.getString("AccCode_"),
                                cdsTranB.getString("Pit_"), cdsTranB.getString("It_")})) {
                    cdsTranB.next();
                } else {
                    cdsTranB.delete();
                }
            }

            DataSet tranb = new DataSet();
            // 如果保存的凭证是红冲凭证 则从数据库中查询出红冲的数据
            if (isRed) {
                // For a reversal, the original voucher's body lines are loaded so each line can be
                // checked against the original line with the same It_.
                tranb = EntityMany.open(this, Ac_tranb.class, cdsTranH.getString("LeftTBNo_")).dataSet();
            }
            // 开始修改凭证
            Set<String> accCodes = dataIn.records().stream().map(item -> item.getString("AccCode_")).collect(Collectors.toSet());
            LinkedHashMap<String, Acctype2Entity> map = new LinkedHashMap<>();
            if (!Utils.isEmpty(accCodes)) {
                map = EntityMany.open(this, Acctype2Entity.class, where -> where.in("Code_", accCodes)).map(Acctype2Entity::getCode_);
            }
            dataIn.first();
            while (!dataIn.eof()) {
                String accCode = dataIn.getString("AccCode_");
                String pIt = dataIn.getString("Pit_");
                String it = dataIn.getString("It_");
                // 会计科目为空校验
                if (Utils.isEmpty(accCode)){
                    throw new DataValidateException(String.format("序：%s, 会计科目不允许为空！", it));
                }
                Acctype2Entity entity = map.get(accCode);
                if (entity == null) {
                    throw new DataValidateException(String.format("序：%s 科目代码：%s 不存在！", it, accCode));
                }
                // 校验辅助核算设置
                validateAssistControl(dataIn, entity);
                // Lines matched by the AccCode_, Pit_ and It_ triple are edited in place; any
                // other input line is appended as a new body row.
                if (cdsTranB.locate("AccCode_;Pit_;It_",
                        new Object[]{accCode, pIt, it})) {
                    cdsTranB.edit();
                    cdsTranB.copyRecord(dataIn.current(), "Pit_", "DrCr_", "AccCode_", "Name_", "Desc_", "Remark_",
                            "Final_", "CashCode_", "CashName_", "ItemCode_", "ItemName_", "ObjCode_", "ObjName_");
                    // 使用double接收，避免出现精度问题
                    cdsTranB.setValue("DrAmount_", dataIn.getDouble("DrAmount_"));
                    cdsTranB.setValue("CrAmount_", dataIn.getDouble("CrAmount_"));
                    cdsTranB.setValue("Amount_", dataIn.getDouble("Amount_"));

                    //如果是红冲要判断冲销金额加原始金额是否大于0
                    if (isRed && tranb.locate("It_", cdsTranB.getInt("It_")) &&
                            (cdsTranB.getDouble("DrAmount_") + tranb.getDouble("DrAmount_")) <= 0 &&
                            (cdsTranB.getDouble("CrAmount_") + tranb.getDouble("CrAmount_")) <= 0) {
                        throw new DataValidateException(String.format("保存失败，序 %s 冲销金额加原始金额必须大于0！", cdsTranB.getString("It_")));
                    }
                    // Lines are renumbered to their position in the input, so the saved order
                    // follows what the client sent.
                    cdsTranB.setValue("It_", dataIn.recNo());
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.post();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", TBNo);
                    cdsTranB.copyRecord(dataIn.current(), "Pit_", "DrCr_", "AccCode_", "Name_", "Desc_", "Remark_",
                            "Final_", "CashCode_", "CashName_", "ItemCode_", "ItemName_", "ObjCode_", "ObjName_");
                    cdsTranB.setValue("It_", dataIn.recNo());
                    // 使用double接收，避免出现精度问题
                    cdsTranB.setValue("DrAmount_", dataIn.getDouble("DrAmount_"));
                    cdsTranB.setValue("CrAmount_", dataIn.getDouble("CrAmount_"));
                    cdsTranB.setValue("Amount_", dataIn.getDouble("Amount_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.post();
                }
                // Checked after the post, on the stored values. The exception leaves the
                // transaction without a commit.
                if (cdsTranB.getDouble("DrAmount_") == 0 && cdsTranB.getDouble("CrAmount_") == 0) {
                    throw new DataValidateException("借方和贷方金额不能都为零！");
                }
                dataIn.next();
            }
            // For a newly created voucher made from an asset, the voucher number is written into
            // that asset's ToAccNo_. An unknown asset number stops the save.
            if (Head.getBoolean("isAppend")) {
                //将凭证号回填到资产里面
                String assetNo = Head.getString("AssetNo_");
                if (!Utils.isEmpty(assetNo)) {
                    String accNo = TBNo;
                    EntityOne.open(this, WareInfoEntity.class, assetNo)
                            .isEmptyThrow(() -> new DataValidateException(String.format("找不到资产： %s ！", assetNo)))
                            .update(item -> item.setToAccNo_(accNo));
                }
            }
            // With monthly numbering on, an open period and a month change, the voucher moves to a
            // number issued for the new date. A new voucher is created from the current header and
            // lines, and the old one is emptied.
            if (openAccNo && openAccount) {
                if (changeDate) {
                    DataSet dataSet = new DataSet();
                    //如果日期改月，重新生成单号
                    TBNo = new BuildTBNo(this, TBType.ofElseThrow(cdsTranH.getString("TB_")), TBDate).build();
                    // The new head copies the edited header but carries the new number and date,
                    // and every body row is relabelled with the new number before being attached.
                    dataSet.head().copyValues(cdsTranH.current());
                    dataSet.head().setValue("TBNo_", TBNo).setValue("TBDate_", TBDate);
                    //cdsTranB修改单号
                    if (!cdsTranB.eof()) {
                        cdsTranB.first();
                        while (cdsTranB.fetch()) {
                            cdsTranB.setValue("TBNo_", TBNo);
                        }
                    }
                    dataSet.appendDataSet(cdsTranB);
                    // dataIn is replaced because append reads its head and rows from dataIn().
                    this.dataIn().clear();
                    this.dataIn().appendDataSet(dataSet, true);
                    //重新append
                    this.append();

                    //清空当前凭证单头金额
                    cdsTranH.edit();
                    cdsTranH.setValue("DrAmount_", 0);
                    cdsTranH.setValue("CrAmount_", 0);
                    cdsTranH.setValue("Desc_", cdsTranH.getString("Desc_") + " ,单据日期变更，已生成新的单据");
                    cdsTranH.post();
                    //清空当前单据单身
                    cdsTranB.first();
                    while (!cdsTranB.eof()) {
                        cdsTranB.delete();
                    }
                    tx.commit();
                    return true;
                }
            }

            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);

            tx.commit();
            Result = true;

            return Result;
        }

    }

    // 查询会计凭证明细
    public boolean search_AccBook_Detail() throws DataValidateException {
        BuildQuery f = new BuildQuery(this);

        f.byField("CorpNo_", this.getCorpNo());
        if (dataIn().head().hasValue("TB_")) {
            f.byField("TB_", dataIn().head().getString("TB_"));
        }
        if (dataIn().head().hasValue("AppUser_")) {
            f.byField("AppUser_", dataIn().head().getString("AppUser_"));
        }
        if (dataIn().head().hasValue("TBNo_")) {
            f.byField("TBNo_", dataIn().head().getString("TBNo_"));
        }
        if (dataIn().head().hasValue("Desc_")) {
            //使用关键字查询
            f.byLink(new String[]{"Desc_"}, dataIn().head().getString("Desc_"));
        }
        if (dataIn().head().hasValue("Status_")) {
            // Status "-2" stands for every status except voided; any other value filters on that
            // exact status ordinal.
            if ("-2".equals(dataIn().head().getString("Status_"))) {
                f.byParam(String.format("Status_<>%d", TBStatusEnum.已作废.ordinal()));
            } else {
                f.byField("Status_", dataIn().head().getInt("Status_"));
            }
        }
        // Only TBDate_From is tested, so TBDate_To is read whenever a From date is given.
        if (dataIn().head().hasValue("TBDate_From")) {
            f.byBetween("TBDate_",
                    dataIn().head().getFastDate("TBDate_From"),
                    dataIn().head().getFastDate("TBDate_To"));
        }
        // A requested row limit above 50000 is rejected rather than capped; without MaxRecord_ the
        // BuildQuery default applies.
        if (dataIn().head().hasValue("MaxRecord_")) {
            // 限制最大载入笔数
            if (dataIn().head().getInt("MaxRecord_") > 50000) {
                throw new DataValidateException("载入笔数最大允许是50000笔，请调整载入笔数");
            }
            f.setMaximum(dataIn().head().getInt("MaxRecord_"));
        }
        f.add("select * ");
        f.add("from %s ", "AC_TranH");
        f.setOrderText("order by TBNo_,TBDate_");
        MysqlQuery ds = f.open();
        ds.first();

        while (ds.fetch()) {
            // 设置app_user
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", UserList.getName(appUser));
            // 设置update_user
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", UserList.getName(updateUser));
            // 格式化数字
            ds.setValue("DrAmount_", Utils.formatFloat("#.####", ds.getDouble("DrAmount_")));
            ds.setValue("CrAmount_", Utils.formatFloat("#.####", ds.getDouble("CrAmount_")));
        }

        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Turns a business document into a voucher that is already effective: it writes header and
     * lines, posts them to the books and logs the conversion. It returns the voucher number in
     * tbNo_.
     */
    public DataSet saveAndConfirm(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        //保存并确认
        DataRow headIn = dataIn.head();
        // 暂存凭证类型，在业务票据转成凭证时使用
        int AccType = TAccType.记账凭证.ordinal();
        String AIt = headIn.getString("It_");

        String ATBNo = headIn.getString("TBNo_");

        // Dates before the general-ledger opening month are refused, and a closed period makes
        // checkGeneralLedgerColse refuse the save.
        if (AccGeneralInitYearMonth.isLtAccOpening(this, headIn.getFastDate("TBDate_").getYearMonth())) {
            throw new DataValidateException("单据日期小于总帐期初开帐日期，不允许保存并生效单据！");
        }
        TAppACLockedSet.checkGeneralLedgerColse(this, headIn.getFastDate("TBDate_").format("yyyyMM"));

        try (Transaction tx = new Transaction(handle)) {
            TBType tbType = TBType.of(headIn.getString("TB_"));
            // 月结单号
            if (EnableMonthAccNo.isOn(handle)) {
                tbType = TBType.AC;
                ATBNo = "";
            }
            // 如果单号为空，则重新生成一个单号
            if ("".equals(ATBNo)) {
                ATBNo = new BuildTBNo(this, tbType, headIn.getDatetime("TBDate_"))
                        .build();
            }

            //检查单身的银行科目，用于确定凭证类型
            dataIn.first();
            // Scans lines on bank accounts, whose first four characters equal the 1300 root. A
            // credit bank line (DrCr_ true) makes a payment voucher and ends the scan. A debit one
            // makes a receipt but the scan goes on, so one later credit bank line still turns it
            // into a payment.
            while (!dataIn.eof()) {
                if (Utils.copy(dataIn.getString("AccCode_"), 1, 4)
                        .equals(AccBaseFactory.get(this).ACC_1300_ROOT())) {
                    if (dataIn.getBoolean("DrCr_")) {
                        AccType = TAccType.付款凭证.ordinal();
                        break;
                    } else {
                        AccType = TAccType.收款凭证.ordinal();
                    }
                }

                dataIn.next();
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            // 单头新增
            cdsTranH.clear();
            // The select on the new key serves as an empty cursor to append into; the same pattern
            // opens the body below.
            cdsTranH.add("select * From %s", "AC_TranH");
            cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).eq("It_", AIt).build();
            cdsTranH.open();
            cdsTranH.append();
            cdsTranH.copyRecord(headIn, "TBDate_", "Desc_", "Remark_");
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", tbType.name());
            cdsTranH.setValue("TBNo_", ATBNo);
            cdsTranH.setValue("It_", headIn.getInt("It_"));
            cdsTranH.setValue("Status_", TBStatusEnum.已生效);
            cdsTranH.setValue("AccType_", AccType);
            cdsTranH.setValue("Final_", true);
            // BusNo_ keeps the source document's number. UpdateStatus3 later uses it to reset the
            // document's transfer state when the voucher is voided.
            cdsTranH.setValue("BusNo_", headIn.getString("TBNo_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());

            cdsTranB.add("select * From %s", "AC_TranB");
            cdsTranB.addWhere().eq("CorpNo_", cdsTranH.getString("CorpNo_")).eq("TBNo_", ATBNo).eq("Pit_", AIt).build();
            cdsTranB.open();

            double drAmount = 0.0;
            double crAmount = 0.0;
            dataIn.first();
            // 单身序1的摘要不为空时作为单头摘要
            if (!dataIn.eof() && !Utils.isEmpty(dataIn.getString("Desc_"))) {
                cdsTranH.setValue("Desc_", dataIn.getString("Desc_"));
            }
            while (!dataIn.eof()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", ATBNo);
                cdsTranB.copyRecord(dataIn.current(), "Pit_", "It_", "DrCr_", "AccCode_", "Desc_", "Amount_", "Num_",
                        "CashCode_", "ItemCode_", "ObjCode_", "Remark_");
                // Line account names are always looked up again from the chart of accounts,
                // ignoring any name sent.
                cdsTranB.setValue("Name_", FinanceTools.GetAccName(this, cdsTranB.getString("AccCode_")));
                // Object, item and cash-flow codes that match no record are cleared instead of
                // failing; codes that match get their current names.
                if (!Utils.isEmpty(dataIn.getString("ObjCode_"))) {
                    AccountingObjEntity entity = EntityOne.open(handle, AccountingObjEntity.class, dataIn.getString("ObjCode_"))
                            .get();
                    if (entity == null) {
                        cdsTranB.setValue("ObjCode_", "");
                    } else {
                        cdsTranB.setValue("ObjName_", entity.getName_());
                    }
                }
                if (!Utils.isEmpty(dataIn.getString("ItemCode_"))) {
                    AccountingItemEntity entity = EntityOne.open(handle, AccountingItemEntity.class, dataIn.getString("ItemCode_"))
                            .get();
                    if (entity == null) {
                        cdsTranB.setValue("ItemCode_", "");
                    } else {
                        cdsTranB.setValue("ItemName_", entity.getName_());
                    }
                }
                if (!Utils.isEmpty(dataIn.getString("CashCode_"))) {
                    CashFlowEntity entity = EntityOne.open(handle, CashFlowEntity.class, dataIn.getString("CashCode_"))
                            .get();
                    if (entity == null) {
                        cdsTranB.setValue("CashCode_", "");
                    } else {
                        cdsTranB.setValue("CashName_", entity.getName_());
                    }
                }

                //需要四舍五入至小数点后2位
                cdsTranB.setValue("CrAmount_", dataIn.getDouble("CrAmount_"));
                crAmount = Utils.roundTo(crAmount + dataIn.getDouble("CrAmount_"), -2);
                cdsTranB.setValue("DrAmount_", dataIn.getDouble("DrAmount_"));
                drAmount = Utils.roundTo(drAmount + dataIn.getDouble("DrAmount_"), -2);

                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.setValue("Final_", true);
                cdsTranB.post();
                dataIn.next();
            }
            cdsTranH.setValue("DrAmount_", drAmount);
            cdsTranH.setValue("CrAmount_", crAmount);
            cdsTranH.post();

            // The UpdateManager gets the opening month and the voucher month; every book added
            // here receives the postings queued below when execute runs.
            UpdateManager um = new UpdateManager(this);
            um.setInitMonth(AccGeneralInitYearMonth.getYearMonth(handle));
            um.setBookMonth(headIn.getFastDate("TBDate_").getYearMonth());
            um.addBook(new AccBook());
            um.addBook(new ItemAccBook());
            um.addBook(new ObjAccBook());
            um.addBook(new CashAccBook());
            // 业务单据类型,需要添加资金流水账处理
            if ("AP".equals(cdsTranH.getString("TB_")) || "AR".equals(cdsTranH.getString("TB_"))
                    || "BM".equals(cdsTranH.getString("TB_"))) {
                um.addBook(new CashFlowBook());
            }

            dataIn.first();
            while (!dataIn.eof()) {
                // Posting reads the lines from dataIn with direction 1, not from the saved body
                // rows, so the input amounts are what reach the books.
                FinanceTools.financialPosting(um, cdsTranH, dataIn, 1);
                // 生成资金流水账需要的数据
                if ("AP".equals(cdsTranH.getString("TB_")) || "AR".equals(cdsTranH.getString("TB_"))
                        || "BM".equals(cdsTranH.getString("TB_"))) {
                    String acc = dataIn.getString("AccCode_");
                    // Cash-flow entries are queued for lines with a cash code on accounts under
                    // the 1300 or 1301 roots. The substring needs an account code of at least four
                    // characters.
                    if (!"".equals(dataIn.getString("CashCode_")) && !"".equals(acc)
                            && (AccBaseFactory.get(this).ACC_1301_ROOT().equals(acc.substring(0, 4))
                            || AccBaseFactory.get(this).ACC_1300_ROOT().equals(acc.substring(0, 4)))) {
                        CashFlowData flowData = um.add(new CashFlowData());
                        flowData.setTbDate(headIn.getFastDate("TBDate_"));
                        flowData.setCashCode(dataIn.getString("CashCode_"));
                        flowData.setDrAmount(dataIn.getDouble("DrAmount_"));
                        flowData.setCrAmount(dataIn.getDouble("CrAmount_"));
                        // The entry defaults to an outflow and becomes an inflow only when the
                        // cash-flow code's CollectBranch_ has ordinal 1.
                        flowData.setDrCr(false);// 表示为流出
                        Optional<CashFlowEntity> optional = EntityQuery.findOne(handle, CashFlowEntity.class, dataIn.getString("CashCode_"));
                        if (!optional.isEmpty() && 1 == optional.get().getCollectBranch_().ordinal()) {
                            flowData.setDrCr(true);// 如果为流入流水，修改为true
                        }
                    }
                }
                dataIn.next();
            }
            um.execute();

            String tempStr = String.format("%s 将业务单据 %s 抛转成会计凭证 %s", this.getSession().getUserName(),
                    headIn.getString("TBNo_"), ATBNo);
            HistoryLevel.Year1.append(handle, HistoryType.会计总帐, tempStr);
            tx.commit();
        }
        // The result is built after the transaction closes and carries only the new number, in
        // field tbNo_.
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("tbNo_", ATBNo);
        return dataSet.setState(1);
    }

    // 更改凭证状态
    public boolean update_status() throws ParseException, ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String TBNo = dataIn().head().getString("TBNo_");
            String AIt = dataIn().head().getString("It_");
            // A "number-It" value is split at its first dash, overriding any It_ sent in the head.
            if (TBNo.indexOf("-") > -1) {
                String[] params = TBNo.split("-");
                TBNo = params[0];
                AIt = params[1];
            }
            TBStatusEnum Status = dataIn().head().getEnum("Status_", TBStatusEnum.class);
            // Only the three handled statuses are accepted; any other value is rejected before
            // commit.
            switch (Status) {
                // 未生效
                case 未生效:
                    this.UpdateStatus0(cdsTranH, cdsTranB, TBNo, AIt);
                    String tempStr = String.format("%s 撤消了已生效的会计凭证单据 %s", this.getSession().getUserName(), TBNo);
                    HistoryLevel.Month3.append(this, tempStr);
                    break;
                // 已生效
                case 已生效:
                    this.UpdateStatus1(cdsTranH, cdsTranB, TBNo, AIt);
                    tempStr = String.format("%s 确认了草稿状态的会计凭证单据 %s", this.getSession().getUserName(), TBNo);
                    HistoryLevel.Month3.append(this, tempStr);
                    break;
                case 已作废:
                    this.UpdateStatus3(cdsTranH, cdsTranB, TBNo, AIt);
                    tempStr = String.format("%s 作废了草稿状态的会计凭证单据 %s", this.getSession().getUserName(), TBNo);
                    HistoryLevel.Month3.append(this, tempStr);
                    break;
                default:
                    throw new DataValidateException(
                            "错误的调用方式，NewStatus = " + Utils.intToStr(Status.ordinal()));
            }
            tx.commit();
            return true;
        }
    }

    // 生成年度损益结转
    public boolean YearCarryOver() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        double ACAmount = 0;

        cdsTmp.clear();
        cdsTmp.add("select EndAmount_ from %s where CorpNo_='%s' and YM_='%s' and AccCode_='%s'", "AC_Amount2",
                this.getCorpNo(), new FastDate().format("yyyyMM"), AccBaseFactory.get(this).ACC_3100_1020());
        cdsTmp.open();
        if (!cdsTmp.eof())
            ACAmount = cdsTmp.getDouble("EndAmount_");
        // A zero balance, or no balance row for the current month, is read as already carried over
        // or nothing to carry, and the call fails.
        if (ACAmount == 0)
            return this.fail("年度损益已结转，或不需要结转！");

        dataOut().head().setValue("TBDate_", new FastDate());
        dataOut().head().setValue("Desc_", "年底进行－本期损益结转");
        dataOut().head().setValue("TB_", TBType.AC.name());
        dataOut().head().setValue("Status_", TBStatusEnum.未生效);
        dataOut().head().setValue("Final_", 0);
        // Type 3 is the profit-and-loss carry-forward type in the label mapping used by download.
        dataOut().head().setValue("AccType_", 3);
        dataOut().head().setValue("It_", "1");
        dataOut().head().setValue("Remark_", "");

        dataOut().append();
        dataOut().setValue("Pit_", "1");
        dataOut().setValue("It_", 1);
        // DrCr_ false is a debit line and true a credit line, the same mapping GetReportDatal
        // prints, so the two lines balance.
        dataOut().setValue("DrCr_", false);
        dataOut().setValue("AccCode_", AccBaseFactory.get(this).ACC_3100_1020());
        dataOut().setValue("Name_", "股东权益-累计利润");
        dataOut().setValue("Desc_", "年底进行－本期损益结转");
        dataOut().setValue("Remark_", "");
        dataOut().setValue("Amount_", ACAmount);
        dataOut().setValue("Final_", false);
        dataOut().append();
        dataOut().setValue("Pit_", "1");
        dataOut().setValue("It_", 2);
        dataOut().setValue("DrCr_", true);
        dataOut().setValue("AccCode_", AccBaseFactory.get(this).ACC_3100_1030());
        dataOut().setValue("Name_", "股东权益-本年利润");
        dataOut().setValue("Desc_", "年底进行－本期损益结转");
        dataOut().setValue("Remark_", "");
        dataOut().setValue("Amount_", ACAmount);
        dataOut().setValue("Final_", false);

        return true;
    }


    // 生成月度费用结转
    public boolean MonthCarryOver() throws DataValidateException, DataQueryException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        double Amount = 0;
        double ACAmount = 0;

        cdsTmp.add("select EndAmount_ from %s where CorpNo_='%s' and YM_='%s' and AccCode_='%s'", "AC_Amount2",
                this.getCorpNo(), new FastDate().format("yyyyMM"), AccBaseFactory.get(this).ACC_3100_1040());
        cdsTmp.open();
        if (!cdsTmp.eof())
            Amount = cdsTmp.getDouble("EndAmount_");
        // A zero or missing 3100_1040 balance for the current month fails the call.
        if (Amount == 0)
            return this.fail("月度损益已结转，或不需要结转！");

        dataOut().head().setValue("TBDate_", new FastDate());
        dataOut().head().setValue("Desc_", "月底进行－费用结转");
        dataOut().head().setValue("TB_", TBType.AC.name());
        dataOut().head().setValue("Status_", TBStatusEnum.未生效);
        dataOut().head().setValue("Final_", 0);
        dataOut().head().setValue("AccType_", 3);
        dataOut().head().setValue("It_", "1");
        dataOut().head().setValue("Remark_", "");

        dataOut().append();
        dataOut().setValue("Pit_", "1");
        dataOut().setValue("It_", 1);
        dataOut().setValue("DrCr_", false);
        dataOut().setValue("AccCode_", AccBaseFactory.get(this).ACC_3100_1040());
        dataOut().setValue("Name_", "股东权益-本期销货毛利");
        dataOut().setValue("Desc_", "月底进行－费用结转");
        dataOut().setValue("Remark_", "");
        dataOut().setValue("Amount_", Amount);
        dataOut().setValue("Final_", false);

        cdsTmp.clear();
        cdsTmp.add("select AccCode_,EndAmount_ from %s where CorpNo_='%s' and YM_='%s' and SubString(AccCode_, 1, 4)='%s'",
                "AC_Amount2", this.getCorpNo(), new FastDate().format("yyyyMM"),
                AccBaseFactory.get(this).ACC_4100_ROOT());
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTmp.first();
            while (!cdsTmp.eof()) {
                // Zero balances under the 4100 root are skipped. Each nonzero one becomes a credit
                // line and is added to ACAmount for the balancing line.
                if (cdsTmp.getDouble("EndAmount_") != 0) {
                    dataOut().append();
                    dataOut().setValue("Pit_", "1");
                    dataOut().setValue("It_", 2);
                    dataOut().setValue("DrCr_", true);
                    dataOut().setValue("AccCode_", cdsTmp.getString("AccCode_"));
                    dataOut().setValue("Name_", FinanceTools.GetAccName(this, cdsTmp.getString("AccCode_")));
                    dataOut().setValue("Desc_", "月底进行－费用结转");
                    dataOut().setValue("Remark_", "");
                    dataOut().setValue("Amount_", cdsTmp.getDouble("EndAmount_"));
                    dataOut().setValue("Final_", false);
                    ACAmount += cdsTmp.getDouble("EndAmount_");
                }
                cdsTmp.next();
            }
        }
        dataOut().append();
        dataOut().setValue("Pit_", "1");
        dataOut().setValue("It_", 2);
        dataOut().setValue("DrCr_", true);
        dataOut().setValue("AccCode_", AccBaseFactory.get(this).ACC_3100_1020());
        dataOut().setValue("Name_", "股东权益-累计利润");
        dataOut().setValue("Desc_", "月底进行－费用结转");
        dataOut().setValue("Remark_", "");
        // The closing line takes what the 4100 lines did not. With 1000 on 3100_1040 and 4100
        // balances of 300 and 200, this line credits 500, so credits total 1000.
        dataOut().setValue("Amount_", Amount - ACAmount);
        dataOut().setValue("Final_", false);

        return true;
    }

    // 期初初始化
    public boolean download_AC_Init() {
        SqlWhere where = new SqlWhere();

        // The search text matches object code or account name; the OR pair is wrapped in
        // parentheses when added below, so it does not widen the company filter.
        if (this.dataIn().head().hasValue("SearchText_")) {
            where.like("ac.ObjCode_", this.dataIn().head().getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            where.or().like("ac.Name_", this.dataIn().head().getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        MysqlQuery cdsTmp = new MysqlQuery(this);
        if (this.dataIn().head().hasValue("MaxRecord_")) {
            cdsTmp.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }

        cdsTmp.add("select ai.*,ac.Name_ as Name,ac.Type_,ac.DrCr_");
        cdsTmp.add("from %s ai inner join %s ac", "AC_Init", "AccType2");
        cdsTmp.add("on ai.CorpNo_=ac.CorpNo_ and ai.AccCode_=ac.Code_");
        // The head row passed to setDataRow supplies the YM_ and AccCode_ filter values, while the
        // company filter uses an explicit value.
        cdsTmp.addWhere().setDataRow(dataIn().head())
                .eq("ai.CorpNo_", this.getCorpNo())
                .eq("ai.YM_")
                .eq("ai.AccCode_")
                .build();
        if (where.size() > 0) {
            cdsTmp.add("and (%s)", where);
        }
        cdsTmp.open();

        while (cdsTmp.fetch()) {
            // 设置app_user
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", UserList.getName(appUser));
            // 设置update_user
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", UserList.getName(updateUser));
        }

        //将cdsTmp中的数据添加到dataOut()中
        this.dataOut().appendDataSet(cdsTmp);
        // 计算当前会计年月下cdsTmp中全部资产类科目和负债类科目金额分别为多少
        double totalAssets = dataOut().records().stream().mapToDouble(row -> {
            // 资产
            if (row.getInt("Type_") == 0) {
                // 借方金额
                if (!row.getBoolean("DrCr_")) {
                    return row.getDouble("Amount_");
                }
                // 贷方金额
                return -row.getDouble("Amount_");
            }
            return 0;
        }).sum();
        // Rows with Type_ above 0 count the other way, credit amounts (DrCr_ true) as positive.
        // The sum covers every record in dataOut.
        double totalDept = this.dataOut().records().stream().mapToDouble(row -> {
            // 负债
            if (row.getInt("Type_") > 0) {
                // 贷方金额
                if (row.getBoolean("DrCr_")) {
                    return row.getDouble("Amount_");
                }
                // 借方金额
                return -row.getDouble("Amount_");
            }
            return 0;
        }).sum();
        //设置资产负债总额
        dataOut().head().setValue("TotalAssets", totalAssets);
        dataOut().head().setValue("TotalDept", totalDept);
        return true;
    }

    // 增加期初默认数据
    public boolean append_AC_Init() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ym = headIn.getString("YM_");
        String accCode = headIn.getString("AccCode_");

        Acctype2Entity entity = EntityQuery.findOne(this, Acctype2Entity.class, accCode)
                .orElseThrow(() -> new DataValidateException("科目代码不存在！"));
        // Only leaf accounts are accepted: a Level_ of 0 or any child account makes it a summary
        // account and the request is refused.
        if (entity.getLevel_() == 0 || entity.getChildren_() > 0) {
            throw new DataValidateException(String.format("科目代码%s不是最底阶科目，不允许增加！", accCode));
        }

        // 期初余额中某个会计年月下，不允许重复开账
        EntityOne.open(this, AcInitEntity.class, ym, accCode)
                .isPresentThrow(() -> new DataValidateException(String.format("开账年月%s-会计科目%s已经开账完成，不能重复开账！", ym, accCode)))
                .orElseInsert(item -> {
                    item.setCorpNo_(this.getCorpNo());
                    item.setYM_(ym);
                    item.setAccCode_(accCode);
                    item.setAmount_(headIn.getDouble("Amount_"));
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setFinal_(false);
                });
        return true;
    }

    // 从供应商、客户、银行期初中导入数据到会计期初
    public boolean import_AC_Init() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String resource = headIn.getString("Resource");
        String tableName;
        if ("Sup".equals(resource)) {
            tableName = "supinfo";
        } else if ("Cus".equals(resource)) {
            tableName = "cusinfo";
        } else if ("Bank".equals(resource)) {
            tableName = "scmbank";
        } else {
            throw new DataValidateException("不支持的资料来源，拒绝执行！");
        }

        // 校验期初余额中是否存在重复开账科目
        BuildQuery f3 = new BuildQuery(this);
        // This query is used only as text, a correlated subquery on ai.AccCode_ that tests whether
        // the source table holds a nonzero initial amount for that account.
        f3.add("select AccCode_ from %s", tableName);
        f3.byField("CorpNo_", this.getCorpNo());
        f3.byParam("AccCode_=ai.AccCode_");
        f3.byParam("InitAmount_<>0");
        f3.setMaximum(1);
        String sqlText = f3.getCommandText();
        String initYM = AccInitYearMonth.getYearMonth(this);
        BuildQuery f1 = new BuildQuery(this);
        f1.add("select ai.* from %s ai ", "AC_Init");
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("YM_", initYM);
        // Finds any opening row in the opening month whose account the source would also fill. The
        // first one found stops the import, so no account gets a second opening row.
        f1.byParam(String.format("exists(%s)", sqlText));
        // query8 is empty when execution goes on, and the same cursor on AC_Init then receives the
        // inserted rows.
        MysqlQuery query8 = f1.open();
        if (!query8.eof()) {
            throw new DataValidateException(String.format("开账年月%s-会计科目%s已经存在，拒绝执行！", initYM, query8.getString("AccCode_")));
        }

        // 查询来源资料中的期初金额
        BuildQuery f2 = new BuildQuery(this);
        f2.add("select si.AccCode_,si.InitAmount_,at.Name_ from %s si ", tableName);
        // A left join keeps source rows whose account code has no entry in the chart of accounts;
        // their Name is then empty in the output.
        f2.add("left join %s at on si.CorpNo_=at.CorpNo_ and si.AccCode_=at.Code_ ", "AccType2");
        f2.byField("si.CorpNo_", this.getCorpNo());
        f2.byParam("si.InitAmount_<>0");
        MysqlQuery cdsTmp = f2.open();
        if (cdsTmp.eof()) {
            throw new DataValidateException("未找到该来源下的期初数据，拒绝执行！");
        }
        // 开始导入期初数据
        while (cdsTmp.fetch()) {
            query8.append();
            query8.setValue("CorpNo_", this.getCorpNo());
            query8.setValue("YM_", initYM);
            query8.setValue("AccCode_", cdsTmp.getString("AccCode_"));
            query8.setValue("Amount_", cdsTmp.getDouble("InitAmount_"));
            query8.setValue("Final_", false);
            query8.setValue("UpdateKey_", Utils.newGuid());
            query8.setValue("AppUser_", this.getUserCode());
            query8.setValue("AppDate_", new Datetime());
            query8.setValue("UpdateUser_", this.getUserCode());
            query8.setValue("UpdateDate_", new Datetime());
            query8.post();
            // Each inserted row is echoed to dataOut with the account name added, so the caller
            // sees exactly what was written.
            dataOut().append().copyRecord(query8.current());
            dataOut().setValue("Name", cdsTmp.getString("Name_"));
        }
        return true;
    }

    // 查询凭证中出现过的单据类别
    public boolean download_AccTB() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct TB_ from %s where CorpNo_='%s' and TB_<>'%s' order by TB_", "AC_TranH",
                this.getCorpNo(), TBType.AC.name());
        cdsTmp.open();

        dataOut().append();
        dataOut().setValue("TB_", TBType.AC.name());
        dataOut().appendDataSet(cdsTmp);

        return true;
    }

    // 查询资产负债表
    public boolean Search_BalanceSheet() throws DataValidateException {
        // The holders are reset and given default names; AppendLeft and AppendRight print a holder
        // only while its name is not empty.
        acc1400.Clear();
        acc1400.accName = "应收帐款";
        acc2100.Clear();
        acc2100.accName = "应付帐款";

        String YM = this.dataIn().head().getString("YM_");
        if ("".equals(YM))
            throw new DataValidateException("错误的调用方式，会计年月不允许为空！");

        BuildQuery f = new BuildQuery(this);
        // 查询aa.InitAmount_,aa.EndAmount_
        f.byField("aa.CorpNo_ ", this.getCorpNo());
        f.byField("a1.CorpNo_ ", this.getCorpNo());
        f.byField("aa.YM_ ", YM);
        // Only the top-level 1400 and 2100 rows are read here. The loop then matches them against
        // the factory root codes to fill the two holders.
        f.byParam("((a1.Code_='1400') or (a1.Code_='2100')) ");
        f.byParam("a1.Level_=0 ");
        f.add("select a1.Code_, a1.Name_,aa.InitAmount_,aa.EndAmount_ ");
        f.add("from %s aa ", "AC_Amount2");
        f.add("inner join %s a1 on a1.Code_=aa.AccCode_ ", "AccType2");

        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();

        while (!cdsTmp.eof()) {
            if (cdsTmp.getString("Code_").equals(AccBaseFactory.get(this).ACC_1400_ROOT())) {
                acc1400.accName = cdsTmp.getString("Name_");
                acc1400.initAmount = cdsTmp.getDouble("InitAmount_");
                acc1400.endAmount = cdsTmp.getDouble("EndAmount_");
            }
            if (cdsTmp.getString("Code_").equals(AccBaseFactory.get(this).ACC_2100_ROOT())) {
                acc2100.accName = cdsTmp.getString("Name_");
                acc2100.initAmount = cdsTmp.getDouble("InitAmount_");
                acc2100.endAmount = cdsTmp.getDouble("EndAmount_");
            }
            cdsTmp.next();
        }

        // The order matters: AppendLeft appends rows, AppendRight writes into those same rows by
        // record number, and AppendTotal appends the final row.
        this.AppendLeft();
        this.AppendRight();
        this.AppendTotal();

        // The head gets toAccWarn_ when GetCostWarningk reports true for the current month.
        if (TAppACLockedSet.GetCostWarningk(this, new Datetime().getYearMonth())) {
            dataOut().head().setValue("toAccWarn_", true);
        }
        return true;
    }

    // 在会计日记账中，打印细账
    public boolean GetReportDatal() {
        boolean Result = false;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        String ATBNo = dataIn().head().getString("TBNo_");
        String AIt = dataIn().head().getString("It_");

        cdsTmp.clear();
        cdsTmp.add("select * from %s", "AC_TranH");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).eq("It_", AIt).build();
        cdsTmp.open();
        // A missing header leaves the head without header fields, but the body is still read and
        // the method still returns true.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("It_", cdsTmp.getString("It_"));
            cdsTranH.setValue("Desc_", cdsTmp.getString("Desc_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("AccType_", cdsTmp.getInt("AccType_"));
            cdsTranH.setValue("UpdateUser_", cdsTmp.getString("UpdateUser_"));
            cdsTranH.setValue("UpdateDate_", cdsTmp.getFastDate("UpdateDate_"));
            cdsTranH.setValue("AppUser_", cdsTmp.getString("AppUser_"));
            cdsTranH.setValue("AppDate_", cdsTmp.getFastDate("AppDate_"));

            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());

            switch (cdsTmp.getInt("AccType_")) {
                case 0:
                    cdsTranH.setValue("AccTypeName", "收款凭证");
                    break;
                case 1:
                    cdsTranH.setValue("AccTypeName", "付款凭证");
                    break;
                case 2:
                    // Type 2 is labelled as a transfer voucher here, while download labels the
                    // same value as a general journal voucher.
                    cdsTranH.setValue("AccTypeName", "转账凭证");
                    break;
                case 3:
                    cdsTranH.setValue("AccTypeName", "损益结转凭证");
                    break;
                default:
                    cdsTranH.setValue("AccTypeName", "");
                    break;
            }
            // 设置app_user
            String appUser = cdsTranH.getString("AppUser_");
            cdsTranH.setValue("AppName", UserList.getName(appUser));
            // 设置update_user
            String updateUser = cdsTranH.getString("UpdateUser_");
            cdsTranH.setValue("UpdateName", UserList.getName(updateUser));
        }

        cdsTmp.clear();
        cdsTmp.add("select * From %s", "AC_TranB");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).eq("Pit_", AIt).build();
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "AccCode_", "Name_", "DrCr_", "Amount_",
                    "Desc_", "Remark_", "DrCrName");

            // DrCr_ true prints as credit and false as debit, the mapping the carry-forward
            // builders rely on.
            if (cdsTmp.getBoolean("DrCr_")) {
                cdsTranB.setValue("DrCrName", "贷");
            } else {
                cdsTranB.setValue("DrCrName", "借");
            }
            cdsTranB.post();
        }
        Result = true;

        return Result;
    }

    /*************************私有方法开始********************************/
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, String AIt)
            throws TBNoNotFindException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, AIt, false);
    }

    /**
     * Loads the header for the number and It into cdsTranH, and its body lines into cdsTranB,
     * where Pit_ equals the header It. Both queries are cleared first, so the same objects can be
     * reused for another voucher.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, String AIt, boolean AllowEof)
            throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "AC_TranH");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).eq("It_", AIt).build();
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }

        cdsTranB.clear();
        cdsTranB.add("select * From %s", "AC_TranB");
        cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).eq("Pit_", AIt).build();
        cdsTranB.open();
    }

    // 更改凭证状态：草稿
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, String AIt)
            throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        // Requires the cancel right on acc.data.input. UpdateStatus3 also calls this method, so
        // voiding a non-AC voucher with effective parts needs this right too.
        DataValidateException.stopRun("您没有录入会计凭证撤销权限，不允许撤销单据！", !ps.isCancel());
        // 打开单据
        this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, AIt);
        // 校验当前单据是否为红冲单据或存在红冲单据 是的话则不允许撤销
        DataValidateException.stopRun("该凭证为红冲凭证或者存在红冲凭证，禁止撤销！", !Utils.isEmpty(cdsTranH.getString("LeftTBNo_")) || hasLeftTBNo(ATBNo));

        if (AccGeneralInitYearMonth.isLtAccOpening(this, cdsTranH.getFastDate("TBDate_").getYearMonth())) {
            throw new DataValidateException("单据日期小于总帐期初开帐日期，不允许撤销单据！");
        }
        // 单据所在期间或期别已关闭，不允许撤销
        TAppACLockedSet.checkGeneralLedgerColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.未生效) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以撤消已作废单据！");
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.未生效);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // Posting direction 0 reverses what UpdateStatus1 posted for the same month and opening
        // month.
        UpdateManager um = new UpdateManager(this);
        // 只要期间到初始开帐日期的数据都要回填
        um.setInitMonth(AccGeneralInitYearMonth.getYearMonth(this));
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth()); // 传入凭证日期
        um.addBook(new AccBook());
        um.addBook(new CashFlowBook());
        um.addBook(new ItemAccBook());
        um.addBook(new ObjAccBook());
        um.addBook(new CashAccBook());

        String bankAccCode = "";
        String bankObjCode = "";
        double bankAmount = 0;
        boolean isBank = false;
        boolean isDrCr = false;

        cdsTranB.first();
        // Bank lines have a 1300-root prefix. Credits add to bankAmount and debits subtract, so a
        // single bank debit of 300 gives -300. The last bank line's code, object and direction are
        // the ones kept.
        while (!cdsTranB.eof()) {
            // 收集银行科目
            if (AccBaseFactory.get(this).ACC_1300_ROOT().equals(cdsTranB.getString("AccCode_").substring(0, 4))) {
                isBank = true;
                isDrCr = cdsTranB.getBoolean("DrCr_");
                bankAccCode = cdsTranB.getString("AccCode_");
                bankObjCode = cdsTranB.getString("ObjCode_");
                if (cdsTranB.getBoolean("DrCr_")) {
                    bankAmount = bankAmount + cdsTranB.getDouble("Amount_");
                } else {
                    bankAmount = bankAmount - cdsTranB.getDouble("Amount_");
                }
            }

            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            FinanceTools.financialPosting(um, cdsTranH, cdsTranB, 0);

            if (!"".equals(cdsTranB.getString("CashCode_"))) {
                CashFlowData flowData = um.add(new CashFlowData());
                flowData.setTbDate(cdsTranH.getFastDate("TBDate_"));
                flowData.setCashCode(cdsTranB.getString("CashCode_"));
                // 因为是撤单，所以数据需要取反
                flowData.setDrAmount(cdsTranB.getDouble("DrAmount_") * -1);
                flowData.setCrAmount(cdsTranB.getDouble("CrAmount_") * -1);
                // 确定方向
                Optional<CashFlowEntity> optional = EntityQuery.findOne(this, CashFlowEntity.class, cdsTranB.getString("CashCode_"));
                if (!optional.isEmpty()) {
                    if (0 == optional.get().getCollectBranch_().ordinal()) {
                        flowData.setDrCr(false);
                    } else if (1 == optional.get().getCollectBranch_().ordinal()) {
                        flowData.setDrCr(true);
                    }
                }
            }
            cdsTranB.post();
            cdsTranB.next();
        }
        //回写银行日记账
        if (isBank && !Utils.isEmpty(bankAccCode)) {
            cdsTranB.first();
            boolean isCalBank = true;
            //核对凭证借贷方向是否一致
            while (cdsTranB.fetch()) {
                String PCode = cdsTranB.getString("AccCode_").substring(0, 4);
                //判断是否有银行科目与应收、应付科目的反方向同时存在
                if (isDrCr != cdsTranB.getBoolean("DrCr_") && (AccBaseFactory.get(this).ACC_1400_ROOT().equals(PCode) || AccBaseFactory.get(this).ACC_2100_ROOT().equals(PCode))) {
                    isCalBank = false;
                }
            }
            // 获取银行科目
            String bankName = this.getBankName(bankAccCode, bankObjCode);
            if (isCalBank && !Utils.isEmpty(bankName)) {
                um.addBook(new BankBook());
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode(bankName);
                // Mirrors UpdateStatus1 with signs flipped. For a bank debit of 300 (bankAmount
                // -300), confirmation set an inflow of 300 and a local end of -300, and undo sets
                // -300 and 300.
                if (bankAmount > 0) {
                    data.setOutAmount(bankAmount * -1);
                    data.setLocalEndAmount(bankAmount);
                } else {
                    data.setInAmount(bankAmount);
                    data.setLocalEndAmount(bankAmount * -1);
                }
            }
        }
        um.execute();

        // For vouchers made from business documents, the month's lock status is set back to true
        // once the voucher is undone.
        if (!cdsTranH.getString("TB_").equals(TBType.AC.name())) // 非月结单号，更新帐簿锁定状态表
        {
            String ym = cdsTranH.getDatetime("TBDate_").getYearMonth();
            TAppACLockedSet.UpdateLockStatus(this, ym, true);
        }
        return true;
    }

    /**
     * True when any header records this number as the voucher it reverses.
     */
    private boolean hasLeftTBNo(String ATBNo) {
        return EntityMany
                .open(this, Ac_tranh.class, where -> where.eq("LeftTBNo_", ATBNo))
                .isPresent();
    }

    // 更改凭证状态：生效
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, String AIt)
            throws ParseException, ServiceException, DataException {
        // 权限校验
        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        DataValidateException.stopRun("您没有录入会计凭证生效权限，不允许生效单据！", !ps.isFinish());

        // 打开单据集
        this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, AIt);
        if (!cdsTranB.eof() && Utils.isEmpty(cdsTranB.getString("Desc_"))) {
            throw new DataValidateException("单身序1的摘要为空，不允许生效单据！");
        }
        // 期间校验
        if (AccGeneralInitYearMonth.isLtAccOpening(this, cdsTranH.getFastDate("TBDate_").getYearMonth())) {
            throw new DataValidateException("单据日期小于总帐期初开帐日期，不允许生效单据！");
        }
        // 状态校验
        DataValidateException.stopRun("不可以重复确认单据！", cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效);
        DataValidateException.stopRun("不可以确认已作废单据！", cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废);
        // 单身记录为空校验
        DataValidateException.stopRun("单身记录为空，不允许确认单据！", cdsTranB.eof());
        // 单据所在期间或期别已关闭，不允许确认
        TAppACLockedSet.checkGeneralLedgerColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        cdsTranH.edit();
        cdsTranH.setValue("Status_", TBStatusEnum.已生效);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        UpdateManager um = new UpdateManager(this);
        // 只要期间到初始开帐日期的数据都要回填
        um.setInitMonth(AccGeneralInitYearMonth.getYearMonth(this));
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth()); // 传入凭证期间
        um.addBook(new AccBook());
        um.addBook(new CashFlowBook());
        um.addBook(new ItemAccBook());
        um.addBook(new ObjAccBook());
        um.addBook(new CashAccBook());

        String accCode = "";
        String ObjCode = "";
        double drAmount = 0;
        double crAmount = 0;
        double bankAmount = 0;

        cdsTranB.first();
        boolean isBank = false;
        boolean isDrCr = false;
        while (!cdsTranB.eof()) {
            // Every line needs a nonzero amount on at least one side before it is posted.
            if (cdsTranB.getDouble("DrAmount_") == 0 && cdsTranB.getDouble("CrAmount_") == 0) {
                throw new DataValidateException("借方和贷方金额不能都为零！");
            }

            // 收集银行科目
            if (AccBaseFactory.get(this).ACC_1300_ROOT().equals(cdsTranB.getString("AccCode_").substring(0, 4))) {
                isBank = true;
                isDrCr = cdsTranB.getBoolean("DrCr_");
                accCode = cdsTranB.getString("AccCode_");
                ObjCode = cdsTranB.getString("ObjCode_");
                if (cdsTranB.getBoolean("DrCr_")) {
                    bankAmount = bankAmount + cdsTranB.getDouble("Amount_");
                } else {
                    bankAmount = bankAmount - cdsTranB.getDouble("Amount_");
                }
            }

            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            String AccCode = cdsTranB.getString("AccCode_");
            EntityOne<Acctype2Entity> entityOne = EntityOne.open(this, Acctype2Entity.class, AccCode);
            Acctype2Entity entity = entityOne.get();
            if (entityOne.isEmpty()) {
                throw new DataValidateException(String.format("序：%s 科目代码：%s 不存在！", cdsTranB.getInt("It_"), cdsTranB.getString("AccCode_")));
            }
            // The same leaf and assist-code rules as in modify, checked again on the stored lines
            // at confirmation.
            validateAssistControl(cdsTranB, entity);
            FinanceTools.financialPosting(um, cdsTranH, cdsTranB, 1);

            if (!"".equals(cdsTranB.getString("CashCode_"))) {
                CashFlowData flowData = um.add(new CashFlowData());
                flowData.setTbDate(cdsTranH.getFastDate("TBDate_"));
                flowData.setCashCode(cdsTranB.getString("CashCode_"));
                flowData.setDrAmount(cdsTranB.getDouble("DrAmount_"));
                flowData.setCrAmount(cdsTranB.getDouble("CrAmount_"));
                // 确定方向
                Optional<CashFlowEntity> optional = EntityQuery.findOne(this, CashFlowEntity.class, cdsTranB.getString("CashCode_"));
                if (!optional.isEmpty()) {
                    if (0 == optional.get().getCollectBranch_().ordinal()) {
                        flowData.setDrCr(false);
                    } else if (1 == optional.get().getCollectBranch_().ordinal()) {
                        flowData.setDrCr(true);
                    }
                }
            }

            cdsTranB.post();
            // 使用double接收，防止精度丢失
            crAmount += cdsTranB.getDouble("CrAmount_");
            drAmount += cdsTranB.getDouble("DrAmount_");
            cdsTranB.next();
        }

        // Both totals are rounded to two decimals before comparing, so 100.004 and 100.001 count
        // as balanced.
        if (Utils.roundTo(drAmount, -2) - Utils.roundTo(crAmount, -2) != 0) {
            throw new DataValidateException("借贷金额不相等，不能确认，请核查！");
        }
        //回写银行日记账
        if (isBank && !Utils.isEmpty(accCode)) {
            cdsTranB.first();
            boolean isCalBank = true;
            //核对凭证借贷方向是否一致
            while (cdsTranB.fetch()) {
                String PCode = cdsTranB.getString("AccCode_").substring(0, 4);
                //判断是否有银行科目与应收、应付科目的反方向同时存在
                if (isDrCr != cdsTranB.getBoolean("DrCr_") && (AccBaseFactory.get(this).ACC_1400_ROOT().equals(PCode) || AccBaseFactory.get(this).ACC_2100_ROOT().equals(PCode))) {
                    isCalBank = false;
                }
            }
            String bankName = this.getBankName(accCode, ObjCode);
            if (isCalBank && !Utils.isEmpty(bankName)) {
                um.addBook(new BankBook());
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode(bankName);
                // The bank entry carries the header exchange rate as its end rate, which the undo
                // path does not set.
                data.setEndExRate(cdsTranH.getDouble("ExRate_"));
                // 设置期末本金
                if (bankAmount > 0) {
                    // A net credit to the bank (bankAmount above 0) is booked as outflow with a
                    // negative local end; a net debit is booked as inflow of the opposite sign,
                    // e.g. -300 becomes an inflow of 300.
                    data.setOutAmount(bankAmount);
                    data.setLocalEndAmount(bankAmount * -1);
                } else {
                    data.setInAmount(bankAmount * -1);
                    data.setLocalEndAmount(bankAmount);
                }
            }
        }
        um.execute();

        // For business-document vouchers, the month is unlocked only when checkAllTB reports true
        // for that month.
        if (!cdsTranH.getString("TB_").equals(TBType.AC.name())) {// 非月结单号，更新帐簿锁定状态表
            if (TAppTBToACC.checkAllTB(this, cdsTranH.getFastDate("TBDate_").getYearMonth())) {
                TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), false);
            }
        }
        return true;
    }

    /**
     * Checks the current row of the given set against its account. The account must be a leaf.
     * Assist control with ObjType_ 0 or above needs an object code, and with ObjType_ -2 an item
     * code. A line may never carry both codes.
     */
    private static void validateAssistControl(DataSet cdsTranB, Acctype2Entity entity) throws DataValidateException {
        DataValidateException.stopRun(String.format("序：%s 会计科目：%s，不是底阶科目！", cdsTranB.getInt("It_"), cdsTranB.getString("AccCode_")),
                entity.getChildren_() > 0);
        DataValidateException.stopRun(String.format("序：%s 会计科目：%s，已启用辅助核算，对象代码不允许为空！", cdsTranB.getInt("It_"), cdsTranB.getString("AccCode_")),
                (entity.getAssistControl_() && entity.getObjType_() >= 0) && entity.getObjType_() != -3 && Utils.isEmpty(cdsTranB.getString("ObjCode_")));
        DataValidateException.stopRun(String.format("序：%s 会计科目：%s，已启用辅助核算，项目代码不允许为空！", cdsTranB.getInt("It_"), cdsTranB.getString("AccCode_")),
                (entity.getAssistControl_() && entity.getObjType_() == -2) && Utils.isEmpty(cdsTranB.getString("ItemCode_")));
        DataValidateException.stopRun(String.format("序：%s 会计科目：%s，不能同时选择辅助核算的对象和项目！", cdsTranB.getInt("It_"), cdsTranB.getString("AccCode_")),
                Utils.isNotEmpty(cdsTranB.getString("ObjCode_")) && Utils.isNotEmpty(cdsTranB.getString("ItemCode_")));
    }

    /**
     * Finds the bank identifier for a bank line. Accounts with assist control must use object type
     * 1 and resolve through the bank record for the line's object code. Other accounts return
     * their own ObjCode_.
     */
    private String getBankName(String accCode, String ObjCode) throws DataValidateException {
        EntityOne<Acctype2Entity> entity = EntityOne.open(this, Acctype2Entity.class, accCode);
        if (entity.isEmpty()) {
            throw new DataValidateException(String.format("未找到会计科目 %s", accCode));
        }
        Acctype2Entity accEntity = entity.get();
        String bankName;
        if (accEntity.getAssistControl_()) {
            Integer objType = accEntity.getObjType_();
            if (objType == 1) {
                // 按对象代码查询关联的银行
                EntityOne<BankInfoEntity> bankEntity = EntityOne.open(this, BankInfoEntity.class, where -> where.eq("ObjCode_", ObjCode));
                if (bankEntity.isEmpty()) {
                    throw new DataValidateException(String.format("未找到对象代码：%s关联的银行！", ObjCode));
                }
                bankName = bankEntity.get().getName_();
            } else {
                throw new DataValidateException("辅助核算：对象类型关联错误，请关联银行类型！");
            }
        } else {
            bankName = accEntity.getObjCode_();
        }
        return bankName;
    }

    // 更改凭证状态：作废
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, String AIt)
            throws ServiceException, DataException {
        // 权限校验
        PassportRecord ps = new PassportRecord(this, "acc.data.input");// 访问当前用户具有的权限
        DataValidateException.stopRun("您没有录入会计凭证作废权限，不允许作废单据！", !ps.isRecycle());

        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, AIt);
        if (cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已作废) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        // 已生效单据不允许直接作废
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }

        String tb = cdsTranH.getString("TB_");
        if (tb.equals(TBType.AC.name())) // 月结单号直接作废
        {
            // 更改凭证单头状态
            cdsTranH.edit();
            cdsTranH.setValue("Status_", TBStatusEnum.已作废);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // 清除关联固资及分摊记录中的凭证号
            this.updateRecords("ware_info", "ToAccNo_", tbNo, item -> item.setValue("ToAccNo_", ""));
            this.updateRecords("ware_share_detail", "AccNo_", tbNo, item -> {
                item.setValue("Trans_", false);
                item.setValue("AccNo_", "");
            });
            this.updateRecords("ware_month_to_acc", "AccNo_", tbNo, item -> {
                item.setValue("ToAcc_", 0);
                item.setValue("AccNo_", "");
            });

            // 存在业务单号时更新抛转状态
            String busNo = cdsTranH.getString("BusNo_");
            // A voucher with a business number also resets that document's transfer state through
            // SvrTBToACC.
            if (!Utils.isEmpty(busNo)) {
                SvrTBToACC svrTBToACC = (SvrTBToACC) Application.getBean(SvrTBToACC.class);
                svrTBToACC.updateToAcc(this, tbNo);
            }
        } else {
            // 打开单据集
            cdsTranH.clear();
            cdsTranH.add("select * from %s", "AC_TranH");
            cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }
            cdsTranB.clear();
            cdsTranB.add("select * From %s", "AC_TranB");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();

            // 下面是通过直接update DB的方式进行作废单据操作，而不是作废单据走作废单据的逻辑更新会计数据。
            String table;
            // The voucher type selects the source document's header table. An unknown type throws
            // TBNotSupportException before anything in that branch is changed.
            if (tb.equals(TBType.BC.name())) {
                // 现金、银行存取款(BC)
                table = "TranB1H";
            } else if (tb.equals(TBType.AG.name()) || tb.equals(TBType.BE.name()) || tb.equals(TBType.AI.name())) {
                // 领用单
                table = "TranB2H";
            } else if (tb.equals(TBType.AB.name()) || tb.equals(TBType.BG.name())) {
                // 现金、收款单
                table = "TranA2H";
            } else if (tb.equals(TBType.AE.name())) {
                // 采购单
                table = "TranC2H";
            } else if (tb.equals(TBType.AL.name())) {
                // 销售单
                table = "TranD2H";
            } else if (tb.equals(TBType.AR.name())) {
                // 客户扣款单
                table = "ARCashH";
            } else if (tb.equals(TBType.AP.name())) {
                // 供应商扣款单
                table = "APCashH";
            } else if (tb.equals(TBType.FY.name()) || tb.equals(TBType.RA.name()) || tb.equals(TBType.RB.name())
                    || tb.equals(TBType.PA.name()) || tb.equals(TBType.PB.name()) || tb.equals(TBType.BM.name())) {
                // 费用单-FY;费用发生单-RA,RB;费用支付单-PA,PB;内部费用结算单/分配单-BM
                table = "APDeptH";
            } else {
                throw new TBNotSupportException(tb);
            }
            this.updateRecords(table, "TBNo_", tbNo, item -> item.setValue("ToAcc_", 0));

            cdsTranH.first();
            // Each part still final is undone first with fresh queries so the outer cursors stay
            // intact. Its lines (Pit_ equal to its It_) and then the header itself are deleted,
            // each delete moving the cursor on.
            while (!cdsTranH.eof()) {
                if (cdsTranH.getBoolean("Final_"))
                    this.UpdateStatus0(new MysqlQuery(this), new MysqlQuery(this), tbNo, cdsTranH.getString("It_"));

                cdsTranB.first();
                while (!cdsTranB.eof()) {
                    if (cdsTranB.getString("Pit_").equals(cdsTranH.getString("It_")))
                        cdsTranB.delete();
                    else
                        cdsTranB.next();
                }

                cdsTranH.delete();
            }
        }

        // 回冲ArBps
        EntityMany<ArBillEntity> arBillOne = EntityMany.open(this, ArBillEntity.class, where -> where.eq("acc_no_", tbNo));
        if (!arBillOne.isEmpty()) {
            arBillOne.updateAll(item -> {
                item.setAcc_no_("");
                item.setProcess_mode_(ArBillEntity.ProcesaModeEnum.未处理);
            });
        }
        return true;
    }

    /**
     * Edits every row of the table where CorpNo_ is the caller's company and the field equals
     * value, applying the setter and posting each row.
     */
    private void updateRecords(String table, String field, String value, Consumer<MysqlQuery> setter) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", this.getCorpNo()).eq(field, value).build();
        query.open();
        while (query.fetch()) {
            query.edit();
            setter.accept(query);
            query.post();
        }
    }

    /**
     * Appends one left-column row per top-level asset account (empty ParentCode_, Type_ 0) for
     * YM_, adding opening and closing amounts to total1 and total2 as stored, with no sign change.
     */
    private void AppendLeft() throws DataValidateException {
        String YM = this.dataIn().head().getString("YM_");
        if ("".equals(YM)) {
            throw new DataValidateException("错误的调用方式，会计年月不允许为空！");
        }

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select aa.AccCode_,a2.Name_,a2.DrCr_,aa.InitAmount_,aa.EndAmount_" +
                        " from %s aa" +
                        " inner join %s a2 on a2.Code_=aa.AccCode_ and a2.CorpNo_=N'%s' and aa.CorpNo_=N'%s' and aa.ParentCode_='' and a2.Type_=0",
                "AC_Amount2", "AccType2", this.getCorpNo(), this.getCorpNo());
        cdsTmp.addWhere().eq("aa.YM_", YM).build();
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            // The receivables root row is printed from acc1400 instead of the raw row, once, and
            // blanking accName stops a second copy.
            if (cdsTmp.getString("AccCode_").equals(AccBaseFactory.get(this).ACC_1400_ROOT())) {
                // 向dataSet插入一行
                if (!"".equals(acc1400.accName)) {
                    dataOut().append();
                    dataOut().setValue("AccCode1_", AccBaseFactory.get(this).ACC_1400_ROOT());
                    dataOut().setValue("Type1_", acc1400.accName);
                    dataOut().setValue("InitAmount1_", acc1400.initAmount);
                    dataOut().setValue("EndAmount1_", acc1400.endAmount);
                    dataOut().post();

                    this.total1 = this.total1 + acc1400.initAmount;
                    this.total2 = this.total2 + acc1400.endAmount;

                    acc1400.accName = "";
                }
            }
            else {
                // 向dataSet插入一行
                dataOut().append();
                dataOut().setValue("AccCode1_", cdsTmp.getString("AccCode_"));
                dataOut().setValue("Type1_", cdsTmp.getString("Name_"));
                dataOut().setValue("InitAmount1_", cdsTmp.getDouble("InitAmount_"));
                dataOut().setValue("EndAmount1_", cdsTmp.getDouble("EndAmount_"));
                dataOut().post();

                this.total1 = this.total1 + cdsTmp.getDouble("InitAmount_");
                this.total2 = this.total2 + cdsTmp.getDouble("EndAmount_");
            }

            cdsTmp.next();
        }

        // 向dataSet插入一行
        if (!"".equals(acc1400.accName)) {
            dataOut().append();
            dataOut().setValue("AccCode1_", AccBaseFactory.get(this).ACC_1400_ROOT());
            dataOut().setValue("Type1_", acc1400.accName);
            dataOut().setValue("InitAmount1_", acc1400.initAmount);
            dataOut().setValue("EndAmount1_", acc1400.endAmount);
            dataOut().post();

            this.total1 = this.total1 + acc1400.initAmount;
            this.total2 = this.total2 + acc1400.endAmount;
        }
    }

    /**
     * Writes top-level liability and equity accounts (Type_ above 0) into the right columns of the
     * rows AppendLeft created, adding blank rows when the right side is longer.
     */
    private void AppendRight() throws DataValidateException {
        String YM = this.dataIn().head().getString("YM_");
        if ("".equals(YM)) {
            throw new DataValidateException("错误的调用方式，会计年月不允许为空！");
        }

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select aa.AccCode_,a2.Name_,a2.DrCr_,aa.InitAmount_,aa.EndAmount_"
                        + " from %s aa" +
                        " inner join %s a2 on a2.Code_=aa.AccCode_ and a2.CorpNo_=N'%s' and aa.CorpNo_=N'%s' and aa.ParentCode_='' and a2.Type_>0",
                "AC_Amount2", "AccType2", this.getCorpNo(), this.getCorpNo());
        cdsTmp.addWhere().eq("aa.YM_", YM).build();
        cdsTmp.open();
        // Pads dataOut to the query size. With 5 left rows and 8 right accounts, three empty rows
        // are added, so setRecNo below always finds a row.
        if (dataOut().size() <= cdsTmp.size()) {
            for (Integer i = dataOut().size(); i < cdsTmp.size(); i++) {
                dataOut().append();
                dataOut().post();
            }
        }

        Integer Row = 0;
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            if (cdsTmp.getString("AccCode_").equals(AccBaseFactory.get(this).ACC_2100_ROOT())) {
                if (!"".equals(acc2100.accName)) // 向dataSet插入一行
                {
                    Row++;
                    dataOut().setRecNo(Row);
                    dataOut().setValue("AccCode2_", AccBaseFactory.get(this).ACC_2100_ROOT());
                    dataOut().setValue("Type2_", acc2100.accName);
                    dataOut().setValue("InitAmount2_", acc2100.initAmount);
                    dataOut().setValue("EndAmount2_", acc2100.endAmount);
                    dataOut().post();

                    this.total3 = this.total3 + acc2100.initAmount;
                    this.total4 = this.total4 + acc2100.endAmount;
                    acc2100.accName = "";
                }
            }
            // 向dataSet插入一行
            else {
                Row++;
                dataOut().setRecNo(Row);
                dataOut().setValue("AccCode2_", cdsTmp.getString("AccCode_"));
                dataOut().setValue("Type2_", cdsTmp.getString("Name_"));
                dataOut().setValue("InitAmount2_", cdsTmp.getDouble("InitAmount_"));
                dataOut().setValue("EndAmount2_", cdsTmp.getDouble("EndAmount_"));
                dataOut().post();
                // Credit-balance accounts (DrCr_ true) add to total3 and total4, and debit-balance
                // ones subtract, so contra accounts reduce the right side total.
                if (cdsTmp.getBoolean("DrCr_")) {
                    this.total3 = this.total3 + cdsTmp.getDouble("InitAmount_");
                    this.total4 = this.total4 + cdsTmp.getDouble("EndAmount_");
                } else {
                    this.total3 = this.total3 - cdsTmp.getDouble("InitAmount_");
                    this.total4 = this.total4 - cdsTmp.getDouble("EndAmount_");
                }
            }

            cdsTmp.next();
        }

        // 向dataSet插入一行
        if (!"".equals(acc2100.accName)) {
            Row++;
            if (dataOut().size() < Row) {
                dataOut().append();
            } else {
                dataOut().setRecNo(Row);
            }
            dataOut().setValue("AccCode2_", AccBaseFactory.get(this).ACC_2100_ROOT());
            dataOut().setValue("Type2_", acc2100.accName);
            dataOut().setValue("InitAmount2_", acc2100.initAmount);
            dataOut().setValue("EndAmount2_", acc2100.endAmount);
            dataOut().post();

            this.total3 = this.total3 + acc2100.initAmount;
            this.total4 = this.total4 + acc2100.endAmount;
        }
    }

    /**
     * Appends the closing row. Totals are formatted with the "0.####" pattern, so 1234.5 shows as
     * 1234.5 and zero shows as 0.
     */
    private void AppendTotal() {
        dataOut().append();
        dataOut().setValue("Type1_", "资产合计");
        dataOut().setValue("InitAmount1_", Utils.formatFloat("0.####", this.total1));
        dataOut().setValue("EndAmount1_", Utils.formatFloat("0.####", this.total2));
        dataOut().setValue("Type2_", "负债及股东权益合计");
        dataOut().setValue("InitAmount2_", Utils.formatFloat("0.####", this.total3));
        dataOut().setValue("EndAmount2_", Utils.formatFloat("0.####", this.total4));
        dataOut().post();
    }

    /*************************私有方法结束********************************/

    /**
     * 凭证列表-导出
     */
    public boolean getExportDetail() throws DataValidateException, DataQueryException {
        DataValidateException.stopRun("单号不允许为空！", this.dataIn().eof());

        BuildQuery f = new BuildQuery(this);
        List<String> tbNos = new ArrayList<>();
        while (this.dataIn().fetch()) {
            tbNos.add(this.dataIn().getString("TBNo_"));
        }

        f.byField("h.CorpNo_", this.getCorpNo());
        // The numbers from every input row become one range filter. The join pairs each header
        // with its lines through It_ = Pit_.
        f.byRange("h.TBNo_", tbNos.toArray(new String[0]));
        f.add("select h.TB_,h.TBNo_,h.TBDate_,h.It_ as HIt,h.Desc_ as HDesc,");
        f.add("h.Remark_ as HRemark,h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_,");
        f.add("b.It_ as BIt,b.Pit_,b.DrCr_,b.AccCode_,b.Desc_ as BDesc,b.Amount_,b.Remark_ as BRemark");

        f.add("from %s h", "AC_TranH");
        f.add("inner join %s b", "AC_TranB");
        f.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.Pit_ ");

        MysqlQuery cdsTmp = f.open();
        while (cdsTmp.fetch()) {
            dataOut().append().copyRecord(cdsTmp.current());

            // 设置app_user
            String appUser = cdsTmp.getString("AppUser_");
            dataOut().setValue("AppName_", UserList.getName(appUser));
            // 设置update_user
            String updateUser = cdsTmp.getString("UpdateUser_");
            dataOut().setValue("UpdateName_", UserList.getName(updateUser));

            // 科目
            String accCode = cdsTmp.getString("AccCode_");
            if (!"".equals(accCode))
                dataOut().setValue("AccName_", FinanceTools.GetAccName(this, accCode));
        }

        return true;
    }

    /**
     * 提供服务：
     * 条件 会计日期区间 业务单据类型 单号
     * 点击选择科目进入科目分录后，输入自动过滤 科目代码 科目名称
     *
     * @return 凭证列表
     */
    public boolean getVoucher() {
        MysqlQuery query = new MysqlQuery(this);
        DataRow headIn = dataIn().head();
        query.add("select ah.TBNo_ as tb_no_,ab.Desc_ as desc_,ab.AccCode_ as acc_code_,ab.Name_ as acc_name_,");
        query.add("ab.DrAmount_ as dr_amount_,ab.CrAmount_ as cr_amount_,ab.ItemCode_ as item_code_,ab.Pit_,ab.It_,");
        query.add("ab.Amount_ ,ab.DrCr_,ah.TBDate_,ab.ObjCode_,ab.ObjName_,ab.ItemName_,ab.CashCode_,ab.CashName_ from %s ab", "AC_TranB");
        query.add("inner join %s ah on ab.CorpNo_=ah.CorpNo_ and ab.TBNo_=ah.TBNo_ and ab.PIt_=ah.It_ and ab.Final_=1", "AC_TranH");
        SqlWhere where = query.addWhere();
        where.eq("ah.CorpNo_", getCorpNo());
        where.between("ah.TBDate_", headIn.getDatetime("date_from"), headIn.getDatetime("date_to"));
        if (headIn.hasValue("tb_no_")) {
            where.eq("ah.TBNo_", headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("acc_code_")) {
            where.eq("ab.AccCode_", headIn.getString("acc_code_"));
        }
        // AND() groups the four OR matches, so the search text narrows the date and company
        // filters instead of bypassing them.
        if (headIn.hasValue("search_text_")) {
            String searchText = headIn.getString("search_text_").trim();
            where.AND()
                    .like("ah.TBNo_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("ab.AccCode_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("ab.Name_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("ab.Desc_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.openReadonly();

        DataSet dataOut = dataOut();
        while (query.fetch()) {
            dataOut.append();
            // The line id is "number-Pit-It", e.g. "X100-1-3". updateVoucher splits it on dashes,
            // so a number must not itself contain one.
            dataOut.setValue("tb_no_id_", query.getString("tb_no_") + "-" + query.getString("Pit_") + "-" + query.getString("It_"));
            dataOut.setValue("tb_no_", query.getString("tb_no_"));
            dataOut.setValue("tb_date_", query.getString("TBDate_"));
            dataOut.setValue("desc_", query.getString("desc_"));
            dataOut.setValue("dr_cr_", query.getString("DrCr_"));
            dataOut.setValue("amount_", query.getString("Amount_"));
            dataOut.setValue("acc_code_", query.getString("acc_code_"));
            dataOut.setValue("acc_name_", query.getString("acc_name_"));
            dataOut.setValue("dr_amount_", query.getString("dr_amount_"));
            dataOut.setValue("cr_amount_", query.getString("cr_amount_"));
            dataOut.setValue("item_code_", query.getString("item_code_"));
            dataOut.setValue("item_name_", query.getString("ItemName_"));
            dataOut.setValue("obj_code_", query.getString("ObjCode_"));
            dataOut.setValue("obj_name_", query.getString("ObjName_"));
            dataOut.setValue("cash_code_", query.getString("CashCode_"));
            dataOut.setValue("cash_name_", query.getString("CashName_"));
        }
        return true;
    }


    /**
     * 根据单据、行序修改现金流量、项目、往来，并重新过账
     *
     * @return 是否成功
     */
    public boolean updateVoucher() throws ServiceException, DataException {
        DataSet dataIn = dataIn();
        UpdateManager um = new UpdateManager(this);
        um.setInitMonth(AccGeneralInitYearMonth.getYearMonth(this));
        um.addBook(new AccBook());
        um.addBook(new CashFlowBook());
        um.addBook(new ItemAccBook());
        um.addBook(new ObjAccBook());
        um.addBook(new CashAccBook());

        while (dataIn.fetch()) {
            // The three parts of the id pick the voucher number, the header It and the line It.
            String[] split = dataIn.getString("tb_no_id_").split("-");
            // ac_tranh && ac_tranb
            MysqlQuery query = new MysqlQuery(this);
            query.add("select ah.Final_,ah.TBDate_,ah.AccType_,ab.* from %s ab", "AC_TranB");
            query.add("inner join %s ah", "AC_TranH");
            query.add("on ab.CorpNo_=ah.CorpNo_ and ab.TBNo_=ah.TBNo_ and ab.PIt_=ah.It_");
            SqlWhere where = query.addWhere();
            where.eq("ab.CorpNo_", getCorpNo());
            where.eq("ab.TBNo_", split[0]);
            where.eq("ab.Pit_", split[1]);
            where.eq("ab.It_", split[2]);
            where.build();
            query.open();

            um.setBookMonth(query.getFastDate("TBDate_").getYearMonth());

            // 回冲账
            FinanceTools.financialPosting(um, query, query, 0, false);

            query.edit();
            query.setValue("CashCode_", dataIn.getString("cash_code_"));
            query.setValue("CashName_", dataIn.getString("cash_name_"));
            query.setValue("ItemCode_", dataIn.getString("item_code_"));
            query.setValue("ItemName_", dataIn.getString("item_name_"));
            query.setValue("ObjCode_", dataIn.getString("obj_code_"));
            query.setValue("ObjName_", dataIn.getString("obj_name_"));
            // 只有ac_tran 表更新 会有更新风险 如果ab表更新 ah没有更新的话 会有风险
            query.post();

            // 加账 加入新值
            FinanceTools.financialPosting(um, query, query, 1, false);
        }

        um.execute();
        return true;
    }

    /**
     * 损益结转
     *
     * @param handIn 期间
     * @return 执行结果
     */
    public DataSet carryForward(IHandle handle, DataRow handIn) throws ServiceException, DataException {
        String ym = handIn.getString("YM_");
        // The voucher date is the end of that month, or now when the month end is not yet past, so
        // the current month is dated today.
        Datetime ymTime = new Datetime(ym).toMonthEof();
        if (!ymTime.before(new Datetime())) {
            ymTime = new Datetime();
        }
        BuildTBNo tbNo = new BuildTBNo(this, TBType.AC, ymTime);
        String ATBNo = tbNo.build();

        try (Transaction tx = new Transaction(handle)) {
            TAppACLockedSet.checkGeneralLedgerColse(handle, ym);

            // 查询本月余额不为零的损益科目数据
            DataSet dataIn = getCarryForward(handle, ym);
            // 查找系统参数中的凭证摘要
            String desc = CarryForwardDescSettings.getDesc(handle);

            // 判断本次操作是否成功
            if (dataIn.eof()) {
                throw new DataValidateException("结转失败！");
            }

            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            // 插入单头
            cdsTranH.clear();
            cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s' and It_='%s'", "AC_TranH", handle.getCorpNo(), ATBNo, 1);
            cdsTranH.open();
            cdsTranH.append();
            cdsTranH.setValue("CorpNo_", handle.getCorpNo());
            cdsTranH.setValue("TB_", TBType.AC.name());
            cdsTranH.setValue("TBNo_", ATBNo);
            cdsTranH.setValue("It_", 1);
            cdsTranH.setValue("TBDate_", ymTime.toString().substring(0, 10));
            cdsTranH.setValue("Status_", TBStatusEnum.已生效);
            cdsTranH.setValue("Desc_", desc);
            cdsTranH.setValue("AccType_", TAccType.损益结转凭证);
            cdsTranH.setValue("Final_", true);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s' and Pit_='%s'", "AC_TranB",
                    cdsTranH.getString("CorpNo_"), ATBNo, 1);
            cdsTranB.open();
            // 借贷金额合计
            double CrAmount = 0.00, DrAmount = 0.00;
            // 插入借贷方金额信息
            List<DataRow> drData = new ArrayList<>();
            List<DataRow> crData = new ArrayList<>();
            while (!dataIn.eof()) {
                // Summary accounts and zero amounts are skipped. The Children_ 0 rows that
                // getCarryForward adds per object or item are kept.
                if (dataIn.getInt("Children_") == 0 && dataIn.getDouble("Amount_") != 0d) {
                    var dataRow = new DataRow();
                    dataRow.setValue("CorpNo_", handle.getCorpNo());
                    dataRow.setValue("TBNo_", ATBNo);
                    dataRow.setValue("Pit_", 1);
                    dataRow.setValue("AccCode_", dataIn.getString("Code_"));
                    dataRow.setValue("Name_", FinanceTools.GetAccName(handle, dataIn.getString("Code_")));
                    dataRow.setValue("Desc_", desc);
                    dataRow.setValue("Amount_", dataIn.getDouble("Amount_"));
                    dataRow.setValue("UpdateKey_", Utils.newGuid());
                    dataRow.setValue("ObjCode_", dataIn.getString("ObjCode_"));
                    dataRow.setValue("ObjName_", dataIn.getString("ObjName_"));
                    dataRow.setValue("ItemCode_", dataIn.getString("ItemCode_"));
                    dataRow.setValue("ItemName_", dataIn.getString("ItemName_"));
                    dataRow.setValue("Final_", true);
                    // A credit-balance account (DrCr_ true) is zeroed by a debit line, and a
                    // debit-balance account by a credit line; each side is totalled and kept in
                    // its own list.
                    if (dataIn.getBoolean("DrCr_")) {
                        dataRow.setValue("DrCr_", false);
                        dataRow.setValue("DrAmount_", dataIn.getDouble("Amount_"));
                        DrAmount += dataIn.getDouble("Amount_");
                        drData.add(dataRow);
                    } else {
                        dataRow.setValue("DrCr_", true);
                        dataRow.setValue("CrAmount_", dataIn.getDouble("Amount_"));
                        CrAmount += dataIn.getDouble("Amount_");
                        crData.add(dataRow);
                    }
                }
                dataIn.next();
            }

            // 本年利润
            String accCode = CarryForwardAccSettings.getAccCode(handle);
            EntityOne<Acctype2Entity> accEntity = EntityOne.open(handle, Acctype2Entity.class, accCode);
            if (accEntity.isEmpty()) {
                throw new DataValidateException(String.format("损益科目的结转科目：%s 不存在，请前往系统参数设置！", accCode));
            }

            String name = accEntity.get().getName_();

            // 添加本年利润
            DataRow profitData1 = null, profitData2 = null;
            // The debit total is matched by a credit to the profit account, and the credit total
            // by a debit. Revenue of 1000 and expense of 600 give a profit credit of 1000 and a
            // profit debit of 600.
            if (DrAmount != 0) {
                profitData1 = appendProfitForTheYear(handle, "1", ATBNo, "CrAmount_", DrAmount, accCode, name, desc, true);
            }

            if (CrAmount != 0) {
                profitData2 = appendProfitForTheYear(handle, "1", ATBNo, "DrAmount_", CrAmount, accCode, name, desc, false);
            }

            // Lines are written in this order: debit lines, profit credit, profit debit, credit
            // lines. It_ follows the record number, so lines are numbered 1, 2, 3 in that order.
            drData.forEach(data -> {
                cdsTranB.append();
                cdsTranB.copyRecord(data);
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            });

            if (profitData1 != null) {
                cdsTranB.append();
                cdsTranB.copyRecord(profitData1);
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();

                // 借贷平衡
                CrAmount += profitData1.getDouble("CrAmount_");
            }

            if (profitData2 != null) {
                cdsTranB.append();
                cdsTranB.copyRecord(profitData2);
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();

                DrAmount += profitData2.getDouble("DrAmount_");
            }

            crData.forEach(data -> {
                cdsTranB.append();
                cdsTranB.copyRecord(data);
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            });

            cdsTranH.setValue("DrAmount_", DrAmount);
            cdsTranH.setValue("CrAmount_", CrAmount);
            cdsTranH.post();

            // Only the account, item and object books are posted; no cash or cash-flow book is
            // involved.
            UpdateManager um = new UpdateManager(this);
            um.setInitMonth(AccGeneralInitYearMonth.getYearMonth(handle));
            um.setBookMonth(ym); // 传入凭证期间
            um.addBook(new AccBook());
            um.addBook(new ItemAccBook());
            um.addBook(new ObjAccBook());

            cdsTranB.first();
            // 逐笔过账
            while (!cdsTranB.eof()) {
                if (cdsTranB.getInt("Children_") == 0 && cdsTranB.getDouble("Amount_") != 0d) {
                    FinanceTools.financialPosting(um, cdsTranH, cdsTranB, 1);
                }
                cdsTranB.next();
            }
            um.execute();

            String tempStr = String.format("%s 将%s 进行损益结转生成会计凭证 %s", this.getSession().getUserName(), ym, ATBNo);
            HistoryLevel.Year1.append(handle, HistoryType.会计总帐, tempStr);
            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * Builds one profit-account line, putting the amount in the given amount field and in Amount_,
     * marked final.
     */
    private static DataRow appendProfitForTheYear(IHandle handle, String pit, String tbNo, String amountField,
                                                  double amount, String accCode, String name, String desc, boolean drCr) {
        var profitData = new DataRow();
        profitData.setValue("CorpNo_", handle.getCorpNo());
        profitData.setValue("TBNo_", tbNo);
        profitData.setValue("Pit_", pit);
        profitData.setValue("AccCode_", accCode);
        profitData.setValue("Name_", name);
        profitData.setValue("Desc_", desc);
        profitData.setValue("DrCr_", drCr);
        profitData.setValue(amountField, amount);
        profitData.setValue("Amount_", amount);
        profitData.setValue("UpdateKey_", Utils.newGuid());
        profitData.setValue("Final_", true);

        return profitData;
    }

    /**
     * Returns the month's nonzero closing balances of profit-and-loss accounts, with
     * assist-controlled accounts replaced by one row per item or object.
     */
    private DataSet getCarryForward(IHandle handle, String ym) throws DataValidateException, DataQueryException {
        // 查询本月损益科目的余额数据
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,am.InitAmount_,am.CrAmount_,am.DrAmount_,");
        query.add("am.EndAmount_ as Amount_,ac.Children_,ac.AssistControl_,ac.ObjType_");
        query.add("from %s am", "AC_Amount2");
        query.add("inner join %s ac on am.CorpNo_=ac.CorpNo_ and am.AccCode_=ac.Code_", "AccType2");

        SqlWhere where = query.addWhere();
        where.eq("am.CorpNo_", handle.getCorpNo());
        where.eq("am.YM_", ym);
        where.eq("ac.PLAcc_", true);
        where.neq("am.EndAmount_", 0);
        where.build();
        // The set is opened read-only with storage disabled; the deletes and added rows below
        // reshape the set returned to the caller.
        query.openReadonly().disableStorage();

        // 将启用辅助核算且对象类型不为-1的科目按项目或对象打散
        BatchCache<AccountingObjEntity> objFind = EntityQuery.findBatch(handle, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> itemFind = EntityQuery.findBatch(handle, AccountingItemEntity.class);
        while (query.fetch()) {
            DataRow current = query.current();
            String accCode = query.getString("Code_");
            boolean drCr = query.getBoolean("DrCr_");
            boolean assistControl = query.getBoolean("AssistControl_");
            int objType = query.getInt("ObjType_");
            String accName = FinanceTools.GetAccName(handle, accCode);
            // Rows with assist control and an ObjType_ value other than -1 are split. The rows
            // added below set no ObjType_, so hasValue keeps them from being split again.
            if (assistControl && current.hasValue("ObjType_") && objType != -1) {
                query.delete();
                // 查询项目或者对象
                MysqlQuery query21 = new MysqlQuery(handle);
                // 如果是项目
                if (objType == -2) {
                    query21.add("select * from %s", "ac_accounting_amount");
                } else {
                    query21.add("select * from %s", "ac_accounting_obj_amount");
                }

                SqlWhere where11 = query21.addWhere();
                where11.eq("corp_no_", handle.getCorpNo()).eq("ym_", ym).eq("acc_code_", accCode).neq("end_amount_", 0);
                where11.build();
                query21.openReadonly().disableStorage();

                while (query21.fetch()) {
                    String code = query21.getString("code_");
                    // 期末金额必须不能为0
                    DataRow dataRow = query.createDataRow()
                            .setValue("Code_", accCode)
                            .setValue("Name_", accName)
                            .setValue("CrAmount_", query21.getDouble("cr_amount_"))
                            .setValue("DrAmount_", query21.getDouble("dr_amount_"))
                            .setValue("InitAmount_", query21.getDouble("init_amount_"))
                            .setValue("Amount_", query21.getDouble("end_amount_"))
                            .setValue("DrCr_", drCr)
                            .setValue("Children_", 0);
                    if (objType == -2) {
                        dataRow.setValue("ItemCode_", code);
                        dataRow.setValue("ItemName_", itemFind.getOrDefault(AccountingItemEntity::getName_, code));
                    } else {
                        dataRow.setValue("ObjCode_", code);
                        dataRow.setValue("ObjName_", objFind.getOrDefault(AccountingObjEntity::getName_, code));
                    }
                }
            }
        }
        query.first();

        return query;
    }

    /**
     * 凭证列表查询
     *
     * @param handle IHandle
     * @param headIn dataRow
     * @return dataSet
     */
    public DataSet searchAccEntry(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);

        f.byField("CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TB_")) {
            f.byField("TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("Status_")) {
            if ("-2".equals(headIn.getString("Status_"))) {
                f.byParam(String.format("Status_<>%d", TBStatusEnum.已作废.ordinal()));
            } else {
                f.byField("Status_", headIn.getInt("Status_"));
            }
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select TBDate_,TBNo_,AppUser_,Status_ from %s ", "AC_TranH");
        f.setOrderText("order by TBNo_");
        MysqlQuery ds = f.open();

        ds.first();
        while (ds.fetch()) {
            String style = "<span style='white-space: nowrap'>%s</span>";
            // 设置app_user
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", UserList.getName(appUser));

            // 设置月份 YYYYMM
            ds.setValue("YearMonth_", ds.getFastDate("TBDate_").getYearMonth());

            String tbNo = ds.getString("TBNo_");
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select Desc_,AccCode_,Name_,DrAmount_,CrAmount_,ObjCode_,ObjName_ from %s", "AC_TranB");
            // Lines are matched by number only, so every header sharing that number gets the lines
            // of all its parts.
            mq.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            mq.openReadonly();
            BatchCache<AccountingObjEntity> entityObj = EntityQuery.findBatch(handle, AccountingObjEntity.class);
            while (mq.fetch()) {
                // Amounts are printed with toPlainString, so a value stored as 1E+3 shows as 1000.
                String drAmount = new BigDecimal(mq.getString("DrAmount_")).toPlainString();
                String crAmount = new BigDecimal(mq.getString("CrAmount_")).toPlainString();
                String accCode = mq.getString("AccCode_");
                String accName = mq.getString("Name_");
                // Line text is escaped with escapeHtml4 before it goes into the nowrap span, and
                // lines are joined with <br/>, e.g. two lines give
                // "<span…>cash</span><br/><span…>sales</span>".
                ds.setValue("Desc_", Utils.isEmpty(ds.getString("Desc_")) ? String.format(style, StringEscapeUtils.escapeHtml4(mq.getString("Desc_")))
                        : ds.getString("Desc_") + "<br/>" + String.format(style, StringEscapeUtils.escapeHtml4(mq.getString("Desc_"))));
                String objCode = "";
                String objName = "";
                // With an object code, its code and name follow the account as "/code" and
                // "/name"; a stored name wins over the cached one.
                if (!Utils.isEmpty(mq.getString("ObjCode_"))) {
                    objCode = "/" + mq.getString("ObjCode_");
                    objName = "/" + (Utils.isEmpty(mq.getString("ObjName_")) ?
                            entityObj.getOrDefault(AccountingObjEntity::getName_, mq.getString("ObjCode_"))
                            : mq.getString("ObjName_"));
                }
                String textCode =
                        Utils.isEmpty(ds.getString("AccCode_"))
                                ? String.format(style, StringEscapeUtils.escapeHtml4(accCode + objCode))
                                : ds.getString("AccCode_") + "<br/>" + String.format(style, StringEscapeUtils.escapeHtml4(accCode + objCode));
                ds.setValue("AccCode_", textCode);
                String textName =
                        Utils.isEmpty(ds.getString("Name_"))
                                ? String.format(style, StringEscapeUtils.escapeHtml4(accName + objName))
                                : ds.getString("Name_") + "<br/>" + String.format(style, StringEscapeUtils.escapeHtml4(accName + objName));
                ds.setValue("Name_", textName);
                ds.setValue("DrAmount_", Utils.isEmpty(ds.getString("DrAmount_")) ? String.format(style, drAmount)
                        : ds.getString("DrAmount_") + "<br/>" + String.format(style, drAmount));
                ds.setValue("CrAmount_", Utils.isEmpty(ds.getString("CrAmount_")) ? String.format(style, crAmount)
                        : ds.getString("CrAmount_") + "<br/>" + String.format(style, crAmount));
                // DrSum_ and CrSum_ in the head add up every line of every listed voucher.
                ds.head().setValue("DrSum_", ds.head().getDouble("DrSum_") + mq.getDouble("DrAmount_"));
                ds.head().setValue("CrSum_", ds.head().getDouble("CrSum_") + mq.getDouble("CrAmount_"));
            }
        }
        return ds.setState(1);
    }


    /**
     * 修改已selected的凭证状态
     *
     * @return DataSet
     */
    public DataSet updateStatusAll(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            TBStatusEnum status = dataIn.head().getEnum("status", TBStatusEnum.class);
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String AIt = dataIn.getString("It_");
                MysqlQuery cdsTranH = new MysqlQuery(this);
                MysqlQuery cdsTranB = new MysqlQuery(this); // 每张凭证使用新的查询对象
                try {
                    // 改为草稿单据
                    if (status == TBStatusEnum.未生效)
                        this.UpdateStatus0(cdsTranH, cdsTranB, tbNo, AIt);
                    else
                        this.UpdateStatus1(cdsTranH, cdsTranB, tbNo, AIt);
                } catch (ServiceException | ParseException e) {
                    // The failing voucher's number is put in front of the message so the caller
                    // knows which one stopped the batch.
                    throw new DataValidateException("凭证单号：" + tbNo + " " + e.getMessage());
                }
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Appends the lines of one AC voucher to another draft AC voucher, checks that the copied
     * lines balance, and adds their totals to the target header.
     */
    public DataSet copyTicket(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String srcTB = headIn.getString("srcTB");
        DataValidateException.stopRun("只支持从AC单复制", !"AC".contains(srcTB));
        String tarTB = headIn.getString("targetTB");
        DataValidateException.stopRun("只支持复制到AC单", !TBType.AC.name().equals(tarTB));
        DataSet dataOut = new DataSet();
        TBType type = TBType.AC;
        try (Transaction tx = new Transaction(handle)) {
            // 开始转化单号
            String srcTBNo = headIn.getString("srcTBNo");
            // Only the part before the first dash is kept, so "X100-2" opens voucher X100.
            if (srcTBNo.indexOf("-") > -1) {
                String[] params = srcTBNo.split("-");
                srcTBNo = params[0];
            }
            String targetTBNo = headIn.getString("targetTBNo");
            if (targetTBNo.indexOf("-") > -1) {
                String[] params = targetTBNo.split("-");
                targetTBNo = params[0];
            }

            CustomCredential source = new CustomCredential(handle, type);
            source.open(srcTBNo, true);
            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()), source.getBody().size() == 0);
            CustomCredential target = new CustomCredential(handle, type);
            target.open(targetTBNo, true);
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            String tbNo = cdsTarH.getString("TBNo_");
            Set<String> accCodes = cdsSrcB.records().stream().map(item -> item.getString("AccCode_"))
                    .collect(Collectors.toSet());
            // 查询会计科目对应的数据
            LinkedHashMap<String, Acctype2Entity> map = new LinkedHashMap<>();
            if (!Utils.isEmpty(accCodes)) {
                map = EntityMany.open(this, Acctype2Entity.class, where -> where.in("Code_", accCodes))
                        .map(Acctype2Entity::getCode_);
            }


            BigDecimal drAmount = new BigDecimal("0");
            BigDecimal crAmount = new BigDecimal("0");
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                String accCode = cdsSrcB.getString("AccCode_");
                cdsTarB.append();
                // New lines are numbered after the target's existing ones: with two lines already
                // there, the first copied line becomes 3.
                int it = cdsTarB.recNo();
                if (Utils.isEmpty(accCode)) {
                    throw new DataValidateException(String.format("序 %s 会计科目不允许为空！", it));
                }
                Acctype2Entity entity = map.get(accCode);
                if (entity == null) {
                    throw new DataValidateException(String.format("序 %s 会计科目 %s 不存在！", it, accCode));
                }
                // Each source line must pass the same leaf and assist-code rules as in modify, and
                // must have a nonzero amount on one side.
                validateAssistControl(cdsSrcB, entity);
                if (cdsSrcB.getDouble("DrAmount_") == 0 && cdsSrcB.getDouble("CrAmount_") == 0) {
                    throw new DataValidateException("借方和贷方金额不能都为零！");
                }
                cdsTarB.setValue("CorpNo_", handle.getCorpNo());
                cdsTarB.setValue("TBNo_", tbNo);
                cdsTarB.copyRecord(cdsSrcB.current(), "Pit_", "DrCr_", "AccCode_", "Name_", "Desc_", "Remark_", "CashCode_",
                        "CashName_", "ItemCode_", "ItemName_", "ObjCode_", "ObjName_");
                cdsTarB.setValue("It_", it);
                // 使用double接收，避免出现精度问题
                cdsTarB.setValue("DrAmount_", cdsSrcB.getDouble("DrAmount_"));
                cdsTarB.setValue("CrAmount_", cdsSrcB.getDouble("CrAmount_"));
                cdsTarB.setValue("Amount_", cdsSrcB.getDouble("Amount_"));
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();

                drAmount = drAmount.add(cdsTarB.getBigDecimal("DrAmount_"));
                crAmount = crAmount.add(cdsTarB.getBigDecimal("CrAmount_"));
            }

            // Copied lines that do not balance set flag and return before commit, leaving the
            // target as it was.
            if (drAmount.compareTo(crAmount) != 0) {
                dataOut.head().setValue("flag", true);
                return dataOut.setOk();
            }

            cdsTarH.edit();
            cdsTarH.setValue("UpdateUser_", this.getUserCode());
            cdsTarH.setValue("UpdateDate_", new Datetime());
            cdsTarH.setValue("UpdateKey_", Utils.newGuid());
            // The copied totals are added to the target's stored totals and rounded half-up to two
            // decimals, so 100.00 plus 50.125 gives 150.13.
            cdsTarH.setValue("DrAmount_", cdsTarH.getBigDecimal("DrAmount_").add(drAmount).setScale(2, RoundingMode.HALF_UP));
            cdsTarH.setValue("CrAmount_", cdsTarH.getBigDecimal("CrAmount_").add(crAmount).setScale(2, RoundingMode.HALF_UP));
            cdsTarH.post();
            tx.commit();
        }
        return dataOut.setOk();
    }
}
