package site.obvoro.common.finance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.admin.options.corp.RecognitionExpenditure;
import site.obvoro.common.admin.options.corp.RecognitionIncome;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.accounting.config.BusinessModuleImpl;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.core.AccData;
import site.obvoro.common.finance.core.CashFlowData;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.entity.TAccType;
import site.obvoro.common.finance.services.TAppACLockedSet;

/** Finance helpers shared by the finance forms and services: accounts, vouchers and statement checks. */
public class FinanceTools {

    /** How a statement (应付/应收对账单) came to be. */
    public enum CreateType {
        手动建立, 随单生成, 自动生成, 历史结转;
    }

    /** The name of the account (acctype2.Name_), "" when there is no such account. */
    public static String GetAccName(IHandle handle, String accCode) {
        return getAccName(handle, accCode).orElse("");
    }

    public static Optional<String> getAccName(IHandle handle, String accCode) {
        return Optional.ofNullable(FinanceDb.string(handle, "select Name_ from acctype2 where CorpNo_=? and Code_=?",
                handle.getCorpNo(), accCode));
    }

    /** The account of a bank account by its name (scmbank.AccCode_); the bank root account for none. */
    public static String getBankAccCode(IHandle handle, String bankName) {
        // A null or empty bank name skips the lookup.
        String accCode = bankName == null || bankName.isEmpty() ? null
                : FinanceDb.string(handle, "select AccCode_ from scmbank where CorpNo_=? and Name_=?", handle.getCorpNo(), bankName);
        // No matching bank or an empty AccCode_ falls back to the bank root account.
        return accCode == null || accCode.isEmpty() ? AccBaseFactory.get(handle).ACC_1300_ROOT() : accCode;
    }

    /**
     * Deletes a voucher (ac_tranh/ac_tranb with this TBNo_) and takes its lines out of the account
     * books; false when the general ledger of its month is closed.
     */
    public static boolean deleteAccBook(IHandle handle, String accNo) {
        var head = FinanceDb.query(handle, "select TBDate_ from ac_tranh where CorpNo_=? and TBNo_=?", handle.getCorpNo(), accNo);
        // Without a head row there is nothing to take back; any ac_tranb lines with this TBNo_ are
        // left as they are.
        if (head.isEmpty())
            return true;
        Datetime tbDate = new Datetime(String.valueOf(head.get(0).get("TBDate_")));
        // A locked month is refused before anything changes, so a false result leaves books and
        // voucher untouched.
        if (TAppACLockedSet.flag(handle, "GaccLocked_", tbDate.getYearMonth()))
            return false;
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(tbDate.getYearMonth());
        bookAll(um);
        for (var line : FinanceDb.query(handle, "select AccCode_,DrCr_,DrAmount_,CrAmount_,ObjCode_,ItemCode_,CashCode_ from ac_tranb"
                + " where CorpNo_=? and TBNo_=?", handle.getCorpNo(), accNo)) {
            // DrCr_ may come back as a Boolean or as a number/string, so both true and "1" count
            // as credit; anything else is debit.
            boolean drCr = Boolean.TRUE.equals(line.get("DrCr_")) || "1".equals(String.valueOf(line.get("DrCr_")));
            // The amount is taken from the column of the line's own side and negated below, so the
            // books lose exactly what the voucher once posted.
            double amount = ((Number) line.get(drCr ? "CrAmount_" : "DrAmount_")).doubleValue();
            um.add(accData(tbDate, (String) line.get("AccCode_"), drCr, -amount, (String) line.get("ObjCode_"),
                    (String) line.get("ItemCode_"), (String) line.get("CashCode_")));
        }
        // The books are updated before the rows are deleted; if execute throws, the voucher rows
        // are still there and nothing is lost.
        um.execute();
        FinanceDb.execute(handle, "delete from ac_tranb where CorpNo_=? and TBNo_=?", handle.getCorpNo(), accNo);
        FinanceDb.execute(handle, "delete from ac_tranh where CorpNo_=? and TBNo_=?", handle.getCorpNo(), accNo);
        return true;
    }

