// Replacement for the outside framework's cn.cerc.ui.other.StrongItem: a named total written in bold.
package cn.cerc.ui.other;

import java.math.BigDecimal;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Writes {@code <div class='strongItem'>name：<strong id='..'>value</strong></div>}. */
public class StrongItem extends UIComponent {
    private String name = "";
    private String value = "";

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    /** The number, without trailing zeros. */
    public StrongItem setValue(double value) {
        this.value = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        return this;
    }

    /** The id of the value's element, for the page script to update it. */
    @Override
    public StrongItem setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class='strongItem'>%s：<strong", escape(name));
        if (getId() != null)
            html.print(" id='%s'", escape(getId()));
        html.print(">%s</strong></div>", escape(value));
    }
}
