package site.obvoro.common.finance.accounting;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity.StateEnum;
import site.obvoro.common.finance.accounting.entity.AcTypeEntity;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity.TbStateEnum;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;

/**
 * A source of vouchers: the bean (named by its class, the source_class_) of one document type. It
 * records its documents in ac_source_data, keeps its voucher templates (ac_type, ac_template), and
 * writes the voucher number back to the document (execute).
 */
public abstract class QueueAccSource implements ITransferAcc {

    /** The caption of the source. */
    public abstract String getTitle();

    /** The fields of the document that templates may name, field to description. */
    public abstract Map<String, String> getFields();

    /** Writes toAcc/toAccNo of the dataRow back to the document toNo. */
    public abstract void execute(IHandle handle, DataRow dataRow);

    /**
     * The head values of the document tbNo that its templates name as "{Field}", with cus_code_ and
     * sup_code_ (when the document has them) and amount_.
     */
    protected abstract DataRow getData(IHandle handle, String tbNo);

    @Override
    public String getCRCP() {
        return null;
    }

    /** The source_class_ of the source: its bean name. */
    public String getSourceClass() {
        // The simple class name is the key in ac_source_data, ac_type and ac_template. Renaming
        // the class detaches its existing rows.
        return getClass().getSimpleName();
    }

    /**
     * The template groups of the source (ac_template.temp_group_), code to caption: "默认" (the group
     * of documents that name none) and the groups its templates use.
     */
    public Map<String, String> getTempGroup(IHandle handle) {
        // LinkedHashMap keeps "默认" first, followed by the groups in query order.
        Map<String, String> groups = new LinkedHashMap<>();
        groups.put("默认", "默认");
        // Rows with an empty group belong to "默认", so they are left out here to avoid listing it
        // twice.
        for (var row : FinanceDb.query(handle, "select distinct temp_group_ from ac_template where corp_no_=? and source_class_=?"
                + " and temp_group_<>''", handle.getCorpNo(), getSourceClass()))
            groups.put(String.valueOf(row.get("temp_group_")), String.valueOf(row.get("temp_group_")));
        return groups;
    }

    /** Makes sure the source has its row in ac_type, and gives that row. */
    public EntityOne<AcTypeEntity> refreshAccTemplate(IHandle handle) {
        // The row is created only on first call, with transfer_mode_ 0 and the title of that
        // moment. Later title changes are not written to it.
        if (FinanceDb.number(handle, "select count(*) from ac_type where corp_no_=? and source_class_=?", handle.getCorpNo(),
                getSourceClass()) == 0)
            FinanceDb.execute(handle, "insert into ac_type (corp_no_,source_class_,title_,transfer_mode_) values (?,?,?,0)",
                    handle.getCorpNo(), getSourceClass(), getTitle());
        return EntityOne.open(handle, AcTypeEntity.class, getSourceClass());
    }

    @Override
    public boolean isToAcc(IHandle handle, String tbNo) {
        // A document counts as transferred only once acc_no_ is non-empty. No row, or a null or
        // empty acc_no_, means not transferred.
        String accNo = FinanceDb.string(handle, "select acc_no_ from ac_source_data where corp_no_=? and source_class_=? and tb_no_=?",
                handle.getCorpNo(), getSourceClass(), tbNo);
        return accNo != null && !accNo.isEmpty();
    }

    /**
     * Records the document as waiting for its voucher, with its head values (data_) and amount; a
     * document already on a voucher is not touched.
     */
    @Override
    public void sendToAccQueue(IHandle handle, String tbNo, FastDate tbDate, TBType tb, TbStateEnum state) {
        // The state is also stored inside the data JSON as tb_state_.
        DataRow data = getData(handle, tbNo).setValue("tb_state_", state.ordinal());
        // Only a row not yet on a voucher is updated. Its state goes back to 待抛转 even if it was
        // something else.
        int found = FinanceDb.execute(handle, "update ac_source_data set tb_date_=?, tb_state_=?, state_=?, data_=?, amount_=?"
                + " where corp_no_=? and source_class_=? and tb_no_=? and (acc_no_ is null or acc_no_='')", tbDate.getDate(),
                state.ordinal(), StateEnum.待抛转.ordinal(), data.json(), data.getDouble("amount_"), handle.getCorpNo(),
                getSourceClass(), tbNo);
        // A row is inserted only when nothing was updated and no voucher exists. A transferred
        // document keeps its row as it is.
        if (found == 0 && !isToAcc(handle, tbNo))
            FinanceDb.execute(handle, "insert into ac_source_data (corp_no_,source_class_,tb_no_,tb_,tb_date_,tb_state_,state_,data_,"
                    + "amount_) values (?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), getSourceClass(), tbNo, tb.name(), tbDate.getDate(),
                    state.ordinal(), StateEnum.待抛转.ordinal(), data.json(), data.getDouble("amount_"));
    }
}
