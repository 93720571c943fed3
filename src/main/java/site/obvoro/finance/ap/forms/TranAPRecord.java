/*
 * Loads, edits and saves one payable document through the finance TranAP services. open downloads
 * the document into dataSet1 through svr1. modify and delete resend its lines through the save
 * service svr2, and updateStatus reuses svr1, so open must run before any of these three. append
 * instead saves lines that a caller has placed in the dataset returned by getDataSet2. Every save
 * sets the header OriAmount_ from the lines' Amount_ values.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.finance.FinanceServices;

public class TranAPRecord implements AutoCloseable {
    private DataSet dataSet1 = null;// 应付书
    private DataSet dataSet2 = new DataSet();// 应付明细
    private LocalService svr1 = null;
    private LocalService svr2 = null;
    private AbstractForm owner = null;
    private String tbNo;
    private String message;

    public TranAPRecord(AbstractForm owner) {
        super();
        this.owner = owner;

        svr2 = new LocalService(this.owner);
        svr2.setSign(FinanceServices.TAppTranAP.save);
    }

    /**
     * Throws RuntimeException with the service message if the download fails, leaving dataSet1
     * unset.
     */
    public DataSet open(String tbNo) {
        this.tbNo = tbNo;
        svr1 = new LocalService(owner);
        svr1.setSign(FinanceServices.TAppTranAP.download);
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec())
            throw new RuntimeException(svr1.message());
        dataSet1 = svr1.dataOut();
        return dataSet1;
    }

    /**
     * Resends the header and every line unchanged and recomputes the total. For example, lines of
     * 100 and 50 give OriAmount_ 150.
     */
    public boolean modify() {
        svr2.dataIn().head().copyValues(dataSet1.head());
        double oriAmount = 0;
        dataSet1.first();
        while (dataSet1.fetch()) {
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet1.current());
            oriAmount += dataSet1.getDouble("Amount_");
        }
        svr2.dataIn().head().setValue("OriAmount_", oriAmount);
        return svr2.exec();
    }

    /**
     * Drops the lines whose It_ equals it and subtracts their Amount_ from the stored total. For
     * example, total 180 with line "2" at 50 gives 130. Kept lines take It_ from their position in
     * dataSet1.
     */
    public boolean delete(String it) {
        svr2.dataIn().head().copyValues(dataSet1.head());
        double oriAmount = dataSet1.head().getDouble("OriAmount_");
        dataSet1.first();
        while (dataSet1.fetch()) {
            if (dataSet1.getString("It_").equals(it))
                oriAmount -= dataSet1.getDouble("Amount_");
            else {
                svr2.dataIn().append();
                svr2.dataIn().copyRecord(dataSet1.current());
                svr2.dataIn().setValue("It_", dataSet1.recNo());
            }
        }
        svr2.dataIn().head().setValue("OriAmount_", oriAmount);
        return svr2.exec();
    }

    /**
     * Saves the caller's lines with It_ numbered by position from 1. On success, the returned
     * header and rows are merged into dataSet2; on failure, the service message is kept for
     * getMessage.
     */
    public boolean append() {
        svr2.dataIn().head().copyValues(dataSet2.head());
        double oriAmount = 0;
        dataSet2.first();
        while (dataSet2.fetch()) {
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet2.current());
            svr2.dataIn().setValue("It_", dataSet2.recNo());
            oriAmount += dataSet2.getDouble("Amount_");
        }
        svr2.dataIn().head().setValue("OriAmount_", oriAmount);
        boolean result = svr2.exec();
        if (!result) {
            message = svr2.message();
        } else {
            dataSet2.head().copyValues(svr2.dataOut().head());
            dataSet2.appendDataSet(svr2.dataOut());
        }
        return result;
    }

    public boolean updateStatus(TBStatusEnum status) {
        // Reuses svr1 by switching its sign, so the TBNo_ sent is the one passed to open.
        svr1.setSign(FinanceServices.TAppTranAP.update_status);
        svr1.dataIn().head().setValue("Status_", status);
        svr1.dataIn().head().setValue("TBNo_", this.tbNo);
        boolean result = svr1.exec();
        // The message is overwritten after every call, even a successful one.
        message = svr1.message();
        return result;
    }

    public String getMessage() {
        // Prefers the message stored by append or updateStatus and otherwise falls back to the
        // save service's message.
        return message == null ? svr2.message() : message;
    }

    @Override
    public void close() {
        if (this.dataSet2 != null)
            this.dataSet2.clear();
    }

    public DataSet getDataSet2() {
        return dataSet2;
    }
}