    static void bookAll(UpdateManager um) {
        um.addBook(new site.obvoro.common.finance.core.AccBook());
        um.addBook(new site.obvoro.common.finance.core.ItemAccBook());
        um.addBook(new site.obvoro.common.finance.core.ObjAccBook());
        um.addBook(new site.obvoro.common.finance.core.CashAccBook());
    }

    static AccData accData(Datetime tbDate, String accCode, boolean drCr, double amount, String objCode, String itemCode,
            String cashCode) {
        AccData data = new AccData();
        data.setTbDate(tbDate);
        // Null codes become "" so the books always get a string for each code.
        data.setAccCode(accCode == null ? "" : accCode);
        data.setDrcr(drCr);
        data.setAmount(amount);
        data.setObjCode(objCode == null ? "" : objCode);
        data.setItemCode(itemCode == null ? "" : itemCode);
        data.setCashCode(cashCode == null ? "" : cashCode);
        return data;
    }

    /** The link to the voucher source records (FrmSourceRecords) of one document. */
    public static UrlRecord FrmSourceRecordsUrl(String tb, String tbNo, Datetime dateFrom, Datetime dateTo) {
        return new UrlRecord().setSite("FrmSourceRecords").setName("凭证来源")
                .putParam("tbType", tb)
                .putParam("tb_no_", tbNo)
                .putParam("tb_date_from", dateFrom.getDate())
                .putParam("tb_date_to", dateTo.getDate());
    }

    /** The indent of a report line of the level: two blanks a level below the first. */
    public static String copyBlankSpace(int level) {
        // Level 1 or below gives ""; level 3 gives "&nbsp;&nbsp;&nbsp;&nbsp;".
        return "&nbsp;&nbsp;".repeat(Math.max(level - 1, 0));
    }

    /**
     * Adds the current voucher line of body (AccCode_, DrCr_, DrAmount_/CrAmount_, ObjCode_,
     * ItemCode_, CashCode_) to the books of the update manager, dated by head's TBDate_ (the line
     * of a 损益结转凭证, head's AccType_ 3, leaves ProfitAmount_ alone); factor 1 posts the line, 0
     * takes it back out. The caller adds the line's cash flow movement (CashFlowData) itself.
     */
    public static void financialPosting(UpdateManager um, DataSet head, DataSet body, int factor) {
        financialPosting(um, head, body, factor, true);
    }

    /** As above; cashFlowByCaller false adds the cash flow movement of the line's CashCode_ as well. */
    public static void financialPosting(UpdateManager um, DataSet head, DataSet body, int factor, boolean cashFlowByCaller) {
        boolean drCr = body.getBoolean("DrCr_");
        double amount = drCr ? body.getDouble("CrAmount_") : body.getDouble("DrAmount_");
        String cashCode = body.getString("CashCode_");
        // Only factor 0 negates; any other factor posts the amount as is, it is not multiplied.
        um.add(accData(head.getDatetime("TBDate_"), body.getString("AccCode_"), drCr, factor == 0 ? -amount : amount,
                body.getString("ObjCode_"), body.getString("ItemCode_"), cashCode))
                .setCarried(head.getInt("AccType_") == TAccType.损益结转凭证.ordinal());
        if (cashFlowByCaller || cashCode.isEmpty())
            return;
        // as 录入会计凭证's confirm adds it: an inflow when the item is of CollectBranch_ 1 (流入)
        CashFlowData flow = um.add(new CashFlowData());
        flow.setTbDate(head.getDatetime("TBDate_"));
        flow.setCashCode(cashCode);
        // Both sides of the cash flow are negated together when taking a line back out.
        flow.setDrAmount(factor == 0 ? -body.getDouble("DrAmount_") : body.getDouble("DrAmount_"));
        flow.setCrAmount(factor == 0 ? -body.getDouble("CrAmount_") : body.getDouble("CrAmount_"));
        // The +0 makes the column numeric so it compares with 1; any other value counts as an
        // outflow.
        flow.setDrCr(FinanceDb.number(um.getHandle(), "select CollectBranch_+0 from t_cash_flow where CorpNo_=? and Code_=?",
                um.getHandle().getCorpNo(), cashCode) == 1);
    }

