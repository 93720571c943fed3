/*
 * Builds a search page for a form out of its service bean. The bean is named from the form's class
 * name, and the generic arguments of the bean's superclass supply the entity types: the first
 * gives the search blocks, the last gives the grid columns. Each block or column is one non-static
 * declared field, captioned by its Column name. After the search form reads the request, the
 * service runs locally on the search row and its output fills a grid. A missing bean or a failed
 * call ends with a message instead.
 */
package site.obvoro.common.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;

import org.springframework.aop.support.AopUtils;
import org.springframework.core.ResolvableType;

import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.VuiForm;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * A search page built from a form's service alone: the service of FrmX is SvrX, an entity service
 * whose head-in entity gives the search fields and whose body-out entity gives the grid columns
 * (captions from their {@link Column} names). The service runs when the search is submitted.
 */
public class VuiSearchEnvironment {
    private final CustomForm form;

    public VuiSearchEnvironment(CustomForm form) {
        this.form = form;
    }

    public IPage getPage() {
        UICustomPage page = new UICustomPage(form);
        String name = form.getClass().getSimpleName();
        // A leading "Frm" is dropped, so FrmOrder gives SvrOrder; a name without it is used whole,
        // so Order also gives SvrOrder.
        String service = "Svr" + (name.startsWith("Frm") ? name.substring(3) : name);
        Object bean = Application.getBean(service);
        if (bean == null)
            return page.setMessage("找不到服务：" + service);
        // The target class is resolved first so that the generics are read from the bean's own
        // class rather than a proxy.
        ResolvableType[] entities = ResolvableType.forClass(AopUtils.getTargetClass(bean)).getSuperType().getGenerics();

        VuiForm search = new VuiForm(page.getContent());
        search.strict(false);
        List<Field> heads = fields(entities[0].resolve());
        for (int i = 0; i < heads.size(); i++) {
            FormStringField block = search.defaultStyle().getString(caption(heads.get(i)), heads.get(i).getName());
            // Only the last head field becomes the custom search button block, so the button sits
            // with that field.
            search.addBlock(i < heads.size() - 1 ? block : new SsrFormStyleExtends().getCustomSearchButton(block));
        }
        // With no head fields there is no block to carry the button, so a plain search text button
        // is added.
        if (heads.isEmpty())
            search.addBlock(search.defaultStyle().getSearchTextButton());
        // If readAll returns false, the page shows only the search form and the service is not
        // called.
        if (!search.readAll(form.getRequest(), "submit"))
            return page;

        ServiceSign svr = new ServiceSign(service + ".execute").callLocal(form, search.dataRow());
        if (svr.isFail())
            return page.setMessage(svr.message());
        DataGrid grid = page.createGrid(page.getContent(), svr.dataOut());
        for (Field field : fields(entities[entities.length - 1].resolve()))
            new StringField(grid, caption(field), field.getName());
        return page;
    }

    /**
     * Inherited fields are not read, and a null class (an argument that does not resolve) gives an
     * empty list.
     */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        if (clazz != null)
            for (Field field : clazz.getDeclaredFields())
                if (!Modifier.isStatic(field.getModifiers()))
                    result.add(field);
        return result;
    }

    private static String caption(Field field) {
        Column column = field.getAnnotation(Column.class);
        // An absent Column annotation or an empty Column name falls back to the Java field name.
        return column != null && !column.name().isEmpty() ? column.name() : field.getName();
    }
}
