/*
 * Keeps one receivable transfer document in memory and writes it back through the transfer save
 * service. open downloads the document by number into a data set, and modify, delete and append
 * rebuild the save request from its head and rows. All three recompute OriAmount_ in the head.
 * open must run before any of them and before updateStatus, since it sets the data set, the
 * document number and the download service they use. The save service is made once in the
 * constructor and shared by all three save calls.
 */
package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.finance.FinanceServices;

public class TranARRecord implements AutoCloseable {
    private DataSet dataSet = null;
    private LocalService downloadSvr = null;
    private LocalService saveSvr = null;

    private AbstractForm owner = null;
    private String tbNo;
    private String message;

    public TranARRecord(AbstractForm owner) {
        this.owner = owner;
        this.saveSvr = new LocalService(this.owner);
        this.saveSvr.setSign(FinanceServices.TAppTranAR.save);
    }

    /**
     * A failed download throws a RuntimeException carrying the service message, so callers never
     * get a partial data set.
     */
    public DataSet open(String tbNo) {
        this.tbNo = tbNo;
        this.downloadSvr = new LocalService(owner);
        this.downloadSvr.setSign(FinanceServices.TAppTranAR.download);
        downloadSvr.dataIn().head().setValue("TBNo_", tbNo);
        if (!this.downloadSvr.exec()) {
            throw new RuntimeException(downloadSvr.message());
        }
        this.dataSet = downloadSvr.dataOut();
        return this.dataSet;
    }

    /**
     * Sends the head and every row as they stand; OriAmount_ becomes the sum of Amount_, so rows
     * of 10 and 25.5 give 35.5.
     */
    public boolean modify()
    {
        this.saveSvr.dataIn().head().copyValues(this.dataSet.head());
        double oriAmount = 0;
        this.dataSet.first();
        while (this.dataSet.fetch()) {
            this.saveSvr.dataIn().append();
            this.saveSvr.dataIn().copyRecord(this.dataSet.current());
            oriAmount += this.dataSet.getDouble("Amount_");
        }
        this.saveSvr.dataIn().head().setValue("OriAmount_", oriAmount);
        return this.saveSvr.exec();
    }
    /**
     * Removes the rows whose It_ text equals it and renumbers the rest from 1. With rows 1, 2 and
     * 3 at 10, 20 and 30 and a head total of 60, delete("2") sends two rows numbered 1 and 2 and a
     * total of 40.
     */
    public boolean delete(String it)
    {
        this.saveSvr.dataIn().head().copyValues(this.dataSet.head());
        double oriAmount = this.dataSet.head().getDouble("OriAmount_");
        this.dataSet.first();
        int no = 0;
        while (this.dataSet.fetch()) {
            if (this.dataSet.getString("It_").equals(it)) {
                oriAmount -= this.dataSet.getDouble("Amount_");
                continue;
            }
            this.saveSvr.dataIn().append();
            this.saveSvr.dataIn().copyRecord(this.dataSet.current());
            this.saveSvr.dataIn().setValue("It_", ++no);
        }
        this.saveSvr.dataIn().head().setValue("OriAmount_", oriAmount);
        return this.saveSvr.exec();
    }
    /**
     * Renumbers It_ by each row's recNo and totals Amount_ as modify does. On success, the local
     * head and rows are replaced by what the service returns; on failure, its message is kept for
     * getMessage.
     */
    public boolean append() {
        this.saveSvr.dataIn().head().copyValues(this.dataSet.head());
        double oriAmount = 0;
        this.dataSet.first();
        while (this.dataSet.fetch()) {
            this.saveSvr.dataIn().append();
            this.saveSvr.dataIn().copyRecord(this.dataSet.current());
            this.saveSvr.dataIn().setValue("It_", this.dataSet.recNo());
            oriAmount += this.dataSet.getDouble("Amount_");
        }
        this.saveSvr.dataIn().head().setValue("OriAmount_", oriAmount);
        boolean result = this.saveSvr.exec();
        if (!result)
            this.setMessage(this.saveSvr.message());
        else {
            this.dataSet.head().copyValues(this.saveSvr.dataOut().head());
            // The existing local rows are replaced by the returned rows.
            while (this.dataSet.size() > 0) {
                this.dataSet.last();
                this.dataSet.delete();
            }
            this.dataSet.appendDataSet(this.saveSvr.dataOut());
        }
        return result;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    /**
     * Reuses the download service by switching its sign, setting Status_ and TBNo_ in its input
     * head; its message is always stored, whether the call succeeds or not.
     */
    public boolean updateStatus(TBStatusEnum status) {
        this.downloadSvr.setSign(FinanceServices.TAppTranAR.update_status);
        this.downloadSvr.dataIn().head().setValue("Status_", status);
        this.downloadSvr.dataIn().head().setValue("TBNo_", this.tbNo);
        var result = this.downloadSvr.exec();
        this.message = this.downloadSvr.message();
        return result;
    }

    /**
     * A message stored by append or updateStatus takes precedence; otherwise the save service's
     * message is returned.
     */
    public String getMessage() {
        return this.message == null ? this.saveSvr.message() : this.message;
    }

    /**
     * Before open, this returns the save service's output in place of a downloaded document.
     */
    public DataSet dataSet() {
        if (this.dataSet == null)
            this.dataSet = this.saveSvr.dataOut();
        return dataSet;
    }


    /**
     * Does nothing, so closing an instance releases no resources.
     */
    @Override
    public void close() {

    }
}
