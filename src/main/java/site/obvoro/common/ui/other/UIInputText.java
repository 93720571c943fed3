package site.obvoro.common.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A text input with a value and an inline style, placed where setOwner puts it. */
public class UIInputText extends UIComponent {
    private String value = "";

    public UIInputText() {
        // Has no owner, so nothing writes it until setOwner places it.
        super(null);
        setRootLabel("input");
        setCssProperty("type", "text");
    }

    public UIInputText setValue(String value) {
        this.value = value;
        return this;
    }

    public UIInputText setStyle(String style) {
        setCssProperty("style", style);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // Set at output time so the last setValue is written; only the opening tag is written,
        // since input is a void element.
        setCssProperty("value", value);
        beginOutput(html);
    }
}
