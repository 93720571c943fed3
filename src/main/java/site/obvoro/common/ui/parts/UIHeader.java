package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.mvc.IMenuBar;

/**
 * The head line of a page: the links to the pages it was reached from (left menus), the page
 * title, then the menu bar that the program's IMenuBar builds for the page's form. It runs for the
 * session of the page's form, so screens may call services with it.
 */
public class UIHeader extends UIComponent implements IHandle {
    /**
     * Session calls pass straight through to this handle; the header keeps no session of its own.
     */
    private final IHandle handle;
    private String pageTitle = "";
    private final List<String[]> leftMenus = new ArrayList<>();

    public UIHeader(UIComponent owner, IHandle handle) {
        super(owner);
        this.handle = handle;
        setRootLabel("header");
        setCssClass("header");
    }

    @Override
    public ISession getSession() {
        return handle.getSession();
    }

    @Override
    public void setSession(ISession session) {
        handle.setSession(session);
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public UIHeader setPageTitle(String pageTitle) {
        // A null title is stored as "", so getPageTitle never returns null.
        this.pageTitle = pageTitle == null ? "" : pageTitle;
        return this;
    }

    /** Adds a link to a page this page was reached from, before the title. */
    public UIHeader addLeftMenu(String url, String caption) {
        leftMenus.add(new String[] { url, caption });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (!leftMenus.isEmpty()) {
            html.print("<nav>");
            for (String[] menu : leftMenus)
                html.print("<a href='%s'>%s</a> &gt; ", escape(menu[0]), escape(menu[1]));
            html.print("</nav>");
        }
        html.print("<h1>" + escape(pageTitle) + "</h1>");
        // The menu bar is written only when the handle is a form, and its markup is printed as the
        // bean returns it.
        if (handle instanceof AbstractForm form)
            html.print(Application.getBean(IMenuBar.class).buildMenusBar(form));
        endOutput(html);
        html.println("");
    }
}
