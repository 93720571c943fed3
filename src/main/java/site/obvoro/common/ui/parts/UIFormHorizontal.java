package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

/**
 * A search form (or the head form of a record) that a page creates with the buffer keeping its
 * values. Its buttons are written after its fields.
 */
public class UIFormHorizontal extends UIForm {
    /**
     * Null for UIFormSearch; readAll then keeps nothing.
     */
    private final MemoryBuffer buffer;
    private UIComponent buttons;
    private UIComponent bottom;
    private String searchTitle = "";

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

    /**
     * Copies the posted values of the form's fields into its current row (the request being the
     * page's when none was given), and keeps the row's values of the fields in the buffer, where the
     * page's other actions read them back.
     *
     * @return the button of the form that was pressed (its name and value posted), else null
     */
    public ButtonField readAll() {
        // pressed reads getRequest() as well, so the request must be in place before readFields.
        if (getRequest() == null)
            setRequest(UIDocument.requestOf(this));
        readFields();
        if (buffer != null)
            keep(this);
        return pressed(this);
    }

    private void keep(UIComponent node) {
        for (UIComponent child : node.getComponents()) {
            // Only fields present in the current row are kept; any other field leaves the buffer's
            // value unchanged.
            if (child instanceof AbstractField field && current().exists(field.getField()))
                buffer.setValue(field.getField(), current().getValue(field.getField()));
            // A grid's own fields are not descended into, so its columns never reach the buffer.
            if (!(child instanceof DataGrid))
                keep(child);
        }
    }

    private ButtonField pressed(UIComponent node) {
        for (UIComponent child : node.getComponents()) {
            // A button counts as pressed when the value posted under its field equals its data;
            // the first one in depth-first order wins.
            if (child instanceof ButtonField button && button.getData().equals(getRequest().getParameter(button.getField())))
                return button;
            ButtonField result = pressed(child);
            if (result != null)
                return result;
        }
        return null;
    }

    /** The title written above the form's fields. */
    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    /** The area written after the buttons. */
    public UIComponent getBottom() {
        if (bottom == null)
            bottom = new UIComponent(this).setRootLabel("div").setCssClass("bottom");
        return bottom;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.println("");
        // An empty title writes no heading.
        if (!searchTitle.isEmpty())
            html.println("<h2>%s</h2>", escape(searchTitle));
        // Buttons and bottom are skipped here so they always follow the fields, whenever they were
        // created.
        for (UIComponent child : getComponents())
            if (child != buttons && child != bottom)
                child.output(html);
        if (buttons != null)
            buttons.output(html);
        if (bottom != null)
            bottom.output(html);
        endOutput(html);
        html.println("");
    }
}
