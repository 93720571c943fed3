// Replacement for the outside framework's cn.cerc.mis.core.LocalService: a service call whose input is filled
// step by step before it runs.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.client.ServiceSign;

/** Calls the service "SvrName.method" through ServiceSign with dataIn(); the input stays for the next exec. */
public class LocalService {
    private final IHandle handle;
    private String service;
    private final DataSet dataIn = new DataSet();
    private ServiceSign result;

    public LocalService(IHandle handle) {
        this.handle = handle;
    }

    public LocalService(IHandle handle, String service) {
        this.handle = handle;
        this.service = service;
    }

    public LocalService setSign(ServiceSign sign) {
        this.service = sign.id();
        return this;
    }

    public String service() {
        return service;
    }

    public String id() {
        return service;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    /** Sets the pairs (field, value, ...) in the head of the input, then runs the service; true when it succeeded. */
    public boolean exec(Object... pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2)
            dataIn.head().setValue((String) pairs[i], pairs[i + 1]);
        result = new ServiceSign(service).callLocal(handle, dataIn);
        return result.isOk();
    }

    public boolean isOk() {
        return result != null && result.isOk();
    }

    public boolean isFail() {
        return !isOk();
    }

    public String message() {
        return result == null ? "" : result.message();
    }

    /** The output of the last exec (an empty data set before it). */
    public DataSet dataOut() {
        return result == null ? new DataSet() : result.dataOut();
    }

    /** Keeps the input for the export action that reruns the query, see ServiceExport. */
    public String getExportKey() {
        return ServiceExport.build(handle, dataIn);
    }
}
