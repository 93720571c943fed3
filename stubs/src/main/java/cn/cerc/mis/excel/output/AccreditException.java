// Replacement for the outside framework's cn.cerc.mis.excel.output.AccreditException: the signed-in user may not export.
package cn.cerc.mis.excel.output;

public class AccreditException extends Exception {
    private static final long serialVersionUID = 1L;

    public AccreditException(String message) {
        super(message);
    }
}
