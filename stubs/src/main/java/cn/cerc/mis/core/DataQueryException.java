// Replacement for the outside framework's cn.cerc.mis.core.DataQueryException: data that a service could not find.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

/** A DataException kind, unchecked like DataValidateException. */
public class DataQueryException extends DataException {
    private static final long serialVersionUID = 1L;

    /** With arguments the message is a String.format pattern. */
    public DataQueryException(String message, Object... args) {
        super(args.length == 0 ? message : String.format(message, args));
    }
}
