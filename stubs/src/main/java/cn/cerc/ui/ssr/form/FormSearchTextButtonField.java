// Part of the replacement for the outside framework: the search text box with its search button, of a VuiForm.
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A text input followed by {@code <button type='submit' name='submit' value='search'>查询</button>};
 * with maxRecord also the input of the most records to list.
 */
public class FormSearchTextButtonField extends FormStringField {

    public FormSearchTextButtonField() {
        super("查询条件", "SearchText_");
    }

    @Override
    public List<String> fields() {
        List<String> fields = super.fields();
        if (option("maxRecord") != null)
            fields.add(option("maxRecord"));
        return fields;
    }

    @Override
    public void outputForm(HtmlWriter html, DataRow row) {
        super.outputForm(html, row);
        String max = option("maxRecord");
        if (max != null)
            html.print("<label><span>最大笔数</span><input type='number' name='%s' value='%s'></label>",
                    UIComponent.escape(max), UIComponent.escape(row.getString(max)));
        html.print("<button type='submit' name='submit' value='search'>查询</button>");
    }
}
