package site.obvoro.common.core.other;

import java.util.Objects;

/**
 * A document copied to the user's clipboard (type and number), to be pasted into another document.
 */
public class CredentialTicket {
    private final String tb;
    private String tbNo;

    public CredentialTicket(String tb, String tbNo) {
        this.tb = tb;
        this.tbNo = tbNo;
    }

    public String getTB() {
        return tb;
    }

    public String getTBNo() {
        return tbNo;
    }

    public void setTBNo(String tbNo) {
        this.tbNo = tbNo;
    }

    /** The address that pastes this ticket into the target document: the page with ticket=1. */
    public String getPasteUrl(String site, String targetTBNo) {
        // site is the page address without a query string; the target number goes into the query
        // as given.
        return String.format("%s?tbNo=%s&ticket=1", site, targetTBNo);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when both type and number match, nulls counting as equal, so a ticket can serve as
        // a map key as long as its number is not changed.
        return obj instanceof CredentialTicket other && Objects.equals(tb, other.tb)
                && Objects.equals(tbNo, other.tbNo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tb, tbNo);
    }
}
