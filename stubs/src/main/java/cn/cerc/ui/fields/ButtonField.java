// Replacement for the outside framework's cn.cerc.ui.fields.ButtonField: a button that posts its name and value.
package cn.cerc.ui.fields;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A {@code <button>} captioned by its name; as a submit button (the default type) it posts
 * field=data with its form, which the form's readAll reports as the pressed button.
 */
public class ButtonField extends UIComponent {
    private String name;
    private String phoneClass;

    public ButtonField(UIComponent owner, String name, String field) {
        this(owner, name, field, "");
    }

    public ButtonField(UIComponent owner, String name, String field, String data) {
        super(owner);
        this.name = name;
        setRootLabel("button");
        setCssProperty("type", "submit");
        setCssProperty("name", field);
        setCssProperty("value", data);
    }

    /** The caption. */
    public String getName() {
        return name;
    }

    public ButtonField setName(String name) {
        this.name = name;
        return this;
    }

    /** The name the button posts. */
    public String getField() {
        return (String) getCssProperty("name");
    }

    /** The value the button posts. */
    public String getData() {
        return (String) getCssProperty("value");
    }

    public ButtonField setData(String data) {
        setCssProperty("value", data);
        return this;
    }

    /** The button's type: submit, or button for one that only runs its onclick script. */
    public ButtonField setType(String type) {
        setCssProperty("type", type);
        return this;
    }

    public ButtonField setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    /** The id; a button made without a name posts under its id. */
    @Override
    public ButtonField setId(String id) {
        super.setId(id);
        if (getField() == null)
            setCssProperty("name", id);
        return this;
    }

    /** The css class of the button on phones. */
    public ButtonField setCSSClass_phone(String phoneClass) {
        this.phoneClass = phoneClass;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (phoneClass != null && getCssClass() == null)
            setCssClass(phoneClass);
        beginOutput(html);
        html.print(name == null ? "" : name);
        endOutput(html);
    }
}
