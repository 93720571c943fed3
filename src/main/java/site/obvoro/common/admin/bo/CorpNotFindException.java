package site.obvoro.common.admin.bo;

/**
 * No corporation (book) has this number.
 */
public class CorpNotFindException extends Exception {
    private static final long serialVersionUID = 1L;

    public CorpNotFindException(String corpNo) {
        // The number is printed as given, so null prints as null.
        super(String.format("企业编号 %s 不存在！", corpNo));
    }
}
