/*
 * Posts finished business documents into accounting vouchers and reverses such postings. These
 * cover sales, returns, retail sales and returns, purchases and purchase returns, stock counts,
 * assembly, receipts, payments and six expense-style types. getAllStockAmountTB lists candidate
 * documents from their header tables. createAcc sends each chosen number through createOneAcc to a
 * per-type getCreate* method, which loads the header row, builds one or three FinancialDocument
 * vouchers in a matching *ToAccBook method and then sets ToAcc_ to 1. deleteAcc mirrors this with
 * getDelete* methods that remove the vouchers and set ToAcc_ back to 0, while updateAllToAcc moves
 * the flag between 0 and 2 directly. After posting or a flag change, the current month is checked
 * for documents still pending and is locked when none remain.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.services.TAppCusInfo;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.FinancialDocument;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.core.AccBaseImpl;
import site.obvoro.common.finance.entity.TAccType;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.scm.ScmTools;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Spring's prototype scope makes the container build a new instance for every lookup, so each
 * static save*ToAccBook helper works on a fresh service object rather than a shared one.
 */
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-11-28")
public class TAppTBToACC extends CustomService {

    /**
     * Fills dataOut() for the listing screen; each chk* flag in the input head adds the rows of
     * one document type, in the fixed order below. Several types share a header table: AG, BE and
     * AI all read TranB2H, AB and BG read TranA2H, and FY, RA, RB, PA, PB and BM read APDeptH, so
     * the TB_ filter, not the table, keeps them apart. A head with no flag set gives an empty
     * dataOut(), and the method returns true in every case.
     */
    public boolean getAllStockAmountTB() {
        DataRow headIn = this.dataIn().head();
        // One ToAcc_ value filters every selected type, so a single call lists either pending (0),
        // posted (1) or not-needed (2) documents, not a mix of them.
        int toAcc = headIn.getInt("ToAcc_");
        if (headIn.getBoolean("chkBC")) {
            getCusStockAmount(TBType.BC.name(), "TranB1H", toAcc);
        }
        if (headIn.getBoolean("chkAG")) {
            getCusStockAmount(TBType.AG.name(), "TranB2H", toAcc);
        }
        if (headIn.getBoolean("chkBE")) {
            getCusStockAmount(TBType.BE.name(), "TranB2H", toAcc);
        }
        if (headIn.getBoolean("chkAI")) {
            getCusStockAmount(TBType.AI.name(), "TranB2H", toAcc);
        }
        if (headIn.getBoolean("chkAB")) {
            getSupStockAmount(TBType.AB.name(), toAcc);
        }
        if (headIn.getBoolean("chkBG")) {
            getSupStockAmount(TBType.BG.name(), toAcc);
        }
        if (headIn.getBoolean("chkAE")) {
            getAEAmount(toAcc);
        }
        if (headIn.getBoolean("chkAL")) {
            getALAmount(toAcc);
        }
        if (headIn.getBoolean("chkAR")) {
            getARAmount(toAcc);
        }
        if (headIn.getBoolean("chkAP")) {
            getAPAmount(toAcc);
        }
        if (headIn.getBoolean("chkFY")) {
            getFYAmount(TBType.FY.name(), toAcc);
        }
        if (headIn.getBoolean("chkRA")) {
            getFYAmount(TBType.RA.name(), toAcc);
        }
        if (headIn.getBoolean("chkRB")) {
            getFYAmount(TBType.RB.name(), toAcc);
        }
        if (headIn.getBoolean("chkPA")) {
            getFYAmount(TBType.PA.name(), toAcc);
        }
        if (headIn.getBoolean("chkPB")) {
            getFYAmount(TBType.PB.name(), toAcc);
        }
        if (headIn.getBoolean("chkBM")) {
            getFYAmount(TBType.BM.name(), toAcc);
        }
        return true;
    }

