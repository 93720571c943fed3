package site.obvoro.common.trade.purchase;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.core.TBType;

/**
 * A voucher-like document of one type, head and body in the tables &lt;TB&gt;_TranH and
 * &lt;TB&gt;_TranB (AC_TranH / AC_TranB for vouchers), opened by its number.
 */
public class CustomCredential {
    private final IHandle handle;
    private final TBType type;
    private MysqlQuery head;
    private MysqlQuery body;
    /**
     * Stays null until open is called.
     */
    private String tbNo;

    public CustomCredential(IHandle handle, TBType type) {
        this.handle = handle;
        this.type = type;
    }

    /** Loads head and body; forUpdate locks their rows until the transaction ends. */
    public void open(String tbNo, boolean forUpdate) {
        // Set first, because query() filters both tables by this number.
        this.tbNo = tbNo;
        head = query(type.name() + "_TranH", forUpdate);
        // Only the head must exist. A document with no lines opens with an empty body.
        if (head.eof())
            throw new IllegalArgumentException(String.format("单据编号 %s 不存在！", tbNo));
        body = query(type.name() + "_TranB", forUpdate);
    }

    private MysqlQuery query(String table, boolean forUpdate) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        // With forUpdate, "for update" comes after the where clause.
        if (forUpdate)
            query.add("for update");
        return query.open();
    }

    public String getTbNo() {
        return tbNo;
    }

    public MysqlQuery head() {
        return head;
    }

    public MysqlQuery getBody() {
        return body;
    }
}
