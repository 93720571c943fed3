package site.obvoro.common.finance.accounting.transfer;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity.TbStateEnum;

/**
 * Hands documents of one type to the vouchers: the bean of a document type records its documents
 * as voucher sources and tells whether one is already on a voucher.
 */
public interface ITransferAcc {

    /**
     * The document type this bean serves; getBean compares it by identity.
     */
    TBType getTB();

    /** The statement type (CR/CP) the documents come in through, null for none. */
    String getCRCP();

    /** Whether the document is on a voucher. */
    boolean isToAcc(IHandle handle, String tbNo);

    /** Whether the payable side of the document is on a voucher. */
    default boolean isToAccAP(IHandle handle, String tbNo) {
        // Unless a bean overrides them, the payable and receivable sides are on a voucher exactly
        // when the whole document is.
        return isToAcc(handle, tbNo);
    }

    /** Whether the receivable side of the document is on a voucher. */
    default boolean isToAccAR(IHandle handle, String tbNo) {
        return isToAcc(handle, tbNo);
    }

    /** Records (or updates) the document as a voucher source in the state given. */
    void sendToAccQueue(IHandle handle, String tbNo, FastDate tbDate, TBType tb, TbStateEnum state);

    /** The bean for the document type, null when the type does not go to the vouchers. */
    static ITransferAcc getBean(TBType tb) {
        return getBean(tb, null);
    }

    /** The bean for the document type coming in through the statement type crcp. */
    static ITransferAcc getBean(TBType tb, TBType crcp) {
        // Returns the first matching bean in the context's order. A null crcp matches only beans
        // whose getCRCP() is null. Otherwise crcp's enum name must equal getCRCP().
        for (ITransferAcc bean : Application.getContext().getBeansOfType(ITransferAcc.class).values())
            if (bean.getTB() == tb && (crcp == null ? bean.getCRCP() == null : crcp.name().equals(bean.getCRCP())))
                return bean;
        // No bean matches this type and statement type.
        return null;
    }
}