    // 会计审核过账
    public DataSet createAcc(IHandle handle, DataSet dataIn)
            throws ParseException, ServiceException, DataValidateException, DataQueryException {
        // Results collect in a new local DataSet rather than this.dataOut(), one row per handled
        // input row and none for an unrecognised TBType_. The returned state is 1 even when single
        // documents failed, because such failures only show up as Result_ text on their rows.
        DataSet dataOut = new DataSet();
        // The postings of the whole batch, the ToAcc_ updates and the month lock run inside this
        // one Transaction, and commit is reached only when the loop and the lock step both finish
        // without an exception.
        try (Transaction tx = new Transaction(this)) {
            // 处理审核过账的数据
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String tbType = dataIn.getString("TBType_");
                this.createOneAcc(handle, dataOut, tbNo, tbType);
            }
            // 审核过账结束后，判断是否是最后一笔单据
            String ym = new Datetime().getYearMonth();
            // The lock update runs only when checkAllTB finds no unposted final document in any of
            // its eight header tables for that month.
            if (TAppTBToACC.checkAllTB(this, ym)) {
                // 执行 审核结账（锁定） 相同逻辑
                TAppACLockedSet.UpdateLockStatus(this, ym, false);
            }
            // Commit follows the lock update, so the posted flags and the lock status are
            // committed together by this single call.
            tx.commit();
        }
        return dataOut.setState(1);
    }

    // 单笔审核过账
    private void createOneAcc(IHandle handle, DataSet dataOut, String tbNo, String tb)
            throws ServiceException, DataValidateException, DataQueryException {
        // Each type has its own if rather than else-if; since a string equals at most one type
        // name, at most one handler runs. A type that matches none is skipped without adding a
        // result row, whereas updateOneToAcc throws for the same input.
        if (tb.equals(TBType.BC.name())) {
            this.getCreateBCToAcc(handle, dataOut, tbNo);
        }
        if (tb.equals(TBType.AG.name())) {
            this.getCreateAGToAcc(handle, dataOut, tbNo);
        }
        if (tb.equals(TBType.BE.name())) {
            this.getCreateBEToAcc(handle, dataOut, tbNo);
        }
        if (tb.equals(TBType.AI.name())) {
            this.getCreateAIToAcc(handle, dataOut, tbNo);
        }

        if (tb.equals(TBType.AB.name())) {
            this.getCreateABToAcc(handle, dataOut, tbNo);
        }
        if (tb.equals(TBType.BG.name())) {
            this.getCreateBGToAcc(handle, dataOut, tbNo);
        }

        if (tb.equals(TBType.AE.name())) {
            this.getCreateAEToAcc(handle, dataOut, tbNo);
        }
        if (tb.equals(TBType.AL.name())) {
            this.getCreateALToAcc(handle, dataOut, tbNo);
        }
        if (tb.equals(TBType.AR.name())) {
            this.getCreateARToAcc(handle, dataOut, tbNo);
        }
        if (tb.equals(TBType.AP.name())) {
            this.getCreateAPToAcc(handle, dataOut, tbNo);
        }
        // These six types share one handler because all of them live in APDeptH; getCreateFYToAcc
        // works out the subtype from the number itself, not from tb.
        if (tb.equals(TBType.FY.name()) || tb.equals(TBType.RA.name()) || tb.equals(TBType.RB.name())
                || tb.equals(TBType.PA.name()) || tb.equals(TBType.PB.name()) || tb.equals(TBType.BM.name())) {
            this.getCreateFYToAcc(handle, dataOut, tbNo);
        }
    }

    /**
     * Static entry for other services: it fetches an instance of this class, posts one
     * expense-style document and returns only the boolean outcome. The result row goes into a
     * throwaway DataSet, so callers never see the message text, and owner is handed on as the
     * IHandle argument.
     */
    public static Boolean saveFYToAccBook(CustomService owner, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {
        var app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateFYToAcc(owner, new DataSet(), tbNo);
    }

    public static Boolean saveAPToAccBook(CustomService owner, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {
        // Same pattern as saveFYToAccBook for a payment document in APCashH; only the boolean
        // outcome reaches the caller.
        var app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateAPToAcc(owner, new DataSet(), tbNo);
    }

    public static Boolean saveARToAccBook(CustomService owner, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {
        // Same pattern for a receipt document in ARCashH; its message row is discarded with the
        // temporary DataSet.
        var app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateARToAcc(owner, new DataSet(), tbNo);
    }

    public static Boolean saveAEToAccBook(CustomService owner, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {
        // Same pattern for a stock-count document in TranC2H.
        var app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateAEToAcc(owner, new DataSet(), tbNo);
    }

    public static Boolean saveBGToAccBook(CustomService owner, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {
        // Same pattern for a purchase-return document in TranA2H.
        var app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateBGToAcc(owner, new DataSet(), tbNo);
    }

    public static Boolean saveABToAccBook(CustomService owner, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {
        // Same pattern for a purchase document in TranA2H.
        var app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateABToAcc(owner, new DataSet(), tbNo);
    }

    public static Boolean saveAIToAccBook(CustomService owner, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {
        // Same pattern for a retail-return document in TranB2H, which writes three vouchers when
        // it succeeds.
        var app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateAIToAcc(owner, new DataSet(), tbNo);
    }

    // 零售单白联过账
    public static boolean saveBEToAccBook(CustomService owner, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {
        // Same pattern for a retail sale in TranB2H; BEToAccBook writes three vouchers for it.
        var app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateBEToAcc(owner, new DataSet(), tbNo);
    }

    // 退货单过账
    public static boolean saveAGToAccBook(CustomService owner, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {
        // Same pattern for a customer return in TranB2H.
        var app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateAGToAcc(owner, new DataSet(), tbNo);
    }

    // 销货单审核过账
    public static boolean saveBCToAccBook(CustomService owner, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {
        // Same pattern for a sales document in TranB1H.
        var app = Application.getBean(owner, TAppTBToACC.class);
        return app.getCreateBCToAcc(owner, new DataSet(), tbNo);
    }

    // 销货单审核过账
    private boolean BCToAccBook(MysqlQuery dsSaleH) throws ServiceException, DataValidateException, DataQueryException {
        // Builds three vouchers for one sales header: abr1 books the money received against sales
        // revenue, abr3 moves the cost of goods out of stock, and abr2 closes revenue against cost
        // and profit. They are saved as numbers 1, 2 and 3, and abr2 is saved with the
        // profit-and-loss carry-forward voucher type.
        FinancialDocument abr1 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr2 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr3 = Application.getBean(this, FinancialDocument.class);

        double AAmount = 0;

        // An empty Remark_ selects the default subject. The same choice is repeated for all three
        // vouchers, so they share subject, TB_, TBNo_ and TBDate_, and a later reversal by TBNo_
        // can reach all of them.
        if (!"".equals(dsSaleH.getString("Remark_"))) {
            abr1.setSubject(dsSaleH.getString("Remark_"));
        } else {
            abr1.setSubject("销售单");
        }
        abr1.setTB(dsSaleH.getString("TB_"));
        abr1.setTBNo(dsSaleH.getString("TBNo_"));
        abr1.setTBDate(dsSaleH.getFastDate("TBDate_"));
        if (!"".equals(dsSaleH.getString("Remark_"))) {
            abr2.setSubject(dsSaleH.getString("Remark_"));
        } else {
            abr2.setSubject("销售单");
        }
        abr2.setTB(dsSaleH.getString("TB_"));
        abr2.setTBNo(dsSaleH.getString("TBNo_"));
        abr2.setTBDate(dsSaleH.getFastDate("TBDate_"));
        if (!"".equals(dsSaleH.getString("Remark_"))) {
            abr3.setSubject(dsSaleH.getString("Remark_"));
        } else {
            abr3.setSubject("销售单");
        }
        abr3.setTB(dsSaleH.getString("TB_"));
        abr3.setTBNo(dsSaleH.getString("TBNo_"));
        abr3.setTBDate(dsSaleH.getFastDate("TBDate_"));
        // 借
        if (dsSaleH.getInt("PayType_") == 0) {
            String AccCode_Bank = FinanceTools.getBankAccCode(this, "");
            abr1.addRecord(AccBaseImpl.accDr, AccCode_Bank, dsSaleH.getDouble("TOriAmount_"));
        } else {
            // 现金
            if (dsSaleH.getDouble("CashAmount_") > 0) {
                String AccCode_Bank = FinanceTools.getBankAccCode(this, "");
                abr1.addRecord(AccBaseImpl.accDr, AccCode_Bank, dsSaleH.getDouble("CashAmount_"));
            }
            // 银行卡
            if (dsSaleH.getDouble("BankAmount_") > 0) {
                // The bank-card part is looked up by the row's BankName_, while the cash part
                // above asks FinanceTools with an empty bank name, so the two can land on
                // different accounts.
                String AccCode_Bank = FinanceTools.getBankAccCode(this, dsSaleH.getString("BankName_"));
                abr1.addRecord(AccBaseImpl.accDr, AccCode_Bank, dsSaleH.getDouble("BankAmount_"));
            }
            // 速贴
            if (dsSaleH.getDouble("FastAmount_") > 0) {
                // 判断是否有速贴法人抵下账户
                // 无速贴法人情况
                if ("".equals(dsSaleH.getString("FastCorpNo_"))) {
                    // With no FastCorpNo_ the FastAmount_ is charged to the buying customer's
                    // account; otherwise the account is looked up for FastCorpNo_ through the same
                    // customer lookup.
                    String AccCode_Cus = TAppCusInfo.GetAccCode(this, dsSaleH.getString("CusCode_"));
                    abr1.addRecord(AccBaseImpl.accDr, AccCode_Cus, dsSaleH.getDouble("FastAmount_"));
                } else {// 速贴法人抵下情况
                    String AccCode_FastCorp = TAppCusInfo.GetAccCode(this, dsSaleH.getString("FastCorpNo_"));
                    abr1.addRecord(AccBaseImpl.accDr, AccCode_FastCorp, dsSaleH.getDouble("FastAmount_"));
                }
            }
            // 赊账
            AAmount = dsSaleH.getDouble("TOriAmount_") - dsSaleH.getDouble("CashAmount_")
                    - dsSaleH.getDouble("BankAmount_")
                    - dsSaleH.getDouble("FastAmount_");
            // The credit remainder is whatever TOriAmount_ the other parts do not cover. For
            // example, total 1000 with cash 300, bank 200 and fast 100 gives AAmount 400 on the
            // customer account, while total 1000 paid fully in cash gives 0 and no extra line.
            if (AAmount != 0) {
                String AccCode_Cus = TAppCusInfo.GetAccCode(this, dsSaleH.getString("CusCode_"));
                abr1.addRecord(AccBaseImpl.accDr, AccCode_Cus, AAmount);
            }
        }
        // The revenue credit is always the full TOriAmount_; with non-negative parts the debits
        // above add up to the same figure, because the remainder line takes up whatever the others
        // leave.
        abr1.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5100_1010(), dsSaleH.getDouble("TOriAmount_"));
        // Profit_ is rounded by Utils.roundTo(..., -2) once, and both the cost and the profit
        // lines use that value. Example: TOriAmount_ 1000 and profit 250 give cost 750, so abr3
        // debits ACC_5200_1010 and credits ACC_1200_1000 with 750, and abr2 debits ACC_5100_1010
        // with 1000 against credits of 750 and 250, which balance.
        double profit = Utils.roundTo(dsSaleH.getDouble("Profit_"), -2);
        abr3.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5200_1010(),
                dsSaleH.getDouble("TOriAmount_") - profit);
        abr3.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_1200_1000(),
                dsSaleH.getDouble("TOriAmount_") - profit);
        abr2.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5100_1010(), dsSaleH.getDouble("TOriAmount_"));
        abr2.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5200_1010(),
                dsSaleH.getDouble("TOriAmount_") - profit);
        abr2.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_3100_1040(), profit);
        // && stops at the first save that returns false, so when abr1 fails neither abr2 nor abr3
        // is written, and when abr2 fails abr3 is not written.
        if (abr1.saveToBook(1) && abr2.saveToBook(2, TAccType.损益结转凭证)
                && abr3.saveToBook(3)) {
            return true;
        } else {
            return false;
        }
    }

    // 审核取消过账借口
    public DataSet deleteAcc(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Takes the same TBNo_/TBType_ rows as createAcc, each producing at most one result row.
        // Unlike createAcc, no Transaction is opened here and no month check or lock update
        // follows the loop.
        DataSet dataSet = new DataSet();
        // 处理取消过账的数据
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            String tbType = dataIn.getString("TBType_");
            this.deleteOneAcc(handle, dataSet, tbNo, tbType);
        }
        return dataSet.setState(1);
    }

    // 判断所有需要审核过账单据过账完成
    public static boolean checkAllTB(CustomService owner, String ym) throws ParseException {
        // Returns false as soon as one header table still has an unposted final document dated in
        // month ym, and true only when all eight tables are clear. A single query per table is
        // enough because TranB2H, TranA2H and APDeptH each hold several document types.
        var app = Application.getBean(owner, TAppTBToACC.class);
        if (app.checkTBToAcc("TranB1H", ym))
            return false;
        if (app.checkTBToAcc("TranB2H", ym))
            return false;
        // 进货 进货退回
        if (app.checkTBToAcc("TranA2H", ym))
            return false;
        // 盘点单
        if (app.checkTBToAcc("TranC2H", ym))
            return false;
        // 组装拆卸
        if (app.checkTBToAcc("TranD2H", ym))
            return false;
        // 收款单
        if (app.checkTBToAcc("ARCashH", ym))
            return false;
        // 付款单
        if (app.checkTBToAcc("APCashH", ym))
            return false;
        if (app.checkTBToAcc("APDeptH", ym))
            return false;
        return true;
    }

    // 处理界面更改 ToAcc_ 状态
    public boolean updateAllToAcc() throws TBNotSupportException, ParseException, WorkingException {
        // One ToAcc_ value from the head is applied to every row in the body. As in createAcc, the
        // batch shares one transaction, so an exception from any row undoes every change made.
        DataSet dataIn = this.dataIn();
        // The flag comes from the head while numbers and types come from each body row, so one
        // batch applies the same value to every document in it.
        int toAcc = this.dataIn().head().getInt("ToAcc_");
        try (Transaction tx = new Transaction(this)) {
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String tbType = dataIn.getString("TBType_");
                updateOneToAcc(tbNo, toAcc, tbType);
            }
            // Runs the same current-month lock check as createAcc before the commit, so a flag
            // change can also end in the month being locked.
            String ym = new Datetime().getYearMonth();
            if (checkAllTB(this, ym)) {
                // 执行 审核结账（锁定） 相同逻辑
                TAppACLockedSet.UpdateLockStatus(this, ym, false);
            }
            tx.commit();
        }
        return true;
    }

    // 处理一笔界面更改 ToAcc_ 状态
    private void updateOneToAcc(String tbNo, int toAcc, String tb) throws TBNotSupportException, WorkingException {
        // The doubled %%s survives String.format as %s, leaving a slot that bs.add(sql, table)
        // fills with the header table chosen below; toAcc, the company number and the escaped tbNo
        // are filled in now.
        String sql = String.format("update %%s set ToAcc_=%s where CorpNo_='%s' and TBNo_='%s';",
                toAcc, this.getCorpNo(), safeSql(tbNo));
        BatchScript bs = new BatchScript(this);
        String Atb = "";
        String result = "";
        // The else-if chain maps each type to its header table with the same grouping the listing
        // methods use; a type outside it throws TBNotSupportException before any SQL runs.
        if (tb.equals(TBType.BC.name())) {
            bs.add(sql, "TranB1H");
            Atb = "销售单";
        } else if (tb.equals(TBType.AG.name()) || tb.equals(TBType.BE.name())
                || tb.equals(TBType.AI.name())) {
            if (tb.equals(TBType.AG.name())) {
                Atb = "退货单";
            }
            if (tb.equals(TBType.BE.name())) {
                Atb = "零售单";
            }
            if (tb.equals(TBType.AI.name())) {
                Atb = "零售退货单";
            }
            bs.add(sql, "TranB2H");
        } else if (tb.equals(TBType.AB.name()) || tb.equals(TBType.BG.name())) {
            if (tb.equals(TBType.AB.name())) {
                Atb = "进货单";
            }
            if (tb.equals(TBType.BG.name())) {
                Atb = "进货退回单";
            }
            bs.add(sql, "TranA2H");
        } else if (tb.equals(TBType.AE.name())) {
            Atb = "盘点单";
            bs.add(sql, "TranC2H");
        } else if (tb.equals(TBType.AL.name())) {
            Atb = "拆装单";
            bs.add(sql, "TranD2H");
        } else if (tb.equals(TBType.AR.name())) {
            Atb = "收款单";
            bs.add(sql, "ARCashH");
        } else if (tb.equals(TBType.AP.name())) {
            Atb = "付款单";
            bs.add(sql, "APCashH");
        } else if (tb.equals(TBType.FY.name()) || tb.equals(TBType.RA.name()) || tb.equals(TBType.RB.name())
                || tb.equals(TBType.PA.name()) || tb.equals(TBType.PB.name()) || tb.equals(TBType.BM.name())) {
            if (tb.equals(TBType.FY.name())) {
                Atb = "费用单";
            }
            if (tb.equals(TBType.RA.name())) {
                Atb = "应收增加";
            }
            if (tb.equals(TBType.RB.name())) {
                Atb = "应收减少";
            }
            if (tb.equals(TBType.PA.name())) {
                Atb = "应付增加";
            }
            if (tb.equals(TBType.PB.name())) {
                Atb = "应付减少";
            }
            if (tb.equals(TBType.BM.name())) {
                Atb = "转账单";
            }
            bs.add(sql, "APDeptH");
        } else {
            throw new TBNotSupportException(tb);
        }
        // The UPDATE is executed before toAcc is checked. The exception below is thrown after the
        // row has already been changed; updateAllToAcc's transaction then undoes the change.
        bs.exec();
        // Result_ text is set only for 0 and 2; for any other value the result row is still
        // appended, with an empty Result_, before the exception below.
        if (toAcc == 0) {
            result = "由“不需抛转”改成“待抛转”！";
        }
        if (toAcc == 2) {
            result = "由“待抛转”改成“不需抛转”！";
        }
        this.dataOut().append();
        this.dataOut().setValue("TB_", Atb);
        this.dataOut().setValue("TBNo_", tbNo);
        this.dataOut().setValue("Result_", result);
        this.dataOut().post();
        // Each accepted change is logged through HistoryLevel.Year1. Any value other than 0 or 2
        // is refused, so this path can only move a document between pending and not-needed, never
        // into or out of the posted state.
        if (toAcc == 0) {
            String tempStr = String.format("将单号 %s 抛转否由“不需抛转”改成“待抛转”", tbNo);
            HistoryLevel.Year1.append(this, tempStr);
        } else if (toAcc == 2) {
            String tempStr = String.format("将单号 %s 抛转否由“待抛转”改成“不需抛转”", tbNo);
            HistoryLevel.Year1.append(this, tempStr);
        } else {
            throw new WorkingException("不能将 “已抛转”的状态进行修改！");
        }
    }

    // 转义拼入 SQL 字符串常量的值
    private static String safeSql(String value) {
        // Makes a value fit inside a single-quoted SQL literal: backslashes are doubled first,
        // then single quotes, so a'b\ becomes a''b\\. A null is returned as null, which
        // String.format prints as the text null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Lists APDeptH documents of one subtype tb. Both name caches are loaded up front because RA
     * and RB name the counterparty from CusInfoEntity and PA and PB from SupInfoEntity, each keyed
     * by DeptCode_.
     */
    private void getFYAmount(String tb, int toAcc) {
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TBNo_", tbNo);
        f.byField("TB_", tb);
        f.byField("ToAcc_", toAcc);
        f.byField("Final_", true);
        f.add("select * from %s", "APDeptH");
        MysqlQuery ds = f.open();
        while(ds.fetch()){
            // 跳过 AC 单据
            String tb_ = ds.getString("TBNo_").substring(0, 2);
            if (TBType.of(tb_) == TBType.AC) {
                continue;
            }
            this.dataOut().append();
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            this.dataOut().setValue("TBType_", tb);
            if (tb.equals(TBType.FY.name())) {
                this.dataOut().setValue("TB_", "费用单");
                // 银行账户名称
                this.dataOut().setValue("ObjName_", ds.getString("BankName_"));
                // For FY the bank name fills both columns, since the second account of an FY
                // voucher is found from BankName_.
                this.dataOut().setValue("ObjCode_", ds.getString("BankName_"));
            }
            if (tb.equals(TBType.RA.name())) {
                this.dataOut().setValue("TB_", "应收增加");
                // For RA and RB, DeptCode_ carries a customer code, the same code FYToAccBook
                // passes to TAppCusInfo.GetAccCode when it posts these documents.
                this.dataOut().setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("DeptCode_")));
                this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
            }
            if (tb.equals(TBType.RB.name())) {
                this.dataOut().setValue("TB_", "应收减少");
                this.dataOut().setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("DeptCode_")));
                this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
            }
            if (tb.equals(TBType.PA.name())) {
                this.dataOut().setValue("TB_", "应付增加");
                // For PA and PB, DeptCode_ carries a supplier code, matching the
                // ScmTools.getAccCode lookup used when these are posted.
                this.dataOut().setValue("ObjName_", sl.getOrDefault(SupInfoEntity::getShortName_, ds.getString("DeptCode_")));
                this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
            }
            if (tb.equals(TBType.PB.name())) {
                // 应付减少
                this.dataOut().setValue("TB_", "应付减少");
                this.dataOut().setValue("ObjName_", sl.getOrDefault(SupInfoEntity::getShortName_, ds.getString("DeptCode_")));
                this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
            }
            if (tb.equals(TBType.BM.name())) {
                this.dataOut().setValue("TB_", "转账单");
                // BM shows DeptCode_ as both name and code with no lookup; at posting time
                // PdmTools.getAccCodeByCode resolves that code to an account.
                this.dataOut().setValue("ObjName_", ds.getString("DeptCode_"));
                this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
            }
            // Amount_ is the header OriAmount_ here, whereas the sales, purchase and stock-count
            // listings show TOriAmount_.
            this.dataOut().setValue("Amount_", ds.getDouble("OriAmount_"));
            this.dataOut().setValue("Remark_", ds.getString("Remark_"));
            this.dataOut().post();
        }
    }

    // 付款单显示界面
    private void getAPAmount(int toAcc) {
        // Lists payment documents from APCashH. The supplier name lookup is keyed by the row's
        // ObjName_, while ObjCode_ is shown unchanged as the code.
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TB_", TBType.AP.name());
        f.byField("TBNo_", tbNo);
        f.byField("ToAcc_", toAcc);
        f.byField("Final_", true);
        f.add("select * from %s", "APCashH");
        MysqlQuery ds = f.open();
        while(ds.fetch()){
            this.dataOut().append();
            this.dataOut().setValue("TB_", "付款单");
            this.dataOut().setValue("TBType_", TBType.AP.name());
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            this.dataOut().setValue("ObjName_", sl.getOrDefault(SupInfoEntity::getShortName_, ds.getString("ObjName_")));
            this.dataOut().setValue("ObjCode_", ds.getString("ObjCode_"));
            this.dataOut().setValue("Amount_", ds.getDouble("OriAmount_"));
            this.dataOut().setValue("Remark_", ds.getString("Remark_"));
            this.dataOut().post();
        }
    }

    // 收款单显示界面
    private void getARAmount(int toAcc) {
        // Lists receipt documents from ARCashH; the customer name lookup is keyed by the row's
        // ObjName_, and ObjCode_ is passed through as the code.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TB_", TBType.AR.name());
        f.byField("TBNo_", tbNo);
        f.byField("ToAcc_", toAcc);
        f.byField("Final_", true);
        f.add("select * from %s", "ARCashH");
        MysqlQuery ds = f.open();
        while(ds.fetch()){
            this.dataOut().append();
            this.dataOut().setValue("TB_", "收款单");
            this.dataOut().setValue("TBType_", TBType.AR.name());
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            this.dataOut().setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("ObjName_")));
            this.dataOut().setValue("ObjCode_", ds.getString("ObjCode_"));
            this.dataOut().setValue("Amount_", ds.getDouble("OriAmount_"));
            this.dataOut().setValue("Remark_", ds.getString("Remark_"));
            this.dataOut().post();
        }
    }

    // 拆装单显示界面
    private void getALAmount(int toAcc) {
        // Lists assembly documents by joining the TranD2H header to its TranD2B lines and summing
        // OriAmount_ by Type_, where 0 counts as out and 1 as in. Only documents whose two totals
        // differ appear, and Amount_ is out minus in: out 500 and in 350 list 150, while out 300
        // and in 300 list nothing. The select has no Remark_, so none is set.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", TBDate_From, TBDate_To);
        f.byField("h.TB_", TBType.AL.name());
        f.byField("h.TBNo_", tbNo);
        f.byField("h.ToAcc_", toAcc);
        f.byField("h.Final_", true);
        f.add("select h.CorpNo_,h.TBNo_,h.TBDate_,h.ToAcc_,h.DeptCode_,");
        f.add("sum(case when b.Type_= 0 then b.OriAmount_ else 0 end) as OutAmount_,");
        f.add("sum(case when b.Type_= 1 then b.OriAmount_ else 0 end) as InAmount_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranD2H", "TranD2B");
        // GROUP BY and HAVING are passed through setOrderText so they come after the filters
        // BuildQuery builds; every grouped column is also in the select list.
        f.setOrderText("group by h.CorpNo_,h.TBNo_,h.TBDate_,h.ToAcc_,h.DeptCode_ having(OutAmount_<>InAmount_)");
        MysqlQuery ds = f.open();
        while(ds.fetch()){
            this.dataOut().append();
            this.dataOut().setValue("TB_", "拆装单");
            this.dataOut().setValue("TBType_", TBType.AL.name());
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            this.dataOut().setValue("ObjName_", deptName);
            this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
            this.dataOut().setValue("Amount_", ds.getDouble("OutAmount_") - ds.getDouble("InAmount_"));
            this.dataOut().post();
        }
    }

    // 盘点单显示界面
    private void getAEAmount(int toAcc) {
        // 查询部门表的信息
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Lists stock-count documents from TranC2H with the department name looked up by
        // DeptCode_; Amount_ is the header TOriAmount_.
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TB_", TBType.AE.name());
        f.byField("TBNo_", tbNo);
        f.byField("ToAcc_", toAcc);
        f.byField("Final_", true);
        f.add("select * from %s", "TranC2H");
        MysqlQuery ds = f.open();
        while(ds.fetch()){
            this.dataOut().append();
            this.dataOut().setValue("TB_", "盘点单");
            this.dataOut().setValue("TBType_", TBType.AE.name());
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            this.dataOut().setValue("ObjName_", deptName);
            this.dataOut().setValue("ObjCode_", ds.getString("DeptCode_"));
            this.dataOut().setValue("Amount_", ds.getDouble("TOriAmount_"));
            this.dataOut().setValue("Remark_", ds.getString("Remark_"));
            this.dataOut().post();
        }
    }

    // 采购业务单显示界面（进货，进货退回单）
    private void getSupStockAmount(String tb, int toAcc) {
        // Lists purchase (AB) and purchase-return (BG) documents from TranA2H, with supplier names
        // looked up by SupCode_.
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TB_", tb);
        f.byField("TBNo_", tbNo);
        f.byField("ToAcc_", toAcc);
        f.byField("Final_", true);
        f.add("select * from %s", "TranA2H");
        MysqlQuery ds = f.open();
        while(ds.fetch()){
            this.dataOut().append();
            // Only BG is tested, so any other tb gets the purchase label; getAllStockAmountTB
            // passes only AB or BG here.
            if (tb.equals(TBType.BG.name())) {
                // 进货退回
                this.dataOut().setValue("TB_", "进货退回单");
            } else {
                this.dataOut().setValue("TB_", "进货单");
            }
            this.dataOut().setValue("TBType_", tb);
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            this.dataOut().setValue("ObjName_", sl.getOrDefault(SupInfoEntity::getShortName_, ds.getString("SupCode_")));
            this.dataOut().setValue("ObjCode_", ds.getString("SupCode_"));
            this.dataOut().setValue("Amount_", ds.getDouble("TOriAmount_"));
            this.dataOut().setValue("Remark_", ds.getString("Remark_"));
            this.dataOut().post();
        }
    }

    // 销售业务单显示界面（退货单，零售，零售退货，销售单）
    private void getCusStockAmount(String tb, String tb_Table, int toAcc) {
        // Lists customer-side documents; tb_Table selects TranB1H for BC and TranB2H for AG, BE
        // and AI. A tb outside the four still lists its rows but leaves TB_ unset.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        Datetime TBDate_From = this.dataIn().head().getFastDate("TBDate_From");
        Datetime TBDate_To = this.dataIn().head().getFastDate("TBDate_To");
        String tbNo = this.dataIn().head().getString("TBNo_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("TB_", tb);
        f.byField("TBNo_", tbNo);
        f.byField("ToAcc_", toAcc);
        f.byField("Final_", true);
        f.add("select * from %s", tb_Table);
        MysqlQuery ds = f.open();
        while(ds.fetch()){
            this.dataOut().append();
            if (tb.equals(TBType.AG.name())) {
                this.dataOut().setValue("TB_", "退货单");
            } else if (tb.equals(TBType.BE.name())) {
                this.dataOut().setValue("TB_", "零售单");
            } else if (tb.equals(TBType.AI.name())) {
                this.dataOut().setValue("TB_", "零售退货单");
            } else if (tb.equals(TBType.BC.name())) {
                this.dataOut().setValue("TB_", "销售单");
            }
            this.dataOut().setValue("TBType_", tb);
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getString("TBDate_"));
            this.dataOut().setValue("ToAcc_", ds.getInt("ToAcc_"));
            this.dataOut().setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));
            this.dataOut().setValue("ObjCode_", ds.getString("CusCode_"));
            this.dataOut().setValue("Amount_", ds.getDouble("TOriAmount_"));
            this.dataOut().setValue("Remark_", ds.getString("Remark_"));
            this.dataOut().post();
        }
    }

    // 审核费用单
    private boolean getCreateFYToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {
        // tb is cut from tbNo with Utils.copy(tbNo, 1, 2) and only picks the TB_ label, while
        // FYToAccBook chooses the entries from the row's own TB_ column. The query has no TB_
        // filter, so any final APDeptH row with this number and ToAcc_ 0 or 1 is loaded.
        String tb = Utils.copy(tbNo, 1, 2);

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        // ToAcc_ 2 is left out, so a document marked as not needed gets the not-found message
        // instead of being posted; 1 is kept so that a second posting attempt is reported as such.
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.add("select * from %s", "APDeptH");
        MysqlQuery ds = f.open();

        // The result row is appended before any check, so each requested number yields exactly one
        // result row whatever the outcome.
        dataOut.append();

        if (tb.equals(TBType.FY.name())) {
            dataOut.setValue("TB_", "费用单");
        }
        if (tb.equals(TBType.RA.name())) {
            dataOut.setValue("TB_", "应收增加");
        }
        if (tb.equals(TBType.RB.name())) {
            dataOut.setValue("TB_", "应收减少");
        }
        if (tb.equals(TBType.PA.name())) {
            dataOut.setValue("TB_", "应付增加");
        }
        if (tb.equals(TBType.PB.name())) {
            dataOut.setValue("TB_", "应付减少");
        }
        if (tb.equals(TBType.BM.name())) {
            dataOut.setValue("TB_", "转账单");
        }
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        // An empty result covers a wrong number, a document that is not final and a not-needed
        // document alike.
        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return false;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + "此单号已抛转会计凭证，请核查！");
            return false;
        }
        // When the voucher cannot be saved, ToAcc_ is left as it is, so the document stays pending
        // and can be submitted again.
        if (!FYToAccBook(ds)) {
            dataOut.setValue("Result_", "执行失败！");
            return false;
        }

        // The flag becomes 1 only after the voucher is saved; this is the value the listing
        // filter, checkAllTB and the delete checks read.
        ds.edit();
        ds.setValue("ToAcc_", 1);
        ds.post();

        dataOut.setValue("Result_", "执行成功！");
        return true;

    }

    /**
     * Builds one voucher whose two lines depend on the row's TB_. When AccCode_ is blank, a
     * default account per type is used: ACC_4100_1000 for FY, ACC_4100_1020 for RA and PB, and
     * ACC_5100_1030 for RB and PA. Both lines always carry OriAmount_.
     */
    private boolean FYToAccBook(MysqlQuery dsRemindH) throws ServiceException, DataValidateException, DataQueryException {
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);
        // FY debits the expense account (AccCode_ or the default) and credits the bank account
        // found from BankName_.
        if (dsRemindH.getString("TB_").equals(TBType.FY.name())) {
            if (!"".equals(dsRemindH.getString("Remark_"))) {
                abr.setSubject(dsRemindH.getString("Remark_"));
            } else {
                abr.setSubject("营业费用登记");
            }
            abr.setTB(dsRemindH.getString("TB_"));
            abr.setTBNo(dsRemindH.getString("TBNo_"));
            abr.setTBDate(dsRemindH.getFastDate("TBDate_"));
            String AccCode_Bank = FinanceTools.getBankAccCode(this, dsRemindH.getString("BankName_"));
            String AAccCode = dsRemindH.getString("AccCode_");
            // Utils.trim lets an AccCode_ made only of spaces fall back to the default account as
            // if it were empty.
            if ("".equals(Utils.trim(AAccCode))) {
                AAccCode = AccBaseFactory.get(this).ACC_4100_1000();
            }
            abr.addRecord(AccBaseImpl.accDr, AAccCode, dsRemindH.getDouble("OriAmount_"));
            abr.addRecord(AccBaseImpl.accCr, AccCode_Bank, dsRemindH.getDouble("OriAmount_"));
        } else if (dsRemindH.getString("TB_").equals(TBType.RA.name())) {
            if (!"".equals(dsRemindH.getString("Remark_"))) {
                abr.setSubject(dsRemindH.getString("Remark_"));
            } else {
                abr.setSubject("应收增加");
            }
            abr.setTB(dsRemindH.getString("TB_"));
            abr.setTBNo(dsRemindH.getString("TBNo_"));
            abr.setTBDate(dsRemindH.getFastDate("TBDate_"));
            String AAccCode = dsRemindH.getString("AccCode_");
            if ("".equals(Utils.trim(AAccCode))) {
                AAccCode = AccBaseFactory.get(this).ACC_4100_1020();
            }
            // RA debits the customer account resolved from DeptCode_ and credits AAccCode; RB
            // below swaps the two sides.
            abr.addRecord(AccBaseImpl.accDr, TAppCusInfo.GetAccCode(this, dsRemindH.getString("DeptCode_")), dsRemindH.getDouble("OriAmount_"));
            abr.addRecord(AccBaseImpl.accCr, AAccCode, dsRemindH.getDouble("OriAmount_"));
        } else if (dsRemindH.getString("TB_").equals(TBType.RB.name())) {
            if (!"".equals(dsRemindH.getString("Remark_"))) {
                abr.setSubject(dsRemindH.getString("Remark_"));
            } else {
                abr.setSubject("应收减少");
            }
            abr.setTB(dsRemindH.getString("TB_"));
            abr.setTBNo(dsRemindH.getString("TBNo_"));
            abr.setTBDate(dsRemindH.getFastDate("TBDate_"));
            String AAccCode = dsRemindH.getString("AccCode_");
            if ("".equals(Utils.trim(AAccCode))) {
                AAccCode = AccBaseFactory.get(this).ACC_5100_1030();
            }
            abr.addRecord(AccBaseImpl.accDr, AAccCode, dsRemindH.getDouble("OriAmount_"));
            abr.addRecord(AccBaseImpl.accCr, TAppCusInfo.GetAccCode(this, dsRemindH.getString("DeptCode_")), dsRemindH.getDouble("OriAmount_"));
        } else if (dsRemindH.getString("TB_").equals(TBType.PA.name())) {
            if (!"".equals(dsRemindH.getString("Remark_"))) {
                abr.setSubject(dsRemindH.getString("Remark_"));
            } else {
                abr.setSubject("应付增加");
            }
            abr.setTB(dsRemindH.getString("TB_"));
            abr.setTBNo(dsRemindH.getString("TBNo_"));
            abr.setTBDate(dsRemindH.getFastDate("TBDate_"));
            String AAccCode = dsRemindH.getString("AccCode_");
            if ("".equals(Utils.trim(AAccCode))) {
                AAccCode = AccBaseFactory.get(this).ACC_5100_1030();
            }
            abr.addRecord(AccBaseImpl.accDr, AAccCode, dsRemindH.getDouble("OriAmount_"));
            // PA credits the supplier account resolved from DeptCode_ and debits AAccCode; PB
            // below swaps the two sides.
            abr.addRecord(AccBaseImpl.accCr, ScmTools.getAccCode(this, dsRemindH.getString("DeptCode_")), dsRemindH.getDouble("OriAmount_"));
        } else if (dsRemindH.getString("TB_").equals(TBType.PB.name())) {
            if (!"".equals(dsRemindH.getString("Remark_"))) {
                abr.setSubject(dsRemindH.getString("Remark_"));
            } else {
                abr.setSubject("应付减少");
            }
            abr.setTB(dsRemindH.getString("TB_"));
            abr.setTBNo(dsRemindH.getString("TBNo_"));
            abr.setTBDate(dsRemindH.getFastDate("TBDate_"));
            String AAccCode = dsRemindH.getString("AccCode_");
            if ("".equals(Utils.trim(AAccCode))) {
                AAccCode = AccBaseFactory.get(this).ACC_4100_1020();
            }
            abr.addRecord(AccBaseImpl.accDr, ScmTools.getAccCode(this, dsRemindH.getString("DeptCode_")), dsRemindH.getDouble("OriAmount_"));
            abr.addRecord(AccBaseImpl.accCr, AAccCode, dsRemindH.getDouble("OriAmount_"));
        } else if (dsRemindH.getString("TB_").equals(TBType.BM.name())) {
            String cashCodeIn = dsRemindH.getString("CashCodeIn_"); // 科目摘要（IN）
            String cashCodeOut = dsRemindH.getString("CashCodeOut_"); // 科目摘要（OUT）
            if (!"".equals(dsRemindH.getString("Remark_"))) {
                abr.setSubject(dsRemindH.getString("Remark_"));
            } else {
                abr.setSubject("转帐");
            }
            abr.setTB(dsRemindH.getString("TB_"));
            abr.setTBNo(dsRemindH.getString("TBNo_"));
            abr.setTBDate(dsRemindH.getFastDate("TBDate_"));
            // BM debits the account PdmTools finds for DeptCode_ and credits the bank for
            // BankName_, each line carrying its own summary code, CashCodeIn_ on the debit and
            // CashCodeOut_ on the credit.
            abr.addRecord(AccBaseImpl.accDr, PdmTools.getAccCodeByCode(this, dsRemindH.getString("DeptCode_")), dsRemindH.getDouble("OriAmount_"), cashCodeIn);
            abr.addRecord(AccBaseImpl.accCr, FinanceTools.getBankAccCode(this, dsRemindH.getString("BankName_")), dsRemindH.getDouble("OriAmount_"), cashCodeOut);
        }
        if (abr.saveToBook(1)) {
            return true;
        } else {
            return false;
        }
    }

    // 付款单过账分录
    private boolean getCreateAPToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {

        // Posts one payment document; it follows the same steps as getCreateFYToAcc, but the query
        // is limited to TB_ AP in APCashH and the label is fixed.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AP.name());
        f.byField("TBNo_", tbNo);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("Final_", true);
        f.add("select * from %s", "APCashH");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "付款单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return false;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + "此单号已抛转会计凭证，请核查！");
            return false;
        }
        if (!APToAccBook(ds)) {
            dataOut.setValue("Result_", "执行失败！");
            return false;
        }

        ds.edit();
        ds.setValue("ToAcc_", 1);
        ds.post();
        dataOut.setValue("Result_", "执行成功！");
        return true;
    }

    // 付款单抛转会计分录
    private boolean APToAccBook(MysqlQuery dsRemindH) throws ServiceException, DataValidateException, DataQueryException {
        // Debits the supplier account for ObjCode_ and credits the row's AccCode_, falling back to
        // the bank account for BankName_ when AccCode_ is empty. The CashCode_ summary is attached
        // to the credit line only.
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);

        String cashCode = dsRemindH.getString("CashCode_"); //科目摘要

        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr.setSubject("进货支出登记");
        }
        abr.setTB(dsRemindH.getString("TB_"));
        abr.setTBNo(dsRemindH.getString("TBNo_"));
        abr.setTBDate(dsRemindH.getFastDate("TBDate_"));

        String AccCode_Bank = dsRemindH.getString("AccCode_");
        String AccCode_Sup = ScmTools.getAccCode(this, dsRemindH.getString("ObjCode_"));
        if ("".equals(AccCode_Bank)) {
            AccCode_Bank = FinanceTools.getBankAccCode(this, dsRemindH.getString("BankName_"));
        }

        abr.addRecord(AccBaseImpl.accDr, AccCode_Sup, dsRemindH.getDouble("OriAmount_"));
        abr.addRecord(AccBaseImpl.accCr, AccCode_Bank, dsRemindH.getDouble("OriAmount_"), cashCode);

        if (abr.saveToBook(1)) {
            return true;
        } else {
            return false;
        }
    }

    // 审核收款单
    private boolean getCreateARToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {

        // Posts one receipt document from ARCashH with the same steps: not found, already posted,
        // voucher failure, or success with ToAcc_ set to 1.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AR.name());
        f.byField("TBNo_", tbNo);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("Final_", true);
        f.add("select * from %s", "ARCashH");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "收款单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return false;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + "此单号已抛转会计凭证，请核查！");
            return false;
        }
        if (!ARToAccBook(ds)) {
            dataOut.setValue("Result_", "执行失败！");
            return false;
        }

        ds.edit();
        ds.setValue("ToAcc_", 1);
        ds.post();
        dataOut.setValue("Result_", "执行成功！");
        return true;
    }

    // 收款单抛转会计分录
    private boolean ARToAccBook(MysqlQuery dsRemindH) throws ServiceException, DataValidateException, DataQueryException {
        // Debits the bank account for BankName_ with the CashCode_ summary and credits the
        // customer account for ObjCode_, both with OriAmount_.
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);

        String cashCode = dsRemindH.getString("CashCode_"); //科目摘要

        String AccCode_Bank = FinanceTools.getBankAccCode(this, dsRemindH.getString("BankName_"));
        String AccCode_Cus = TAppCusInfo.GetAccCode(this, dsRemindH.getString("ObjCode_"));

        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr.setSubject("销货收入登记");
        }
        abr.setTB(dsRemindH.getString("TB_"));
        abr.setTBNo(dsRemindH.getString("TBNo_"));
        abr.setTBDate(dsRemindH.getFastDate("TBDate_"));

        // The bank line is still written when BankName_ is the collection-account label, but with
        // amount 0. For example, OriAmount_ 600 then gives a debit of 0 on the bank, a debit of
        // 600 on ACC_4100_1020 and a credit of 600 on the customer, so the totals stay equal.
        abr.addRecord(AccBaseImpl.accDr, AccCode_Bank, "代收账户".equals(dsRemindH.getString("BankName_")) ? 0 : dsRemindH.getDouble("OriAmount_"), cashCode);
        // 代收账户时，金额改记入 ACC_4100_1020 科目
        if ("代收账户".equals(dsRemindH.getString("BankName_"))) {
            abr.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_4100_1020(), dsRemindH.getDouble("OriAmount_"));
        }
        abr.addRecord(AccBaseImpl.accCr, AccCode_Cus, dsRemindH.getDouble("OriAmount_"));
        if (abr.saveToBook(1)) {
            return true;
        } else {
            return false;
        }
    }


    // 审核拆装单
    private void getCreateALToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {

        // Posts one assembly document using the same header-to-lines aggregate as getALAmount, so
        // a document whose out and in totals are equal returns no row and is reported as not
        // found. This handler returns void, so createOneAcc gets no outcome from it beyond the
        // result row.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", TBType.AL.name());
        f.byField("h.Final_", true);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("h.TBNo_", tbNo);
        f.add("select h.CorpNo_,h.TBNo_,h.TBDate_,h.ToAcc_,h.DeptCode_,");
        f.add("sum(case when b.Type_= 0 then b.OriAmount_ else 0 end) as OutAmount_,");
        f.add("sum(case when b.Type_= 1 then b.OriAmount_ else 0 end) as InAmount_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranD2H", "TranD2B");
        f.setOrderText("group by h.CorpNo_,h.TBNo_,h.TBDate_,h.ToAcc_,h.DeptCode_ having(OutAmount_<>InAmount_)");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "拆装单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + "此单号已抛转会计凭证，请核查！");
            return;
        }
        if (!ALToAccBook(ds)) {
            dataOut.setValue("Result_", "执行失败！");
            return;
        }

        // 汇总查询无法直接编辑，改用脚本更新表头的过账标记
        String sql = String.format("update %s set ToAcc_=1 where CorpNo_='%s' and TBNo_='%s'", "TranD2H", this.getCorpNo(), safeSql(tbNo));
        BatchScript bs = new BatchScript(this);
        bs.add(sql);
        bs.exec();
        dataOut.setValue("Result_", "执行成功！");
    }

    // 拆装单抛转会计分录
    private boolean ALToAccBook(MysqlQuery dsRemindH) throws ServiceException, DataValidateException, DataQueryException {
        // The net out-minus-in amount is debited to ACC_4100_1010 and credited to ACC_1200_1000;
        // for example, out 500 and in 350 give 150 on each side, and out 200 and in 260 give -60
        // on each side. TB is set from TBType.AL because the grouped row has no TB_ column.
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);

        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr.setSubject("商品拆装单");
        }
        abr.setTB(TBType.AL.name());
        abr.setTBNo(dsRemindH.getString("TBNo_"));
        abr.setTBDate(dsRemindH.getFastDate("TBDate_"));

        abr.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_4100_1010(), dsRemindH.getDouble("OutAmount_") - dsRemindH.getDouble("InAmount_"));
        abr.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_1200_1000(), dsRemindH.getDouble("OutAmount_") - dsRemindH.getDouble("InAmount_"));

        if (abr.saveToBook(1)) {
            return true;
        } else {
            return false;
        }
    }


    // 审核盘点单
    private boolean getCreateAEToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {

        // Posts one stock-count document from TranC2H with the shared steps, setting ToAcc_ to 1
        // only after AEToAccBook succeeds.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AE.name());
        f.byField("TBNo_", tbNo);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("Final_", true);
        f.add("select * from %s", "TranC2H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "盘点单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return false;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + "此单号已抛转会计凭证，请核查！");
            return false;
        }
        if (!AEToAccBook(ds)) {
            dataOut.setValue("Result_", "执行失败！");
            return false;
        }

        ds.edit();
        ds.setValue("ToAcc_", 1);
        ds.post();
        dataOut.setValue("Result_", "执行成功！");
        return true;
    }

    // 盘点单抛转会计分录
    private boolean AEToAccBook(MysqlQuery dsRemindH) throws ServiceException, DataValidateException, DataQueryException {
        // Debits ACC_1200_1000 and credits ACC_4100_1010 with the header TOriAmount_, the opposite
        // pairing to ALToAccBook. A negative TOriAmount_ goes through unchanged and gives negative
        // amounts on both lines.
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);

        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr.setSubject("商品盘点单");
        }
        abr.setTB(dsRemindH.getString("TB_"));
        abr.setTBNo(dsRemindH.getString("TBNo_"));
        abr.setTBDate(dsRemindH.getFastDate("TBDate_"));

        abr.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_1200_1000(), dsRemindH.getDouble("TOriAmount_"));
        abr.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_4100_1010(), dsRemindH.getDouble("TOriAmount_"));

        if (abr.saveToBook(1)) {
            return true;
        } else {
            return false;
        }
    }

    // 进货退回单重新过账
    private boolean getCreateBGToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {

        // Posts one purchase-return document from TranA2H, using TB_ BG to tell it apart from
        // purchases in the same table.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BG.name());
        f.byField("TBNo_", tbNo);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("Final_", true);
        f.add("select * from %s", "TranA2H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "进货退回单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return false;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + "此单号已抛转会计凭证，请核查！");
            return false;
        }
        if (!BGToAccBook(ds)) {
            dataOut.setValue("Result_", "执行失败！");
            return false;
        }

        ds.edit();
        ds.setValue("ToAcc_", 1);
        ds.post();
        dataOut.setValue("Result_", "执行成功！");
        return true;
    }

    // 进货退回单重新过账分录
    private boolean BGToAccBook(MysqlQuery dsRemindH) throws ServiceException, DataValidateException, DataQueryException {
        // PayType_ 0 debits the bank account for BankName_, and any other value debits the
        // supplier account for SupCode_; both take the full TOriAmount_, with no cash split as in
        // ABToAccBook. The credit always goes to ACC_1200_1000.
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);

        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr.setSubject("商品进货退回单");
        }
        abr.setTB(dsRemindH.getString("TB_"));
        abr.setTBNo(dsRemindH.getString("TBNo_"));
        abr.setTBDate(dsRemindH.getFastDate("TBDate_"));

        if (dsRemindH.getInt("PayType_") == 0) {
            // 银行账号
            String AccCode_Bank = FinanceTools.getBankAccCode(this, dsRemindH.getString("BankName_"));
            abr.addRecord(AccBaseImpl.accDr, AccCode_Bank, dsRemindH.getDouble("TOriAmount_"));
        } else {
            // 供应商账号
            String AccCode_Sup = ScmTools.getAccCode(this, dsRemindH.getString("SupCode_"));
            abr.addRecord(AccBaseImpl.accDr, AccCode_Sup, dsRemindH.getDouble("TOriAmount_"));
        }

        abr.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_1200_1000(), dsRemindH.getDouble("TOriAmount_"));
        if (abr.saveToBook(1)) {
            return true;
        } else {
            return false;
        }
    }

    // 进货单重新过账
    private boolean getCreateABToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {

        // Posts one purchase document from TranA2H, filtered on TB_ AB, with the shared steps.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AB.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.add("select * from %s", "TranA2H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "进货单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return false;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + "此单号已抛转会计凭证，请核查！");
            return false;
        }
        if (!ABToAccBook(ds)) {
            dataOut.setValue("Result_", "执行失败！");
            return false;
        }

        ds.edit();
        ds.setValue("ToAcc_", 1);
        ds.post();
        dataOut.setValue("Result_", "执行成功！");
        return true;
    }

    // 进货单重新过账分录
    private boolean ABToAccBook(MysqlQuery dsRemindH) throws ServiceException, DataValidateException, DataQueryException {
        // Debits ACC_1200_1000 with the full TOriAmount_ and splits the credit by payment type.
        FinancialDocument abr = Application.getBean(this, FinancialDocument.class);

        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr.setSubject("商品进货单");
        }
        abr.setTB(dsRemindH.getString("TB_"));
        abr.setTBNo(dsRemindH.getString("TBNo_"));
        abr.setTBDate(dsRemindH.getFastDate("TBDate_"));
        // 借
        abr.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_1200_1000(), dsRemindH.getDouble("TOriAmount_"));
        // 贷
        double TOriAmount = dsRemindH.getDouble("TOriAmount_"); // 总金额
        double CashAmount = dsRemindH.getDouble("CashAmount_");//现金支出
        // PayType_ 0 credits the bank with the whole total. Otherwise a non-zero CashAmount_ goes
        // to the bank and the rest to the supplier: total 800 with cash 300 credits the bank 300
        // and the supplier 500, and with cash 0 the supplier takes all 800.
        if (dsRemindH.getInt("PayType_") == 0) {
            String AccCode_Bank = FinanceTools.getBankAccCode(this, dsRemindH.getString("BankName_"));
            abr.addRecord(AccBaseImpl.accCr, AccCode_Bank, TOriAmount);
        } else {
            if (CashAmount != 0) {  // 现金
                String AccCode_Bank = FinanceTools.getBankAccCode(this, dsRemindH.getString("BankName_"));
                abr.addRecord(AccBaseImpl.accCr, AccCode_Bank, CashAmount);
            }
            String AccCode_Sup = ScmTools.getAccCode(this, dsRemindH.getString("SupCode_"));
            abr.addRecord(AccBaseImpl.accCr, AccCode_Sup, TOriAmount - CashAmount);
        }
        if (abr.saveToBook(1)) {
            return true;
        } else {
            return false;
        }
    }

    // 审核入库类退货单
    private boolean getCreateAIToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {

        // Posts one retail-return document from TranB2H, filtered on TB_ AI, using AIToAccBook's
        // three vouchers.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AI.name());
        f.byField("TBNo_", tbNo);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("Final_", true);
        f.add("select * from %s", "TranB2H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "零售退货单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return false;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + "此单号已抛转会计凭证，请核查！");
            return false;
        }
        if (!AIToAccBook(ds)) {
            dataOut.setValue("Result_", "执行失败！");
            return false;
        }

        ds.edit();
        ds.setValue("ToAcc_", 1);
        ds.post();

        dataOut.setValue("Result_", "执行成功！");
        return true;
    }

    /**
     * Mirrors BEToAccBook with the sides reversed: abr1 debits revenue ACC_5100_1020 and credits
     * the tenders refunded, abr3 puts the goods back into ACC_1200_1000, and abr2 reverses the
     * revenue-to-cost carry-forward.
     */
    private boolean AIToAccBook(MysqlQuery dsRemindH) throws ServiceException, DataValidateException, DataQueryException {
        FinancialDocument abr1 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr2 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr3 = Application.getBean(this, FinancialDocument.class);

        double AAmount = 0;

        // 退还现金
        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr1.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr1.setSubject("零售退货单");
        }
        abr1.setTB(dsRemindH.getString("TB_"));
        abr1.setTBNo(dsRemindH.getString("TBNo_"));
        abr1.setTBDate(dsRemindH.getFastDate("TBDate_"));
        // 结转成本
        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr2.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr2.setSubject("零售退货单");
        }
        abr2.setTB(dsRemindH.getString("TB_"));
        abr2.setTBNo(dsRemindH.getString("TBNo_"));
        abr2.setTBDate(dsRemindH.getFastDate("TBDate_"));

        // 商品退货
        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr3.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr3.setSubject("零售退货单");
        }
        abr3.setTB(dsRemindH.getString("TB_"));
        abr3.setTBNo(dsRemindH.getString("TBNo_"));
        abr3.setTBDate(dsRemindH.getFastDate("TBDate_"));

        // The revenue debit is the full TOriAmount_; the credits below split it the same way the
        // sales debits are split, by PayType_ and then by cash, bank, FastAmount_ and credit
        // remainder.
        abr1.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5100_1020(), dsRemindH.getDouble("TOriAmount_"));
        // 收款类型
        if (dsRemindH.getInt("PayType_") == 0) {
            String AccCode_Bank = FinanceTools.getBankAccCode(this, "");
            abr1.addRecord(AccBaseImpl.accCr, AccCode_Bank, dsRemindH.getDouble("TOriAmount_"));
        } else {
            if (dsRemindH.getDouble("CashAmount_") > 0) {
                String AccCode_Bank = FinanceTools.getBankAccCode(this, "");
                abr1.addRecord(AccBaseImpl.accCr, AccCode_Bank, dsRemindH.getDouble("CashAmount_"));
            }
            if (dsRemindH.getDouble("BankAmount_") > 0) {
                String AccCode_Bank = FinanceTools.getBankAccCode(this, dsRemindH.getString("BankName_"));
                abr1.addRecord(AccBaseImpl.accCr, AccCode_Bank, dsRemindH.getDouble("BankAmount_"));
            }
            if (dsRemindH.getDouble("FastAmount_") > 0) {
                // 判断是否有速贴法人抵下账户
                // 无速贴法人情况
                if ("".equals(dsRemindH.getString("FastCorpNo_"))) {
                    String AccCode_Cus = TAppCusInfo.GetAccCode(this, dsRemindH.getString("CusCode_"));
                    abr1.addRecord(AccBaseImpl.accCr, AccCode_Cus, dsRemindH.getDouble("FastAmount_"));
                } else {// 速贴法人抵下情况
                    String AccCode_FastCorp = TAppCusInfo.GetAccCode(this, dsRemindH.getString("FastCorpNo_"));
                    abr1.addRecord(AccBaseImpl.accCr, AccCode_FastCorp, dsRemindH.getDouble("FastAmount_"));
                }
            }
            // 赊账
            AAmount = dsRemindH.getDouble("TOriAmount_") - dsRemindH.getDouble("CashAmount_")
                    - dsRemindH.getDouble("BankAmount_")
                    - dsRemindH.getDouble("FastAmount_");
            if (AAmount != 0) {
                String AccCode_Cus = TAppCusInfo.GetAccCode(this, dsRemindH.getString("CusCode_"));
                abr1.addRecord(AccBaseImpl.accCr, AccCode_Cus, AAmount);
            }
        }

        // Here the profit is added to TOriAmount_ rather than subtracted from it. With TOriAmount_
        // 500 and Profit_ -100, abr3 moves 400, and abr2 debits 400 and then 100 (the negated
        // profit) against a 500 credit. For any profit, abr2's two debits sum to TOriAmount_.
        double profit = Utils.roundTo(dsRemindH.getDouble("Profit_"), -2);
        abr3.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_1200_1000(), dsRemindH.getDouble("TOriAmount_") + profit);
        abr3.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5200_1020(), dsRemindH.getDouble("TOriAmount_") + profit);

        abr2.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5200_1020(), dsRemindH.getDouble("TOriAmount_") + profit);
        abr2.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_3100_1040(), -profit);
        abr2.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5100_1020(), dsRemindH.getDouble("TOriAmount_"));

        // As in BCToAccBook, && skips the remaining saves once one returns false.
        if (abr1.saveToBook(1) && abr2.saveToBook(2, TAccType.损益结转凭证)
                && abr3.saveToBook(3)) {
            return true;
        } else {
            return false;
        }
    }

    // 零售单白联重新过账
    private boolean getCreateBEToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {

        // Posts one retail sale from TranB2H, filtered on TB_ BE, using BEToAccBook.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BE.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.add("select * from %s", "TranB2H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "零售单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return false;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + "此单号已抛转会计凭证，请核查！");
            return false;
        }
        if (!BEToAccBook(ds)) {
            dataOut.setValue("Result_", "执行失败！");
            return false;
        }
        ds.edit();
        ds.setValue("ToAcc_", 1);
        ds.post();
        dataOut.setValue("Result_", "执行成功！");
        return true;
    }

    // 零售单白联分录
    private boolean BEToAccBook(MysqlQuery dsRemindH) throws ServiceException, DataValidateException, DataQueryException {
        // Has the same structure and arithmetic as BCToAccBook, but revenue and cost go to
        // ACC_5100_1020 and ACC_5200_1020 and the default subject is the retail-sale label.
        double AAmount = 0;
        FinancialDocument abr1 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr2 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr3 = Application.getBean(this, FinancialDocument.class);

        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr1.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr1.setSubject("零售单");
        }
        abr1.setTB(dsRemindH.getString("TB_"));
        abr1.setTBNo(dsRemindH.getString("TBNo_"));
        abr1.setTBDate(dsRemindH.getFastDate("TBDate_"));
        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr2.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr2.setSubject("零售单");
        }
        abr2.setTB(dsRemindH.getString("TB_"));
        abr2.setTBNo(dsRemindH.getString("TBNo_"));
        abr2.setTBDate(dsRemindH.getFastDate("TBDate_"));
        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr3.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr3.setSubject("零售单");
        }
        abr3.setTB(dsRemindH.getString("TB_"));
        abr3.setTBNo(dsRemindH.getString("TBNo_"));
        abr3.setTBDate(dsRemindH.getFastDate("TBDate_"));
        // 借
        if (dsRemindH.getInt("PayType_") == 0) {
            String AccCode_Bank = FinanceTools.getBankAccCode(this, "");
            abr1.addRecord(AccBaseImpl.accDr, AccCode_Bank, dsRemindH.getDouble("TOriAmount_"));
        } else {
            // 现金
            if (dsRemindH.getDouble("CashAmount_") > 0) {
                String AccCode_Bank = FinanceTools.getBankAccCode(this, "");
                abr1.addRecord(AccBaseImpl.accDr, AccCode_Bank, dsRemindH.getDouble("CashAmount_"));
            }
            // 银行卡
            if (dsRemindH.getDouble("BankAmount_") > 0) {
                String AccCode_Bank = FinanceTools.getBankAccCode(this, dsRemindH.getString("BankName_"));
                abr1.addRecord(AccBaseImpl.accDr, AccCode_Bank, dsRemindH.getDouble("BankAmount_"));
            }
            // 速贴
            if (dsRemindH.getDouble("FastAmount_") > 0) {
                // 判断是否有速贴法人抵下账户
                // 无速贴法人情况
                if ("".equals(dsRemindH.getString("FastCorpNo_"))) {
                    String AccCode_Cus = TAppCusInfo.GetAccCode(this, dsRemindH.getString("CusCode_"));
                    abr1.addRecord(AccBaseImpl.accDr, AccCode_Cus, dsRemindH.getDouble("FastAmount_"));
                } else {// 速贴法人抵下情况
                    String AccCode_FastCorp = TAppCusInfo.GetAccCode(this, dsRemindH.getString("FastCorpNo_"));
                    abr1.addRecord(AccBaseImpl.accDr, AccCode_FastCorp, dsRemindH.getDouble("FastAmount_"));
                }
            }
            // 赊账
            AAmount = dsRemindH.getDouble("TOriAmount_") - dsRemindH.getDouble("CashAmount_")
                    - dsRemindH.getDouble("BankAmount_")
                    - dsRemindH.getDouble("FastAmount_");
            if (AAmount != 0) {
                String AccCode_Cus = TAppCusInfo.GetAccCode(this, dsRemindH.getString("CusCode_"));
                abr1.addRecord(AccBaseImpl.accDr, AccCode_Cus, AAmount);
            }
        }
        abr1.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5100_1020(), dsRemindH.getDouble("TOriAmount_"));
        double profit = Utils.roundTo(dsRemindH.getDouble("Profit_"), -2);
        abr3.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5200_1020(), dsRemindH.getDouble("TOriAmount_") - profit);
        abr3.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_1200_1000(), dsRemindH.getDouble("TOriAmount_") - profit);
        abr2.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5100_1020(), dsRemindH.getDouble("TOriAmount_"));
        abr2.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5200_1020(), dsRemindH.getDouble("TOriAmount_") - profit);
        abr2.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_3100_1040(), profit);

        // All three saves run whatever the earlier ones returned, unlike the && chains in
        // BCToAccBook, AGToAccBook and AIToAccBook, so a failed abr1 does not stop abr2 and abr3
        // from being written.
        boolean f1 = abr1.saveToBook(1);
        boolean f2 = abr2.saveToBook(2, TAccType.损益结转凭证);
        boolean f3 = abr3.saveToBook(3);
        if (f1 && f2 && f3) {
            return true;
        } else {
            return false;
        }
    }

    // 审核退货单
    private boolean getCreateAGToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {
        // Posts one customer return from TranB2H, filtered on TB_ AG, using AGToAccBook.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AG.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.add("select * from %s", "TranB2H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "退货单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return false;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + "此单号已抛转会计凭证，请核查！");
            return false;
        }
        if (!AGToAccBook(ds)) {
            dataOut.setValue("Result_", "执行失败！");
            return false;
        }
        ds.edit();
        ds.setValue("ToAcc_", 1);
        ds.post();

        dataOut.setValue("Result_", "执行成功！");
        return true;
    }

    /**
     * Writes the same entries and amounts as AIToAccBook; only the default subject differs, being
     * the customer-return label.
     */
    private boolean AGToAccBook(MysqlQuery dsRemindH) throws ServiceException, DataValidateException, DataQueryException {
        FinancialDocument abr1 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr2 = Application.getBean(this, FinancialDocument.class);
        FinancialDocument abr3 = Application.getBean(this, FinancialDocument.class);

        double AAmount = 0;

        // 退还现金
        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr1.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr1.setSubject("客户退货单");
        }
        abr1.setTB(dsRemindH.getString("TB_"));
        abr1.setTBNo(dsRemindH.getString("TBNo_"));
        abr1.setTBDate(dsRemindH.getFastDate("TBDate_"));
        // 结转成本
        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr2.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr2.setSubject("客户退货单");
        }
        abr2.setTB(dsRemindH.getString("TB_"));
        abr2.setTBNo(dsRemindH.getString("TBNo_"));
        abr2.setTBDate(dsRemindH.getFastDate("TBDate_"));

        // 商品退货
        if (!"".equals(dsRemindH.getString("Remark_"))) {
            abr3.setSubject(dsRemindH.getString("Remark_"));
        } else {
            abr3.setSubject("客户退货单");
        }
        abr3.setTB(dsRemindH.getString("TB_"));
        abr3.setTBNo(dsRemindH.getString("TBNo_"));
        abr3.setTBDate(dsRemindH.getFastDate("TBDate_"));

        abr1.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5100_1020(), dsRemindH.getDouble("TOriAmount_"));
        // 收款类型
        if (dsRemindH.getInt("PayType_") == 0) {
            String AccCode_Bank = FinanceTools.getBankAccCode(this, "");
            abr1.addRecord(AccBaseImpl.accCr, AccCode_Bank, dsRemindH.getDouble("TOriAmount_"));
        } else {
            if (dsRemindH.getDouble("CashAmount_") > 0) {
                String AccCode_Bank = FinanceTools.getBankAccCode(this, "");
                abr1.addRecord(AccBaseImpl.accCr, AccCode_Bank, dsRemindH.getDouble("CashAmount_"));
            }
            if (dsRemindH.getDouble("BankAmount_") > 0) {
                String AccCode_Bank = FinanceTools.getBankAccCode(this, dsRemindH.getString("BankName_"));
                abr1.addRecord(AccBaseImpl.accCr, AccCode_Bank, dsRemindH.getDouble("BankAmount_"));
            }
            if (dsRemindH.getDouble("FastAmount_") > 0) {
                // 判断是否有速贴法人抵下账户
                // 无速贴法人情况
                if ("".equals(dsRemindH.getString("FastCorpNo_"))) {
                    String AccCode_Cus = TAppCusInfo.GetAccCode(this, dsRemindH.getString("CusCode_"));
                    abr1.addRecord(AccBaseImpl.accCr, AccCode_Cus, dsRemindH.getDouble("FastAmount_"));
                } else {// 速贴法人抵下情况
                    String AccCode_FastCorp = TAppCusInfo.GetAccCode(this, dsRemindH.getString("FastCorpNo_"));
                    abr1.addRecord(AccBaseImpl.accCr, AccCode_FastCorp, dsRemindH.getDouble("FastAmount_"));
                }
            }
            // 赊账
            AAmount = dsRemindH.getDouble("TOriAmount_") - dsRemindH.getDouble("CashAmount_")
                    - dsRemindH.getDouble("BankAmount_")
                    - dsRemindH.getDouble("FastAmount_");
            if (AAmount != 0) {
                String AccCode_Cus = TAppCusInfo.GetAccCode(this, dsRemindH.getString("CusCode_"));
                abr1.addRecord(AccBaseImpl.accCr, AccCode_Cus, AAmount);
            }
        }

        // Same profit arithmetic as AIToAccBook: profit is added to the restocked amount and
        // negated on the ACC_3100_1040 debit, so abr2 balances against TOriAmount_.
        double profit = Utils.roundTo(dsRemindH.getDouble("Profit_"), -2);
        abr3.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_1200_1000(), dsRemindH.getDouble("TOriAmount_") + profit);
        abr3.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5200_1020(), dsRemindH.getDouble("TOriAmount_") + profit);

        abr2.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_5200_1020(), dsRemindH.getDouble("TOriAmount_") + profit);
        abr2.addRecord(AccBaseImpl.accDr, AccBaseFactory.get(this).ACC_3100_1040(), -profit);
        abr2.addRecord(AccBaseImpl.accCr, AccBaseFactory.get(this).ACC_5100_1020(), dsRemindH.getDouble("TOriAmount_"));

        if (abr1.saveToBook(1) && abr2.saveToBook(2, TAccType.损益结转凭证)
                && abr3.saveToBook(3)) {
            return true;
        } else {
            return false;
        }
    }

    // 审核销货单
    private boolean getCreateBCToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataValidateException, DataQueryException {

        // Posts one sales document from TranB1H, the only table holding BC, through BCToAccBook.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BC.name());
        f.byField("TBNo_", tbNo);
        f.byParam("ToAcc_=0 or ToAcc_=1");
        f.byField("Final_", true);
        f.add("select * from %s", "TranB1H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "销售单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号执行失败未找到，请核查！");
            return false;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 1) {
            dataOut.setValue("Result_", tbNo + "此单号已抛转会计凭证，请核查！");
            return false;
        }
        if (!BCToAccBook(ds)) {
            dataOut.setValue("Result_", "执行失败！");
            return false;
        }

        ds.edit();
        ds.setValue("ToAcc_", 1);
        ds.post();

        dataOut.setValue("Result_", "执行成功！");
        return true;
    }

    /**
     * Uses the same type-to-handler mapping as createOneAcc; a type that matches none adds no row
     * to dataSet.
     */
    private void deleteOneAcc(IHandle handle, DataSet dataSet, String tbNo, String tb)
            throws ServiceException, DataException {
        if (tb.equals(TBType.BC.name())) {
            this.getDeleteBCToAcc(handle, dataSet, tbNo);
        }
        if (tb.equals(TBType.AG.name())) {
            this.getDeleteAGToAcc(handle, dataSet, tbNo);
        }
        if (tb.equals(TBType.BE.name())) {
            this.getDeleteBEToAcc(handle, dataSet, tbNo);
        }
        if (tb.equals(TBType.AI.name())) {
            this.getDeleteAIToAcc(handle, dataSet, tbNo);
        }

        if (tb.equals(TBType.AB.name())) {
            this.getDeleteABToAcc(handle, dataSet, tbNo);
        }
        if (tb.equals(TBType.BG.name())) {
            this.getDeleteBGToAcc(handle, dataSet, tbNo);
        }

        if (tb.equals(TBType.AE.name())) {
            this.getDeleteAEToAcc(handle, dataSet, tbNo);
        }
        if (tb.equals(TBType.AL.name())) {
            this.getDeleteALToAcc(handle, dataSet, tbNo);
        }
        if (tb.equals(TBType.AR.name())) {
            this.getDeleteARToAcc(handle, dataSet, tbNo);
        }
        if (tb.equals(TBType.AP.name())) {
            this.getDeleteAPToAcc(handle, dataSet, tbNo);
        }
        if (tb.equals(TBType.FY.name()) || tb.equals(TBType.RA.name()) || tb.equals(TBType.RB.name())
                || tb.equals(TBType.PA.name()) || tb.equals(TBType.PB.name()) || tb.equals(TBType.BM.name())) {
            this.getDeleteFYToAcc(handle, dataSet, tbNo);
        }
    }


    // 撤销费用单
    private void getDeleteFYToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataException {

        // No ToAcc_ filter is applied here, so posted rows are found; only ToAcc_ 0 is turned
        // away, and any other value goes on to voucher deletion. As when posting, the subtype cut
        // from the number only sets the TB_ label.
        String tb = Utils.copy(tbNo, 1, 2);

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", "APDeptH");
        MysqlQuery ds = f.open();

        dataOut.append();
        if (tb.equals(TBType.FY.name())) {
            dataOut.setValue("TB_", "费用单");
        }
        if (tb.equals(TBType.RA.name())) {
            dataOut.setValue("TB_", "应收增加");
        }
        if (tb.equals(TBType.RB.name())) {
            dataOut.setValue("TB_", "应收减少");
        }
        if (tb.equals(TBType.PA.name())) {
            dataOut.setValue("TB_", "应付增加");
        }
        if (tb.equals(TBType.PB.name())) {
            dataOut.setValue("TB_", "应付减少");
        }
        if (tb.equals(TBType.BM.name())) {
            dataOut.setValue("TB_", "转账单");
        }
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号未找到，请核查！");
            return;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + "此单号未抛转会计凭证，请核查！");
            return;
        }
        // Deletion is requested once for the number; the one-voucher and three-voucher postings
        // all stamp their vouchers with the same TBNo_. When it fails, ToAcc_ is left unchanged so
        // the flag still reflects that vouchers exist.
        if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }

        // Resetting to 0 makes the document pending again, so it shows in the pending listing and
        // counts in checkTBToAcc.
        ds.edit();
        ds.setValue("ToAcc_", 0);
        ds.post();

        dataOut.setValue("Result_", "撤销并删除成功！");
    }

    // 撤销付款单
    private void getDeleteAPToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataException {

        // Reverses a payment document from APCashH with the same checks and order: not found, not
        // posted, voucher deletion, then ToAcc_ back to 0.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AP.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", "APCashH");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "付款单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号未找到，请核查！");
            return;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + "此单号未抛转会计凭证，请核查！");
            return;
        }
        if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }

        ds.edit();
        ds.setValue("ToAcc_", 0);
        ds.post();

        dataOut.setValue("Result_", "撤销并删除成功！");
    }

    // 撤销收款单
    private void getDeleteARToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataException {

        // Reverses a receipt document from ARCashH in the same order as the other reversals.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AR.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", "ARCashH");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "收款单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号未找到，请核查！");
            return;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + "此单号未抛转会计凭证，请核查！");
            return;
        }
        if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }

        ds.edit();
        ds.setValue("ToAcc_", 0);
        ds.post();

        dataOut.setValue("Result_", "撤销并删除成功！");
    }

    // 撤销拆装单
    private void getDeleteALToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataException {

        // Uses a plain TranD2H header query, not the grouped join used for posting, so the row can
        // be edited and reset directly with ds.edit and ds.post.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AL.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", "TranD2H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "拆装单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号未找到，请核查！");
            return;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + "此单号未抛转会计凭证，请核查！");
            return;
        }
        if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }

        ds.edit();
        ds.setValue("ToAcc_", 0);
        ds.post();

        dataOut.setValue("Result_", "撤销并删除成功！");
    }

    // 撤销盘点单
    private void getDeleteAEToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataException {

        // Reverses a stock-count document from TranC2H with the shared reversal steps.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AE.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", "TranC2H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "盘点单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号未找到，请核查！");
            return;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + "此单号未抛转会计凭证，请核查！");
            return;
        }
        if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }

        ds.edit();
        ds.setValue("ToAcc_", 0);
        ds.post();

        dataOut.setValue("Result_", "撤销并删除成功！");
    }

    // 撤销进货退回单
    private void getDeleteBGToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataException {
        // Reverses a purchase return; TB_ BG keeps purchases in the same TranA2H table out of the
        // match.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BG.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", "TranA2H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "进货退回单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号未找到，请核查！");
            return;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + "此单号未抛转会计凭证，请核查！");
            return;
        }
        if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }

        ds.edit();
        ds.setValue("ToAcc_", 0);
        ds.post();

        dataOut.setValue("Result_", "撤销并删除成功！");
    }


    // 撤销进货单
    private void getDeleteABToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataException {
        // Reverses a purchase; TB_ AB keeps purchase returns in TranA2H out of the match.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AB.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", "TranA2H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "进货单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号未找到，请核查！");
            return;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + "此单号未抛转会计凭证，请核查！");
            return;
        }
        if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }

        ds.edit();
        ds.setValue("ToAcc_", 0);
        ds.post();

        dataOut.setValue("Result_", "撤销并删除成功！");
    }

    // 撤销入库类退货单
    private void getDeleteAIToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataException {
        // Reverses a retail return from TranB2H; the single deletion by number reaches the three
        // vouchers AIToAccBook wrote.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AI.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", "TranB2H");
        MysqlQuery ds = f.open();
        dataOut.append();
        dataOut.setValue("TB_", "零售退货单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号未找到，请核查！");
            return;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + "此单号未抛转会计凭证，请核查！");
            return;
        }
        if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }

        ds.edit();
        ds.setValue("ToAcc_", 0);
        ds.post();

        dataOut.setValue("Result_", "撤销并删除成功！");
    }

    // 撤销零售单白联
    private void getDeleteBEToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataException {
        // Reverses a retail sale from TranB2H, filtered on TB_ BE, with the shared reversal steps.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BE.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", "TranB2H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "零售单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号未找到，请核查！");
            return;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + "此单号未抛转会计凭证，请核查！");
            return;
        }
        if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }

        ds.edit();
        ds.setValue("ToAcc_", 0);
        ds.post();

        dataOut.setValue("Result_", "撤销并删除成功！");
    }

    // 撤销退货单
    private void getDeleteAGToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataException {
        // Reverses a customer return from TranB2H, filtered on TB_ AG, with the shared reversal
        // steps.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AG.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", "TranB2H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "退货单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号未找到，请核查！");
            return;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + "此单号未抛转会计凭证，请核查！");
            return;
        }
        if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }

        ds.edit();
        ds.setValue("ToAcc_", 0);
        ds.post();

        dataOut.setValue("Result_", "撤销并删除成功！");
    }

    // 撤销销货单
    private void getDeleteBCToAcc(IHandle handle, DataSet dataOut, String tbNo)
            throws ServiceException, DataException {
        // Reverses a sales document from TranB1H; its three vouchers share the TBNo_ that the
        // single deletion uses.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.BC.name());
        f.byField("TBNo_", tbNo);
        f.byField("Final_", true);
        f.add("select * from %s", "TranB1H");
        MysqlQuery ds = f.open();

        dataOut.append();
        dataOut.setValue("TB_", "销售单");
        dataOut.setValue("TBNo_", tbNo);
        dataOut.setValue("TBDate_", ds.getDatetime("TBDate_"));

        if (ds.eof()) {
            dataOut.setValue("Result_", tbNo + "单号未找到，请核查！");
            return;
        }
        // ToAcc_过账标记  1代表已过账 0代表待过账
        if (ds.getInt("ToAcc_") == 0) {
            dataOut.setValue("Result_", tbNo + "此单号未抛转会计凭证，请核查！");
            return;
        }
        if (!FinanceTools.deleteAccBook(this, ds.getString("TBNo_"))) {
            dataOut.setValue("Result_", tbNo + "撤销并删除会计凭证失败！");
            return;
        }

        ds.edit();
        ds.setValue("ToAcc_", 0);
        ds.post();

        dataOut.setValue("Result_", "撤销并删除成功！");
    }


    // 判断当月是否还有未抛转的单据
    private boolean checkTBToAcc(String table_H, String ym) throws ParseException {
        // The range runs from the first to the last day of ym, derived from toMonthBof and
        // toMonthEof. The method returns true as soon as the query yields at least one final row
        // of the company with ToAcc_ false in that range, and false on an empty result. It
        // declares ParseException for the case where ym cannot be turned into a Datetime.
        Datetime TBDate_From = new Datetime(ym).toMonthBof();
        Datetime TBDate_To = new Datetime(ym).toMonthEof();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", TBDate_From, TBDate_To);
        f.byField("ToAcc_", false);
        f.byField("Final_", true);
        f.add("select * from %s", table_H);
        MysqlQuery ds = f.open();
        if (ds.eof()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs outside the service container and only passes this class to
     * ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppTBToACC.class);
    }
}