    /**
     * Posts an opening balance of the month ym to the books as a voucher line is posted (the account and its parents,
     * each in its direction; the object and item books): amount on the side drCr (true = credit) of the account, a
     * negative amount taking it back out. It moves InitAmount_ and EndAmount_ of the month, not its debits and credits.
     */
    public static void openingPosting(IHandle handle, String ym, String accCode, boolean drCr, double amount, String objCode,
            String itemCode) {
        UpdateManager um = new UpdateManager(handle);
        um.setBookMonth(ym);
        bookAll(um);
        // The opening line has no date; its month comes from setBookMonth above.
        um.add(accData(null, accCode, drCr, amount, objCode, itemCode, "")).setOpening(true);
        um.execute();
    }

    public static boolean isEnable(IHandle handle, BusinessModuleImpl module) {
        // A module with no option set counts as enabled, as the default is "1".
        return CorpOption.on(CorpOption.read(handle, "BusinessModule_" + module.name(), "1"));
    }

    /** The row number column of a grid. */
    public static SsrBlock getIt() {
        return new SsrGridStyleDefault().getIt();
    }

    /** A right-aligned number column of a grid. */
    public static SsrBlock getNumber(String title, String field, int width) {
        return new SsrGridStyleDefault().getString(title, field, width).align(AlginEnum.right);
    }

    /** The document number with its line number, e.g. "BC2024001-3". */
    public static String getTBNoLink(String tbNo, String it) {
        // Null, empty or "0" line numbers give the document number alone, e.g. ("BC1", "0") gives
        // "BC1".
        return it == null || it.isEmpty() || "0".equals(it) ? tbNo : tbNo + "-" + it;
    }

    /**
     * Checks the payable statement lines (cpbillb) behind a document: map holds statement number to
     * source numbers; every line found goes to the action.
     */
    public static void checkCPBillState(IHandle handle, Map<String, List<String>> map, Consumer<CPBillBEntity> action) {
        // One query per source number; an empty map or list never calls the action.
        for (var item : map.entrySet())
            for (String srcNo : item.getValue())
                for (var row : FinanceDb.query(handle, "select APStatus_ from cpbillb where CorpNo_=? and TBNo_=? and SrcNo_=?",
                        handle.getCorpNo(), item.getKey(), srcNo)) {
                    CPBillBEntity line = new CPBillBEntity();
                    line.setTBNo_(item.getKey());
                    line.setSrcNo_(srcNo);
                    // APStatus_ is stored as the ordinal of APStatusEnum and used as an index into
                    // values(), so the enum order must match the stored numbers, and a value
                    // outside the enum throws.
                    line.setAPStatus_(CPBillBEntity.APStatusEnum.values()[((Number) row.get("APStatus_")).intValue()]);
                    action.accept(line);
                }
    }

    /** Refuses a payment of statement lines that are already settled. */
    public static void checkCPBillState(IHandle handle, Map<String, List<String>> map) throws DataValidateException {
        List<String> paid = new ArrayList<>();
        checkCPBillState(handle, map, line -> {
            if (line.getAPStatus_() == CPBillBEntity.APStatusEnum.已冲账 || line.getAPStatus_() == CPBillBEntity.APStatusEnum.自动冲账)
                paid.add(line.getSrcNo_());
        });
        if (!paid.isEmpty())
            throw new DataValidateException(String.format("对账单的业务单据 %s 已冲账，不可重复付款！", String.join("，", paid)));
    }

