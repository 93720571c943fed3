package site.obvoro.common.core.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.core.BufferType;

/**
 * The user's document clipboard, kept in the user's memory buffer "CredentialTicket" (TB_, TBNo_).
 */
public final class TicketFactory {
    private static final String KEY = "CredentialTicket";

    private TicketFactory() {
    }

    /** A new ticket of this document type (its number set later). */
    public static CredentialTicket create(String tb) {
        // An empty number makes load() treat the clipboard as empty until it is set.
        return new CredentialTicket(tb, "");
    }

    /** Puts the document on the user's clipboard. */
    public static void save(IHandle handle, CredentialTicket ticket) {
        // One key for every form, so each copy replaces the previous ticket.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), KEY)) {
            buff.setValue("TB_", ticket.getTB());
            buff.setValue("TBNo_", ticket.getTBNo());
        }
    }

    /** The ticket on the user's clipboard, null when it is empty. */
    public static CredentialTicket load(IHandle handle) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), KEY)) {
            String tbNo = buff.getString("TBNo_");
            // A missing or empty number means an empty clipboard, whatever TB_ holds.
            return tbNo == null || tbNo.isEmpty() ? null : new CredentialTicket(buff.getString("TB_"), tbNo);
        }
    }

    /**
     * Copies the clipboard's document into the target document by the service serviceId
     * (srcTB, srcTBNo, targetTB, targetTBNo).
     */
    public static void copyTicket(IHandle handle, String corpNo, String serviceId, String targetTB,
            String targetTBNo) throws DataException {
        CredentialTicket ticket = load(handle);
        // Pasting with nothing copied fails with a DataException.
        if (ticket == null)
            throw new DataException("剪贴板中没有可粘贴的单据！");
        // The service runs locally with this handle. The clipboard is not cleared, so the same
        // document can be pasted again.
        ServiceSign svr = new ServiceSign(serviceId).callLocal(handle, DataRow.of("srcTB", ticket.getTB(),
                "srcTBNo", ticket.getTBNo(), "targetTB", targetTB, "targetTBNo", targetTBNo));
        if (svr.isFail())
            throw new DataException(svr.message());
    }
}
