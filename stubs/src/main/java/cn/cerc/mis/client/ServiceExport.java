// Replacement for the outside framework's cn.cerc.mis.client.ServiceExport: keeps a service input for an export
// action that reruns the same query.
package cn.cerc.mis.client;

import java.util.UUID;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

public class ServiceExport {

    /**
     * Stores the input as JSON in the field "data" of the user's buffer SystemBuffer.User.ExportKey
     * under a new key, and returns that key.
     */
    public static String build(IHandle handle, DataSet dataIn) {
        String key = UUID.randomUUID().toString().replace("-", "");
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(), key)) {
            buff.setValue("data", (dataIn == null ? new DataSet() : dataIn).json());
        }
        return key;
    }
}
