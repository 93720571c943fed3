package site.obvoro.common.ui.parts;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The main area of a page, beside the toolbar: the page's message (always written, so the page
 * script can show later messages in it) above its content.
 */
public class UIDocument extends UIComponent {
    private final UIComponent content;
    private final HttpServletRequest request;
    private String message = "";

    public UIDocument(UIComponent owner, HttpServletRequest request) {
        super(owner);
        this.request = request;
        setRootLabel("main");
        setCssClass("document");
        // Content is the only child made here; the message is written from a field, not from a
        // component.
        content = new UIComponent(this).setRootLabel("div").setCssClass("content");
    }

    /** The container that the screen's components are added to. */
    public UIComponent getContent() {
        return content;
    }

    /** The request of the page that the component sits in (null outside a page). */
    public static HttpServletRequest requestOf(UIComponent component) {
        // Walks up through the owners, so a component at any depth under the document finds its
        // request.
        for (UIComponent item = component; item != null; item = item.getOwner())
            if (item instanceof UIDocument document)
                return document.request;
        return null;
    }

    public void setMessage(String message) {
        // null is kept as "".
        this.message = message == null ? "" : message;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.println("");
        // An empty message gives an empty div, which the page's .message:empty rule hides.
        html.println("<div id='message' class='message'>%s</div>", escape(message));
        content.output(html);
        html.println("");
        endOutput(html);
        html.println("");
    }
}
