// Replacement for the outside framework's cn.cerc.ui.fields.BooleanField: a yes/no field, a checkbox in a form.
package cn.cerc.ui.fields;

import cn.cerc.db.core.Variant;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A checkbox posting "true" when ticked; read-only it is disabled, so it is not posted. */
public class BooleanField extends AbstractField {

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    @Override
    protected void outputInput(HtmlWriter html, String id, String value) {
        html.print("<input type='checkbox'");
        if (id != null)
            html.print(" id='%s'", escape(id));
        html.print(" name='%s' value='true'", escape(getField()));
        if (new Variant(value).getBoolean())
            html.print(" checked");
        if (isReadonly())
            html.print(" disabled");
        html.print(">");
    }
}
