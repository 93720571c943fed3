// Replacement for the outside framework's cn.cerc.ui.fields.BooleanField: a yes/no field, a checkbox in a form.
package cn.cerc.ui.fields;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Variant;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A checkbox posting "true" when ticked; read-only it is disabled, so it is not posted. A grid
 * cell shows the true or false text (是/否 unless set).
 */
public class BooleanField extends AbstractField {
    private String trueText = "是";
    private String falseText = "否";

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public BooleanField setBooleanText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        return this;
    }

    /**
     * An editable box left unticked is not posted: in a submitted form (one that posts "opera") it
     * reads as false, in a searched form (one that posts "submit") as empty, as a search service
     * reads a box by its presence.
     */
    @Override
    public void readValue(HttpServletRequest request, DataRow row) {
        boolean unticked = request.getParameter(getField()) == null && !isReadonly();
        if (unticked && request.getParameter("opera") != null)
            row.setValue(getField(), false);
        else if (unticked && request.getParameter("submit") != null)
            row.setValue(getField(), null);
        else
            super.readValue(request, row);
    }

    @Override
    protected String format(DataRow row) {
        return row.getBoolean(getField()) ? trueText : falseText;
    }

    @Override
    protected void outputInput(HtmlWriter html, String id, String value) {
        html.print("<input type='checkbox'");
        if (id != null)
            html.print(" id='%s'", escape(id));
        html.print(" name='%s' value='true'", escape(getField()));
        if (value.equals(trueText) || !value.equals(falseText) && new Variant(value).getBoolean())
            html.print(" checked");
        if (isReadonly())
            html.print(" disabled");
        outputAttributes(html);
        html.print(">");
    }
}
