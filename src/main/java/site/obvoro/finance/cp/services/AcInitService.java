package site.obvoro.finance.cp.services;

import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceDb;

/**
 * Opening balances of payables/receivables (t_ac_init, kind_ CP/CR/PER): one row an object for the opening
 * month; takeEffect fixes them (final_) and adds them to the month balances (arapamount, InitAmount_).
 */
public abstract class AcInitService extends CustomService {

    /** kind_ of the rows, arapamount TB_, the field of the object code and of its name, the object table and caption. */
    protected abstract String[] config();

    /**
     * A ym_ in the request wins, otherwise the company's opening month is used. Only search and
     * save read ym_; takeEffect and delete always work on the opening month.
     */
    private String ym(DataRow head) {
        return head.hasValue("ym_") ? head.getString("ym_") : AccInitYearMonth.getYearMonth(this);
    }

    /**
     * final_ may come back as a Boolean or as a number. Only true or the number 1 count, so null
     * (no row) is false.
     */
    private static boolean flag(Object value) {
        return value instanceof Boolean b ? b : value instanceof Number n && n.intValue() == 1;
    }

    /** Rows of the month (ym_ or the opening month), filtered by the object code field. */
    public boolean search() {
        // An empty object code lists every object of the month.
        String[] c = config();
        DataRow head = dataIn().head();
        String code = head.getString(c[2]);
        // the supplier a person belongs to first, so that for suppliers' rows (c[2] = sup_code_) the object wins
        for (var row : FinanceDb.query(this, "select i.UID_,i.sup_code_,s.ShortName_ as sup_name_,i.obj_code_ as " + c[2]
                + ",o.ShortName_ as " + c[3] + ",i.amount_,i.final_,i.remark_ from t_ac_init i"
                + " left join " + c[4] + " o on o.CorpNo_=i.corp_no_ and o.Code_=i.obj_code_"
                + " left join supinfo s on s.CorpNo_=i.corp_no_ and s.Code_=i.sup_code_"
                + " where i.corp_no_=? and i.kind_=? and i.ym_=? and (?='' or i.obj_code_=?) order by i.obj_code_",
                getCorpNo(), c[0], ym(head), code, code)) {
            dataOut().append();
            row.forEach(dataOut()::setValue);
            // final_ is rewritten as a boolean, whatever type the query returned.
            dataOut().setValue("final_", flag(row.get("final_")));
        }
        return true;
    }

    /** Adds (or, while not in effect, replaces) the opening amount of an object. */
    protected boolean save(String code, String supCode) throws DataValidateException {
        String[] c = config();
        DataRow head = dataIn().head();
        // The object code must be given and the amount must be non-zero; negative amounts pass.
        DataValidateException.stopRun(c[5] + "代码不允许为空！", code.isEmpty());
        DataValidateException.stopRun("期初金额不允许为零！", head.getDouble("amount_") == 0);
        String ym = ym(head);
        // A null fin means there is no row yet, so one is inserted. A row not in effect is updated
        // in place, and a row in effect is refused just below.
        Object fin = FinanceDb.value(this, "select final_ from t_ac_init where corp_no_=? and kind_=? and ym_=? and obj_code_=?",
                getCorpNo(), c[0], ym, code);
        DataValidateException.stopRun(String.format("%s 的期初已生效，不允许修改！", code), flag(fin));
        if (fin == null)
            FinanceDb.execute(this, "insert into t_ac_init (corp_no_,kind_,ym_,obj_code_,sup_code_,amount_,remark_,final_,"
                    + "create_user_,create_time_) values (?,?,?,?,?,?,?,0,?,now())", getCorpNo(), c[0], ym, code, supCode,
                    head.getDouble("amount_"), head.getString("remark_"), getUserCode());
        else
            FinanceDb.execute(this, "update t_ac_init set amount_=?,remark_=?,sup_code_=? where corp_no_=? and kind_=? and ym_=?"
                    + " and obj_code_=?", head.getDouble("amount_"), head.getString("remark_"), supCode, getCorpNo(), c[0], ym, code);
        // UID_ is read back after both the insert and the update.
        dataOut().append().setValue("UID_", FinanceDb.number(this, "select UID_ from t_ac_init where corp_no_=? and kind_=?"
                + " and ym_=? and obj_code_=?", getCorpNo(), c[0], ym, code));
        return true;
    }

    /** Puts the opening rows not yet in effect into effect and into the month balances (of the default currency). */
    public boolean takeEffect() throws DataValidateException {
        String[] c = config();
        String ym = AccInitYearMonth.getYearMonth(this);
        String currency = Application.getBean(CurrencyRate.class).getDefaultCurrency(this);
        // Posting the balances and marking the rows final_ commit together. An exception leaves
        // the try without commit.
        try (Transaction tx = new Transaction(this)) {
            var rows = FinanceDb.query(this, "select obj_code_,amount_ from t_ac_init where corp_no_=? and kind_=? and ym_=?"
                    + " and final_=0", getCorpNo(), c[0], ym);
            // With no pending row the call fails instead of succeeding with nothing done.
            DataValidateException.stopRun("没有需要生效的期初资料！", rows.isEmpty());
            for (var row : rows) {
                double amount = ((Number) row.get("amount_")).doubleValue();
                // Each row adds its amount to InitAmount_ of the balance keyed by TB_ (c[1]),
                // object and default currency.
                FinanceDb.post(this, "arapamount", ym, Map.of("TB_", c[1], "ObjCode_", row.get("obj_code_"), "Currency_",
                        currency), Map.of("InitAmount_", amount), amount);
            }
            // This uses the same filter as the read above, so rows already marked are never posted
            // again on a later run.
            FinanceDb.execute(this, "update t_ac_init set final_=1 where corp_no_=? and kind_=? and ym_=? and final_=0",
                    getCorpNo(), c[0], ym);
            tx.commit();
        }
        return true;
    }

    /** Deletes the opening row of the object (no object: all rows of the month) that is not in effect. */
    public boolean delete() throws DataValidateException {
        String[] c = config();
        String code = dataIn().head().getString(c[2]), ym = AccInitYearMonth.getYearMonth(this);
        // With an object code the call is refused if that object's row is in effect. Without one
        // there is no check, and only rows not in effect are removed.
        DataValidateException.stopRun("已生效的期初不允许删除！", !code.isEmpty() && FinanceDb.number(this,
                "select count(*) from t_ac_init where corp_no_=? and kind_=? and ym_=? and obj_code_=? and final_=1",
                getCorpNo(), c[0], ym, code) > 0);
        // An empty code matches every object of the month. Rows in effect are never deleted here.
        FinanceDb.execute(this, "delete from t_ac_init where corp_no_=? and kind_=? and ym_=? and final_=0 and (?='' or obj_code_=?)",
                getCorpNo(), c[0], ym, code, code);
        return true;
    }
}
