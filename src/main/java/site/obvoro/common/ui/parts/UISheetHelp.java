package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * A toolbar section with lines of help text for the screen.
 */
public class UISheetHelp extends UIComponent {
    private final List<String> lines = new ArrayList<>();

    public UISheetHelp(UIToolbar owner) {
        super(owner);
        setRootLabel("section");
        setCssClass("sheetHelp");
    }

    public UISheetHelp addLine(String text) {
        lines.add(text);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<h2>操作提示</h2>");
        for (String line : lines)
            html.print("<p>" + escape(line) + "</p>");
        endOutput(html);
    }
}
