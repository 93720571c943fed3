package site.obvoro.common.finance;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.entity.TAccType;

/**
 * A voucher made from a document: the lines are added one by one, checkAcc checks them, and
 * saveToBook writes the voucher (ac_tranh/ac_tranb, BusNo_ = the document number) and posts it
 * to the account books.
 */
@Component
@Scope("prototype")
public class FinancialDocument extends Handle {
    /**
     * The lines are gathered until a successful saveToBook clears them.
     */
    private final List<TAppBookRecord> records = new ArrayList<>();
    private String tb = TBType.AC.name();
    private String tbNo = "";
    private Datetime tbDate = new FastDate();
    private String subject = "";
    private String accNo = "";

    /** The summary of the vouchers of the document type; puts tb and subject into the message row too. */
    public static String getSubject(String tb, DataRow dataRow) {
        TBType type = TBType.of(tb);
        String subject = (type != null ? type.title() : tb) + "转会计凭证";
        dataRow.setValue("tb", tb);
        dataRow.setValue("subject", subject);
        return subject;
    }

    public void setTB(String tb) {
        this.tb = tb;
    }

    public void setTBNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public void setTBDate(Datetime tbDate) {
        this.tbDate = tbDate;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** The number of the voucher saved last. */
    public String getAccNo() {
        return accNo;
    }

    public TAppBookRecord addRecord(boolean drCr, String accCode, double amount) {
        return addRecord(drCr, accCode, amount, "");
    }

    public TAppBookRecord addRecord(boolean drCr, String accCode, double amount, String cashCode) {
        TAppBookRecord record = new TAppBookRecord();
        record.DrCr = drCr;
        record.AccCode = accCode;
        record.Amount = amount;
        // DrCr true means credit: the amount goes to CrAmount and DrAmount stays 0. False puts it
        // in DrAmount.
        record.DrAmount = drCr ? 0 : amount;
        record.CrAmount = drCr ? amount : 0;
        record.CashCode = cashCode == null ? "" : cashCode;
        // The line takes the subject as it is when added, so setSubject has to come before the
        // lines.
        record.Desc = subject;
        records.add(record);
        return record;
    }

    /** A line with all its codes; the account must exist. */
    public TAppBookRecord addRecord(boolean drCr, String accCode, double amount, String cashCode, String itemCode, String objCode,
            String desc, double num) throws DataValidateException, DataQueryException {
        // A null or empty account is refused before the account lookup runs.
        DataValidateException.stopRun("会计科目不允许为空！", accCode == null || accCode.isEmpty());
        // An account whose name comes back empty is treated as not existing.
        if (FinanceTools.getAccName(this, accCode).isEmpty())
            throw new DataQueryException(String.format("会计科目 %s 不存在！", accCode));
        TAppBookRecord record = addRecord(drCr, accCode, amount, cashCode);
        record.ItemCode = itemCode == null ? "" : itemCode;
        record.ObjCode = objCode == null ? "" : objCode;
        record.Desc = desc == null || desc.isEmpty() ? subject : desc;
        record.Num = num;
        return record;
    }

    /** Whether the lines can make a voucher: some lines, accounts given, debit equal to credit; else Result_ says why. */
    public boolean checkAcc(DataRow data) {
        double dr = 0, cr = 0;
        for (TAppBookRecord record : records) {
            // One line without an account fails the whole check at once, before the totals are
            // compared.
            if (record.AccCode == null || record.AccCode.isEmpty()) {
                data.setValue("Result_", "凭证中有会计科目为空的分录！");
                return false;
            }
            dr += record.DrAmount;
            cr += record.CrAmount;
        }
        if (records.isEmpty())
            data.setValue("Result_", "没有可以生成凭证的分录！");
        else if (Math.abs(dr - cr) >= 0.005)
            data.setValue("Result_", String.format("借贷不平：借方 %.2f，贷方 %.2f", dr, cr));
        else
            return true;
        return false;
    }

    /**
     * Saves the lines as an ordinary 记账凭证.
     */
    public boolean saveToBook(int seq) {
        return saveToBook(seq, TAccType.记账凭证);
    }

    /**
     * Saves the lines (zero amounts left out) as the voucher number seq of the document (a new
     * voucher, opened as "AccNo-1": head It_ 1, lines PIt_ 1) and posts them to the account books;
     * false when there is nothing to save.
     */
    public boolean saveToBook(int seq, TAccType accType) {
        // Lines whose Amount is 0 are neither written nor posted.
        List<TAppBookRecord> lines = records.stream().filter(r -> r.Amount != 0).toList();
        if (lines.isEmpty())
            return false;
        // A number is only taken once there is a line to save, so an empty document uses no
        // voucher number.
        accNo = BuildTBNo.CreateOfTB(this, TBType.AC);
        // The head totals cover only the saved lines. saveToBook does not check the balance
        // itself, so callers run checkAcc first, as toAccBook does.
        double dr = lines.stream().mapToDouble(r -> r.DrAmount).sum(), cr = lines.stream().mapToDouble(r -> r.CrAmount).sum();
        FinanceDb.execute(this, "insert into ac_tranh (CorpNo_,TBNo_,It_,TBDate_,TB_,AccType_,BusNo_,BusTB_,BusIt_,Subject_,Status_,"
                + "Final_,DrAmount_,CrAmount_,AppUser_,AppDate_,UpdateUser_,UpdateDate_) values (?,?,1,?,?,?,?,?,?,?,1,1,?,?,?,now(),?,now())",
                getCorpNo(), accNo, tbDate.getDate(), TBType.AC.name(), accType.ordinal(), tbNo, tb, seq, subject, dr, cr,
                getUserCode(), getUserCode());
        UpdateManager um = new UpdateManager(this);
        // The books are posted to the month of the voucher date.
        um.setBookMonth(tbDate.getYearMonth());
        FinanceTools.bookAll(um);
        int it = 0;
        for (TAppBookRecord r : lines) {
            // the lines keep their object's and item's names, as 会计凭证维护 reads them (ac_tranb)
            FinanceDb.execute(this, "insert into ac_tranb (CorpNo_,TBNo_,PIt_,It_,AccCode_,Name_,DrCr_,DrAmount_,CrAmount_,Amount_,"
                    + "Desc_,ObjCode_,ItemCode_,CashCode_,Num_,Final_,ObjName_,ItemName_) values (?,?,1,?,?,?,?,?,?,?,?,?,?,?,?,1,"
                    + "ifnull((select name_ from ac_accounting_obj where corp_no_=? and code_=?),''),"
                    + "ifnull((select name_ from ac_accounting_item where corp_no_=? and code_=?),''))", getCorpNo(), accNo,
                    ++it, r.AccCode, FinanceTools.GetAccName(this, r.AccCode), r.DrCr, r.DrAmount, r.CrAmount, r.Amount, r.Desc,
                    r.ObjCode, r.ItemCode, r.CashCode, r.Num, getCorpNo(), r.ObjCode, getCorpNo(), r.ItemCode);
            um.add(FinanceTools.accData(tbDate, r.AccCode, r.DrCr, r.Amount, r.ObjCode, r.ItemCode, r.CashCode));
        }
        // All lines go to the books in one execute, after every ac_tranb row is written.
        um.execute();
        // Clearing lets the same instance build its next voucher. getAccNo still gives the one
        // just saved.
        records.clear();
        return true;
    }

    /**
     * Makes the voucher of one voucher source from its draft (ac_tran_draft): summary and number of the
     * document, dated yearMonth (批次抛转's date, or the document's when none is given); a draft with no
     * lines or that does not balance is refused with the reason.
     */
    public boolean toAccBook(AcSourceDataEntity sourceData, DataRow dataRow, Datetime yearMonth, FinancialDocument abr)
            throws DataValidateException, DataQueryException {
        // The source's own subject wins. Otherwise the type summary is used, and getSubject also
        // writes tb and subject into dataRow.
        abr.setSubject(sourceData.getSubject_() != null && !sourceData.getSubject_().isEmpty() ? sourceData.getSubject_()
                : getSubject(sourceData.getTb_(), dataRow));
        abr.setTB(sourceData.getTb_());
        abr.setTBNo(sourceData.getTb_no_());
        // yearMonth becomes the voucher date, and so the book month too.
        abr.setTBDate(yearMonth);
        for (var line : FinanceDb.query(this, "select * from ac_tran_draft where corp_no_=? and source_class_=? and tb_no_=?"
                + " order by it_", getCorpNo(), sourceData.getSource_class_(), sourceData.getTb_no_())) {
            // Both draft amounts must be set. A line with both at 0 is skipped.
            double cr = ((Number) line.get("cr_amount_")).doubleValue(), dr = ((Number) line.get("dr_amount_")).doubleValue();
            if (cr == 0 && dr == 0)
                continue;
            Object num = line.get("num_");
            // A line with any credit becomes a credit line for the credit amount, and its debit is
            // not used. Only when the credit is 0 is it a debit line.
            abr.addRecord(cr != 0, (String) line.get("acc_code_"), cr != 0 ? cr : dr, (String) line.get("cash_code_"),
                    (String) line.get("item_code_"), (String) line.get("obj_code_"), (String) line.get("subject_"),
                    num instanceof Number n ? n.doubleValue() : 0);
        }
        // checkAcc leaves the reason in Result_. It is thrown with the document number in front.
        if (!abr.checkAcc(dataRow))
            throw new DataValidateException(sourceData.getTb_no_() + "：" + dataRow.getString("Result_"));
        // A document made this way always gets voucher seq 1.
        return abr.saveToBook(1);
    }
}
