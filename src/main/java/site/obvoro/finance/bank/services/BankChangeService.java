/*
 * A change document, with its own head and body tables, records edits to a document that is
 * already in effect and later applies or undoes them as its status moves. change builds one
 * through ChangeFactory and labels its lines. search, download, save and deleteBody list, read and
 * edit it while it is not final. updateStatus confirms it, writing the new values into the source
 * document and moving amounts through amountChanged, reverts it with the old values and the
 * amounts moved back, or voids it. The head points to the source by src_tb_ and src_no_, each line
 * by src_it_ and change_field_.
 */
package site.obvoro.finance.bank.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.security.PassportRecord;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.accounting.change.ChangeFactory;
import site.obvoro.common.finance.accounting.change.IChange;
import site.obvoro.common.finance.accounting.change.bank.BankChangeExecute.BankChangeEnum;

/**
 * A change document (变更单) of a bank-related document: change records the fields that differ
 * between oldData and newData as lines (a document of its own, numbered after the source), the
 * screen edits and confirms it, and confirming writes the new values into the source document.
 * Subclasses name the tables.
 */
public abstract class BankChangeService extends CustomService {

    /** Change document head and body tables. */
    protected abstract String[] changeTables();

    /** The head and body tables of the changed document of type tb. */
    protected abstract String[] sourceTables(String tb) throws DataValidateException;

    /** Fills the head columns of a new change document from the change request. */
    protected void initHead(IHandle handle, String tbNo, DataRow headIn) {
    }

    /**
     * A line amount of the effective document tbNo of type tb moved by diff: its totals and the bank book move
     * with it, as if the document had been entered with the new amount.
     */
    protected abstract void amountChanged(IHandle handle, String tb, String tbNo, double diff) throws DataValidateException;

    /**
     * Gives a ChangeFactory that reads this service's change tables and the source tables of type
     * tb. sourceTables(tb) is called here, before the factory exists, so any DataValidateException
     * it raises comes before anything is written. Each caller gets a new instance, since a factory
     * holds the handle, the request and the number of the change it made.
     */
    private ChangeFactory factory(String tb) throws DataValidateException {
        String[] change = changeTables(), source = sourceTables(tb);
        return new ChangeFactory() {
            @Override
            protected String[] changeTables() {
                return change;
            }

            @Override
            protected String[] sourceTables() {
                return source;
            }
        };
    }

