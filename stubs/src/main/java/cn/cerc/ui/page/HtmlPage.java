// Replacement for the outside framework's cn.cerc.ui.page.HtmlPage: a plain HTML page whose body the form writes.
package cn.cerc.ui.page;

import java.io.IOException;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;

/** Writes {@code <!DOCTYPE html>} with the content in the body. */
public class HtmlPage implements IPage {
    private final AbstractForm form;
    private final HtmlWriter content = new HtmlWriter();

    public HtmlPage(AbstractForm form) {
        this.form = form;
    }

    /** The body's HTML. */
    public HtmlWriter getContent() {
        return content;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().setContentType("text/html;charset=UTF-8");
        form.getResponse().getWriter().print("<!DOCTYPE html>\n<html><head><meta charset='UTF-8'>"
                + "<script src='js/page.js'></script></head>\n<body>\n" + content + "\n</body></html>");
        return null;
    }
}
