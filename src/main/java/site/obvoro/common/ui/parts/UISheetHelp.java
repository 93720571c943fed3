package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * A toolbar section with lines of help text for the screen (written as given: a line may hold markup).
 */
public class UISheetHelp extends UIComponent {
    private final List<String> lines = new ArrayList<>();
    private String caption = "操作提示";

    public UISheetHelp(UIToolbar owner) {
        super(owner);
        setRootLabel("section");
        setCssClass("sheetHelp");
    }

    public UISheetHelp setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public UISheetHelp addLine(String text) {
        lines.add(text);
        return this;
    }

    /** Adds a line formatted as String.format does. */
    public UISheetHelp addLine(String format, Object... args) {
        // Called with a text alone, Java picks addLine(String), so a single text never runs
        // through String.format.
        return addLine(String.format(format, args));
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        // The caption is escaped, but the lines are not.
        html.print("<h2>" + escape(caption) + "</h2>");
        for (String line : lines)
            html.print("<p>" + line + "</p>");
        endOutput(html);
    }
}
