// Replacement for the outside framework's cn.cerc.ui.fields.ExpendField: the grid column that opens a row's hidden detail.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * Each cell is a link calling the page script's displaySwitch for the row's hidden detail (the
 * grid's expender line and the phone lines set to this expender, element ids tr{recNo}_e_n).
 */
public class ExpendField extends AbstractField {

    public ExpendField(UIComponent owner) {
        this(owner, "", "_expend", 2);
    }

    public ExpendField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("center");
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row) {
        int recNo = row.dataSet() != null ? row.dataSet().recNo() : 0;
        html.print("<a href='javascript:displaySwitch(\"%d_e\")'>", recNo);
        super.outputCell(html, row);
        html.print(getText(row).isEmpty() ? "展开</a>" : "</a>");
    }
}
