package site.obvoro.common.scm.bo;

/**
 * No supplier has this code (a ServiceException, as the services that look suppliers up declare).
 */
public class SupNotFindException extends cn.cerc.db.core.DataException {
    /**
     * Fixed so the serialized form stays stable.
     */
    private static final long serialVersionUID = 1L;

    public SupNotFindException(String supCode) {
        // The message names the code that was looked up.
        super(String.format("供应商代码 %s 不存在！", supCode));
    }
}
