package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIForm;

/**
 * A search form (or the head form of a record) that a page creates with the buffer keeping its
 * values. Its buttons are written after its fields.
 */
public class UIFormHorizontal extends UIForm {
    private final MemoryBuffer buffer;
    private UIComponent buttons;

    public UIFormHorizontal(UIComponent owner, MemoryBuffer buffer) {
        super(owner);
        this.buffer = buffer;
        setCssClass("formHorizontal");
    }

    /** The buffer that keeps the values of this form. */
    public MemoryBuffer getBuffer() {
        return buffer;
    }

    /** The bar that the form's buttons are added to. */
    public UIComponent getButtons() {
        if (buttons == null)
            buttons = new UIComponent(this).setRootLabel("div").setCssClass("buttons");
        return buttons;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.println("");
        for (UIComponent child : getComponents())
            if (child != buttons)
                child.output(html);
        if (buttons != null)
            buttons.output(html);
        endOutput(html);
        html.println("");
    }
}
