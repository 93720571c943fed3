package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;

/**
 * An input form with one field per line, as a page creates it for adding or changing a record.
 * Its buttons are written after its fields.
 */
public class UIFormVertical extends UIForm {
    private UIComponent buttons;

    public UIFormVertical(UIComponent owner) {
        super(owner);
        setCssClass("formVertical");
    }

    /**
     * Copies the posted values of the form's fields into its current row (the request being the
     * page's when none was given).
     *
     * @return the posted "opera" parameter, null when the form was not submitted
     */
    public String readAll() {
        // readFields reads this request, so it must be set first.
        if (getRequest() == null)
            setRequest(UIDocument.requestOf(this));
        String opera = readFields();
        // An empty opera becomes null, the same answer as for a form that was not submitted.
        return opera.isEmpty() ? null : opera;
    }

    /** Starts a group of fields: the fields added after it are shown under its caption. */
    public UIComponent addGroup(String caption) {
        // The group is a child written as a heading in its place; fields added after it simply
        // follow it in child order.
        return new UIComponent(this) {
            @Override
            public void output(HtmlWriter html) {
                // The caption is escaped, so it is shown as plain text.
                html.println("<h3 class='group'>%s</h3>", escape(caption));
            }
        };
    }

    /** Adds a button that posts name=value (the value set on it) with the form. */
    public FormButton getButton(String caption, String name) {
        // One bar for all buttons, made on the first call and written after every other child.
        if (buttons == null)
            buttons = new UIComponent(this).setRootLabel("div").setCssClass("buttons");
        return new FormButton(buttons, caption, name);
    }

    /** Same as setCssClass. */
    public UIFormVertical setCSSClass(String cssClass) {
        setCssClass(cssClass);
        return this;
    }

    /** Shows the form's groups (addGroup) as tabs, which the page script's initTabModel makes of the marked form. */
    public UIFormVertical setOpenTabModel(boolean openTab) {
        // Only true sets the "true" marker; false passes null rather than "false".
        setCssProperty("data-tab-model", openTab ? "true" : null);
        return this;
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

    /** A button of the form; its value is what it posts. */
    public static class FormButton extends ButtonField {

        public FormButton(UIComponent owner, String caption, String name) {
            super(owner, caption, name);
        }

        public FormButton setValue(String value) {
            // The data is what the button posts under its name, and what UIFormHorizontal's
            // readAll compares when finding the pressed button.
            setData(value);
            return this;
        }
    }
}
