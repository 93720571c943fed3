/*
 * Wraps two local services around one fee bill identified by TB_ and TBNo_. open runs the download
 * service and keeps its output as the working data set. The write methods rebuild that data set
 * into the modify service's input, with a recomputed head OriAmount_, and execute it. The modify
 * service is created once in the constructor, so every write goes through the same service object.
 * updateStatus reuses the download service object, so it needs open to have run first.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.finance.FinanceServices;
import site.obvoro.finance.entity.PaidFYRecord;

public class PaidRecord implements AutoCloseable {
    private DataSet dataSet = null;
    private LocalService svr1 = null;
    private LocalService svr2 = null;
    private AbstractForm owner = null;
    private String tbNo;
    private String message;
    private String tb;

    /**
     * Only the modify service is built here, with TB_ already set; the download service waits for
     * open.
     */
    public PaidRecord(AbstractForm owner, String tb) {
        this.owner = owner;
        this.tb = tb;
        this.svr2 = new LocalService(this.owner);
        this.svr2.setSign(FinanceServices.TAppTranFY.modify);
        this.svr2.dataIn().head().setValue("TB_", tb);
    }

    public DataSet open(String tbNo) {
        this.tbNo = tbNo;
        this.svr1 = new LocalService(owner);
        this.svr1.setSign(FinanceServices.TAppTranFY.download);
        this.svr1.dataIn().head().setValue("TBNo_", tbNo);
        this.svr1.dataIn().head().setValue("TB_", tb);
        // A failed download raises an unchecked exception carrying the service message instead of
        // returning.
        if (!svr1.exec()) {
            throw new RuntimeException(svr1.message());
        }
        this.dataSet = svr1.dataOut();
        return dataSet;
    }

    /**
     * Sends the head and every row, replacing the head total with the sum of the rows; for
     * example, rows of 100 and 50.5 send an OriAmount_ of 150.5.
     */
    public boolean modify() {
        svr2.dataIn().head().copyValues(dataSet.head());
        double TOriAmount = 0;
        dataSet.first();

        while (dataSet.fetch()) {
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet.current());
            TOriAmount = TOriAmount + dataSet.getDouble("OriAmount_");
        }
        svr2.dataIn().head().setValue("OriAmount_", TOriAmount);
        return svr2.exec();
    }

    /**
     * Leaves out each row whose It_ equals it, subtracting its amount from the stored head total,
     * and renumbers the kept rows from 1. Deleting It_ 2 of three rows sends two rows numbered 1
     * and 2; if no row matches, the total is unchanged.
     */
    public boolean delete(String it) {
        svr2.dataIn().head().copyValues(dataSet.head());
        double TOriAmount = dataSet.head().getDouble("OriAmount_");
        int It = 1;
        dataSet.first();
        while (dataSet.fetch()) {
            if (dataSet.getString("It_").equals(it)) {
                TOriAmount = TOriAmount - dataSet.getDouble("OriAmount_");
                continue;
            }
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet.current());
            svr2.dataIn().setValue("It_", It++);
        }
        svr2.dataIn().head().setValue("OriAmount_", TOriAmount);
        return svr2.exec();
    }

    /**
     * Each row's It_ is set to its position. On success the returned head replaces the local head
     * and the returned rows are added to the local data set.
     */
    public boolean append() {
        svr2.dataIn().head().copyValues(dataSet.head());
        double TOriAmount = 0;
        dataSet.first();
        while (dataSet.fetch()) {
            svr2.dataIn().append();
            svr2.dataIn().copyRecord(dataSet.current());
            svr2.dataIn().setValue("It_", dataSet.recNo());
            TOriAmount = TOriAmount + dataSet.getDouble("OriAmount_");
        }
        svr2.dataIn().head().setValue("OriAmount_", TOriAmount);
        if (svr2.exec()) {
            dataSet.head().copyValues(svr2.dataOut().head());
            dataSet.appendDataSet(svr2.dataOut());
            return true;
        } else
            return false;
    }

    /**
     * Switches the download service to the status sign and stores its message so that getMessage
     * reports this call.
     */
    public boolean updateStatus(int status) {
        svr1.setSign(FinanceServices.TAppTranFY.update_status);
        svr1.dataIn().head().setValue("Status_", status);
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        boolean result = svr1.exec();
        message = svr1.message();
        return result;
    }

    public String getMessage() {
        // Once updateStatus has run its message wins; until then the modify service's message is
        // returned.
        return message == null ? svr2.message() : message;
    }

    public PaidFYRecord head() {
        return new PaidFYRecord().init(dataSet.head());
    }

    /**
     * Unlike the write methods, this does not call first() before fetching.
     */
    public List<PaidFYRecord> getBody() {
        List<PaidFYRecord> items = new ArrayList<>();
        while (dataSet.fetch()) {
            items.add(new PaidFYRecord().init(dataSet.current()));
        }
        return items;
    }

    public DataSet dataSet() {
        // If open has not run, the modify service's output becomes the data set.
        if (dataSet == null) {
            dataSet = svr2.dataOut();
        }
        return dataSet;
    }

    @Override
    public void close() {
    }

}
