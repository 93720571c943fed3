/*
 * Maps one document type's head table onto the voucher-source contract. The constructor fixes the
 * table and its column names, getFields offers those columns to templates, getData reads the
 * document's head row and adds shared keys, and execute writes the voucher state back. A null
 * customer, supplier or voucher column switches off the matching step, so a subclass passes only
 * the columns its table has. Both the read and the update select the row by the book column and
 * the number column together.
 */
package site.obvoro.finance.accounting.source;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.common.finance.FinancialDocument;
import site.obvoro.common.finance.accounting.QueueAccSource;

/**
 * The voucher source of one document type kept in one head table: its book, number, date, amount,
 * customer and supplier columns give the data of its templates, and its voucher columns (those the
 * table has, null for none) take the voucher number back.
 */
public abstract class DocumentAccSource extends QueueAccSource {
    /**
     * The document type: its name is the key for FinancialDocument.getSubject and its title is
     * returned by getTitle.
     */
    private final TBType tb;
    private final String table;
    private final String corpField;
    private final String noField;
    private final String dateField;
    private final String amountField;
    private final String cusField;
    private final String supField;
    /**
     * When a voucher column is null, execute leaves it out of the update; with both null, execute
     * runs no SQL.
     */
    private final String toAccField;
    private final String toAccNoField;

    protected DocumentAccSource(TBType tb, String table, String corpField, String noField, String dateField, String amountField,
            String cusField, String supField, String toAccField, String toAccNoField) {
        this.tb = tb;
        this.table = table;
        this.corpField = corpField;
        this.noField = noField;
        this.dateField = dateField;
        this.amountField = amountField;
        this.cusField = cusField;
        this.supField = supField;
        this.toAccField = toAccField;
        this.toAccNoField = toAccNoField;
    }

    @Override
    public TBType getTB() {
        return tb;
    }

    @Override
    public String getTitle() {
        return tb.title();
    }

    @Override
    public Map<String, String> getFields() {
        // LinkedHashMap keeps the order number, date, amount, then customer and supplier when the
        // table has them.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(noField, "单据编号");
        fields.put(dateField, "单据日期");
        fields.put(amountField, "金额");
        if (cusField != null)
            fields.put(cusField, "客户代码");
        if (supField != null)
            fields.put(supField, "供应商代码");
        return fields;
    }

    @Override
    protected DataRow getData(IHandle handle, String tbNo) {
        DataRow data = new DataRow();
        // Table and column names are formatted into the SQL while the book and number are bound
        // parameters; only the first matching row is copied, and with no row the data holds just
        // the keys added below.
        var rows = FinanceDb.query(handle, String.format("select * from %s where %s=? and %s=?", table, corpField, noField),
                handle.getCorpNo(), tbNo);
        if (!rows.isEmpty())
            rows.get(0).forEach(data::setValue);
        // Copies the table's own column under a common key, so templates read one name for every
        // type, e.g. AP's ObjCode_ is also exposed as sup_code_.
        if (cusField != null)
            data.setValue("cus_code_", data.getString(cusField));
        if (supField != null)
            data.setValue("sup_code_", data.getString(supField));
        // 待抛转业务凭证's 单据数据 (FrmSourceRecords.details) shows subject, tbNo, tbDate and amount
        FinancialDocument.getSubject(tb.name(), data);
        // The amount is read once and stored under both "amount" and "amount_", next to tbNo and
        // tbDate.
        double amount = data.getDouble(amountField);
        data.setValue("tbNo", tbNo).setValue("tbDate", data.getFastDate(dateField).toString()).setValue("amount", amount);
        return data.setValue("amount_", amount);
    }

    /** Sets the voucher state toAcc of the document toNo, and its voucher number while it is on one (toAcc 1). */
    @Override
    public void execute(IHandle handle, DataRow dataRow) {
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (toAccField != null) {
            sets.add(toAccField + "=?");
            params.add(dataRow.getInt("toAcc"));
        }
        if (toAccNoField != null) {
            sets.add(toAccNoField + "=?");
            // Off a voucher (toAcc other than 1) the number column is cleared, e.g. toAcc 0 writes
            // ToAccNo_=''.
            params.add(dataRow.getInt("toAcc") == 1 ? dataRow.getString("toAccNo") : "");
        }
        if (sets.isEmpty())
            return;
        // The book and number are added after the set values so the parameter order matches the
        // placeholders, set columns first, then the where clause.
        params.add(handle.getCorpNo());
        params.add(dataRow.getString("toNo"));
        FinanceDb.execute(handle, String.format("update %s set %s where %s=? and %s=?", table, String.join(",", sets), corpField,
                noField), params.toArray());
    }
}
