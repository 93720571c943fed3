package site.obvoro.common.pdm.bo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UITd;

import site.obvoro.common.ui.UICustomPage;

/**
 * The page on which a user sets the columns of another page's grid (the layout GridColumnsManager
 * keeps under the owner page's key): which are shown, and how wide. A posted form (opera=save)
 * is saved first; the page then lists the columns.
 */
public class CustomGridPage extends UICustomPage {
    private final AbstractForm form;
    private String ownerPage;
    private String action;
    /**
     * When this is null there are no extra columns. A save then keeps the loaded print and export
     * flags instead of reading them from the post.
     */
    private CustomerColumn cusCol;

    /** Extra columns of the table: their headers, and what each row shows in them. */
    public static class CustomerColumn {
        private final List<String> titles;
        private final BiConsumer<UIComponent, ColumnDefine> builder;

        public CustomerColumn(List<String> titles, BiConsumer<UIComponent, ColumnDefine> builder) {
            this.titles = titles;
            this.builder = builder;
        }
    }

    public CustomGridPage(AbstractForm form) {
        super(form);
        this.form = form;
    }

    /** Adds a step of the menu path in the page header. */
    public void addMenuPath(String url, String caption) {
        site.obvoro.common.ui.parts.UIHeader header = getHeader();
        header.addLeftMenu(url, caption);
    }

    /** The key of the page whose grid is set: its form and method, e.g. "TFrmCheckAP.showTBDetail". */
    public void setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
    }

    /** Where the form posts. */
    public void setAction(String action) {
        this.action = action;
    }

    public void setCusCol(CustomerColumn cusCol) {
        this.cusCol = cusCol;
    }

    /** Saves what was posted, then builds the page. */
    public void call() {
        HttpServletRequest request = form.getRequest();
        // The layout is loaded before the save, so posted values apply only to columns already in
        // it. Other posted fields are ignored, and the saved order is kept.
        List<ColumnDefine> defines = GridColumnsManager.load(form, ownerPage);
        if ("save".equals(request.getParameter("opera"))) {
            // An unchecked check box posts nothing, so a field missing from these lists is saved
            // as false.
            List<String> visible = values(request, "visible");
            List<String> print = values(request, "printField");
            List<String> export = values(request, "exportField");
            List<ColumnDefine> items = new ArrayList<>();
            for (ColumnDefine item : defines) {
                // A missing or non-numeric width keeps the old one. "120" saves 120, while "12px"
                // keeps the saved width.
                String width = request.getParameter("width_" + item.getField());
                items.add(new ColumnDefine(item.getField(), item.getTitle(),
                        width == null || !width.matches("\\d+") ? item.getWidth() : Integer.parseInt(width),
                        visible.contains(item.getField()),
                        cusCol == null ? item.isPrintField() : print.contains(item.getField()),
                        cusCol == null ? item.isExportField() : export.contains(item.getField())));
            }
            GridColumnsManager.save(form, ownerPage, items);
            // The page shows what was just saved without reading it back.
            defines = items;
            setMessage("栏位设置已保存！");
        }
        // The script at the end looks this form up by the id gridColumns.
        UIComponent html = new UIComponent(getContent()).setRootLabel("form");
        html.setId("gridColumns").setCssProperty("method", "post").setCssProperty("action", action);
        // This hidden input is what makes the next call treat the post as a save.
        new UIInput(html).setName("opera").setValue("save").setHidden(true);
        UIComponent table = new UIComponent(html).setRootLabel("table");
        UIComponent head = new UIComponent(table).setRootLabel("tr");
        for (String title : titles())
            new UIComponent(head).setRootLabel("th").addComponent(text(title));
        for (ColumnDefine item : defines) {
            UIComponent tr = new UIComponent(table).setRootLabel("tr");
            new UITd(tr).addComponent(text(item.getTitle()));
            // Each checked box posts its field name under "visible", which is the list read at
            // save time.
            new UIInput(new UITd(tr)).setName("visible").setInputType("checkbox").setValue(item.getField())
                    .setChecked(item.isVisible());
            // The name width_<field> must match the parameter read at save time.
            new UIInput(new UITd(tr)).setName("width_" + item.getField()).setValue(String.valueOf(item.getWidth()));
            // Inputs the builder gives a role attribute post under that role, e.g. printField or
            // exportField.
            if (cusCol != null)
                cusCol.builder.accept(tr, item);
        }
        new UIComponent(html).setRootLabel("button").addComponent(text("保存"));
        // the extra columns' check boxes post under their role
        addScriptCode(code -> code.print("document.querySelectorAll('#gridColumns input[role]')"
                + ".forEach(function (el) { el.name = el.getAttribute('role'); });"));
    }

    /**
     * The header order must match each row's cells: field, shown, width, then the extra columns in
     * builder order.
     */
    private List<String> titles() {
        List<String> items = new ArrayList<>(Arrays.asList("栏位", "显示", "宽度"));
        if (cusCol != null)
            items.addAll(cusCol.titles);
        return items;
    }

    private static UIComponent text(String value) {
        return new UIComponent() {
            @Override
            public void output(cn.cerc.mis.core.HtmlWriter html) {
                html.print(escape(value));
            }
        };
    }

    /**
     * Returns an empty list, not null, when nothing was posted under the name, e.g. when every box
     * is unchecked.
     */
    private static List<String> values(HttpServletRequest request, String name) {
        String[] items = request.getParameterValues(name);
        return items == null ? List.of() : Arrays.asList(items);
    }
}
