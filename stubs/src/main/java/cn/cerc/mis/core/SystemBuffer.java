// Replacement for the outside framework's cn.cerc.mis.core.SystemBuffer: the kinds of buffer the framework keeps.
package cn.cerc.mis.core;

public class SystemBuffer {

    /** Buffers of one user. */
    public enum User {
        /** The input of a query, kept for its export (see ServiceExport). */
        ExportKey
    }
}
