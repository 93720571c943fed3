package site.obvoro.common.ui;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A card of recognised information: an image beside lines of text (HTML), optionally with a
 * button that copies the lines.
 */
public class UIInfoTableCard extends UIComponent {
    private final List<String> lines = new ArrayList<>();
    private String image;
    private boolean copy;

    public UIInfoTableCard(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("infoTableCard");
    }

    public UIInfoTableCard setImage(String image) {
        this.image = image;
        return this;
    }

    /** Adds a button that copies the card's lines to the clipboard. */
    public UIInfoTableCard openCopy() {
        this.copy = true;
        return this;
    }

    /** Adds a line of HTML. */
    public UIInfoTableCard addLine(String line) {
        lines.add(line);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // Writes the opening div with the infoTableCard class set in the constructor.
        beginOutput(html);
        // A null or empty image writes no img.
        if (image != null && !image.isEmpty())
            html.print("<img src='%s'>", escape(image));
        html.print("<ul>");
        for (String line : lines)
            html.print("<li>" + line + "</li>");
        html.print("</ul>");
        if (copy)
            html.print("<button type='button' onclick=\"navigator.clipboard.writeText(this.previousSibling.innerText)\">复制</button>");
        endOutput(html);
    }
}
