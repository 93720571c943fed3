package site.obvoro.common.crm.bo;

/**
 * No customer has this code (a ServiceException, as the services that look customers up declare).
 */
public class CusNotFindException extends cn.cerc.db.core.DataException {
    private static final long serialVersionUID = 1L;

    public CusNotFindException(String cusCode) {
        // The code goes into the message as given, so a null code prints as "null".
        super(String.format("客户代码 %s 不存在！", cusCode));
    }
}
