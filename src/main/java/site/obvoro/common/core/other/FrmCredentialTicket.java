package site.obvoro.common.core.other;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import site.obvoro.common.ui.CustomForm;

/**
 * 复制 of a document page (the page script's saveTicket(tb, tbNo)): puts the document tb/tbNo on the user's
 * clipboard (TicketFactory) and returns to the page url, whose 粘贴 (ticket=1) then copies it into another document.
 */
@Component
@Scope("prototype")
public class FrmCredentialTicket extends CustomForm {

    @Override
    public IPage execute() {
        // create leaves the number empty; it is taken from the tbNo parameter next.
        CredentialTicket ticket = TicketFactory.create(getRequest().getParameter("tb"));
        ticket.setTBNo(getRequest().getParameter("tbNo"));
        TicketFactory.save(this, ticket);
        String url = getRequest().getParameter("url");
        // A url that does not point at this server is replaced by the context root, so the
        // redirect stays on the site.
        if (!isLocalUrl(url))
            url = getRequest().getContextPath() + "/";
        return new RedirectPage(this, url);
    }

    private boolean isLocalUrl(String url) {
        if (url == null)
            return false;
        try {
            URI uri = new URI(url);
            // A relative url such as "FrmX?tbNo=1" has neither scheme nor authority and counts as
            // local.
            if (uri.getScheme() == null && uri.getRawAuthority() == null)
                return true;
            // An absolute url must be http or https with the request's host name; the port is not
            // compared.
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && getRequest().getServerName().equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            // An url that does not parse is never local.
            return false;
        }
    }
}