    /**
     * Creates a change document from the request. insertChange numbers it as the source number,
     * "-", and the count of earlier changes plus one, so the third change of B001 becomes B001-3.
     * It writes one line per field whose old and new values differ and stops when none differ.
     * This method then adds src_it_ and the reason as remark_ to the head, lets initHead fill
     * subclass columns and names each line. The commit comes only after every step has passed.
     */
    @DataValidates({ @DataValidate(value = "tbNo", message = "单号不允许为空！"),
            @DataValidate(value = "changeReason", message = "变更原因不允许为空！") })
    public DataSet change(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            ChangeFactory change = factory(headIn.getString("tb"));
            change.init(handle, headIn);
            change.insertChange();
            String tbNo = change.getTbNo();
            String[] tables = changeTables();
            int it = headIn.getInt("it");
            // The head row was inserted by insertChange under this tbNo within the same
            // transaction, so it is found and edited here.
            MysqlQuery head = open(handle, tables[0], tbNo);
            head.edit();
            head.setValue("src_it_", it);
            head.setValue("remark_", headIn.getString("changeReason"));
            head.post();
            initHead(handle, tbNo, headIn);
            MysqlQuery body = open(handle, tables[1], tbNo);
            // Each line holds one changed field, and subject_ takes the display name that IChange
            // gives for that field of document type tb.
            while (body.fetch()) {
                body.edit();
                body.setValue("subject_", IChange.getChangeFieldName(headIn.getString("tb"),
                        body.getString("change_field_"), null));
                body.post();
            }
            tx.commit();
            dataOut.head().setValue("tbNo", tbNo);
        }
        return dataOut.setState(1);
    }

    /**
     * Reads the rows of one change table for tbNo in the current company. Body tables, whose names
     * end in _b, are ordered by it_, so lines come back in their numbered order.
     */
    private static MysqlQuery open(IHandle handle, String table, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        if (table.endsWith("_b"))
            query.add("order by it_");
        query.open();
        return query;
    }

    /**
     * Lists change heads for the company. A status_ above -2 asks for exactly that status, -2 asks
     * for every status except 已作废, and any lower value leaves status unfiltered. searchText_
     * matches a remark_ containing it, or a tb_no_ equal to it.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", changeTables()[0]);
        SqlWhere where = query.addWhere(headIn);
        where.eq("corp_no_", handle.getCorpNo()).eq("tb_no_").eq("bank_name_");
        if (headIn.hasValue("dateFrom"))
            where.between("tb_date_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        if (headIn.hasValue("created_user_"))
            where.eq("create_user_", headIn.getString("created_user_"));
        if (headIn.hasValue("bank_change_"))
            where.eq("bank_change_", headIn.getEnum("bank_change_", BankChangeEnum.class).ordinal());
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") > -2)
                where.eq("status_", headIn.getInt("status_"));
            else if (headIn.getInt("status_") == -2)
                where.neq("status_", TBStatusEnum.已作废.ordinal());
        }
        if (headIn.hasValue("searchText_"))
            where.AND().like("remark_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .eq("tb_no_", headIn.getString("searchText_"));
        where.build();
        query.add("order by tb_date_,tb_no_");
        query.openReadonly();
        DataSet ds = new DataSet();
        for (DataRow row : query) {
            ds.append().current().copyValues(row);
            names(ds.current());
        }
        return ds.setState(1);
    }

    /**
     * Adds the display names of the creating and updating user codes to the row.
     */
    private static void names(DataRow row) {
        row.setValue("create_name_", UserList.getName(row.getString("create_user_")));
        row.setValue("update_name_", UserList.getName(row.getString("update_user_")));
    }

    @DataValidate(value = "tb_no_", name = "单据编号", message = "%s不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("tb_no_");
        MysqlQuery head = open(handle, changeTables()[0], tbNo);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        MysqlQuery body = open(handle, changeTables()[1], tbNo);
        DataSet ds = new DataSet();
        ds.head().copyValues(head.current());
        names(ds.head());
        for (DataRow row : body) {
            ds.append().current().copyValues(row);
            ds.setValue("change_field_name_", IChange.getChangeFieldName(head.getString("src_tb_"),
                    row.getString("change_field_"), null));
        }
        return ds.setState(1);
    }

    /**
     * Saves screen edits to a change document that is not yet final. The head takes remark_ and
     * the update stamps. Each input row edits the line with the same it_, or else is added as a
     * new line. Only subject_, old_value_, new_value_ and amount_ are copied, and each only when
     * the row has it. The result is read back through download.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery head = open(handle, changeTables()[0], tbNo);
            if (head.eof())
                throw new TBNoNotFindException(tbNo);
            DataValidateException.stopRun("调用错误，不能保存已生效的数据！", head.getBoolean("final_"));
            // The limit counts the input rows, not the lines already stored.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            head.edit();
            head.setValue("remark_", headIn.getString("remark_"));
            head.setValue("update_user_", handle.getUserCode());
            head.setValue("update_time_", new Datetime());
            head.post();
            MysqlQuery body = open(handle, changeTables()[1], tbNo);
            int max = 0;
            for (DataRow row : body)
                max = Math.max(max, row.getInt("it_"));
            for (DataRow row : dataIn) {
                if (row.hasValue("it_") && body.locate("it_", row.getInt("it_"))) {
                    body.edit();
                } else {
                    body.append();
                    body.setValue("corp_no_", handle.getCorpNo());
                    body.setValue("tb_no_", tbNo);
                    body.setValue("it_", ++max);
                    body.setValue("src_it_", head.getInt("src_it_"));
                    // An empty change_field_ marks a line added by hand. fields() leaves such
                    // lines out, so confirming writes no field and moves no amount for them.
                    body.setValue("change_field_", "");
                    body.setValue("final_", false);
                }
                for (String field : new String[] { "subject_", "old_value_", "new_value_", "amount_" })
                    if (row.hasValue(field))
                        body.setValue(field, row.getValue(field));
                body.post();
            }
            tx.commit();
        }
        return download(handle, DataRow.of("tb_no_", tbNo));
    }

    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("tb_no_");
        MysqlQuery head = open(handle, changeTables()[0], tbNo);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        DataValidateException.stopRun("已生效的单据不允许删除单身！", head.getBoolean("final_"));
        MysqlQuery body = open(handle, changeTables()[1], tbNo);
        DataValidateException.stopRun("找不到序号为 " + headIn.getString("it_") + " 的记录",
                !body.locate("it_", headIn.getInt("it_")));
        body.delete();
        int it = 0;
        for (body.first(); body.fetch();) {
            body.edit();
            body.setValue("it_", ++it);
            body.post();
        }
        return new DataSet().setOk();
    }

    /** The lines that change a field of the document. */
    private static DataSet fields(MysqlQuery body) {
        DataSet fields = new DataSet();
        for (DataRow row : body)
            if (!row.getString("change_field_").isEmpty())
                fields.append().current().copyValues(row);
        return fields;
    }

    /** Moves the document's totals and bank book by the amount lines' new less old value (sign -1: back). */
    private void moveAmounts(IHandle handle, MysqlQuery head, DataSet fields, int sign) throws DataValidateException {
        // Only Amount_ and OriAmount_ lines count. Each one with a nonzero difference makes one
        // amountChanged call on the source document. With an old value of 100 and a new one of
        // 120, diff is 20 on confirming and -20 on reverting.
        for (DataRow row : fields) {
            String field = row.getString("change_field_");
            if (!"Amount_".equals(field) && !"OriAmount_".equals(field))
                continue;
            double diff = sign * (row.getDouble("new_value_") - row.getDouble("old_value_"));
            if (diff == 0)
                continue;
            amountChanged(handle, head.getString("src_tb_"), head.getString("src_no_"), diff);
        }
    }

    /**
     * Sets status_ to 未生效 (revert), 已生效 (confirm) or 已作废 (void). Each is refused when it is
     * already the current status, by the state checks listed in its case, or without the matching
     * acc.teller permission. Field writes, amount moves and the status update share one
     * transaction.
     */
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String tbNo = headIn.getString("tb_no_");
        TBStatusEnum status = headIn.getEnum("status_", TBStatusEnum.class);
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery head = open(handle, changeTables()[0], tbNo);
            if (head.eof())
                throw new TBNoNotFindException(tbNo);
            MysqlQuery body = open(handle, changeTables()[1], tbNo);
            DataSet fields = fields(body);
            // The stored status is read before anything changes, because every case checks the
            // move from it.
            TBStatusEnum current = head.getEnum("status_", TBStatusEnum.class);
            PassportRecord ps = new PassportRecord(handle, "acc.teller");
            switch (status) {
            case 未生效:
                DataValidateException.stopRun("不可重复撤销单据！", current == TBStatusEnum.未生效);
                DataValidateException.stopRun("此单据已作废，不允许再次撤销！", current == TBStatusEnum.已作废);
                DataValidateException.stopRun("您没有撤销权限，不允许撤销！", !ps.isCancel());
                // an effective change is undone: the document gets its old values back
                factory(head.getString("src_tb_")).restore(handle, head.current(), fields);
                moveAmounts(handle, head, fields, -1);
                break;
            case 已生效:
                DataValidateException.stopRun("不可以重复确认单据！", current == TBStatusEnum.已生效);
                DataValidateException.stopRun("已作废的单据不允许生效！", current == TBStatusEnum.已作废);
                DataValidateException.stopRun("您没有生效权限，不允许生效！", !ps.isFinish());
                // This check counts every line, including hand-added ones with no change_field_.
                DataValidateException.stopRun("单身记录为空，不允许确认单据！", body.eof());
                // change writes each field line's new_value_ to the source head, or to source line
                // src_it_, as the change head's type_ selects.
                factory(head.getString("src_tb_")).change(handle, head.current(), fields);
                moveAmounts(handle, head, fields, 1);
                break;
            // Voiding changes only the status: no field or amount is touched. An effective
            // document has to be reverted before it can be voided.
            case 已作废:
                DataValidateException.stopRun("不可以重复作废单据！", current == TBStatusEnum.已作废);
                DataValidateException.stopRun("您不可以直接作废已生效的单据！", current == TBStatusEnum.已生效);
                DataValidateException.stopRun("您没有作废权限，不允许作废！", !ps.isRecycle());
                break;
            default:
                throw new DataValidateException("错误的调用方式，NewStatus = " + status.name());
            }
            // final_ is true only for 已生效. Body lines follow the head except on voiding, where
            // they keep their current final_.
            boolean isFinal = status == TBStatusEnum.已生效;
            head.edit();
            head.setValue("status_", status.ordinal());
            head.setValue("final_", isFinal);
            head.setValue("update_user_", handle.getUserCode());
            head.setValue("update_time_", new Datetime());
            head.post();
            if (status != TBStatusEnum.已作废)
                for (body.first(); body.fetch();) {
                    body.edit();
                    body.setValue("final_", isFinal);
                    body.post();
                }
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