    /** As checkCPBillState, for the receivable statement lines (crbillb). */
    public static void checkCRBillState(IHandle handle, Map<String, List<String>> map, Consumer<CRBillBEntity> action) {
        for (var item : map.entrySet())
            for (String srcNo : item.getValue())
                for (var row : FinanceDb.query(handle, "select ARStatus_ from crbillb where CorpNo_=? and TBNo_=? and SrcNo_=?",
                        handle.getCorpNo(), item.getKey(), srcNo)) {
                    CRBillBEntity line = new CRBillBEntity();
                    line.setTBNo_(item.getKey());
                    line.setSrcNo_(srcNo);
                    // ARStatus_ is likewise read as an ordinal of ARStatusEnum; the enum order
                    // must match the stored values.
                    line.setARStatus_(CRBillBEntity.ARStatusEnum.values()[((Number) row.get("ARStatus_")).intValue()]);
                    action.accept(line);
                }
    }

    /** Refuses a receipt of statement lines that are already settled. */
    public static void checkCRBillState(IHandle handle, Map<String, List<String>> map) throws DataValidateException {
        List<String> done = new ArrayList<>();
        checkCRBillState(handle, map, line -> {
            if (line.getARStatus_() == CRBillBEntity.ARStatusEnum.已冲账 || line.getARStatus_() == CRBillBEntity.ARStatusEnum.自动冲账)
                done.add(line.getSrcNo_());
        });
        if (!done.isEmpty())
            throw new DataValidateException(String.format("对账单的业务单据 %s 已冲账，不可重复收款！", String.join("，", done)));
    }

    /** How the corporation recognizes spending on purchases (企业参数 支出确认方式). */
    public static RecognitionExpenditure.ExpenditureEnum getSupIncome(IHandle handle, String supCode) {
        String value = new RecognitionExpenditure().getValue(handle);
        // Only the option value "1" selects the second enum value; anything else, null included,
        // gives the first.
        return RecognitionExpenditure.ExpenditureEnum.values()["1".equals(value) ? 1 : 0];
    }

    /** How the corporation recognizes income on sales (企业参数 收入确认方式). */
    public static RecognitionIncome.IncomeEnum getIncome(IHandle handle, String cusCode) {
        String value = new RecognitionIncome().getValue(handle);
        return RecognitionIncome.IncomeEnum.values()["1".equals(value) ? 1 : 0];
    }

    /** The accounting object of a department for an account that is kept by department, else "". */
    public static String getDeptObjCode(IHandle handle, String deptCode, String accCode) {
        String calc = FinanceDb.string(handle, "select DeptCalculate_ from acctype2 where CorpNo_=? and Code_=?", handle.getCorpNo(), accCode);
        return CorpOption.on(calc) ? deptCode : "";
    }

    /** Whether the number is of a 派车单 (TC). */
    public static boolean checkTC(String tbNo) {
        // A null number is never a 派车单.
        return tbNo != null && tbNo.startsWith("TC");
    }

    /**
     * Creates a missing sub-account under its four-digit root, named like the root (or by its code), and gives it.
     */
    public static Acctype2Entity resetAccCode(IHandle handle, String accCode) {
        // Only codes longer than four characters get a parent, e.g. "100201" under "1002"; shorter
        // codes get an empty PCode_.
        String pCode = accCode.length() > 4 ? accCode.substring(0, 4) : "";
        // The name falls back to the account's own code when the parent has no name.
        String name = getAccName(handle, pCode).orElse(accCode);
        // Precondition: accCode is not yet in acctype2; the insert does not check. Level_ is
        // always 2 and Children_ 0.
        FinanceDb.execute(handle, "insert into acctype2 (CorpNo_,Code_,PCode_,Name_,PName_,Level_,Children_) values (?,?,?,?,?,2,0)",
                handle.getCorpNo(), accCode, pCode, name, name);
        // Keeps the parent's Children_ in step with the row just inserted.
        FinanceDb.execute(handle, "update acctype2 set Children_=Children_+1 where CorpNo_=? and Code_=?", handle.getCorpNo(), pCode);
        Acctype2Entity entity = new Acctype2Entity();
        entity.setCorpNo_(handle.getCorpNo());
        entity.setCode_(accCode);
        entity.setPCode_(pCode);
        entity.setName_(name);
        entity.setPName_(name);
        entity.setLevel_(2);
        entity.setChildren_(0);
        return entity;
    }
}
