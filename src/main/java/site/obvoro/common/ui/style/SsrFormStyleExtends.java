package site.obvoro.common.ui.style;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.form.FormStringField;

/**
 * Search form fields of the program's own kinds, added next to the form's default style.
 */
public class SsrFormStyleExtends {
    /**
     * One submit button shared by every search field; it posts submit=search.
     */
    private static final String BUTTON = "<button type='submit' name='submit' value='search'>查询</button>";

    /** The field followed by the search button. */
    public FormStringField getCustomSearchButton(FormStringField field) {
        return getCustomSearchButton(field, null);
    }

    /** The field, an input of the most records to list (when maxRecordField is given) and the search button. */
    public FormStringField getCustomSearchButton(FormStringField field, String maxRecordField) {
        return new FormStringField(field.title(), field.field()) {
            @Override
            public List<String> fields() {
                // Copies the wrapped field's list, so adding maxRecordField leaves that field's
                // own list unchanged.
                List<String> result = new ArrayList<>(field.fields());
                if (maxRecordField != null)
                    result.add(maxRecordField);
                return result;
            }

            @Override
            public void outputForm(HtmlWriter html, DataRow row) {
                // The wrapped field's inputs come first, then the record limit, then the button.
                field.outputForm(html, row);
                if (maxRecordField != null)
                    html.print("<label><span>最大笔数</span><input type='text' name='%s' value='%s'></label>",
                            UIComponent.escape(maxRecordField), UIComponent.escape(row.getString(maxRecordField)));
                html.print(BUTTON);
            }
        };
    }

    /** A choice of the field's values (the options the caller maps), then the search text and button. */
    public FormStringField getSearchTabs(String field, String searchTextField) {
        return new FormStringField("", field) {
            @Override
            public List<String> fields() {
                // Both the choice and the search text are read from the row and the request.
                return List.of(field, searchTextField);
            }

            @Override
            public void outputForm(HtmlWriter html, DataRow row) {
                // super writes the choice of field, and the text input follows it.
                super.outputForm(html, row);
                html.print("<input type='text' name='%s' value='%s'>", UIComponent.escape(searchTextField),
                        UIComponent.escape(row.getString(searchTextField)));
                html.print(BUTTON);
            }
        };
    }

    /** A choice of the field's values (the options the caller maps). */
    public FormStringField getTabs(String field) {
        return new FormStringField("", field);
    }
}
