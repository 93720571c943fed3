package site.obvoro.common.core.other;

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
        CredentialTicket ticket = TicketFactory.create(getRequest().getParameter("tb"));
        ticket.setTBNo(getRequest().getParameter("tbNo"));
        TicketFactory.save(this, ticket);
        return new RedirectPage(this, getRequest().getParameter("url"));
    }
}
