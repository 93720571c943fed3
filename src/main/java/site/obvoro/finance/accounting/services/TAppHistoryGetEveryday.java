/*
 * Posts finished business documents into the accounting tables and rebuilds monthly account
 * balances for the current corporation. Download lists each pending (TB_, TBDate_) pair from the
 * document header tables into dataOut. Process takes one such pair from the head of dataIn and
 * routes it to a ProcessXX method, which converts every matching document through TAppTBToACC or
 * StockTools. ProcessAC instead sums the day's final vouchers by account and posts them through an
 * UpdateManager with an AccBook. CopyFromIniAmount and CopyFromPriorMonth rebuild one month of
 * AC_Amount2, either from the opening balances in AC_Init or from the prior month's closing
 * balances.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.core.AccBook;
import site.obvoro.common.finance.core.AccData;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.TAccType;
import site.obvoro.common.stock.StockTools;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so each service call gets its
 * own object.
 */
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TAppHistoryGetEveryday extends CustomService {

    /**
     * Clears AC_Amount2 for the requested month and, only when that month is the accounting start
     * month from AccInitYearMonth, refills it from AC_Init through RepairAccInit; any other month
     * is left with no rows.
     */
    public boolean CopyFromIniAmount() throws DataQueryException, DataValidateException {
        if (dataIn().head().exists("YearMonth") == false)
            throw new DataValidateException("没有指定要建立的月份! ");
        String YearMonth = dataIn().head().getString("YearMonth");
        String IniYearMonth = AccInitYearMonth.getYearMonth(this);
        {
            // The delete runs before RepairAccInit so that the amounts it adds start from an empty
            // month rather than being added on top of old rows.
            BatchScript bs = new BatchScript(this);
            bs.add("delete from %s where CorpNo_='%s' and YM_='%s'", "AC_Amount2", this.getCorpNo(), sqlLiteral(YearMonth));
            bs.exec();
        }


        if (IniYearMonth.equals(YearMonth))
            RepairAccInit(YearMonth);

        return true;
    }

    /**
     * Starts a month by carrying the prior month's balances forward: every AC_Amount2 row of
     * PriorMonth is copied under YearMonth with InitAmount_ and EndAmount_ both set to the old
     * EndAmount_, and the debit, credit and profit columns set to zero.
     */
    public boolean CopyFromPriorMonth() throws WorkingException {
        if (dataIn().head().exists("PriorMonth") == false)
            throw new WorkingException("没有指定要复制的月份! ");
        if (dataIn().head().exists("YearMonth") == false)
            throw new WorkingException("没有指定要建立的月份! ");

        String PriorMonth = dataIn().head().getString("PriorMonth");
        String YearMonth = dataIn().head().getString("YearMonth");

        {
            BatchScript bs = new BatchScript(this);
            // Deleting the target month first lets the insert run again without duplicating rows;
            // if PriorMonth has no rows, YearMonth ends up empty.
            bs.add("delete from %s where CorpNo_='%s' and YM_='%s'", "AC_Amount2", this.getCorpNo(), sqlLiteral(YearMonth));
            bs.addSemicolon();

            // The first '%s' inside the select becomes the new YM_ value, so each copied row is
            // re-keyed to YearMonth. For example, a row with EndAmount_ 1200 in the prior month
            // becomes a row with InitAmount_ 1200, DrAmount_ 0, CrAmount_ 0 and EndAmount_ 1200.
            bs.add("insert into %s(CorpNo_,YM_,ParentCode_,AccCode_,InitAmount_,DrAmount_,CrAmount_,ProfitAmount_,EndAmount_,UpdateUser_,UpdateDate_,UpdateKey_)" +
                            "select CorpNo_,'%s',ParentCode_,AccCode_,EndAmount_,0,0,0,EndAmount_,'%s',NOW(),UUID() from %s aa1 where CorpNo_='%s' and YM_='%s'",
                    "AC_Amount2", "AC_Amount2", sqlLiteral(YearMonth), getUserCode(), this.getCorpNo(), sqlLiteral(PriorMonth));

            bs.exec();
        }

        return true;
    }

    /**
     * Escapes a value for use inside a single-quoted SQL literal by doubling each backslash and
     * each single quote, so a'b becomes a''b; null is passed through unchanged.
     */
    private static String sqlLiteral(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Fills dataOut with one row per document type and date still waiting to be posted, in the
     * same TB_ and TBDate_ shape that Process reads from its head. The rows come in the order of
     * the calls below.
     */
    public boolean Download() {
        GetBCList();
        GetBEAGList();
        GetABBGList();
        GetAEList();
        GetALList();
        GetARList();
        GetAPList();
        GetFYList();
        // With ResetAccAmount set, every AC_Amount2 row of the corporation is deleted and one AC
        // row is listed for each date that has final vouchers, so processing those rows rebuilds
        // the balances from the vouchers. The AC rows come after all document rows.
        if (dataIn().head().exists("ResetAccAmount") && dataIn().head().getBoolean("ResetAccAmount")) {
            {
                BatchScript bs = new BatchScript(this);
                bs.add("delete from %s where CorpNo_=N'%s'", "AC_Amount2", this.getCorpNo());
                bs.exec();
            }
            GetACList();
        }
        return true;
    }

    /**
     * Posts the documents of one type and one date. Both come from the head of dataIn; an empty
     * TB_ is rejected and a type with no branch below throws TBNotSupportException.
     */
    public boolean Process() throws ServiceException, DataException {
        boolean Result = false;
        String TB = dataIn().head().getString("TB_");
        if ("".equals(TB))
            throw new WorkingException("系统单别不允许为空！");
        Datetime ATBDate = dataIn().head().getFastDate("TBDate_");

        try {
            // The MySQL tag is set to 1 only for the posting work; the finally block puts it back
            // to 0 even when a branch throws.
            getMysql().setTag(1);
            if (TB.equals(TBType.BC.name())) {
                Result = ProcessBC(ATBDate);
            } else if ((TB.equals(TBType.BE.name())) || (TB.equals(TBType.AG.name()))) {
                Result = ProcessBEAG(ATBDate);
            } else if ((TB.equals(TBType.AB.name())) || (TB.equals(TBType.BG.name())) || (TB.equals(TBType.AA.name()))) {
                Result = ProcessABBG(ATBDate);
            } else if (TB.equals(TBType.AL.name())) {
                Result = ProcessAL(ATBDate);
            } else if (TB.equals(TBType.AE.name())) {
                Result = ProcessAE(ATBDate);
            } else if (TB.equals(TBType.AR.name())) {
                Result = ProcessAR(ATBDate);
            } else if (TB.equals(TBType.AP.name())) {
                Result = ProcessAP(ATBDate);
            } else if ((TB.equals(TBType.FY.name())) || (TB.equals(TBType.PB.name())) || (TB.equals(TBType.BM.name())) || (TB.equals(TBType.PA.name())) || (TB.equals(TBType.RA.name())) || (TB.equals(TBType.RB.name()))) {
                Result = ProcessFY(ATBDate);
            } else if (TB.equals(TBType.AC.name())) {
                Result = ProcessAC(ATBDate);
            } else {
                throw new TBNotSupportException(TB);
            }
        } finally {
            getMysql().setTag(0);
        }
        return Result;
    }

    /**
     * Selects the final TranB1H documents of the date whose TBNo_ has no row in AC_TranH yet, and
     * converts each one in turn. The first failure throws, and the documents after it are not
     * tried.
     */
    public boolean ProcessBC(Datetime tbDate) throws ServiceException, DataValidateException, DataQueryException {
        boolean Result = false;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and  TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "TranB1H", this.getCorpNo(), tbDate.getDate(), "AC_TranH", this.getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            // TranB1H is expected to hold only BC documents, so any other TB_ stops the run.
            if (!cdsTmp.getString("TB_").equals(TBType.BC.name()))
                throw new TBNotSupportException(cdsTmp.getString("TB_"));
            String tbNo = cdsTmp.getString("TBNo_");
            if (!TAppTBToACC.saveBCToAccBook(this, tbNo))//生成相应的财务凭证
                throw new DataValidateException("无法生成相应的财务凭证，请检查您的设置！");
            cdsTmp.next();
        }
        Result = true;
        return Result;
    }

    /**
     * All final TranB2H documents of the date are selected, whatever their TB_, so AI documents
     * are posted here too, although Process sends only BE or AG here.
     */
    public boolean ProcessBEAG(Datetime ATBDate) throws ServiceException, DataValidateException, DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and  TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "TranB2H", this.getCorpNo(), ATBDate.getDate(), "AC_TranH", this.getCorpNo());
        ds.open();
        while (!ds.eof()) {
            if (ds.getString("TB_").equals(TBType.BE.name())) {
                String tbNo = ds.getString("TBNo_");
                if (!TAppTBToACC.saveBEToAccBook(this, tbNo))//生成相应的财务凭证
                    throw new DataValidateException(tbNo + "无法生成财务凭证，请检查！");
            } else if (ds.getString("TB_").equals(TBType.AG.name())) {
                {
                    if (!TAppTBToACC.saveAGToAccBook(this, ds.getString("TBNo_")))
                        throw new DataValidateException("无法生成相应的财务凭证，请检查您的设置！");
                }
            } else if (ds.getString("TB_").equals(TBType.AI.name())) {
                if (!TAppTBToACC.saveAIToAccBook(this, ds.getString("TBNo_")))
                    throw new DataValidateException("无法生成相应的财务凭证，请检查您的设置！");
            } else {
                throw new TBNotSupportException(ds.getString("TB_"));
            }
            ds.next();
        }
        return true;
    }

    /**
     * AB and AA both post through saveABToAccBook, and BG has its own converter. Any other type in
     * TranA2H for the date throws and stops the loop.
     */
    public boolean ProcessABBG(Datetime ATBDate) throws ServiceException, DataValidateException, DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "TranA2H", this.getCorpNo(), ATBDate.getDate(), "AC_TranH", this.getCorpNo());
        ds.open();
        while (!ds.eof()) {
            String tbNo = ds.getString("TBNo_");
            if ((ds.getString("TB_").equals(TBType.AB.name())) || (ds.getString("TB_").equals(TBType.AA.name()))) {
                if (!TAppTBToACC.saveABToAccBook(this, tbNo))//生成相应的财务凭证
                    throw new DataValidateException(tbNo + "无法生成财务凭证，请检查！");
            } else if (ds.getString("TB_").equals(TBType.BG.name())) {
                if (!TAppTBToACC.saveBGToAccBook(this, tbNo))
                    throw new DataValidateException(tbNo + "无法生成财务凭证，请检查！");
            } else {
                throw new TBNotSupportException(ds.getString("TB_"));
            }
            ds.next();
        }
        return true;
    }

    /**
     * Stock documents in TranD2H post through StockTools.saveToAccBook rather than TAppTBToACC,
     * and only type AL is accepted.
     */
    public boolean ProcessAL(Datetime ATBDate) throws DataValidateException, DataQueryException, ServiceException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "TranD2H", this.getCorpNo(), ATBDate.getDate(), "AC_TranH", this.getCorpNo());
        ds.open();
        while (!ds.eof()) {
            String tbNo = ds.getString("TBNo_");
            if (!ds.getString("TB_").equals(TBType.AL.name()))
                throw new TBNotSupportException(ds.getString("TB_"));
            if (!StockTools.saveToAccBook(this, tbNo))//生成相应的财务凭证
                throw new DataValidateException(tbNo + "无法生成财务凭证，请检查！");
            ds.next();
        }
        return true;
    }

    /**
     * Every final ARCashH document of the date not yet in AC_TranH goes through saveARToAccBook,
     * with no check on its TB_.
     */
    public boolean ProcessAR(Datetime ATBDate) throws ServiceException, DataValidateException, DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "ARCashH", this.getCorpNo(), ATBDate.getDate(), "AC_TranH", this.getCorpNo());
        ds.open();
        while (!ds.eof()) {
            String tbNo = ds.getString("TBNo_");
            if (!TAppTBToACC.saveARToAccBook(this, tbNo))//生成相应的财务凭证
                throw new DataValidateException(tbNo + "无法生成财务凭证，请检查！");
            ds.next();
        }
        return true;
    }

    /**
     * Same flow as ProcessAR, over APCashH with saveAPToAccBook.
     */
    public boolean ProcessAP(Datetime ATBDate) throws ServiceException, DataValidateException, DataQueryException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "APCashH", this.getCorpNo(), ATBDate.getDate(), "AC_TranH", this.getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            String tbNo = cdsTmp.getString("TBNo_");
            if (!TAppTBToACC.saveAPToAccBook(this, tbNo))//生成相应的财务凭证
                throw new DataValidateException(tbNo + "无法生成财务凭证，请检查！");
            cdsTmp.next();
        }
        return true;
    }

    /**
     * Every document type accepted here is also routed here by Process, so a document of any other
     * type in APDeptH on this date stops the batch.
     */
    public boolean ProcessFY(Datetime ATBDate) throws ServiceException, DataValidateException, DataQueryException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and TBDate_=N'%s' and Final_=1 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "APDeptH", this.getCorpNo(), ATBDate.getDate(), "AC_TranH", this.getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            if ((cdsTmp.getString("TB_").equals(TBType.FY.name())) || (cdsTmp.getString("TB_").equals(TBType.PB.name())) || (cdsTmp.getString("TB_").equals(TBType.BM.name())) || (cdsTmp.getString("TB_").equals(TBType.PA.name())) || (cdsTmp.getString("TB_").equals(TBType.RA.name())) || (cdsTmp.getString("TB_").equals(TBType.RB.name()))) {
                String tbNo = cdsTmp.getString("TBNo_");
                if (!TAppTBToACC.saveFYToAccBook(this, tbNo))//生成相应的财务凭证
                    throw new DataValidateException(tbNo + "无法生成财务凭证，请检查！");
            } else {
                throw new TBNotSupportException(cdsTmp.getString("TB_"));
            }
            cdsTmp.next();
        }
        return true;
    }

    /**
     * Re-posts one day's final vouchers into the account balances. Lines are summed per date,
     * voucher type, debit/credit side and account, and each sum becomes one AccData handed to the
     * UpdateManager.
     */
    public boolean ProcessAC(Datetime ATBDate) throws ServiceException, DataException {
        MysqlQuery cdsTmp = new MysqlQuery(this);

        String corpNo = this.getCorpNo();
        cdsTmp.setMaximum(-1);
        cdsTmp.add("select h.TBDate_,h.AccType_,b.DrCr_,b.AccCode_,");
        cdsTmp.add("sum(b.Amount_) as Amount_ from %s h inner join %s b ", "AC_TranH", "AC_TranB");
        // The join keeps voucher lines whose Pit_ matches the header's It_. Grouping by AccType_
        // as well as by account keeps the profit-carryover vouchers in separate sums, so they can
        // be flagged.
        cdsTmp.add("on H.CorpNo_=N'%s' and b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and h.It_=B.Pit_ where h.TBDate_=N'%s' and h.Final_=1 group by h.TBDate_,h.AccType_,b.DrCr_,b.AccCode_",
                corpNo, corpNo, ATBDate.getDate());
        cdsTmp.open();

        UpdateManager um = new UpdateManager(this);
        // The book month is read from the first row. Every row has the same TBDate_ because of the
        // where clause, so one month holds for the whole batch.
        um.setInitMonth(AccGeneralInitYearMonth.getYearMonth(this));
        um.setBookMonth(cdsTmp.getFastDate("TBDate_").getYearMonth());

        um.addBook(new AccBook());

        while (!cdsTmp.eof()) {
            String accCode = cdsTmp.getString("AccCode_");
            // Each pass cuts four characters from the code. Only the first pass, while accCode
            // still equals the row's AccCode_, adds data. For example, 10020001 is added, then the
            // pass for 1002 adds nothing, and the loop ends at the empty string.
            do {
                AccData data = new AccData();
                data.setAccCode(accCode);
                data.setAccType(cdsTmp.getInt("AccType_"));
                // Carried is true only for the voucher type whose ordinal is TAccType.损益结转凭证.
                data.setCarried(cdsTmp.getInt("AccType_") == TAccType.损益结转凭证.ordinal());
                data.setDrcr(cdsTmp.getBoolean("DrCr_"));
                data.setTbDate(cdsTmp.getFastDate("TBDate_"));
                data.setAmount(cdsTmp.getDouble("Amount_"));
                // AccBook posts the account's parents itself, so only the line's own account is added
                if (accCode.equals(cdsTmp.getString("AccCode_")))
                    um.add(data);

                accCode = accCode.substring(0, accCode.length() - 4);
            } while (accCode.length() >= 4);
            cdsTmp.next();
        }
        // The balances are written in one call, after every row has been queued.
        um.execute();
        return true;
    }

    /**
     * Lists each distinct type and date of final TranB1H documents with ToAcc_=0 whose number is
     * not yet in AC_TranH. Several documents on the same day give one row.
     */
    private void GetBCList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "TranB1H", this.getCorpNo(), "AC_TranH", this.getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    /**
     * Same listing over TranB2H, so it can include AI along with BE and AG.
     */
    private void GetBEAGList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "TranB2H", this.getCorpNo(), "AC_TranH", this.getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    /**
     * Here the AC_TranH check matches on h.CorpNo_ instead of a second literal. Since the outer
     * filter already fixes CorpNo_, the rows are the same as in the sibling methods.
     */
    private void GetABBGList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=h.CorpNo_ and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "TranA2H", this.getCorpNo(), "AC_TranH");
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    /**
     * Lists every date that has final vouchers in AC_TranH, with the time cut to midnight so that
     * vouchers from the same day give one AC row. This is called only from the ResetAccAmount
     * branch of Download.
     */
    private void GetACList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct date_format(TBDate_,'%Y-%m-%d 00:00:00') as TBDate_ ");
        cdsTmp.add("from %s where CorpNo_=N'%s' and Final_=1 order by TBDate_", "AC_TranH", this.getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", TBType.AC.name());
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    /**
     * Lists pending stock documents from TranD2H for ProcessAL.
     */
    private void GetALList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "TranD2H", this.getCorpNo(), "AC_TranH", this.getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    /**
     * Lists pending receivable documents from ARCashH for ProcessAR.
     */
    private void GetARList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "ARCashH", this.getCorpNo(), "AC_TranH", this.getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    /**
     * Lists pending payable documents from APCashH for ProcessAP.
     */
    private void GetAPList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "APCashH", this.getCorpNo(), "AC_TranH", this.getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    /**
     * Lists pending APDeptH documents, whose types Process routes to ProcessFY.
     */
    private void GetFYList() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "APDeptH", this.getCorpNo(), "AC_TranH", this.getCorpNo());
        ds.open();
        while (!ds.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", ds.getString("TB_"));
            dataOut().setValue("TBDate_", ds.getFastDate("TBDate_"));
            ds.next();
        }
    }

    // 自动处理期初数据，强行进行平衡
    private void RepairAccInit(String YM) throws DataQueryException {
        // The byField conditions limit AC_Init to this corporation, the given month and final
        // rows. The inner join with AccType2 drops opening balances whose account code has no
        // AccType2 row.
        BuildQuery f = new BuildQuery(this);

        f.byField("ai.CorpNo_", this.getCorpNo());
        f.byField("ai.YM_", YM);
        f.byField("ai.Final_", true);
        f.add("select ai.YM_,ai.AccCode_,ai.Amount_,at.Type_,at.DrCr_ ");
        f.add("from %s ai inner join %s at on ai.CorpNo_=at.CorpNo_ and ai.AccCode_=at.Code_", "AC_Init", "AccType2");
        MysqlQuery ds = f.open();

        while (!ds.eof()) {
            UpdateCurMonthInit(ds.getString("AccCode_"), ds.getDouble("Amount_"), YM);
            // Each opening amount is posted twice: once to its own account and once, with the same
            // amount and sign, to the account returned by ACC_3100_1010.
            UpdateCurMonthInit(AccBaseFactory.get(this).ACC_3100_1010(), ds.getDouble("Amount_"), YM);

            ds.next();
        }
    }

    /**
     * Adds an amount to the opening and closing balance of one account for month YM, then repeats
     * for its parent and each ancestor until an account's parent code is empty. For example, 500
     * on 10020001 with parent 1002, whose parent is empty, adds 500 to both rows.
     */
    private void UpdateCurMonthInit(String accCode, Double AAmount, String YM) throws DataQueryException {
        Acctype2Entity acctype2Entity = EntityQuery.findOne(this, Acctype2Entity.class, accCode).get();
        if (acctype2Entity == null) {
            // When no AccType2 entity is found, FinanceTools.resetAccCode supplies the entity, and
            // its parent code is used for the climb.
            acctype2Entity = FinanceTools.resetAccCode(this, accCode);
        }
        String PCode = acctype2Entity.getPCode_();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_=N'%s' and YM_=N'%s' and AccCode_=N'%s'",
                "AC_Amount2", this.getCorpNo(), YM, accCode);
        ds.open();
        // A missing balance row is created with the amount as both the opening and closing balance
        // and zero activity, so a zero amount still creates a row.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("YM_", YM);
            ds.setValue("ParentCode_", PCode);
            ds.setValue("AccCode_", accCode);
            ds.setValue("InitAmount_", AAmount);
            ds.setValue("DrAmount_", 0.0);
            ds.setValue("CrAmount_", 0.0);
            ds.setValue("ProfitAmount_", 0.0);
            ds.setValue("EndAmount_", AAmount);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("UpdateKey_", Utils.newGuid());
            ds.post();
        } else {
            // An existing row is edited only for a non-zero amount, since adding zero would leave
            // it unchanged.
            if (AAmount != 0) {
                ds.edit();
                ds.setValue("InitAmount_", ds.getDouble("InitAmount_") + AAmount);
                ds.setValue("EndAmount_", ds.getDouble("EndAmount_") + AAmount);
                ds.post();
            }
        }
        if (!"".equals(PCode)) {
            UpdateCurMonthInit(PCode, AAmount, YM);
        }
    }

    /**
     * Unlike the other lists, TranC2H is filtered to TB_='AE', so other document types in that
     * table are never listed.
     */
    private void GetAEList() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct TB_,TBDate_ from %s h where CorpNo_=N'%s' and Final_=1 and TB_='AE' and ToAcc_=0 and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_)order by TB_,TBDate_",
                "TranC2H", this.getCorpNo(), "AC_TranH", this.getCorpNo());
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("TB_", cdsTmp.getString("TB_"));
            dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTmp.next();
        }
    }

    /**
     * Uses the same TB_='AE' filter as GetAEList, so only AE documents of the date are converted,
     * each through saveAEToAccBook.
     */
    private boolean ProcessAE(Datetime ATBDate) throws ServiceException, DataValidateException, DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TB_,TBNo_ from %s h where CorpNo_='%s' and TBDate_=N'%s' and Final_=1 and TB_='AE' and not exists(select TBNo_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_) order by TB_,TBDate_",
                "TranC2H", this.getCorpNo(), ATBDate.getDate(), "AC_TranH", this.getCorpNo());
        ds.open();
        while (!ds.eof()) {
            String tbNo = ds.getString("TBNo_");
            if (!TAppTBToACC.saveAEToAccBook(this, tbNo))//生成相应的财务凭证
                throw new DataValidateException(tbNo + "无法生成财务凭证，请检查！");
            ds.next();
        }
        return true;
    }
}
