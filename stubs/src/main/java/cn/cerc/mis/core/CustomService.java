// Replacement for the outside framework's cn.cerc.mis.core.CustomService: a service whose public no-arg methods
// read dataIn(), fill dataOut() and return true on success.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;

public abstract class CustomService extends Handle {
    private DataSet dataIn = new DataSet();
    private final DataSet dataOut = new DataSet();

    public DataSet dataIn() {
        return dataIn;
    }

    /** Set by the caller (ServiceSign) before a method runs. */
    public void setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }
}
