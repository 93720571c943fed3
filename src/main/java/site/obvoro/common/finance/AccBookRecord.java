/*
 * Saves one voucher head into ac_tranh. The caller fills dataSet's head with TBDate_, TB_, It_,
 * Status_, Desc_, Remark_, AccType_ and Final_, then calls append. On success the new number is in
 * TBNo_; on failure getMessage holds the reason. The creating and updating user comes from the
 * handle, and the times come from now().
 */
package site.obvoro.common.finance;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;

/** A new voucher head (ac_tranh): the caller fills dataSet's head, append saves it under a new AC number (TBNo_). */
public class AccBookRecord implements AutoCloseable {
    private final IHandle handle;
    /**
     * Public so the caller can fill the head before append; append reads only the head.
     */
    public final DataSet dataSet = new DataSet();
    private String message = "";

    public AccBookRecord(IHandle handle) {
        this.handle = handle;
    }

    public boolean append() {
        DataRow head = dataSet.head();
        try {
            // Each call draws a new AC number and inserts a row, so calling append twice creates
            // two vouchers.
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.AC);
            FinanceDb.execute(handle, "insert into ac_tranh (CorpNo_,TBNo_,TBDate_,TB_,It_,Status_,Desc_,Remark_,AccType_,Final_,"
                    + "AppUser_,AppDate_,UpdateUser_,UpdateDate_) values (?,?,?,?,?,?,?,?,?,?,?,now(),?,now())", handle.getCorpNo(),
                    tbNo, head.getFastDate("TBDate_").getDate(), head.getString("TB_"), head.getInt("It_"), head.getInt("Status_"),
                    head.getString("Desc_"), head.getString("Remark_"), head.getInt("AccType_"), head.getBoolean("Final_"),
                    handle.getUserCode(), handle.getUserCode());
            // Written only after the insert returns, so TBNo_ is not set by a failed call.
            head.setValue("TBNo_", tbNo);
            return true;
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught; the message is null when the exception carries
            // none.
            message = e.getMessage();
            return false;
        }
    }

    public String getMessage() {
        return message;
    }

    /**
     * Holds nothing to release; it exists so the record can be used in try-with-resources.
     */
    @Override
    public void close() {
    }
}
